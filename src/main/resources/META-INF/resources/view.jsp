<%@ include file="/init.jsp" %>

<%
for (String errorKey : SessionErrors.keySet(renderRequest)) {
%>
	<liferay-ui:error key="<%= errorKey %>" message="<%= errorKey %>" />
<%
}

String namespace = renderResponse.getNamespace();
ImportsSiteConfiguration importsSiteConfiguration = (ImportsSiteConfiguration)request.getAttribute(ImportsSiteConfiguration.class.getName());
boolean allTabs = (importsSiteConfiguration == null);

Map<String, Boolean> tabs = new LinkedHashMap<>();

tabs.put("contents", allTabs || importsSiteConfiguration.enableContents());
tabs.put("files", allTabs || importsSiteConfiguration.enableContents());
tabs.put("pages", allTabs || importsSiteConfiguration.enablePages());
tabs.put("categories", allTabs || importsSiteConfiguration.enableCategories());
tabs.put("events", allTabs || importsSiteConfiguration.enableEvents());
tabs.put("site", allTabs || importsSiteConfiguration.enableSite());
tabs.put("users", allTabs || importsSiteConfiguration.enableSite());
tabs.put("wordpress", allTabs || importsSiteConfiguration.enableWordpress());
tabs.put("joomla", allTabs || importsSiteConfiguration.enableJoomla());
tabs.put("records", allTabs || importsSiteConfiguration.enableRecords());
tabs.put("tools", true);

String navigation = ParamUtil.getString(renderRequest, "navigation");
String siteNavigation = ParamUtil.getString(renderRequest, "siteNavigation");

if (!Boolean.TRUE.equals(tabs.get(navigation))) {
	navigation = "tools";

	for (Map.Entry<String, Boolean> tab : tabs.entrySet()) {
		if (tab.getValue()) {
			navigation = tab.getKey();

			break;
		}
	}
}

boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
PortletPreferences sitePreferences = portletPreferences;

if (!scopePreferences) {
	sitePreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
}
%>

<div class="imports">
<nav>
<%
for (Map.Entry<String, Boolean> tab : tabs.entrySet()) {
	if (tab.getValue()) {
		out.print(link(renderURL(renderResponse, "navigation", tab.getKey()), LanguageUtil.get(request, tab.getKey())));
	}
}
%>
</nav>

<h3><liferay-ui:message key="<%= navigation %>" /></h3>

<%
String contentFields = "searchInVocabularyIds,searchInCategoryIds,deletePreviousContent:checkbox,dlFolderIds,localeCode";

