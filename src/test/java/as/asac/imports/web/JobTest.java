package as.asac.imports.web;

import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;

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

	static void assertProcessed(Runner.Step step) {
		Assertions.assertEquals(List.of("requestProcessed"), step.messages, "session messages");
		Assertions.assertEquals(List.of(), step.errors, "session errors");
	}

}
