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
   type file, checkbox (posting "true"), textarea, none = text. A name starting with "@" is a
   preference posted as "preferences--KEY--". Values come from the preferences when they are given. */
static String escapeAttribute(Object value) {
	return HtmlUtil.escapeAttribute(String.valueOf((value == null) ? "" : value));
}

static String hiddenField(String namespace, String name, String value) {
	return "<input type=\"hidden\" name=\"" + escapeAttribute(namespace + name) + "\" value=\"" + escapeAttribute(value) + "\">";
}

static String field(String namespace, String label, String name, String type, String value) {
	String nameAttribute = " name=\"" + escapeAttribute(namespace + name) + "\"";
	String input;

	if (type.equals("textarea")) {
		input = "<textarea" + nameAttribute + ">" + escapeAttribute(value) + "</textarea>";
	}
	else if (type.equals("file")) {
		input = "<input" + nameAttribute + " type=\"file\">";
	}
	else if (type.equals("checkbox")) {
		input = "<input" + nameAttribute + " type=\"checkbox\" value=\"true\">";
	}
	else {
		input = "<input" + nameAttribute + " value=\"" + escapeAttribute(value) + "\">";
	}

	return "<label>" + escapeAttribute(label) + " " + input + "</label>";
}

static String fields(String namespace, String specs, PortletPreferences preferences, String suffix) {
	StringBuilder html = new StringBuilder();

	for (String spec : StringUtil.split(specs)) {
		String[] nameAndType = StringUtil.split(spec, ':');
		boolean preference = nameAndType[0].startsWith("@");
		String key = (preference ? nameAndType[0].substring(1) : nameAndType[0]) + suffix;
		String name = preference ? "preferences--" + key + "--" : key;
		String type = (nameAndType.length > 1) ? nameAndType[1] : "";
		String value = (preferences == null) ? "" : preferences.getValue(key, "");

		html.append(field(namespace, key, name, type, value));
	}

	return html.toString();
}

static String selectField(String namespace, String name, String options) {
	StringBuilder html = new StringBuilder("<label>" + escapeAttribute(name) + " <select name=\"" + escapeAttribute(namespace + name) + "\">");

	for (String option : StringUtil.split(options)) {
		html.append("<option>" + escapeAttribute(option) + "</option>");
	}

	return html + "</select></label>";
}

/* Indexed rows as the configuration action parses them: a comma list indexesKey of indexes and,
   per index, one field per spec named spec + index. The last row (next free index) is saved once
   its index is added to the list. */
static String rows(String namespace, PortletPreferences preferences, String indexesKey, String specs) {
	String indexesValue = preferences.getValue(indexesKey, "");
	String[] indexes = StringUtil.split(indexesValue);
	int nextIndex = 0;

	for (String index : indexes) {
		nextIndex = Math.max(nextIndex, GetterUtil.getInteger(index) + 1);
	}

	StringBuilder html = new StringBuilder("<fieldset>" + field(namespace, indexesKey, indexesKey, "", indexesValue));

	for (String index : ArrayUtil.append(indexes, String.valueOf(nextIndex))) {
		html.append("<div>" + index + ": " + fields(namespace, specs, preferences, index) + "</div>");
	}

	return html + "</fieldset>";
}

static String form(String url, String namespace, String title, String specs, String extraFields) {
	String encoding = specs.contains(":file") ? " enctype=\"multipart/form-data\"" : "";

	return "<form method=\"post\" action=\"" + escapeAttribute(url) + "\"" + encoding + "><fieldset><legend>" + escapeAttribute(title) + "</legend>" +
		extraFields + fields(namespace, specs, null, "") + "<button type=\"submit\">" + escapeAttribute(title) + "</button></fieldset></form>";
}

static String actionURL(RenderResponse renderResponse, String actionName) {
	PortletURL portletURL = renderResponse.createActionURL();

	portletURL.setParameter(ActionRequest.ACTION_NAME, actionName);

	return portletURL.toString();
}

/* One form for the action; with a cmd, a hidden cmd field and the cmd as title. */
static String actionForm(RenderResponse renderResponse, String actionName, String cmd, String specs) {
	String namespace = renderResponse.getNamespace();

	if (cmd == null) {
		return form(actionURL(renderResponse, actionName), namespace, actionName, specs, "");
	}

	return form(actionURL(renderResponse, actionName), namespace, cmd, specs, hiddenField(namespace, "cmd", cmd));
}

static String renderURL(RenderResponse renderResponse, String... namesAndValues) {
	PortletURL portletURL = renderResponse.createRenderURL();

	for (int i = 0; i < namesAndValues.length; i += 2) {
		portletURL.setParameter(namesAndValues[i], namesAndValues[i + 1]);
	}

	return portletURL.toString();
}

static String resourceURL(RenderResponse renderResponse, String resourceId, String... namesAndValues) {
	ResourceURL resourceURL = renderResponse.createResourceURL();

	resourceURL.setResourceID(resourceId);

	for (int i = 0; i < namesAndValues.length; i += 2) {
		resourceURL.setParameter(namesAndValues[i], namesAndValues[i + 1]);
	}

	return resourceURL.toString();
}

static String link(String url, String text) {
	return "<a href=\"" + escapeAttribute(url) + "\">" + HtmlUtil.escape(text) + "</a> ";
}
%>
