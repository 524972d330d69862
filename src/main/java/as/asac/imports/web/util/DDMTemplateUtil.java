/*
 * Rewrites Velocity template text so that it runs on a newer Liferay portal, and lists the ADT
 * templates of a group. buildXSL passes the text through five fixed find-and-replace tables in a
 * set order. It then renames structure field references taken from a list of DDMStructureMap
 * entries. getDDMTemplatesADT is separate: it reads the templates for one class name from a group
 * and, if asked, from the company's global group. The static tables are filled once when the class
 * loads and are only read after that.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.model.DDMStructureMap;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DDMTemplateUtil {

	private static Log _log = LogFactoryUtil.getLog(DDMTemplateUtil.class);

	/**
	 * Maps old package names of local services, as they are written in template text, to the
	 * service interface names that replace them. Each key is matched as exact text anywhere in the
	 * template.
	 */
	private static Map<String, String> _services = new HashMap<String, String>();
	static {
		_services.put(
		"com.liferay.portlet.asset.service.AssetVocabularyLocalService",
		"com.liferay.asset.kernel.service.AssetVocabularyLocalService");

		_services.put(
		"com.liferay.portlet.asset.service.AssetCategoryLocalService",
		"com.liferay.asset.kernel.service.AssetCategoryLocalService");

		_services.put(
		"com.liferay.portlet.asset.service.AssetEntryLocalService",
		"com.liferay.asset.kernel.service.AssetEntryLocalService");

		_services.put(
		"com.liferay.portlet.journal.service.JournalArticleResourceLocalService",
		"com.liferay.journal.service.JournalArticleResourceLocalService");

		_services.put(
		"com.liferay.portlet.journal.service.JournalArticleLocalService",
		"com.liferay.journal.service.JournalArticleLocalService");

		_services.put(
		"com.liferay.portal.service.LayoutLocalService",
		"com.liferay.portal.kernel.service.LayoutLocalService");

		_services.put(
		"com.liferay.portlet.documentlibrary.service.DLFileEntryLocalService",
		"com.liferay.document.library.kernel.service.DLFileEntryLocalService");
                 
		_services.put(
		"com.liferay.asset.kernel.service.AssetLinkLocalService",
		"com.liferay.asset.kernel.service.AssetLinkLocalService");                
                
                
                
	}
	
	/**
	 * Maps old model class names found in templates to ClassNameUtil constants. Unlike the other
	 * tables, it is visible to the package and to subclasses.
	 */
	protected static Map<String, String> _models = new HashMap<String, String>();
	static {
		_models.put(
		"com.liferay.portlet.journal.model.JournalArticle",
		ClassNameUtil.JOURNAL_ARTICLE);

		_models.put(
		"com.liferay.portal.model.Layout",
		ClassNameUtil.LAYOUT);

		_models.put(
		"com.liferay.portlet.calendar.model.CalEvent",
		ClassNameUtil.CALENDAR_BOOKING);

		_models.put(
		"com.liferay.portlet.documentlibrary.model.DLFileEntry",
		ClassNameUtil.DLFILEENTRY);

		_models.put(
		"com.liferay.portal.model.Organization",
		ClassNameUtil.ORGANIZATION);

		_models.put(
		"com.liferay.portlet.blogs.model.BlogsEntry",
		ClassNameUtil.BLOGENTRY);
                
                _models.put(
		"com.liferay.portal.model.User",
		ClassNameUtil.USER);
                
	}
	
	/**
	 * Holds lines that look up helper tools through $utilLocator. Matching is on exact characters,
	 * so each spacing and quote style of the same #set line needs its own key, and a line written
	 * any other way is left as it is. Most values are empty, which deletes the whole #set
	 * directive.
	 */
	private static Map<String, String> _tools = new HashMap<String, String>();
	static {
                
               // In these three entries only the findUtil call is replaced, by a quoted string
               // literal, so the surrounding #set still assigns a plain string to its variable.
               _tools.put("$utilLocator.findUtil('lportal-6.1-GA2-hook', 'com.asac.velocity.tool.UrlDecoder')","'BORRAME'");
               _tools.put("$utilLocator.findUtil('lportal-6.1-GA2-hook', 'com.asac.velocity.tool.UrlShorten')","'BORRAME'");
               _tools.put("$utilLocator.findUtil('lportal-6.1-GA2-hook', 'com.asac.velocity.tool.MathTool')","'BORRAME'");
               
                _tools.put("#set($journalTool = $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.JournalTool\"))", "");
                _tools.put("#set ($journalTool = $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.JournalTool\"))", "");
	        _tools.put("#set($journalTool = $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.JournalTool'))","");
                _tools.put("#set ($journalTool = $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.JournalTool'))", "");
                

                _tools.put("#set($dlTool = $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.DLTool\"))", "");
	        _tools.put("#set($dlTool= $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.DLTool\"))","");
                _tools.put("#set ($dlTool= $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.DLTool\"))", "");
                _tools.put("#set($dlTool = $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.DLTool'))","");
                _tools.put("#set($dlTool= $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.DLTool'))","");
                _tools.put("#set ($dlTool= $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.DLTool'))","");
                _tools.put("#set($dlTool =$utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.DLTool'))","");
                
                
                _tools.put("#set($portletTool= $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.PortletTool\"))","");
                _tools.put("#set ($portletTool= $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.PortletTool\"))","");
                _tools.put("#set($portletTool= $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.PortletTool'))","");
                _tools.put("#set ($portletTool= $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.PortletTool'))","");
                
                
                _tools.put("#set($layoutTool = $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.LayoutTool\"))","");
                _tools.put("#set ($layoutTool = $utilLocator.findUtil(\"lportal-6.2-GA6-hook\", \"as.asac.velocity.tools.LayoutTool\"))","");
                _tools.put("#set($layoutTool = $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.LayoutTool'))","");
                _tools.put("#set ($layoutTool = $utilLocator.findUtil('lportal-6.2-GA6-hook', 'as.asac.velocity.tools.LayoutTool'))","");

	}
	
        /**
         * This table is applied first. Its first three entries delete the lines that fetch
         * themeDisplay through ServiceContextThreadLocal, and the fourth points $objThemeDisplay
         * at $themeDisplay instead of the request attribute.
         */
        private static Map<String, String> _cleans = new HashMap<String, String>();
	static {
            _cleans.put("#set ($serviceContext = $portal.getClass().forName(\"com.liferay.portal.service.ServiceContextThreadLocal\").getServiceContext())","");
            _cleans.put("#set ($httpServletRequest = $serviceContext.getRequest())","");
            _cleans.put("#set ($themeDisplay = $httpServletRequest.getAttribute(\"THEME_DISPLAY\"))","");
            _cleans.put("#set ($objThemeDisplay = $httpServletRequest.getAttribute(\"THEME_DISPLAY\"))","#set ($objThemeDisplay = $themeDisplay)");
            // Portlet namespace lookups become $randomNamespace, and request attributes are read
            // from $requestMap instead.
            _cleans.put("$request.get('portlet-namespace')","$randomNamespace");
            _cleans.put("$request.get('attributes')","$requestMap.get('attributes')");
            // Class prefixes are matched as plain text, so for example "aui-w50" becomes "w50".
            _cleans.put("aui-w", "w");
            _cleans.put("aui-helper-hidden", "hide");

	}
        
        // comentar los #parse cargados desde un ddmtemplate
        private static Map<String, String> _comments = new HashMap<String, String>();
	static {
                // In Velocity, "##" starts a line comment, so every #parse directive stops
                // running. An existing "##parse" becomes "###parse", which is still a comment.
                _comments.put("#parse","##parse");
        }
        

	/**
	 * Applies the cleans, services, tools, models and comments tables in that order, each as one
	 * multi-key replacement, and then the field renames. The output of each step is the input of
	 * the next.
	 */
	public static String buildXSL(
		String xsl, List<DDMStructureMap> ddmStructureMaps) {

		// Keys and values come from the same unchanged HashMap, so both arrays follow the same
		// iteration order and each key lines up with its own value. The order among keys of one
		// table is not fixed.
		xsl = StringUtil.replace(
		xsl, ArrayUtil.toStringArray(_cleans.keySet()), 
                ArrayUtil.toStringArray(_cleans.values()));

		xsl = StringUtil.replace(
		xsl, ArrayUtil.toStringArray(_services.keySet()),
		ArrayUtil.toStringArray(_services.values()));

		xsl = StringUtil.replace(
		xsl, ArrayUtil.toStringArray(_tools.keySet()),
		ArrayUtil.toStringArray(_tools.values()));

		xsl = StringUtil.replace(
		xsl, ArrayUtil.toStringArray(_models.keySet()),
		ArrayUtil.toStringArray(_models.values()));
                
                xsl = StringUtil.replace(
		xsl, ArrayUtil.toStringArray(_comments.keySet()),
		ArrayUtil.toStringArray(_comments.values()));

		// Skipped when the list is null. An empty list changes nothing.
		if (Validator.isNotNull(ddmStructureMaps)) {
			for (DDMStructureMap ddmStructureMap : ddmStructureMaps) {
				String fieldName = ddmStructureMap.getFieldName();
				String fieldNameParent =
					ddmStructureMap.getFieldNameParent();
				String fieldNameNew = ddmStructureMap.getFieldNameNew();

				if (_log.isTraceEnabled()) {
					_log.trace("fieldName: " + fieldName);
					_log.trace("fieldNameParent: " + fieldNameParent);
					_log.trace("fieldNameNew: " + fieldNameNew);
				}

				// Example: parent "content", field "title" and new name "headline" turn
				// "$content.title" into "$content.headline". Because this is a plain text match,
				// "$content.titleText" would also become "$content.headlineText". Entries run in
				// list order, so a later entry sees the output of the earlier ones.
				String search = "$" + fieldNameParent + "." + fieldName;
				String replace =
					"$" + fieldNameParent + "." + fieldNameNew;

				xsl = StringUtil.replace(xsl, search, replace);
			}
		}

		return xsl;
	}
        
        /**
         * Returns the templates whose classNameId matches className, first from groupId and then,
         * when includeGlobal is set, from the company's group. If groupId is itself the company
         * group and includeGlobal is true, the same templates appear twice.
         */
        public static List<DDMTemplate> getDDMTemplatesADT(long companyId,long groupId, String className, boolean includeGlobal) {
        
        List<DDMTemplate> ddmTemplates = new ArrayList<DDMTemplate>();
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(className);
        long resourceClassNameId = 0;
        long classPK = 0;
        
        try {
            // The result is copied into a new ArrayList so that addAll below works whatever kind
            // of list the service returns.
            ddmTemplates =  new ArrayList<DDMTemplate>(DDMTemplateLocalServiceUtil.getTemplates(groupId, classNameId));
            if(includeGlobal) {
                Company company = CompanyLocalServiceUtil.getCompany(companyId);
                long companyGroupId = company.getGroupId();
                ddmTemplates.addAll(DDMTemplateLocalServiceUtil.getTemplates(companyGroupId, classNameId));
            }            
            } catch (PortalException e) {
                    // The error is logged and not rethrown. If the company lookup fails, the
                    // caller still gets the group's templates already collected, but no global
                    // ones.
                    _log.error(e);
            }

            return ddmTemplates;

    }
}
