<%@ include file="/init.jsp" %>

<%
for (String k : SessionErrors.keySet(renderRequest)) {
%>
	<liferay-ui:error key="<%= k %>" message="<%= k %>" />
<%
}

RenderResponse r = renderResponse;
String ns = r.getNamespace();
ImportsSiteConfiguration c = (ImportsSiteConfiguration)request.getAttribute(ImportsSiteConfiguration.class.getName());
boolean all = c == null;

Map<String, Boolean> tabs = new LinkedHashMap<>();
tabs.put("contents", all || c.enableContents());
tabs.put("files", all || c.enableContents());
tabs.put("pages", all || c.enablePages());
tabs.put("categories", all || c.enableCategories());
tabs.put("events", all || c.enableEvents());
tabs.put("site", all || c.enableSite());
tabs.put("users", all || c.enableSite());
tabs.put("wordpress", all || c.enableWordpress());
tabs.put("joomla", all || c.enableJoomla());
tabs.put("records", all || c.enableRecords());
tabs.put("tools", true);

String nav = ParamUtil.getString(renderRequest, "navigation");
String sn = ParamUtil.getString(renderRequest, "siteNavigation");

if (!Boolean.TRUE.equals(tabs.get(nav))) {
	nav = "tools";
	for (Map.Entry<String, Boolean> t : tabs.entrySet()) if (t.getValue()) { nav = t.getKey(); break; }
}

boolean scope = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
PortletPreferences sp = scope ? portletPreferences : PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
%>

<div class="imports">
<nav>
<%
for (Map.Entry<String, Boolean> t : tabs.entrySet()) {
	if (t.getValue()) out.print(a(ren(r, "navigation", t.getKey()), LanguageUtil.get(request, t.getKey())));
}
%>
</nav>

<h3><liferay-ui:message key="<%= nav %>" /></h3>

<%
String cont = "searchInVocabularyIds,searchInCategoryIds,deletePreviousContent:b,dlFolderIds,localeCode";

