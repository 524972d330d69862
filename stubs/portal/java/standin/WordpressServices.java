// Stand-in for the portal, used only to run the module outside Liferay: the services that the WordPress import (issue 8)
// call, chained over those installed before (Services.current).
package standin;

class WordpressServices {

	static void install() {
	}

}
