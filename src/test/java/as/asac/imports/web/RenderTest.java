/*
 * Renders the portlet for a site whose configuration sets enableWordpress, then checks that
 * /view.jsp is included and that the request carries the site configuration, the registry entry
 * service and the item selector. A second render for Guest shows that the setting is held per
 * site.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.service.RegistryEntryLocalService;
import as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration;

import com.liferay.item.selector.ItemSelector;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Osgi;
import standin.Runner;

class RenderTest extends JobTest {

	@Test
	void rendersTheViewWithTheSiteConfiguration() throws Exception {
		Runner.Step step = run("Render site", "siteConfig.enableWordpress=true", "render");

		assertEquals(List.of("/view.jsp"), step.call.includes);
		ImportsSiteConfiguration config = (ImportsSiteConfiguration)step.attributes().get(ImportsSiteConfiguration.class.getName());
		assertTrue(config.enableWordpress(), "set in the site's settings");
		// assertSame requires the view to receive the very service instances registered with OSGi,
		// not equal copies.
		assertSame(Osgi.get(RegistryEntryLocalService.class), step.attributes().get("registryEntryLocalService"));
		assertSame(Osgi.get(ItemSelector.class), step.attributes().get("itemSelector"));

		ImportsSiteConfiguration other = (ImportsSiteConfiguration)run("Guest", "render").attributes().get(ImportsSiteConfiguration.class.getName());
		assertFalse(other.enableWordpress(), "another site keeps its own settings");
	}

}