if (navigation.equals("contents")) {
	out.print(actionForm(renderResponse, "importContents", null, "file:file,templateId,assetCategoryIds,assetTagNames," + contentFields));
	out.print(actionForm(renderResponse, "importContentsMultiple", null, "file:file," + contentFields));
}
else if (navigation.equals("files")) {
	out.print(actionForm(renderResponse, "importFilesData", null, "file:file,folderIds,fileEntryTypeId,localeCode,searchInVocabularyIds,searchInCategoryIds,assetCategoryIds,assetTagNames"));
}
else if (navigation.equals("pages")) {
	out.print(actionForm(renderResponse, "importLayouts", null, "file:file,folderIds,deleteAllPages:checkbox,layoutSet,layoutPageTemplateEntryId,masterLayoutPlid,layoutPrototypeId"));
}
else if (navigation.equals("categories")) {
	out.print(actionForm(renderResponse, "importCategories", null, "file:file,vocabularyId"));
}
else if (navigation.equals("events")) {
	out.print(actionForm(renderResponse, "importEvents", null, "file:file,calendarId,assetCategoryIds,assetTagNames," + contentFields));
}
else if (navigation.equals("users")) {
	out.print(actionForm(renderResponse, "importUsers", null, "jsonUsersFile:file,usersEntity,dateFormat,password,sendMail:checkbox,assignToScope:checkbox,userGroupIds,userRoleIds"));
}
else if (navigation.equals("site")) {
	String importPath = sitePreferences.getValue("importPath", "");
	String logsPath = sitePreferences.getValue("logsPath", "");
	List<Backup> backups = ImportsUtil.getBackups(importPath, logsPath);
	StringBuilder backupFolderNames = new StringBuilder("<label>backupFolderName <select name=\"" + namespace + "backupFolderName\">");

	out.print("<table><tr><th>backupFolderName</th><th>size</th></tr>");

	for (Backup backup : backups) {
		backupFolderNames.append("<option>" + escapeAttribute(backup.getName()) + "</option>");

		out.print("<tr><td>" + link(renderURL(renderResponse, "mvcPath", "/tabs/site/config.jsp", "backupFolderName", backup.getName()), backup.getName()) + "</td><td>" + backup.getSize() + "</td></tr>");
	}

	out.print("</table>");

	out.print(link(resourceURL(renderResponse, "progress"), "progress") + link(actionURL(renderResponse, "stopImportSite"), "stopImportSite"));

	String siteImportFields = "deleteAllSite:checkbox,deleteExpandos:checkbox,deletePages:checkbox,deleteDocuments:checkbox,deleteContents:checkbox,deleteContentsGlobal:checkbox,deletePreferences:checkbox,deleteUsers:checkbox,deleteDataExpandos:checkbox,deletePortletsData:checkbox,deleteAssetLinks:checkbox," +
		"loadAll:checkbox,loadBuildExpandos:checkbox,loadPages:checkbox,loadDocuments:checkbox,loadContents:checkbox,loadPreferences:checkbox,loadGlobal:checkbox,loadUsers:checkbox,loadPortletsData:checkbox,loadPortletsDataStreetmap:checkbox,loadPortletsDataContact:checkbox,loadPortletsDataContracts:checkbox,loadExpandos:checkbox,loadAssetLinks:checkbox," +
		"loadVocabularies:checkbox,loadCategories:checkbox,loadTags:checkbox,loadADTs:checkbox,loadStructures:checkbox,loadTemplates:checkbox,loadArticles:checkbox,loadCalendarBookings:checkbox,loadBlogs:checkbox," +
		"testDocuments:checkbox,testMaxDocuments,testFileEntryId,testFolderId,testLayouts:checkbox,testLayoutFriendlyURL,testLayoutPlid,testLayoutLayoutId,testLayoutParentLayoutId," +
		"testPreferences:checkbox,testFriendlyURL,testPlid,testLayoutId,testParentLayoutId,testStructure:checkbox,testStructureId," +
		"testJournal:checkbox,testJournalURLTitle,testJournalArticleId,testJournalResourcePrimKey,testJournalStructureId,testNoJournalStructureId," +
		"testCalendar:checkbox,testEventId,testCalendarBookingId,testCalendarId,testBlog:checkbox,testBlogEntryId";

	out.print(form(actionURL(renderResponse, "importSite"), namespace, "importSite", siteImportFields, hiddenField(namespace, "redirect", themeDisplay.getURLCurrent()) + backupFolderNames + "</select></label>"));
	out.print(actionForm(renderResponse, "importSites", null, "entryIds," + siteImportFields));
	out.print(actionForm(renderResponse, "importStructuresBackups", null, "entryIds," + siteImportFields));

	for (Log log : ImportsUtil.getLogs(logsPath)) {
		out.print(link(resourceURL(renderResponse, "downloadFile", "logName", log.getName()), log.getName()));
	}
}
else if (navigation.equals("wordpress")) {
	String wordpressAction = "importWordpress";
	String[] siteNavigations = {"import-wordpress-media", "import-wordpress-terms", "import-wordpress-pages", "import-wordpress-posts", "import-wordpress-events", "import-wordpress-tools"};

	if (!ArrayUtil.contains(siteNavigations, siteNavigation)) {
		siteNavigation = siteNavigations[0];
	}

	for (String siteNavigationName : siteNavigations) {
		out.print(link(renderURL(renderResponse, "navigation", navigation, "siteNavigation", siteNavigationName), LanguageUtil.get(request, siteNavigationName)));
	}

	if (siteNavigation.equals(siteNavigations[0])) {
		out.print(actionForm(renderResponse, wordpressAction, "importWordpressMedia", "mediaFile:file,testPostId"));
	}

	if (siteNavigation.equals(siteNavigations[1])) {
		out.print(actionForm(renderResponse, wordpressAction, "importWordpressTerms", "termsFile:file,className"));
		out.print(actionForm(renderResponse, wordpressAction, "importWordpressTermsTags", "termsFile:file"));
		out.print(actionForm(renderResponse, wordpressAction, "importWordpressTaxonomiesTitles", "optionValueSerialized:textarea"));
	}

	if (siteNavigation.equals(siteNavigations[2])) {
		out.print(actionForm(renderResponse, wordpressAction, "importWordpressPages", "pagesFile:file,testPostId"));
	}

	if (siteNavigation.equals(siteNavigations[3])) {
		out.print(actionForm(renderResponse, wordpressAction, "importWordpressPosts", "postsFile:file,templateId,testPostId"));
	}

	if (siteNavigation.equals(siteNavigations[4])) {
		out.print(actionForm(renderResponse, wordpressAction, "importWordpressEvents", "eventsFile:file,calendarId,testPostId,vocabularyIds"));
	}

	if (siteNavigation.equals(siteNavigations[5])) {
		for (String attributeName : new String[] {"toolLinksVirtualhostJournalArticles", "countUpdateJournalArticlesSuccess", "countUpdateJournalArticlesErrors", "toolLinksVirtualhostCalendarBookings", "countUpdateCalendarBookingsSuccess", "countUpdateCalendarBookingsErrors"}) {
			if (renderRequest.getAttribute(attributeName) != null) {
				out.print("<p>" + attributeName + ": " + escapeAttribute(renderRequest.getAttribute(attributeName)) + "</p>");
			}
		}

		out.print(actionForm(renderResponse, wordpressAction, "toolRelatedAssetEntriesWordpress", "relatedAssetEntriesFile:file,prefix,relatedAssetEntriesText:textarea,update:checkbox"));
		out.print(actionForm(renderResponse, wordpressAction, "toolCounterAssetEntriesWordpress", "counterAssetEntriesFile:file,prefix,counterAssetEntriesText:textarea,update:checkbox"));
		out.print(actionForm(renderResponse, wordpressAction, "toolLinksVirtualhostJournalArticles", "articleId,structureId,origVirtualHost,scopeVirtualHost,update:checkbox"));
		out.print(actionForm(renderResponse, wordpressAction, "toolLinksVirtualhostCalendarBookings", "calendarBookingId,origVirtualHost,scopeVirtualHost,update:checkbox"));
	}

	for (Log log : ImportsUtil.getLogs(portletPreferences.getValue("wordpressLogsPath", ""))) {
		out.print(link(resourceURL(renderResponse, "downloadWordpressFileLog", "logName", log.getName()), log.getName()));
	}
}
else if (navigation.equals("joomla")) {
	String[] siteNavigations = {"import-joomla-articles", "import-joomla-relationships"};

	if (!ArrayUtil.contains(siteNavigations, siteNavigation)) {
		siteNavigation = siteNavigations[0];
	}

	for (String siteNavigationName : siteNavigations) {
		out.print(link(renderURL(renderResponse, "navigation", navigation, "siteNavigation", siteNavigationName), LanguageUtil.get(request, siteNavigationName)));
	}

	if (siteNavigation.equals(siteNavigations[0])) {
		out.print(actionForm(renderResponse, "importJoomla", "importJoomlaArticles", "file:file,templateId,assetCategoryIds,assetTagNames," + contentFields));
	}
	else {
		out.print(actionForm(renderResponse, "importJoomla", "importJoomlaRelationships", "file:file"));
	}
}
else if (navigation.equals("records")) {
	String text = ParamUtil.getString(renderRequest, "text");
	String className = ParamUtil.getString(renderRequest, "className");
	int currentPage = Math.max(1, ParamUtil.getInteger(renderRequest, "cur", 1));
	int delta = 20;
	long groupId = themeDisplay.getScopeGroupId();
	int total = RegistryEntryUtil.searchCount(groupId, text, className);

	out.print("<form method=\"post\" action=\"" + escapeAttribute(renderURL(renderResponse, "navigation", navigation)) + "\">" + field(namespace, "text", "text", "", text) + field(namespace, "className", "className", "", className) + "<button type=\"submit\">" + LanguageUtil.get(request, "search") + "</button></form>");
	out.print("<table><tr><th>registryEntryId</th><th>className</th><th>oldId</th><th>newId</th><th>classPK</th><th>typeSettings</th><th></th></tr>");

	for (RegistryEntry registryEntry : RegistryEntryUtil.search(groupId, text, className, (currentPage - 1) * delta, currentPage * delta)) {
		PortletURL deleteURL = renderResponse.createActionURL();

		deleteURL.setParameter(ActionRequest.ACTION_NAME, "deleteRegistryEntry");
		deleteURL.setParameter("registryEntryId", String.valueOf(registryEntry.getRegistryEntryId()));
		deleteURL.setParameter("text", text);
		deleteURL.setParameter("className", className);

		out.print("<tr><td>" + registryEntry.getRegistryEntryId() + "</td><td>" + escapeAttribute(registryEntry.getRegistryEntryClassName()) + "</td><td>" + escapeAttribute(registryEntry.getRegistryEntryOldId()) + "</td><td>" + escapeAttribute(registryEntry.getRegistryEntryNewId()) + "</td><td>" + registryEntry.getRegistryEntryClassPK() + "</td><td>" + escapeAttribute(registryEntry.getRegistryEntryTypeSettings()) + "</td><td>" + link(deleteURL.toString(), "deleteRegistryEntry") + "</td></tr>");
	}

	out.print("</table><p>" + total + " ");

	if (currentPage > 1) {
		out.print(link(renderURL(renderResponse, "navigation", navigation, "text", text, "className", className, "cur", String.valueOf(currentPage - 1)), "<"));
	}

	if (currentPage * delta < total) {
		out.print(link(renderURL(renderResponse, "navigation", navigation, "text", text, "className", className, "cur", String.valueOf(currentPage + 1)), ">"));
	}

	out.print("</p>");

	out.print(form(actionURL(renderResponse, "recordsTools"), namespace, "recordsTools", "className,text,update:checkbox", selectField(namespace, "cmd", "deleteDuplicateRecordsClassNameAndAssetsGroupId,deleteRecordsClassNameAndAssetsGroupId,deleteRecordsGroupId,deleteRecordsSearch")));
	out.print(actionForm(renderResponse, "importSiteRegisters", null, "jsonFile:file,className,update:checkbox"));
	out.print(link(resourceURL(renderResponse, "exportSiteRegisters"), "exportSiteRegisters"));
}
else {
	out.print(link(resourceURL(renderResponse, "exportSiteSettingsContents"), "exportSiteSettingsContents"));
	out.print(link(resourceURL(renderResponse, "exportCalendarDatas"), "exportCalendarDatas"));
	out.print(link(resourceURL(renderResponse, "downloadPortalPreferences"), "downloadPortalPreferences"));
	out.print(link(resourceURL(renderResponse, "downloadScopePreferences"), "downloadScopePreferences"));
	out.print(form(resourceURL(renderResponse, "exportJournalContents"), namespace, "exportJournalContents", "max,structureId,articleId,includeAllDocuments:checkbox,copyToPath", ""));
	out.print(actionForm(renderResponse, "importPreferences", null, "jsonFile:file,scope:checkbox"));
	out.print(actionForm(renderResponse, "generateDefaultContents", null, "structureId,update:checkbox"));
	out.print(actionForm(renderResponse, "importStreetmap", null, "streetMapDelete:checkbox,streetMapGroupId,streetMapPointStructureId,streetMapPolylineStructureId,streetMapCategoryDefaultColor,streetMapCategoryDefaultImage,streetMapVocabularies:textarea,streetMapCategories:textarea,streetMapPoints:textarea,streetMapPolylines:textarea"));
	out.print(actionForm(renderResponse, "updateArticlesField", null, "file:file,articleId,field,folderId,update:checkbox"));
	out.print(actionForm(renderResponse, "addExpandosBlogEntryToJournalArticles", null, "entryId,backupFolderName,update:checkbox"));
	out.print(actionForm(renderResponse, "updateLayoutDescriptionExtraFromJournal", null, "plid,backupArticleId,field,update:checkbox"));
	out.print(actionForm(renderResponse, "updateEmptyExtensionsFromDLFileEntries", null, "fileEntryId,backupFolderName,update:checkbox"));
	out.print(actionForm(renderResponse, "updatePreferencesasAssetSearchInstancePortlet", null, "plid,update:checkbox"));
	out.print(actionForm(renderResponse, "updateSiteRegistersUuid", null, "update:checkbox"));
	out.print(actionForm(renderResponse, "importSiteSettingsContents", null, "jsonFile:file,update:checkbox"));
	out.print(actionForm(renderResponse, "updateCalendarBookingsTimeZoneGMT1GMT0", null, "date,calendarBookingId,update:checkbox"));
	out.print(actionForm(renderResponse, "importCalendarDatas", null, "jsonFile:file,calendarBookingId,update:checkbox"));
	out.print(actionForm(renderResponse, "checkJournalsTemplate", null, "update:checkbox"));
	out.print(actionForm(renderResponse, "updateAssetCategoryNames", null, "vocabularyId,update:checkbox"));
	out.print(actionForm(renderResponse, "importJournalContentsFromTool", null, "file:file,structureId,folderId,searchInVocabularyIds,importPath"));
	out.print(actionForm(renderResponse, "deleteJournalContentsByArticleIds", null, "friendlyURL,update:checkbox"));
	out.print(actionForm(renderResponse, "configureLayoutsDetails", null, "friendlyURL,update:checkbox"));
	out.print(actionForm(renderResponse, "checkBrokenPathFiles", null, "articleId,update:checkbox"));
	out.print(actionForm(renderResponse, "assignUsers", null, "articleId,ddmStructureKey,ddmStructureId,permissions:checkbox,searchUsersInOtherImportsGroups:checkbox,update:checkbox"));
	out.print(actionForm(renderResponse, "renameFoldersOffersAndGetaways", null, "folderId,update:checkbox"));
	out.print(actionForm(renderResponse, "assignExpandoLayoutImage", null, "json:textarea"));
	out.print(actionForm(renderResponse, "counterArticle", null, "articleId,counter,update:checkbox"));
	out.print(actionForm(renderResponse, "relatedAssetEntries", null, "relatedAssetEntriesText:textarea,update:checkbox"));
	out.print(actionForm(renderResponse, "checksDocumentsLinks", null, "search,articleId,update:checkbox"));
	out.print(actionForm(renderResponse, "updateDLFileEntryTitles", null, "updateDLFileEntryTitlesFile:file,updateDLFileEntryTitlesText:textarea,testFileTitle,expando,update:checkbox"));
	out.print(actionForm(renderResponse, "updateCalendarBookingAddressToAdressName", null, "calendarBookingId,calendarId,update:checkbox"));
}
%>
</div>
