/*
 * Gathers fixed names used by the import portlet: its portlet ID and panel category, Liferay class
 * names kept as strings, relative JSON file and folder paths, and labels for scope, coordinate
 * format and file format. Each path begins with the platform file separator, which is read once
 * when the class is initialised, so a path can be appended straight onto a directory path. With
 * "/" as the separator, IMPORT_SITE is "/site.json"; with "\" it is "\site.json".
 */
package as.asac.imports.web.constants;

import java.nio.file.FileSystems;

public class ImportsWebPortletKeys {
    public static final String ImportsWeb = "as_asac_imports_web_ImportsWebPortlet";

    public static final String PANEL_CATEGORY = "site_administration.site-apps";

    // Liferay Classnames
    // ------------------
    public static final String CLASSNAME_JOURNAL_ARTICLE = "com.liferay.journal.model.JournalArticle";
    public static final String CLASSNAME_DDM_STRUCTURE = "com.liferay.dynamic.data.mapping.model.DDMStructure";
    public static final String CLASSNAME_PORTLET_DISPLAY_TEMPLATE = "com.liferay.portlet.display.template.PortletDisplayTemplate";

    /**
     * Taken from the JVM's default file system when the class is initialised. Because it is
     * computed at run time, neither it nor any path built from it is a compile-time constant, so
     * none of them can serve as a switch case label or an annotation value.
     */
    public static final String SEPARATOR = FileSystems.getDefault().getSeparator();

    public static final String IMPORT_CLASSNAMES = SEPARATOR + "classnames.json";

    public static final String IMPORT_SITE = SEPARATOR + "site.json";

    public static final String IMPORT_LAYOUTS = SEPARATOR + "layouts.json";
    public static final String IMPORT_LAYOUTS_FOLDER = SEPARATOR + "layouts";
    /**
     * Nested two levels deep: with "/" as the separator this is "/layouts/public-logo", a
     * subfolder of IMPORT_LAYOUTS_FOLDER.
     */
    public static final String IMPORT_LAYOUTS_ICON_PUBLIC_FOLDER = SEPARATOR + "layouts" + SEPARATOR + "public-logo";
    public static final String IMPORT_LAYOUTS_ICON_PRIVATE_FOLDER = SEPARATOR + "layouts" + SEPARATOR + "private-logo";
    public static final String IMPORT_DOCUMENTS = SEPARATOR + "documents.json";
    public static final String IMPORT_DOCUMENTS_FOLDER = SEPARATOR + "documents";
    public static final String IMPORT_IMAGE_GALLERY = SEPARATOR + "gallery.json";
    public static final String IMPORT_IMAGE_GALLERY_FOLDER = SEPARATOR + "gallery";

    public static final String IMPORT_GLOBAL = SEPARATOR + "global.json";

    public static final String IMPORT_CONTENTS = SEPARATOR + "contents.json";
    public static final String IMPORT_JOURNALS = SEPARATOR + "journals.json";
    public static final String IMPORT_JOURNALS_IMAGES_FOLDER = SEPARATOR + "journals";

    // Core and Portal Metadata
    public static final String IMPORT_ASSETS = SEPARATOR + "assets.json";
    public static final String IMPORT_ASSETS_LINKS = SEPARATOR + "assetlinks.json";


    public static final String IMPORT_PREFERENCES = SEPARATOR + "preferences.json";

    public static final String IMPORT_MENUS = SEPARATOR + "menus.json";

    public static final String IMPORT_EXPANDO = SEPARATOR + "expando.json";

    /**
     * Same file name as IMPORT_PORTAL_USERS but at the top level: "/users.json" versus
     * "/portal/users.json" when the separator is "/".
     */
    public static final String IMPORT_USERS = SEPARATOR + "users.json";

    public static final String IMPORT_PORTAL_EXPANDOS = SEPARATOR + "portal" + SEPARATOR + "expandos.json";
    public static final String IMPORT_PORTAL_ROLES = SEPARATOR + "portal" + SEPARATOR + "roles.json";
    public static final String IMPORT_PORTAL_USERS = SEPARATOR + "portal" + SEPARATOR + "users.json";
    public static final String IMPORT_PORTAL_USERS_ROLES = SEPARATOR + "portal" + SEPARATOR + "users_roles.json";

    /**
     * These two role files sit at the top level, unlike IMPORT_PORTAL_USERS_ROLES, which sits
     * under the portal folder.
     */
    public static final String IMPORT_USERS_GROUP_ROLES = SEPARATOR + "users_group_roles.json";
    public static final String IMPORT_USERS_PORTAL_ROLES = SEPARATOR + "users_portal_roles.json";

    /**
     * Each portlet data file sits in a portlets subfolder; for example,
     * IMPORT_PORTLET_CONTRACTS_CONTRACT is "/portlets/portlet_data_tcontrato.json".
     */
    public static final String IMPORT_PORTLET_STREETMAP_VOCABULARIES = SEPARATOR + "portlets" + SEPARATOR
        + "portlet_data_streetmap_vocabulary.json";
    public static final String IMPORT_PORTLET_STREETMAP_CATEGORIES = SEPARATOR + "portlets" + SEPARATOR
        + "portlet_data_streetmap_category.json";
    public static final String IMPORT_PORTLET_STREETMAP_POLYLINES = SEPARATOR + "portlets" + SEPARATOR
        + "portlet_data_streetmap_polyline.json";
    public static final String IMPORT_PORTLET_STREETMAP_POINTS = SEPARATOR + "portlets" + SEPARATOR
        + "portlet_data_streetmap_point.json";
    public static final String IMPORT_PORTLET_CONTACT = SEPARATOR + "portlets" + SEPARATOR
        + "portlet_data_lportal_contact.json";
    public static final String IMPORT_PORTLET_SUGGESTION = SEPARATOR + "portlets" + SEPARATOR
        + "portlet_data_lportal_suggestions.json";

    public static final String IMPORT_PORTLET_CONTRACTS_TYPES = SEPARATOR + "portlets" + SEPARATOR
    		+ "portlet_data_tcontratotipo.json";
    public static final String IMPORT_PORTLET_CONTRACTS_PROCEDURES = SEPARATOR + "portlets" + SEPARATOR
    		+ "portlet_data_tprocedimientocontrato.json";
    public static final String IMPORT_PORTLET_CONTRACTS_DOCUMENTS = SEPARATOR + "portlets" + SEPARATOR
    		+ "portlet_data_tcontratofichero.json";
    public static final String IMPORT_PORTLET_CONTRACTS_CONTRACT = SEPARATOR + "portlets" + SEPARATOR
    		+ "portlet_data_tcontrato.json";
    public static final String IMPORT_PORTLET_CONTRACTS_AUTHORITYCONTRACT = SEPARATOR + "portlets" + SEPARATOR
    		+ "portlet_data_torganocontrato.json";

    /**
     * The scope labels are capitalised words, while the geolocation labels below are lower case
     * and the format labels upper case, so each must be matched by its exact spelling.
     */
    public static final String IMPORT_SCOPE_GLOBAL = "Global";
    public static final String IMPORT_SCOPE_CURRENT = "Current";

    public static final String IMPORT_GEOLOCATION_FORMAT_LATLNG = "latlng";
    public static final String IMPORT_GEOLOCATION_FORMAT_UTM = "utm";

    public static final String IMPORT_FORMAT_CSV = "CSV";
    public static final String IMPORT_FORMAT_XLSX = "XLSX";
    public static final String IMPORT_FORMAT_JSON = "JSON";
    public static final String IMPORT_FORMAT_XML = "XML";
}
