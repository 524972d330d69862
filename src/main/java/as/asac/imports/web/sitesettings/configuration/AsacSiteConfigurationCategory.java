/*
 * Registers a configuration category keyed asac-configuration in the Asac section. The site
 * imports configuration names this key as its category.
 */
package as.asac.imports.web.sitesettings.configuration;

import com.liferay.configuration.admin.category.ConfigurationCategory;

import org.osgi.service.component.annotations.Component;

@Component(
	service = ConfigurationCategory.class
)
public class AsacSiteConfigurationCategory
	implements ConfigurationCategory {

	public String getCategoryKey() {
		return CATEGORY_KEY;
	}

	@Override
	public String getCategorySection() {
		return CATEGORY_SECTION;
	}

	@Override
	public String getCategoryIcon() {
		return CATEGORY_ICON;
	}

	/**
	 * Icon name shown next to the category.
	 */
	public static final String CATEGORY_ICON = "question-circle";

	public static final String CATEGORY_KEY = "asac-configuration";

	public static final String CATEGORY_SECTION = "Asac";

}
