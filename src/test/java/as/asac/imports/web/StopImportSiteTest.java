package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.web.util.PortletPreferencesUtil;

import com.liferay.portal.kernel.portlet.LiferayActionRequest;

import javax.portlet.PortletRequest;

import org.junit.jupiter.api.Test;

import standin.Runner;

class StopImportSiteTest extends JobTest {

	@Test
	void storesTheImportingFlagFalse() throws Exception {
		// The importing preference is set to true through a render, so the action has a running
		// import to stop.
		Runner.Step step = run("Stop site", "pref.importing=true", "render");
		// The request comes from the render step and is reused after the action. The last
		// assertFalse passes only if isImporting reads the stored preference at call time.
		PortletRequest request = (PortletRequest)step.call.portletRequest(LiferayActionRequest.class);
		assertTrue(PortletPreferencesUtil.isImporting(request), "an import is running");

		step = run("Stop site", "action:stopImportSite");

		assertProcessed(step);
		// The flag is stored as the string "false", not removed.
		assertEquals("false", runner.prefs().getValue(PortletPreferencesUtil.IMPORTING_PREF_KEY, null));
		assertFalse(PortletPreferencesUtil.isImporting(request));
		assertTrue(step.call.renderParams.isEmpty(), "no render parameter");
	}

}
