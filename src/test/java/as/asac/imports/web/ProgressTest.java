/*
 * Checks that the progress resource answers ImportsWebPortlet.tasksPercentage as its body, and
 * resets the shared static to 0 even if the check fails.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.assertEquals;

import as.asac.imports.web.portlet.ImportsWebPortlet;

import org.junit.jupiter.api.Test;

class ProgressTest extends JobTest {

	@Test
	void servesTheCurrentPercentage() throws Exception {
		try {
			ImportsWebPortlet.tasksPercentage = 37;
			assertEquals("37", run("Guest", "resource:progress").body());
		}
		finally {
			ImportsWebPortlet.tasksPercentage = 0;
		}
	}

}
