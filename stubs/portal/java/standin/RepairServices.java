// Stand-in for the portal, used only to run the module outside Liferay: the services that the repair tools for contents, documents and pages (issue 10)
// call, chained over those installed before (Services.current).
package standin;

class RepairServices {

	static void install() {
	}

}
