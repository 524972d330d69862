// Stand-in for the portal, used only to run the module outside Liferay: the services that the configuration action and views (issue 4)
// call, chained over those installed before (Services.current).
package standin;

class ConfigServices {

	static void install() {
	}

}
