package as.asac.imports.web;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.PortletKeys;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;

import standin.Portal;
import standin.Runner;
import standin.Store;

/** Jobs run through the stand-in portal's runner: booted once per JVM, as static Util state is global. */
abstract class JobTest {

	/**
	 * Shared by every subclass in the JVM; each helper below repoints its groupId first, so no
	 * call inherits the site of a previous one.
	 */
	static Runner runner;

	@BeforeAll
	static void boot() throws Exception {
		runner = Runner.get();
	}

	/** Runs the steps in the given site (created if new), printing each; none may fail. */
	static List<Runner.Step> steps(String site, String... args) throws Exception {
		// Set before every run so the steps never land in the site a previous test left behind.
		runner.groupId = group(site);
		List<Runner.Step> steps = runner.run(args);
		for (Runner.Step s : steps) {
			System.out.println(s);
			// Stops at the first failing step and rethrows its own exception; the steps before it
			// have already been printed.
			if (s.failure != null) throw s.failure;
		}
		return steps;
	}

	/** Runs the steps in the given site and answers the last one. */
	static Runner.Step run(String site, String... args) throws Exception {
		List<Runner.Step> steps = steps(site, args);
		// Throws IndexOutOfBoundsException if the args yield no steps.
		return steps.get(steps.size() - 1);
	}

	/** The group id of the site of that name (created if new). */
	static long group(String site) {
		return runner.site(site).getGroupId();
	}

	/**
	 * Appends more to a copy of a; a itself is left as it was. Example: with({"x", "y"}, "z")
	 * gives {"x", "y", "z"}.
	 */
	@SafeVarargs
	static <T> T[] with(T[] a, T... more) {
		T[] r = Arrays.copyOf(a, a.length + more.length);
		System.arraycopy(more, 0, r, a.length, more.length);
		return r;
	}

	/** A runner step that seeds entities of the model, each given as a JSON object. */
	static String seed(Class<?> model, String... entities) {
		// The entities are joined as given. Example: seed(Foo.class, "{a:1}", "{a:2}") gives
		// "seed:{<Foo's name>:[{a:1},{a:2}]}".
		return "seed:{" + model.getName() + ":[" + String.join(",", entities) + "]}";
	}

	/** Seeds one entity of the model, given as a JSON object, in the site (as a user would make it there); answers its primary key. */
	static long add(String site, Class<?> model, String entity) throws Exception {
		runner.groupId = group(site);
		// runner.seed takes the text after the "seed:" prefix. Only the first seeded entity's key
		// is answered, and the cast needs a Long key.
		return (Long)Store.pk(runner.seed(seed(model, entity).substring("seed:".length())).get(0));
	}

	/** The registry row an import writes for an entity. */
	static RegistryEntry row(long groupId, String oldId, String newId, long classPK, String uuid, Class<?> c, String typeSettings) {
		return RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, oldId, newId, classPK, uuid, c.getName(), typeSettings, new ServiceContext());
	}

	/** The asset entry of an entity, as the asset service finds it. */
	static AssetEntry asset(Class<?> c, long classPK) {
		return AssetEntryLocalServiceUtil.fetchEntry(c.getName(), classPK);
	}

	/** A page's portlet preferences (owned by the page) as the module reads them, or null. */
	static javax.portlet.PortletPreferences prefs(long plid, String portletId) {
		return PortletPreferencesLocalServiceUtil.fetchPreferences(Portal.company.getCompanyId(), PortletKeys.PREFS_OWNER_ID_DEFAULT,
			PortletKeys.PREFS_OWNER_TYPE_LAYOUT, plid, portletId);
	}

	static void assertProcessed(Runner.Step step) {
		// Exactly that one message: any extra session message fails the assertion too.
		Assertions.assertEquals(List.of("requestProcessed"), step.messages, "session messages");
		Assertions.assertEquals(List.of(), step.errors, "session errors");
	}

}
