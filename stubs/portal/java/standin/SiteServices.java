// Stand-in for the portal, used only to run the module outside Liferay: the services that the old Liferay site import (issue 5)
// call, chained over those installed before (Services.current).
package standin;

class SiteServices {

	static void install() {
	}

}
