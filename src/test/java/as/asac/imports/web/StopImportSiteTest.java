package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import standin.Runner;

class StopImportSiteTest extends JobTest {

	@Test
	void storesTheImportingFlagFalse() throws Exception {
		Runner.Step step = run("Stop site", "pref.importing=true", "action:stopImportSite");

		assertProcessed(step);
		assertEquals("false", runner.prefs().getValue("importing", null));
		assertTrue(step.call.renderParams.isEmpty(), "no render parameter");
	}

}
