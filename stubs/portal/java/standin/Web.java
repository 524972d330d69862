// Stand-in for the portal, used only to run the module outside Liferay: the portlet container's
// side of one request. A Call holds the request parameters, uploads, attributes, the user's
// session, the portlet preferences and what the portlet answered (redirect, render parameters,
// content type and body, headers, the JSPs it would include). The portlet and servlet request and
// response objects are Proxies over one Call, so the HttpServletRequest shares the portlet's
// parameters and attributes as Liferay's does.
package standin;

import java.io.*;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.*;

import javax.portlet.*;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Answers the portlet, servlet and session calls of one request from plain maps: each request,
 * response, session, context and dispatcher is a dynamic Proxy whose Handler picks its answer by
 * method name alone, ignoring overloads. A method that no Handler answers returns what Models.dflt
 * gives for its return type, after one stderr note per label and method, where the real container
 * would do the work.
 */
public class Web {

	static final Object NO = new Object();
	private static final Set<String> warned = new HashSet<>();

	interface Handler {
		Object call(String name, Object[] a, Method m) throws Exception;
	}

	/** A Proxy whose unhandled methods answer the type's default, noted once on stderr. */
	static Object proxy(String label, Handler h, Class<?>... types) {
		InvocationHandler ih = (p, m, a) -> {
			Object[] args = a == null ? new Object[0] : a;
			switch (m.getName()) {
				case "hashCode": return System.identityHashCode(p);
				case "equals": return p == args[0];
				case "toString": return "stand-in " + label;
			}
			Object r = h.call(m.getName(), args, m);
			if (r != NO) return r;
			if (warned.add(label + "." + m.getName())) {
				System.err.println("[stand-in] " + label + "." + m.getName() + " not stood in; answers default");
			}
			return Models.dflt(m.getReturnType());
		};
		return Proxy.newProxyInstance(Web.class.getClassLoader(), types, ih);
	}

	static <T> Enumeration<T> en(Collection<T> c) {
		return Collections.enumeration(new ArrayList<>(c));
	}

	/**
	 * Portlet preferences (also the company's portal preferences): names to values. The stored
	 * ones are the "preferences" of PortletPreferences and PortalPreferences rows (Portal.preferences);
	 * the module works on a copy() that store() writes back, as in Liferay.
	 */
	public static class Prefs implements PortletPreferences {

		final Map<String, String[]> map = new LinkedHashMap<>();
		private Prefs origin;

		public Prefs copy() {
			Prefs p = new Prefs();
			p.origin = this;
			p.map.putAll(map);
			return p;
		}

		/**
		 * Always false here, so no key is ever read-only, while a real portlet container reports
		 * keys declared read-only in the portlet's deployment descriptor.
		 */
		@Override public boolean isReadOnly(String key) { return false; }
		@Override public String getValue(String key, String def) { String[] v = map.get(key); return v == null || v.length == 0 ? def : v[0]; }
		@Override public String[] getValues(String key, String[] def) { String[] v = map.get(key); return v == null ? def : v.clone(); }
		@Override public void setValue(String key, String value) { map.put(key, new String[] {value}); }
		@Override public void setValues(String key, String... values) { map.put(key, values == null ? new String[0] : values.clone()); }
		@Override public Enumeration<String> getNames() { return en(map.keySet()); }
		/**
		 * Gives a mutable copy, unlike the portlet API, whose getMap returns an immutable map.
		 */
		@Override public Map<String, String[]> getMap() { return new LinkedHashMap<>(map); }
		/**
		 * Only drops the key, so the next read gets the caller's default, whereas the portlet
		 * API's reset restores the value set in the deployment descriptor, if there is one.
		 */
		@Override public void reset(String key) { map.remove(key); }
		@Override public void store() { if (origin != null) origin.set(this); }

