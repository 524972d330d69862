// Stand-in for the portal, used only to run the module outside Liferay: the services that the repair tools for registry rows, users and calendar bookings (issue 11)
// call, chained over those installed before (Services.current).
package standin;

class RecordServices {

	static void install() {
	}

}
