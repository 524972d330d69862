// Stand-in for the portal, used only to run the module outside Liferay: the services that preferences, users and the export/import pairs between sites (issue 6)
// call, chained over those installed before (Services.current).
package standin;

class ExchangeServices {

	static void install() {
	}

}
