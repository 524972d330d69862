<%@ include file="/init.jsp" %>

<div class="imports">
<%
String namespace = renderResponse.getNamespace();
String backupFolderName = ParamUtil.getString(renderRequest, "backupFolderName");
String saveConfigBackupURL = actionURL(renderResponse, "saveConfigBackup");
String backupFolderNameField = hiddenField(namespace, "backupFolderName", backupFolderName);

/* saveConfigBackup keeps menus and custom fields in the portlet preferences and the structure settings in the company's. */
PortletPreferences companyPreferences = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

out.print(link(renderURL(renderResponse, "mvcPath", "/view.jsp", "navigation", "site"), "site") + "<b>" + HtmlUtil.escape(backupFolderName) + "</b>");

for (String[] cmdAndKey : new String[][] {{"menus", "[layoutSetPublicMenus]"}, {"expandos", "[layoutCustomFields]"}}) {
	String cmd = cmdAndKey[0];
	String key = cmdAndKey[1];

	out.print(form(saveConfigBackupURL, namespace, cmd, "", backupFolderNameField + hiddenField(namespace, "cmd", cmd) + selectField(namespace, backupFolderName + "[select]", "backup,custom") + field(namespace, key, backupFolderName + key, "textarea", portletPreferences.getValue(backupFolderName + key, ""))));
}

StringBuilder structureFields = new StringBuilder();
List<String> structureIds = new ArrayList<>();
List<String> templateIds = new ArrayList<>();

for (DDMStructureBackup structureBackup : ImportsUtil.getDDMStructureBackups(renderRequest, backupFolderName)) {
	String structureId = structureBackup.getStructureId();

	structureIds.add(structureId);
	structureFields.append("<fieldset><legend>" + escapeAttribute(structureBackup.getName()) + " " + escapeAttribute(structureId) + "</legend>");

	for (String fieldSuffix : new String[] {"[image]", "[title]", "[description]", "[templateId]", "[categories]"}) {
		structureFields.append(field(namespace, fieldSuffix, structureId + fieldSuffix, "", companyPreferences.getValue(structureId + fieldSuffix, "")));
	}

	if (structureBackup.getTemplates() != null) {
		for (DDMTemplateBackup templateBackup : structureBackup.getTemplates()) {
			String scriptKey = templateBackup.getTemplateId() + "[script]";

			templateIds.add(templateBackup.getTemplateId());
			structureFields.append(field(namespace, templateBackup.getTemplateName() + " " + scriptKey, scriptKey, "textarea", companyPreferences.getValue(scriptKey, "")));
		}
	}

	structureFields.append("</fieldset>");
}

out.print(form(saveConfigBackupURL, namespace, "structures", "", backupFolderNameField + hiddenField(namespace, "cmd", "structures") + hiddenField(namespace, "structureIds", String.join(",", structureIds)) + hiddenField(namespace, "templateIds", String.join(",", templateIds)) + structureFields));
%>
</div>
