// Stand-in for the portal, used only to run the module outside Liferay: what the preferences, users and export/import pairs between sites (issue 6)
// alone use: FastDateFormatFactoryUtil (the jar's own impl) and MimeTypes by file name; the shared services are in CommonServices.
package standin;

import com.liferay.portal.kernel.util.FastDateFormatFactoryUtil;
import com.liferay.portal.kernel.util.MimeTypes;

class ExchangeServices {

	static void install() {
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(new com.liferay.portal.util.FastDateFormatFactoryImpl());
		Osgi.register(MimeTypes.class, (MimeTypes)Web.proxy("MimeTypes", (n, a, m) ->
			n.equals("getContentType") ? Web.contentType(new java.io.File(String.valueOf(a[a.length - 1]))) : Web.NO, MimeTypes.class));
	}

}
