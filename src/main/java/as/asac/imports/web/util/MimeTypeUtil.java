package as.asac.imports.web.util;

import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;

import java.util.Set;

/**
 * File extensions and MIME types, through the portal's MimeTypesUtil. Extensions are given and
 * returned without the leading period.
 */
public class MimeTypeUtil {

	/**
	 * Returns the first extension the portal knows for the MIME type ("image/png" gives "png"), or
	 * "" when it knows none.
	 */
	public static String getDefaultExt(String mimeType) {
		Set<String> extensions = MimeTypesUtil.getExtensions(mimeType);
		if ((extensions == null) || extensions.isEmpty()) {
			return "";
		}
		// With several known extensions, which one is returned follows the set's iteration order.
		String extension = extensions.iterator().next();
		return extension.startsWith(".") ? extension.substring(1) : extension;
	}

	/**
	 * Returns the MIME type of an extension, with or without its period ("pdf" or ".pdf").
	 */
	public static String getMimeType(String extension) {
		// A null extension becomes "". Only one leading period is removed.
		extension = GetterUtil.getString(extension);
		return MimeTypesUtil.getExtensionContentType(extension.startsWith(".") ? extension.substring(1) : extension);
	}

}
