<%@ include file="/init.jsp" %>

<div class="imports">
<%
RenderResponse r = renderResponse;
String ns = r.getNamespace();
String bf = ParamUtil.getString(renderRequest, "backupFolderName");
String u = act(r, "saveConfigBackup");
String h = hid(ns, "backupFolderName", bf);

/* saveConfigBackup keeps menus and custom fields in the portlet preferences and the structure settings in the company's. */
PortletPreferences cp = PortalPreferencesLocalServiceUtil.getPreferences(themeDisplay.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);

out.print(a(ren(r, "mvcPath", "/view.jsp", "navigation", "site"), "site") + "<b>" + HtmlUtil.escape(bf) + "</b>");

for (String[] m : new String[][] {{"menus", "[layoutSetPublicMenus]"}, {"expandos", "[layoutCustomFields]"}}) {
	out.print(form(u, ns, m[0], "", h + hid(ns, "cmd", m[0]) + sel(ns, bf + "[select]", "backup,custom") + fld(ns, m[1], bf + m[1], "t", portletPreferences.getValue(bf + m[1], ""))));
}

StringBuilder sb = new StringBuilder();
List<String> sids = new ArrayList<>(), tids = new ArrayList<>();

for (DDMStructureBackup s : ImportsUtil.getDDMStructureBackups(renderRequest, bf)) {
	String id = s.getStructureId();

	sids.add(id);
	sb.append("<fieldset><legend>" + x(s.getName()) + " " + x(id) + "</legend>");

	for (String f : new String[] {"[image]", "[title]", "[description]", "[templateId]", "[categories]"}) {
		sb.append(fld(ns, f, id + f, "", cp.getValue(id + f, "")));
	}

	if (s.getTemplates() != null) {
		for (DDMTemplateBackup t : s.getTemplates()) {
			String k = t.getTemplateId() + "[script]";

			tids.add(t.getTemplateId());
			sb.append(fld(ns, t.getTemplateName() + " " + k, k, "t", cp.getValue(k, "")));
		}
	}

	sb.append("</fieldset>");
}

out.print(form(u, ns, "structures", "", h + hid(ns, "cmd", "structures") + hid(ns, "structureIds", String.join(",", sids)) + hid(ns, "templateIds", String.join(",", tids)) + sb));
%>
</div>
