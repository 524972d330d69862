/*
 * Defines per-site switches for which kinds of import are offered. They are stored with GROUP
 * scope under the PID below and listed under the asac-configuration category. Labels come from
 * content/Language. Every option is an optional Boolean.
 */
package as.asac.imports.web.sitesettings.configuration;

import aQute.bnd.annotation.metatype.Meta;

import com.liferay.portal.configuration.metatype.annotations.ExtendedObjectClassDefinition;

@ExtendedObjectClassDefinition(
	category = "asac-configuration", 
	scope = ExtendedObjectClassDefinition.Scope.GROUP, 
	strictScope = true
	)
@Meta.OCD(id = ImportsSiteConfiguration.PID, 
	localization = "content/Language", name = "imports-site-configuration-name")
public interface ImportsSiteConfiguration {
		
	/**
	 * Equals the interface's fully qualified name and serves as the Meta.OCD id for configuration
	 * lookups.
	 */
	public static final String PID = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration";	
		
	/**
	 * The only switch that defaults to true. Content imports are therefore offered on a site with
	 * no saved configuration, while the other kinds stay off until enabled.
	 */
	@Meta.AD(required = false, deflt = "true", name = "enable-contents",
			type = Meta.Type.Boolean)
	public Boolean enableContents();
	
	@Meta.AD(required = false, deflt = "false", name = "enable-site",
			type = Meta.Type.Boolean)
	public Boolean enableSite();
	
	@Meta.AD(required = false, deflt = "false", name = "enable-wordpress",
			type = Meta.Type.Boolean)
	public Boolean enableWordpress();
	
	@Meta.AD(required = false, deflt = "false", name = "enable-joomla",
			type = Meta.Type.Boolean)
	public Boolean enableJoomla();
	
	@Meta.AD(required = false, deflt = "false", name = "enable-events",
			type = Meta.Type.Boolean)
	public Boolean enableEvents();
	
	@Meta.AD(required = false, deflt = "false", name = "enable-pages",
			type = Meta.Type.Boolean)
	public Boolean enablePages();
	
	@Meta.AD(required = false, deflt = "false", name = "enable-categories",
			type = Meta.Type.Boolean)
	public Boolean enableCategories();
	
	@Meta.AD(required = false, deflt = "false", name = "enable-records",
			type = Meta.Type.Boolean)
	public Boolean enableRecords();
}