		/** Takes the values of p in place of its own. */
		public Prefs set(PortletPreferences p) {
			Map<String, String[]> values = p.getMap();
			map.clear();
			map.putAll(values);
			return this;
		}
		@Override public String toString() { StringBuilder sb = new StringBuilder(); map.forEach((k, v) -> sb.append(' ').append(k).append('=').append(String.join(",", v))); return sb.toString().trim(); }

	}

	/** One request to the portlet and its answer. */
	public static class Call {

		public final String lifecycle;
		public final Map<String, String[]> params = new LinkedHashMap<>();
		public final Map<String, File> files = new LinkedHashMap<>();
		public final Map<String, Object> attributes = new LinkedHashMap<>();
		public final Map<String, Object> session;
		public final Prefs prefs;
		public final Container container;
		public String resourceID;
		public Locale locale = Locale.US;

		public String redirect;
		public final Map<String, String[]> renderParams = new LinkedHashMap<>();
		public String contentType;
		public final ByteArrayOutputStream body = new ByteArrayOutputStream();
		public final Map<String, String> headers = new LinkedHashMap<>();
		public final List<String> includes = new ArrayList<>();
		public String title;
		private PrintWriter writer;
		private HttpServletRequest http;

		public Call(String lifecycle, Container container, Map<String, Object> session, Prefs prefs) {
			this.lifecycle = lifecycle;
			this.container = container;
			this.session = session;
			this.prefs = prefs;
		}

		public byte[] bytes() {
			if (writer != null) writer.flush();
			return body.toByteArray();
		}