if (nav.equals("contents")) {
	out.print(af(r, "importContents", null, "file:f,templateId,assetCategoryIds,assetTagNames," + cont));
	out.print(af(r, "importContentsMultiple", null, "file:f," + cont));
}
else if (nav.equals("files")) {
	out.print(af(r, "importFilesData", null, "file:f,folderIds,fileEntryTypeId,localeCode,searchInVocabularyIds,searchInCategoryIds,assetCategoryIds,assetTagNames"));
}
else if (nav.equals("pages")) {
	out.print(af(r, "importLayouts", null, "file:f,folderIds,deleteAllPages:b,layoutSet,layoutPageTemplateEntryId,masterLayoutPlid,layoutPrototypeId"));
}
else if (nav.equals("categories")) {
	out.print(af(r, "importCategories", null, "file:f,vocabularyId"));
}
else if (nav.equals("events")) {
	out.print(af(r, "importEvents", null, "file:f,calendarId,assetCategoryIds,assetTagNames," + cont));
}
else if (nav.equals("users")) {
	out.print(af(r, "importUsers", null, "jsonUsersFile:f,usersEntity,dateFormat,password,sendMail:b,assignToScope:b,userGroupIds,userRoleIds"));
}
else if (nav.equals("site")) {
	String importPath = sp.getValue("importPath", ""), logsPath = sp.getValue("logsPath", "");
	List<Backup> backups = ImportsUtil.getBackups(importPath, logsPath);
	StringBuilder names = new StringBuilder("<label>backupFolderName <select name=\"" + ns + "backupFolderName\">");

	out.print("<table><tr><th>backupFolderName</th><th>size</th></tr>");
	for (Backup b : backups) {
		names.append("<option>" + x(b.getName()) + "</option>");
		out.print("<tr><td>" + a(ren(r, "mvcPath", "/tabs/site/config.jsp", "backupFolderName", b.getName()), b.getName()) + "</td><td>" + b.getSize() + "</td></tr>");
	}
	out.print("</table>");

	out.print(a(res(r, "progress"), "progress") + a(act(r, "stopImportSite"), "stopImportSite"));

	String flags = "deleteAllSite:b,deleteExpandos:b,deletePages:b,deleteDocuments:b,deleteContents:b,deleteContentsGlobal:b,deletePreferences:b,deleteUsers:b,deleteDataExpandos:b,deletePortletsData:b,deleteAssetLinks:b," +
		"loadAll:b,loadBuildExpandos:b,loadPages:b,loadDocuments:b,loadContents:b,loadPreferences:b,loadGlobal:b,loadUsers:b,loadPortletsData:b,loadPortletsDataStreetmap:b,loadPortletsDataContact:b,loadPortletsDataContracts:b,loadExpandos:b,loadAssetLinks:b," +
		"loadVocabularies:b,loadCategories:b,loadTags:b,loadADTs:b,loadStructures:b,loadTemplates:b,loadArticles:b,loadCalendarBookings:b,loadBlogs:b," +
		"testDocuments:b,testMaxDocuments,testFileEntryId,testFolderId,testLayouts:b,testLayoutFriendlyURL,testLayoutPlid,testLayoutLayoutId,testLayoutParentLayoutId," +
		"testPreferences:b,testFriendlyURL,testPlid,testLayoutId,testParentLayoutId,testStructure:b,testStructureId," +
		"testJournal:b,testJournalURLTitle,testJournalArticleId,testJournalResourcePrimKey,testJournalStructureId,testNoJournalStructureId," +
		"testCalendar:b,testEventId,testCalendarBookingId,testCalendarId,testBlog:b,testBlogEntryId";

	out.print(form(act(r, "importSite"), ns, "importSite", flags, hid(ns, "redirect", themeDisplay.getURLCurrent()) + names + "</select></label>"));
	out.print(af(r, "importSites", null, "entryIds," + flags));
	out.print(af(r, "importStructuresBackups", null, "entryIds," + flags));

	for (Log l : ImportsUtil.getLogs(logsPath)) out.print(a(res(r, "downloadFile", "logName", l.getName()), l.getName()));
}
else if (nav.equals("wordpress")) {
	String w = "importWordpress";
	String[] sns = {"import-wordpress-media", "import-wordpress-terms", "import-wordpress-pages", "import-wordpress-posts", "import-wordpress-events", "import-wordpress-tools"};

	if (!ArrayUtil.contains(sns, sn)) sn = sns[0];
	for (String s : sns) out.print(a(ren(r, "navigation", nav, "siteNavigation", s), LanguageUtil.get(request, s)));

	if (sn.equals(sns[0])) out.print(af(r, w, "importWordpressMedia", "mediaFile:f,testPostId"));
	if (sn.equals(sns[1])) out.print(af(r, w, "importWordpressTerms", "termsFile:f,className") + af(r, w, "importWordpressTermsTags", "termsFile:f") + af(r, w, "importWordpressTaxonomiesTitles", "optionValueSerialized:t"));
	if (sn.equals(sns[2])) out.print(af(r, w, "importWordpressPages", "pagesFile:f,testPostId"));
	if (sn.equals(sns[3])) out.print(af(r, w, "importWordpressPosts", "postsFile:f,templateId,testPostId"));
	if (sn.equals(sns[4])) out.print(af(r, w, "importWordpressEvents", "eventsFile:f,calendarId,testPostId,vocabularyIds"));
	if (sn.equals(sns[5])) {
		for (String k : new String[] {"toolLinksVirtualhostJournalArticles", "countUpdateJournalArticlesSuccess", "countUpdateJournalArticlesErrors", "toolLinksVirtualhostCalendarBookings", "countUpdateCalendarBookingsSuccess", "countUpdateCalendarBookingsErrors"}) {
			if (renderRequest.getAttribute(k) != null) out.print("<p>" + k + ": " + x(renderRequest.getAttribute(k)) + "</p>");
		}
		out.print(af(r, w, "toolRelatedAssetEntriesWordpress", "relatedAssetEntriesFile:f,prefix,relatedAssetEntriesText:t,update:b"));
		out.print(af(r, w, "toolCounterAssetEntriesWordpress", "counterAssetEntriesFile:f,prefix,counterAssetEntriesText:t,update:b"));
		out.print(af(r, w, "toolLinksVirtualhostJournalArticles", "articleId,structureId,origVirtualHost,scopeVirtualHost,update:b"));
		out.print(af(r, w, "toolLinksVirtualhostCalendarBookings", "calendarBookingId,origVirtualHost,scopeVirtualHost,update:b"));
	}

	for (Log l : ImportsUtil.getLogs(portletPreferences.getValue("wordpressLogsPath", ""))) out.print(a(res(r, "downloadWordpressFileLog", "logName", l.getName()), l.getName()));
}
else if (nav.equals("joomla")) {
	String[] sns = {"import-joomla-articles", "import-joomla-relationships"};

	if (!ArrayUtil.contains(sns, sn)) sn = sns[0];
	for (String s : sns) out.print(a(ren(r, "navigation", nav, "siteNavigation", s), LanguageUtil.get(request, s)));

	out.print(sn.equals(sns[0]) ? af(r, "importJoomla", "importJoomlaArticles", "file:f,templateId,assetTagNames," + cont) : af(r, "importJoomla", "importJoomlaRelationships", "file:f"));
}
else if (nav.equals("records")) {
	String text = ParamUtil.getString(renderRequest, "text"), cn = ParamUtil.getString(renderRequest, "className");
	int cur = Math.max(1, ParamUtil.getInteger(renderRequest, "cur", 1)), d = 20;
	long gid = themeDisplay.getScopeGroupId();
	int total = RegistryEntryUtil.searchCount(gid, text, cn);

	out.print("<form method=\"post\" action=\"" + x(ren(r, "navigation", nav)) + "\">" + fld(ns, "text", "text", "", text) + fld(ns, "className", "className", "", cn) + "<button type=\"submit\">" + LanguageUtil.get(request, "search") + "</button></form>");
	out.print("<table><tr><th>registryEntryId</th><th>className</th><th>oldId</th><th>newId</th><th>classPK</th><th>typeSettings</th><th></th></tr>");
	for (RegistryEntry e : RegistryEntryUtil.search(gid, text, cn, (cur - 1) * d, cur * d)) {
		PortletURL del = r.createActionURL();
		del.setParameter(ActionRequest.ACTION_NAME, "deleteRegistryEntry");
		del.setParameter("registryEntryId", String.valueOf(e.getRegistryEntryId()));
		del.setParameter("text", text);
		del.setParameter("className", cn);
		out.print("<tr><td>" + e.getRegistryEntryId() + "</td><td>" + x(e.getRegistryEntryClassName()) + "</td><td>" + x(e.getRegistryEntryOldId()) + "</td><td>" + x(e.getRegistryEntryNewId()) + "</td><td>" + e.getRegistryEntryClassPK() + "</td><td>" + x(e.getRegistryEntryTypeSettings()) + "</td><td>" + a(del.toString(), "deleteRegistryEntry") + "</td></tr>");
	}
	out.print("</table><p>" + total + " ");
	if (cur > 1) out.print(a(ren(r, "navigation", nav, "text", text, "className", cn, "cur", String.valueOf(cur - 1)), "<"));
	if (cur * d < total) out.print(a(ren(r, "navigation", nav, "text", text, "className", cn, "cur", String.valueOf(cur + 1)), ">"));
	out.print("</p>");

	out.print(form(act(r, "recordsTools"), ns, "recordsTools", "className,text,update:b", sel(ns, "cmd", "deleteDuplicateRecordsClassNameAndAssetsGroupId,deleteRecordsClassNameAndAssetsGroupId,deleteRecordsGroupId,deleteRecordsSearch")));
	out.print(af(r, "importSiteRegisters", null, "jsonFile:f,className,update:b"));
	out.print(a(res(r, "exportSiteRegisters"), "exportSiteRegisters"));
}
else {
	out.print(a(res(r, "exportSiteSettingsContents"), "exportSiteSettingsContents") + a(res(r, "exportCalendarDatas"), "exportCalendarDatas") + a(res(r, "downloadPortalPreferences"), "downloadPortalPreferences") + a(res(r, "downloadScopePreferences"), "downloadScopePreferences"));
	out.print(form(res(r, "exportJournalContents"), ns, "exportJournalContents", "max,structureId,articleId,includeAllDocuments:b,copyToPath", ""));
	out.print(af(r, "importPreferences", null, "jsonFile:f,scope:b"));
	out.print(af(r, "generateDefaultContents", null, "structureId,update:b"));
	out.print(af(r, "updateArticlesField", null, "file:f,articleId,field,folderId,update:b"));
	out.print(af(r, "addExpandosBlogEntryToJournalArticles", null, "entryId,backupFolderName,update:b"));
	out.print(af(r, "updateLayoutDescriptionExtraFromJournal", null, "plid,backupArticleId,field,update:b"));
	out.print(af(r, "updateEmptyExtensionsFromDLFileEntries", null, "fileEntryId,backupFolderName,update:b"));
	out.print(af(r, "updatePreferencesasAssetSearchInstancePortlet", null, "plid,update:b"));
	out.print(af(r, "updateSiteRegistersUuid", null, "update:b"));
	out.print(af(r, "importSiteSettingsContents", null, "jsonFile:f,update:b"));
	out.print(af(r, "updateCalendarBookingsTimeZoneGMT1GMT0", null, "date,calendarBookingId,update:b"));
	out.print(af(r, "importCalendarDatas", null, "jsonFile:f,calendarBookingId,update:b"));
	out.print(af(r, "checkJournalsTemplate", null, "update:b"));
	out.print(af(r, "updateAssetCategoryNames", null, "vocabularyId,update:b"));
	out.print(af(r, "importJournalContentsFromTool", null, "file:f,structureId,folderId,searchInVocabularyIds,importPath"));
	out.print(af(r, "deleteJournalContentsByArticleIds", null, "friendlyURL,update:b"));
	out.print(af(r, "configureLayoutsDetails", null, "friendlyURL,update:b"));
	out.print(af(r, "checkBrokenPathFiles", null, "articleId,update:b"));
	out.print(af(r, "assignUsers", null, "articleId,ddmStructureKey,ddmStructureId,permissions:b,searchUsersInOtherImportsGroups:b,update:b"));
	out.print(af(r, "renameFoldersOffersAndGetaways", null, "folderId,update:b"));
	out.print(af(r, "assignExpandoLayoutImage", null, "json:t"));
	out.print(af(r, "counterArticle", null, "articleId,counter,update:b"));
	out.print(af(r, "relatedAssetEntries", null, "relatedAssetEntriesText:t,update:b"));
	out.print(af(r, "checksDocumentsLinks", null, "search,articleId,update:b"));
	out.print(af(r, "updateDLFileEntryTitles", null, "updateDLFileEntryTitlesFile:f,updateDLFileEntryTitlesText:t,testFileTitle,expando,update:b"));
	out.print(af(r, "updateCalendarBookingAddressToAdressName", null, "calendarBookingId,calendarId,update:b"));
}
%>
</div>
