<%@ include file="/init.jsp" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="cu" />
<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="cr" />

<%
String ns = renderResponse.getNamespace();
ImportsSiteConfiguration c = (ImportsSiteConfiguration)request.getAttribute(ImportsSiteConfiguration.class.getName());
PortletPreferences pp = portletPreferences;
String scope = pp.getValue("scopePreferences", "false");

/* "site" stores its values in these preferences, or in the company's when scopePreferences is false. */
PortletPreferences sp = GetterUtil.getBoolean(scope) ? pp : PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

String rd = hid(ns, "redirect", cr);

out.print(form(cu, ns, "update", "", hid(ns, "cmd", "update") + rd + in(ns, "@importContentsDateFormat,@importContentsFieldImage,@importContentsVirtualHost,@importContentsGenerateVocabularies,@importContentsGenerateVocabulariesScope,@importContentsGeolocationFormat,@importContentsGeolocationUTMZone,@importSiteDateFormat", pp, "")));

if ((c == null) || c.enableSite()) {
	out.print(form(cu, ns, "site", "", hid(ns, "cmd", "site") + rd + fld(ns, "scopePreferences", "scopePreferences", "", scope) +
		in(ns, "@importPath,@logsPath,@liferayVersion,@dateFormat,@usersPassword,@usersSendMail,@contactDateFormat,@enabledImportDataSite,@enabledLocalizedExpandos,@manageStructuresTemplatesInParent,@manageStructuresTemplatesGlobalInParent,@manageCategorizationGlobalInParent,@assignStructureIdFromName,@enabledImportLayoutSetCSS,@enabledImportLayoutSetJS,@defaultPublicThemeId,@defaultPublicColorSchemeId,@defaultPrivateThemeId,@defaultPrivateColorSchemeId,@defaultPublicLayoutTemplateId,@defaultPrivateLayoutTemplateId,@noUpdateLayoutsByLayoutStyles,@layoutsAssignIconToSettings,@updatelayouts,@layoutMovePortletsToColumn,@missingFolderId,@blogsStructureId,@blogsPrefixFriendlyURL,@blogsFieldContent,@streetMapPointStructureId,@streetMapPolylineStructureId,@streetMapCategoryDefaultColor,@streetMapCategoryDefaultImage,@contractsStructureId", sp, "") +
		rows(ns, sp, "assetPublisherConfigIndexes", "assetPublisherTemplateIdBackup,assetPublisherTemplateId,assetPublisherDisplayStyle,assetPublisherCols,assetPublisherDelta,assetPublisherPager,assetPublisherHome,assetPublisherMetaData") +
		rows(ns, sp, "layoutDetailsIndexes", "layoutDetailsFriendlyURL,layoutDetailsStructureIdBackup,layoutDetailsStructureId,layoutDetailsLayoutTemplateId,layoutDetailsChildren") +
		rows(ns, sp, "visorJournalContentDeleteByArticleIdsConfigIndexes", "journalContentArticleIdsOldId,journalContentArticleIdsNewId") +
		rows(ns, sp, "layoutTemplatesMapConfigIndexes", "layoutTemplateMapOld,layoutTemplateMapNew,layoutTemplateMapOldColumnMaster,layoutTemplateMapNewColumnMaster") +
		rows(ns, sp, "themeSettingsConfigIndexes", "themeSettingKey,themeSettingValue") +
		rows(ns, sp, "siteNavigationMenuConfigIndexes", "siteNavigationMenuName,siteNavigationMenuReplaceName,siteNavigationMenuAuto,siteNavigationMenuLayouts") +
		rows(ns, sp, "layoutAddPortletsConfigIndexes", "layoutAddPortletLayoutTemplate,layoutAddPortletColumn,layoutAddPortletId,layoutAddPortletPreferences:t,@layoutAddPortletInstance")));
}

if ((c == null) || c.enableWordpress()) {
	out.print(form(cu, ns, "wordpress", "", hid(ns, "cmd", "wordpress") + rd +
		in(ns, "@wordpressRootFolderId,@wordpressImportPath,@wordpressLogsPath,@wordpressDateFormat,@wordpressAcfFieldsDateFormat,@wordpressPagesDefaultLayoutTemplateId,@wordpressPagesAddPortletColumnId,@wordpressMetaPageImage,@wordpressMetaPageIcon,@wordpressMetaPageSEO,@wordpressPagesPluginDiviEnabled,@wordpressPagesPluginWPBakeryEnabled,@wordpressPagesPluginLSRVThemesEnabled,@wordpressPagesContentStructureKey,@wordpressPagesContentFieldName,@wordpressPagesOrphanPagesLayoutId,@wordpressEventsPluginTheEventsCalendarEnabled", pp, "") +
		rows(ns, pp, "postTypesIndexes", "postTypeTitle,postTypeName,postTypeNotes,postTypeCategories,postTypeFieldContent,postTypeMetasEnabled,postTypeMetasNotKeys,postTypeMetasFieldsMap") +
		rows(ns, pp, "acfGroupFieldsIndexes", "acfGroupTitle,acfGroupName,acfGroupFields:t,acfGroupFieldsExport,acfGroupFieldsLiferayFieldName,acfGroupFieldsPage,acfGroupLiferayPostType,acfGroupLiferayNotes,acfGroupLiferayPostStatus,acfGroupLiferayContentField")));
	out.print(form(cu, ns, "wordpressAcfLoadFields", "acfFile:f", hid(ns, "cmd", "wordpressAcfLoadFields") + rd));
	out.print(form(cu, ns, "wordpressEventsPluginTheEventsCalendarVenue", "theEventsCalendarFile:f", hid(ns, "cmd", "wordpressEventsPluginTheEventsCalendarVenue") + rd));
	out.print("<pre>" + HtmlUtil.escape(pp.getValue("wordpressEventsPluginTheEventsCalendarVenues", "")) + "</pre>");
}
%>