		private PrintWriter writer() {
			if (writer == null) writer = new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8), true);
			return writer;
		}

		private Object params(String n, Object[] a, Map<String, String[]> map) {
			switch (n) {
				case "getParameter": case "getValue": String[] v = map.get((String)a[0]); return v == null || v.length == 0 ? null : v[0];
				case "getParameterValues": case "getValues": v = map.get((String)a[0]); return v == null ? null : v.clone();
				case "getParameterMap": return new LinkedHashMap<>(map);
				case "getParameterNames": return en(map.keySet());
				case "getNames": return new LinkedHashSet<>(map.keySet());
				case "isEmpty": return map.isEmpty();
				case "size": return map.size();
				case "setValue": case "setRenderParameter": if (a[1] instanceof String[]) map.put((String)a[0], (String[])a[1]); else map.put((String)a[0], new String[] {(String)a[1]}); return null;
				case "setValues": map.put((String)a[0], (String[])a[1]); return null;
				case "setRenderParameters": map.clear(); map.putAll((Map<String, String[]>)a[0]); return null;
				case "removeParameter": return map.remove((String)a[0]) != null;
				case "removePublicRenderParameter": map.remove((String)a[0]); return null;
				case "clear": case "clearPrivate": case "clearRenderParameters": map.clear(); return null;
				case "clearPublic": return null;
			}
			return NO;
		}

		private Object attributes(String n, Object[] a, Map<String, Object> map) {
			switch (n) {
				case "getAttribute": return map.get((String)a[0]);
				case "setAttribute": if (a[1] == null) map.remove((String)a[0]); else map.put((String)a[0], a[1]); return null;
				case "removeAttribute": map.remove((String)a[0]); return null;
				case "getAttributeNames": return en(map.keySet());
				case "getAttributeMap": return new HashMap<>(map);
			}
			return NO;
		}

		private Object session(String n, Object[] a) {
			Object r = attributes(n, a, session);
			if (r != NO) return r;
			switch (n) {
				case "getId": return "standin-session";
				case "invalidate": session.clear(); return null;
				case "isNew": return false;
				// Gives the current time on every call, unlike a servlet container, which reports
				// when the session was created and when it was last used.
				case "getCreationTime": case "getLastAccessedTime": return System.currentTimeMillis();
				case "getPortletContext": return container.portletContext;
				case "getServletContext": return container.servletContext;
			}
			return NO;
		}

		private Object server(String n, Object[] a) {
			switch (n) {
				case "getLocale": return locale;
				case "getLocales": return en(List.of(locale));
				case "getContextPath": return "/o" + container.contextPath;
				case "getScheme": return "http";
				case "getServerName": case "getRemoteHost": return "localhost";
				case "getServerPort": return 8080;
				case "isSecure": return false;
				case "getRemoteAddr": return "127.0.0.1";
				case "getCharacterEncoding": return "UTF-8";
				case "getMethod": return lifecycle.equals(PortletRequest.ACTION_PHASE) ? "POST" : "GET";
				case "getRemoteUser": return String.valueOf(Portal.admin.getUserId());
				// Grants every role. A real container checks the user's role mappings.
				case "isUserInRole": return true;
				case "getCookies": return null;
				// Any header name gives null, so code that reads a request header always sees it
				// as missing.
				case "getHeader": return null;
				case "getHeaders": case "getHeaderNames": case "getProperties": case "getPropertyNames": return en(List.of());
				case "getProperty": return null;
			}
			return NO;
		}

		/** What the portlet and the servlet request answer alike: parameters, attributes, the server's side. */
		private Object request(String n, Object[] a) {
			Object r = params(n, a, params);
			if (r == NO) r = attributes(n, a, attributes);
			return r != NO ? r : server(n, a);
		}

		/** The portlet request of this call, implementing the given Liferay*Request interface. */
		public Object portletRequest(Class<?> type) {
			return proxy(type.getSimpleName(), (n, a, m) -> {
				Object r = request(n, a);
				if (r != NO) return r;
				switch (n) {
					case "getPreferences": return prefs;
					case "getPortletSession": return proxy("PortletSession", (n2, a2, m2) -> session(n2, a2), PortletSession.class);
					case "getPortletName": case "getWindowID": return container.portletName;
					case "getPlid": return 0L;
					case "getResourceID": return resourceID;
					case "getPortletMode": return PortletMode.VIEW;
					case "getWindowState": return WindowState.NORMAL;
					case "getHttpServletRequest": case "getOriginalHttpServletRequest": case "getPortletRequestDispatcherRequest": return httpRequest();
					case "getLifecycle": return lifecycle;
					case "getPortletContext": return container.portletContext;
					case "getPortlet": return container.portletModel;
					case "getRenderParameters": case "getActionParameters": case "getResourceParameters":
						return proxy("PortletParameters", (n2, a2, m2) -> params(n2, a2, params), MutableRenderParameters.class);
					case "getResponseContentType": return "text/html";
					case "getUserPrincipal": case "getPortalContext": return null;
					case "cleanUp": case "defineObjects": case "setPortletRequestDispatcherRequest": case "invalidateSession": return null;
				}
				return NO;
			}, type);
		}

		/** The HttpServletRequest, also the UploadPortletRequest of the uploads in this call. */
		public HttpServletRequest httpRequest() {
			if (http != null) return http;
			return http = (HttpServletRequest)proxy("HttpServletRequest", (n, a, m) -> {
				Object r = request(n, a);
				if (r != NO) return r;
				File f = a.length > 0 && a[0] instanceof String ? files.get((String)a[0]) : null;
				switch (n) {
					case "getSession": return proxy("HttpSession", (n2, a2, m2) -> session(n2, a2), HttpSession.class);
					case "getServletContext": return container.servletContext;
					case "getRequestDispatcher": return container.dispatcher(this, (String)a[0]);
					case "getRequestURI": return "/group/guest/~/control_panel/manage";
					case "getRequestURL": return new StringBuffer("http://localhost:8080/group/guest/~/control_panel/manage");
					case "getQueryString": case "getPathInfo": return null;
					case "getContentType": return a.length == 0 ? null : f == null ? null : contentType(f);
					case "getFile": return f;
					case "getFiles": return f == null ? null : new File[] {f};
					case "getFileName": case "getFullFileName": return f == null ? null : f.getName();
					case "getFileNames": return f == null ? null : new String[] {f.getName()};
					case "getFileAsStream": return f == null ? null : new FileInputStream(f);
					case "getFilesAsStream": return f == null ? null : new InputStream[] {new FileInputStream(f)};
					case "getSize": return f == null ? null : f.length();
					case "isFormField": return f == null;
					case "getRegularParameterMap": return new LinkedHashMap<>(params);
					case "cleanUp": case "setCharacterEncoding": return null;
				}
				return NO;
			}, com.liferay.portal.kernel.upload.UploadPortletRequest.class);
		}

		/** The portlet response of this call, implementing the given Liferay*Response interface. */
		public Object portletResponse(Class<?> type) {
			return proxy(type.getSimpleName(), (n, a, m) -> {
				Object r = n.equals("setRenderParameter") || n.equals("setRenderParameters") || n.equals("removePublicRenderParameter") ? params(n, a, renderParams) : output(n, a);
				if (r != NO) return r;
				switch (n) {
					case "sendRedirect": redirect = (String)a[0]; return null;
					case "getRenderParameters": return proxy("MutableRenderParameters", (n2, a2, m2) -> params(n2, a2, renderParams), MutableRenderParameters.class);
					case "getNamespace": return "_" + container.portletName + "_";
					case "setTitle": title = (String)a[0]; return null;
					case "getHttpServletResponse": return httpResponse();
					case "encodeURL": return a[0];
					case "setWindowState": case "setPortletMode": case "setNextPossiblePortletModes": case "transferMarkupHeadElements": return null;
				}
				return NO;
			}, type);
		}

		private Object output(String n, Object[] a) {
			switch (n) {
				case "setContentType": contentType = (String)a[0]; return null;
				case "getContentType": return contentType;
				case "getWriter": return writer();
				case "getPortletOutputStream": case "getOutputStream":
					return new ServletOutputStream() {
						@Override public void write(int b) { body.write(b); }
						@Override public boolean isReady() { return true; }
						@Override public void setWriteListener(WriteListener l) { }
					};
				case "setProperty": case "addProperty": case "setHeader": case "addHeader":
					if (a[1] instanceof String) headers.put((String)a[0], (String)a[1]);
					return null;
				case "setIntHeader": case "setDateHeader": headers.put((String)a[0], String.valueOf(a[1])); return null;
				case "getHeader": return headers.get((String)a[0]);
				case "containsHeader": return headers.containsKey((String)a[0]);
				case "getCharacterEncoding": return "UTF-8";
				case "getLocale": return locale;
				// Stays false even after the body is written or flushed, so code that checks for a
				// committed response never sees one, unlike a servlet container.
				case "isCommitted": return false;
				case "getBufferSize": return 8192;
				// Only empties the body. The servlet API's reset also clears the status and
				// headers, but the headers map is kept here.
				case "reset": case "resetBuffer": if (writer != null) writer.flush(); body.reset(); return null;
				case "setCharacterEncoding": case "setContentLength": case "setContentLengthLong": case "setStatus":
				case "flushBuffer": case "setBufferSize": case "setLocale": return null;
			}
			return NO;
		}

		public HttpServletResponse httpResponse() {
			return (HttpServletResponse)proxy("HttpServletResponse", (n, a, m) -> {
				Object r = output(n, a);
				if (r != NO) return r;
				switch (n) {
					case "sendRedirect": redirect = (String)a[0]; return null;
					// Records the code under the "status" key in the headers map rather than
					// sending an error page, and it does not commit the response.
					case "sendError": headers.put("status", String.valueOf(a[0])); return null;
					case "encodeURL": case "encodeRedirectURL": return a[0];
				}
				return NO;
			}, HttpServletResponse.class);
		}

	}

	static String contentType(File f) {
		String t = URLConnection.guessContentTypeFromName(f.getName());
		return t == null ? "application/octet-stream" : t;
	}

	/** The portlet's deployment: its name, config, context and the JSPs it ships. */
	public static class Container {

		public final String portletName;
		public final String contextPath;
		public final Map<String, String> initParams;
		public final Set<String> jsps = new TreeSet<>();
		public Object portletModel;
		public Call current;
		public final PortletContext portletContext;
		public final javax.servlet.ServletContext servletContext;
		public final com.liferay.portal.kernel.portlet.LiferayPortletConfig config;

		public Container(String portletName, String contextPath, Map<String, String> initParams, Collection<String> jsps) {
			this.portletName = portletName;
			this.contextPath = contextPath;
			this.initParams = initParams;
			this.jsps.addAll(jsps);
			Map<String, Object> ctxAttributes = new HashMap<>();
			Handler context = (n, a, m) -> {
				switch (n) {
					// With no match this gives an empty set, while the servlet API's
					// getResourcePaths returns null.
					case "getResourcePaths":
						Set<String> r = new TreeSet<>();
						String dir = (String)a[0];
						for (String j : this.jsps) {
							if (!j.startsWith(dir) || j.equals(dir)) continue;
							int slash = j.indexOf('/', dir.length());
							r.add(slash < 0 ? j : j.substring(0, slash + 1));
						}
						return r;
					// getNamedDispatcher takes a servlet name in the servlet API, but here the
					// name is used as a path, as in getRequestDispatcher.
					case "getRequestDispatcher": case "getNamedDispatcher": return dispatcher(null, (String)a[0]);
					case "getPortletContextName": case "getServletContextName": return contextPath.substring(1);
					case "getContextPath": return "/o" + contextPath;
					case "getAttribute": return ctxAttributes.get((String)a[0]);
					case "setAttribute": ctxAttributes.put((String)a[0], a[1]); return null;
					case "removeAttribute": ctxAttributes.remove((String)a[0]); return null;
					case "getAttributeNames": return en(ctxAttributes.keySet());
					case "getInitParameter": case "getRealPath": return null;
					case "getInitParameterNames": return en(List.of());
					case "getResourceAsStream": return Web.class.getClassLoader().getResourceAsStream("META-INF/resources" + a[0]);
					case "getClassLoader": return Web.class.getClassLoader();
				}
				return NO;
			};
			portletContext = (PortletContext)proxy("PortletContext", context, PortletContext.class);
			servletContext = (javax.servlet.ServletContext)proxy("ServletContext", context, javax.servlet.ServletContext.class);
			config = (com.liferay.portal.kernel.portlet.LiferayPortletConfig)proxy("PortletConfig", (n, a, m) -> {
				switch (n) {
					case "getPortletName": case "getPortletId": case "getDefaultNamespace": return portletName;
					case "getInitParameter": return initParams.get((String)a[0]);
					case "getInitParameterNames": return en(initParams.keySet());
					case "getPortletContext": return portletContext;
					case "getPortlet": return portletModel;
					case "getResourceBundle": return Portal.bundle((Locale)a[0]);
					case "isWARFile": return true;
					case "isCopyRequestParameters": return false;
					case "getPublicRenderParameterNames": return en(List.of());
					case "getContainerRuntimeOptions": case "getPublicRenderParameterDefinitions": return new HashMap<>();
					case "getSupportedLocales": return en(List.of(Locale.US));
				}
				return NO;
			}, com.liferay.portal.kernel.portlet.LiferayPortletConfig.class);
		}

		/** A dispatcher that records the path it would include in the current call. */
		Object dispatcher(Call call, String path) {
			return proxy("RequestDispatcher", (n, a, m) -> {
				// Records the path but runs no JSP or servlet, so include and forward write
				// nothing to the body.
				if (n.equals("include") || n.equals("forward")) {
					Call c = call != null ? call : current;
					if (c != null) c.includes.add(path);
					return null;
				}
				return NO;
			}, PortletRequestDispatcher.class, javax.servlet.RequestDispatcher.class);
		}

	}

}
