// Stand-in for the portal, used only to run the module outside Liferay: the services that the spreadsheet, CSV, JSON and ZIP imports (issue 7)
// call, chained over those installed before (Services.current).
package standin;

class SpreadsheetServices {

	static void install() {
	}

}
