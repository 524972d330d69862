// Stand-in for the portal, used only to run the module outside Liferay: the services that the Joomla import (issue 9)
// call, chained over those installed before (Services.current).
package standin;

class JoomlaServices {

	static void install() {
	}

}
