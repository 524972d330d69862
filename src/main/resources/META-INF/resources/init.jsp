<%@ taglib uri="http://java.sun.com/portlet_2_0" prefix="portlet" %><%@
taglib uri="http://liferay.com/tld/portlet" prefix="liferay-portlet" %><%@
taglib uri="http://liferay.com/tld/theme" prefix="liferay-theme" %><%@
taglib uri="http://liferay.com/tld/ui" prefix="liferay-ui" %><%@
page import="as.asac.imports.model.RegistryEntry" %><%@
page import="as.asac.imports.web.model.*" %><%@
page import="as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration" %><%@
page import="as.asac.imports.web.util.ImportsUtil" %><%@
page import="as.asac.imports.web.util.RegistryEntryUtil" %><%@
page import="com.liferay.portal.kernel.language.LanguageUtil" %><%@
page import="com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil" %><%@
page import="com.liferay.portal.kernel.servlet.SessionErrors" %><%@
page import="com.liferay.portal.kernel.util.*" %><%@
page import="java.util.*" %><%@
page import="javax.portlet.*" %>

<liferay-theme:defineObjects />
<portlet:defineObjects />

<%!
/* Plain form helpers. A field spec "name[:type]" gives a labelled input named name + suffix:
   type f = file, b = checkbox posting "true", t = textarea, none = text. A name starting with "@"
   is a preference posted as "preferences--KEY--". Values come from p when it is not null. */
static String x(Object s) {
	return HtmlUtil.escapeAttribute(String.valueOf(s == null ? "" : s));
}

static String hid(String ns, String n, String v) {
	return "<input type=\"hidden\" name=\"" + x(ns + n) + "\" value=\"" + x(v) + "\">";
}

static String fld(String ns, String label, String n, String t, String v) {
	String a = " name=\"" + x(ns + n) + "\"";
	return "<label>" + x(label) + " " + (t.equals("t") ? "<textarea" + a + ">" + x(v) + "</textarea>" : "<input" + a + (t.equals("f") ? " type=\"file\"" : t.equals("b") ? " type=\"checkbox\" value=\"true\"" : " value=\"" + x(v) + "\"") + ">") + "</label>";
}

static String in(String ns, String specs, PortletPreferences p, String suf) {
	StringBuilder sb = new StringBuilder();
	for (String s : StringUtil.split(specs)) {
		String[] t = StringUtil.split(s, ':');
		boolean pref = t[0].startsWith("@");
		String k = (pref ? t[0].substring(1) : t[0]) + suf;
		sb.append(fld(ns, k, pref ? "preferences--" + k + "--" : k, t.length > 1 ? t[1] : "", p == null ? "" : p.getValue(k, "")));
	}
	return sb.toString();
}

static String sel(String ns, String n, String vs) {
	StringBuilder sb = new StringBuilder("<label>" + x(n) + " <select name=\"" + x(ns + n) + "\">");
	for (String v : StringUtil.split(vs)) sb.append("<option>" + x(v) + "</option>");
	return sb + "</select></label>";
}

/* Indexed rows as the configuration action parses them: a comma list idx of indexes and, per
   index k, one field per spec named spec + k. The last row (next free index) is saved once its
   index is added to the list. */
static String rows(String ns, PortletPreferences p, String idx, String specs) {
	String v = p.getValue(idx, "");
	String[] ks = StringUtil.split(v);
	int n = 0;
	for (String k : ks) n = Math.max(n, GetterUtil.getInteger(k) + 1);
	StringBuilder sb = new StringBuilder("<fieldset>" + fld(ns, idx, idx, "", v));
	for (String k : ArrayUtil.append(ks, String.valueOf(n))) sb.append("<div>" + k + ": " + in(ns, specs, p, k) + "</div>");
	return sb + "</fieldset>";
}

static String form(String url, String ns, String title, String specs, String extra) {
	return "<form method=\"post\" action=\"" + x(url) + "\"" + (specs.contains(":f") ? " enctype=\"multipart/form-data\"" : "") + "><fieldset><legend>" + x(title) + "</legend>" + extra + in(ns, specs, null, "") + "<button type=\"submit\">" + x(title) + "</button></fieldset></form>";
}

static String act(RenderResponse r, String n) {
	PortletURL u = r.createActionURL();
	u.setParameter(ActionRequest.ACTION_NAME, n);
	return u.toString();
}

/* One form for action n; with a cmd, a hidden cmd field and the cmd as title. */
static String af(RenderResponse r, String n, String cmd, String specs) {
	String ns = r.getNamespace();
	return form(act(r, n), ns, cmd == null ? n : cmd, specs, cmd == null ? "" : hid(ns, "cmd", cmd));
}

static String ren(RenderResponse r, String... kv) {
	PortletURL u = r.createRenderURL();
	for (int i = 0; i < kv.length; i += 2) u.setParameter(kv[i], kv[i + 1]);
	return u.toString();
}

static String res(RenderResponse r, String id, String... kv) {
	ResourceURL u = r.createResourceURL();
	u.setResourceID(id);
	for (int i = 0; i < kv.length; i += 2) u.setParameter(kv[i], kv[i + 1]);
	return u.toString();
}

static String a(String url, String text) {
	return "<a href=\"" + x(url) + "\">" + HtmlUtil.escape(text) + "</a> ";
}
%>
