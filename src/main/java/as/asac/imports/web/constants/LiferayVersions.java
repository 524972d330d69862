/*
 * Version keys liferay52, liferay60, liferay61 and liferay62, plus an array that lists all four in
 * that order.
 */
package as.asac.imports.web.constants;

public class LiferayVersions {
	
    // Liferay Versions
    public static final String LIFERAY_52 = "liferay52";
    public static final String LIFERAY_60 = "liferay60";
    public static final String LIFERAY_61 = "liferay61";
    public static final String LIFERAY_62 = "liferay62";

    public static final String[] LIFERAY_VERSIONS = { LIFERAY_52, LIFERAY_60, LIFERAY_61, LIFERAY_62 };
}
