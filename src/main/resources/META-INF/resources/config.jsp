<%@ include file="/init.jsp" %>

<liferay-portlet:actionURL portletConfiguration="<%= true %>" var="configurationActionURL" />
<liferay-portlet:renderURL portletConfiguration="<%= true %>" var="configurationRenderURL" />

<%
String namespace = renderResponse.getNamespace();
ImportsSiteConfiguration importsSiteConfiguration = (ImportsSiteConfiguration)request.getAttribute(ImportsSiteConfiguration.class.getName());
String scopePreferences = portletPreferences.getValue("scopePreferences", "false");

/* "site" stores its values in these preferences, or in the company's when scopePreferences is false. */
PortletPreferences sitePreferences = portletPreferences;

if (!GetterUtil.getBoolean(scopePreferences)) {
	sitePreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
}

String redirectField = hiddenField(namespace, "redirect", configurationRenderURL);

out.print(form(configurationActionURL, namespace, "update", "", hiddenField(namespace, "cmd", "update") + redirectField + fields(namespace, "@importContentsDateFormat,@importContentsFieldImage,@importContentsVirtualHost,@importContentsGenerateVocabularies,@importContentsGenerateVocabulariesScope,@importContentsGeolocationFormat,@importContentsGeolocationUTMZone,@importSiteDateFormat", portletPreferences, "")));

if ((importsSiteConfiguration == null) || importsSiteConfiguration.enableSite()) {
	out.print(form(configurationActionURL, namespace, "site", "", hiddenField(namespace, "cmd", "site") + redirectField + field(namespace, "scopePreferences", "scopePreferences", "", scopePreferences) +
		fields(namespace, "@importPath,@logsPath,@liferayVersion,@dateFormat,@usersPassword,@usersSendMail,@contactDateFormat,@enabledImportDataSite,@enabledLocalizedExpandos,@manageStructuresTemplatesInParent,@manageStructuresTemplatesGlobalInParent,@manageCategorizationGlobalInParent,@assignStructureIdFromName,@enabledImportLayoutSetCSS,@enabledImportLayoutSetJS,@defaultPublicThemeId,@defaultPublicColorSchemeId,@defaultPrivateThemeId,@defaultPrivateColorSchemeId,@defaultPublicLayoutTemplateId,@defaultPrivateLayoutTemplateId,@noUpdateLayoutsByLayoutStyles,@layoutsAssignIconToSettings,@updatelayouts,@layoutMovePortletsToColumn,@missingFolderId,@blogsStructureId,@blogsPrefixFriendlyURL,@blogsFieldContent,@streetMapPointStructureId,@streetMapPolylineStructureId,@streetMapCategoryDefaultColor,@streetMapCategoryDefaultImage,@contractsStructureId", sitePreferences, "") +
		rows(namespace, sitePreferences, "assetPublisherConfigIndexes", "assetPublisherTemplateIdBackup,assetPublisherTemplateId,assetPublisherDisplayStyle,assetPublisherCols,assetPublisherDelta,assetPublisherPager,assetPublisherHome,assetPublisherMetaData") +
		rows(namespace, sitePreferences, "layoutDetailsIndexes", "layoutDetailsFriendlyURL,layoutDetailsStructureIdBackup,layoutDetailsStructureId,layoutDetailsLayoutTemplateId,layoutDetailsChildren") +
		rows(namespace, sitePreferences, "visorJournalContentDeleteByArticleIdsConfigIndexes", "journalContentArticleIdsOldId,journalContentArticleIdsNewId") +
		rows(namespace, sitePreferences, "layoutTemplatesMapConfigIndexes", "layoutTemplateMapOld,layoutTemplateMapNew,layoutTemplateMapOldColumnMaster,layoutTemplateMapNewColumnMaster") +
		rows(namespace, sitePreferences, "themeSettingsConfigIndexes", "themeSettingKey,themeSettingValue") +
		rows(namespace, sitePreferences, "siteNavigationMenuConfigIndexes", "siteNavigationMenuName,siteNavigationMenuReplaceName,siteNavigationMenuAuto,siteNavigationMenuLayouts") +
		rows(namespace, sitePreferences, "layoutAddPortletsConfigIndexes", "layoutAddPortletLayoutTemplate,layoutAddPortletColumn,layoutAddPortletId,layoutAddPortletPreferences:textarea,@layoutAddPortletInstance")));
}

if ((importsSiteConfiguration == null) || importsSiteConfiguration.enableWordpress()) {
	out.print(form(configurationActionURL, namespace, "wordpress", "", hiddenField(namespace, "cmd", "wordpress") + redirectField +
		fields(namespace, "@wordpressRootFolderId,@wordpressImportPath,@wordpressLogsPath,@wordpressDateFormat,@wordpressAcfFieldsDateFormat,@wordpressPagesDefaultLayoutTemplateId,@wordpressPagesAddPortletColumnId,@wordpressMetaPageImage,@wordpressMetaPageIcon,@wordpressMetaPageSEO,@wordpressPagesPluginDiviEnabled,@wordpressPagesPluginWPBakeryEnabled,@wordpressPagesPluginLSRVThemesEnabled,@wordpressPagesContentStructureKey,@wordpressPagesContentFieldName,@wordpressPagesOrphanPagesLayoutId,@wordpressEventsPluginTheEventsCalendarEnabled", portletPreferences, "") +
		rows(namespace, portletPreferences, "postTypesIndexes", "postTypeTitle,postTypeName,postTypeNotes,postTypeCategories,postTypeFieldContent,postTypeMetasEnabled,postTypeMetasNotKeys,postTypeMetasFieldsMap") +
		rows(namespace, portletPreferences, "acfGroupFieldsIndexes", "acfGroupTitle,acfGroupName,acfGroupFields:textarea,acfGroupFieldsExport,acfGroupFieldsLiferayFieldName,acfGroupFieldsPage,acfGroupLiferayPostType,acfGroupLiferayNotes,acfGroupLiferayPostStatus,acfGroupLiferayContentField")));
	out.print(form(configurationActionURL, namespace, "wordpressAcfLoadFields", "acfFile:file", hiddenField(namespace, "cmd", "wordpressAcfLoadFields") + redirectField));
	out.print(form(configurationActionURL, namespace, "wordpressEventsPluginTheEventsCalendarVenue", "theEventsCalendarFile:file", hiddenField(namespace, "cmd", "wordpressEventsPluginTheEventsCalendarVenue") + redirectField));
	out.print("<pre>" + HtmlUtil.escape(portletPreferences.getValue("wordpressEventsPluginTheEventsCalendarVenues", "")) + "</pre>");
}
%>
