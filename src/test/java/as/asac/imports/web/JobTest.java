package as.asac.imports.web;

import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.util.PortletKeys;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;

import standin.Portal;
import standin.Runner;

/** Jobs run through the stand-in portal's runner: booted once per JVM, as static Util state is global. */
abstract class JobTest {

	static Runner runner;

	@BeforeAll
	static void boot() throws Exception {
		runner = Runner.get();
	}

	/** Runs the steps in the given site (created if new) and answers the last step, which must not fail. */
	static Runner.Step run(String site, String... args) throws Exception {
		runner.groupId = runner.site(site).getGroupId();
		List<Runner.Step> steps = runner.run(args);
		Runner.Step last = steps.get(steps.size() - 1);
		System.out.println(last);
		if (last.failure != null) throw last.failure;
		return last;
	}

	/** A page's portlet preferences (owned by the page) as the module reads them, or null. */
	static javax.portlet.PortletPreferences prefs(long plid, String portletId) {
		return PortletPreferencesLocalServiceUtil.fetchPreferences(Portal.company.getCompanyId(), PortletKeys.PREFS_OWNER_ID_DEFAULT,
			PortletKeys.PREFS_OWNER_TYPE_LAYOUT, plid, portletId);
	}

	/** A runner step that seeds entities of the model, each given as a JSON object. */
	static String seed(Class<?> model, String... entities) {
		return "seed:{" + model.getName() + ":[" + String.join(",", entities) + "]}";
	}

	static void assertProcessed(Runner.Step step) {
		Assertions.assertEquals(List.of("requestProcessed"), step.messages, "session messages");
		Assertions.assertEquals(List.of(), step.errors, "session errors");
	}

}
