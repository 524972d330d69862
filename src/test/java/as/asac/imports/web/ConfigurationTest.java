/*
 * Exercises the configuration action's cmds and its include by posting lists of "name=value"
 * parameters for a site, where "name=@path" uploads a file and a final "config:cmd" picks the
 * command. Each test then reads back the portlet preferences through pref, or the company
 * preferences, and checks what was saved and where. The site and wordpress tests contrast the two
 * merge orders between indexed rows and free-form "preferences--key--" parameters. The ACF and
 * venue tests feed CSV and XLSX uploads, and the include test checks what config.jsp receives.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;


import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

import standin.Portal;
import standin.Runner;
import standin.Web;

/** The configuration action's cmds and include, and the site configuration they hand to config.jsp. */
class ConfigurationTest extends JobTest {

	/**
	 * RD is posted as the redirect; the venue test strips the 9-character "redirect=" prefix with
	 * substring(9), leaving "/group/guest/~/control_panel/manage" as the redirect the call must
	 * end with.
	 */
	static final String DIR = "src/test/resources/config/", RD = "redirect=/group/guest/~/control_panel/manage";

	/**
	 * Returns null for a key that was never stored, which the assertNull checks depend on.
	 */
	static String pref(String key) {
		return runner.prefs().getValue(key, null);
	}

	@Test
	void updateSavesTheFreeFormPreferences() throws Exception {
		// Only parameters wrapped as preferences--key-- are stored, so the bare
		// importContentsVirtualHost value must not become a preference.
		Runner.Step step = run("Config update", RD, "preferences--importContentsDateFormat--=dd/MM/yyyy",
			"preferences--importContentsGeolocationFormat--=utm", "importContentsVirtualHost=not a preference", "config:update");

		String id = runner.portletId;
		// Both messages carry the portlet id as prefix and must come in this order.
		assertEquals(List.of(id + ".updatedConfiguration", id + ".refreshPortlet"), step.messages);
		assertEquals("/group/guest/~/control_panel/manage", step.call.redirect);
		assertEquals("dd/MM/yyyy", pref("importContentsDateFormat"));
		assertEquals("utm", pref("importContentsGeolocationFormat"));
		assertNull(pref("importContentsVirtualHost"));
	}

	@Test
	void siteSavesIndexedRowsUnderTheirIndexInTheChosenScope() throws Exception {
		// Index 5 is the layoutTemplateMapNew2 row, which siteRuns overwrites before its second
		// run. The indexes list 0,2 leaves row 1 out, and the free-form
		// preferences--layoutTemplateMapOld2-- entry competes with row 2's own value.
		String[] rows = {RD, "layoutTemplatesMapConfigIndexes=0,2", "layoutTemplateMapOld0=2_columns_ii", "layoutTemplateMapNew0=2_columns_i",
			"layoutTemplateMapOld2=1_column", "layoutTemplateMapNew2=1_column_wide", "preferences--layoutTemplateMapOld2--=overwritten",
			"assetPublisherConfigIndexes=1", "assetPublisherMetaData1=tags", "assetPublisherMetaData1=categories",
			"siteNavigationMenuConfigIndexes=0", "siteNavigationMenuName0=Main", "preferences--importPath--=/data/imports"};
		// The company map is captured before anything changes so the finally block can reset every
		// key, including ones added by the runs, and write the old values back.
		Web.Prefs company = Portal.companyPreferences();
		Map<String, String[]> saved = company.getMap();
		// Seeded so the run can show that an indexes list absent from the post is saved as an
		// empty string.
		company.setValue("themeSettingsConfigIndexes", "4");
		try {
			siteRuns(rows, company);
		}
		finally {
			for (String k : company.getMap().keySet()) company.reset(k);
			saved.forEach(company::setValues);
		}
	}

	/**
	 * Runs the site cmd twice: with scopePreferences false the values land in the company
	 * preferences, and with true they land in the portlet's own while the company keeps the first
	 * run's values.
	 */
	static void siteRuns(String[] rows, Web.Prefs company) throws Exception {
		run("Config site", with(rows, "scopePreferences=false", "config:site"));

		assertEquals("false", pref("scopePreferences"));
		assertNull(pref("importPath"), "with scopePreferences false the values go to the company");
		assertEquals("/data/imports", company.getValue("importPath", null));
		assertEquals("0,2", company.getValue("layoutTemplatesMapConfigIndexes", null));
		assertEquals("2_columns_i", company.getValue("layoutTemplateMapNew0", null));
		assertEquals("1_column", company.getValue("layoutTemplateMapOld2", null), "the row wins over a free-form key");
		assertEquals("1_column_wide", company.getValue("layoutTemplateMapNew2", null));
		assertNull(company.getValue("layoutTemplateMapOld1", null), "the removed middle row stays unsaved");
		// Repeated parameters with one name are joined with commas, so tags and categories become
		// "tags,categories".
		assertEquals("tags,categories", company.getValue("assetPublisherMetaData1", null));
		// Row 0 is in the indexes but posted no siteNavigationMenuAuto0, so the unchecked flag is
		// saved as "false".
		assertEquals("false", company.getValue("siteNavigationMenuAuto0", null));
		assertEquals("", company.getValue("themeSettingsConfigIndexes", null), "a list not posted is emptied");

		// Only this row changes, so "3_columns" in the portlet and "1_column_wide" in the company
		// show which scope each run wrote.
		rows[5] = "layoutTemplateMapNew2=3_columns";
		run("Config site", with(rows, "scopePreferences=true", "config:site"));

		assertEquals("true", pref("scopePreferences"));
		assertEquals("/data/imports", pref("importPath"));
		assertEquals("3_columns", pref("layoutTemplateMapNew2"));
		assertEquals("1_column_wide", company.getValue("layoutTemplateMapNew2", null), "the company's values stay");
	}

	@Test
	void wordpressSavesPostTypesAndAcfRowsWithFreeFormKeysWinning() throws Exception {
		// Unlike the site cmd, the free-form preferences--postTypeName1-- replaces the row value
		// agenda; row 1 posts no metas flag, so it is saved as "false".
		run("Config wordpress", RD, "postTypesIndexes=0,1", "postTypeTitle0=News", "postTypeName0=news", "postTypeMetasEnabled0=true",
			"postTypeTitle1=Agenda", "postTypeName1=agenda", "acfGroupFieldsIndexes=3", "acfGroupTitle3=Hero",
			"acfGroupFields3=[{\"field_key\":\"field_title\",\"field_liferay\":\"title\"}]", "acfGroupFieldsPage3=true",
			"preferences--wordpressRootFolderId--=5", "preferences--postTypeName1--=events", "config:wordpress");

		assertEquals("0,1", pref("postTypesIndexes"));
		assertEquals("news", pref("postTypeName0"));
		assertEquals("true", pref("postTypeMetasEnabled0"));
		assertEquals("false", pref("postTypeMetasEnabled1"));
		assertEquals("events", pref("postTypeName1"), "the free-form key wins here");
		assertEquals("3", pref("acfGroupFieldsIndexes"));
		assertEquals("title", JSONFactoryUtil.createJSONArray(pref("acfGroupFields3")).getJSONObject(0).getString("field_liferay"));
		assertEquals("true", pref("acfGroupFieldsPage3"));
		assertEquals("5", pref("wordpressRootFolderId"));
	}

	@Test
	void acfLoadFieldsReadsGroupsFromCsvAndXlsx() throws Exception {
		// The XLSX is built from the same semicolon-delimited CSV, one sheet row per record and
		// every cell a string, so both uploads must produce identical preferences.
		File csv = new File(DIR + "acf.csv"), xlsx = File.createTempFile("acf", ".xlsx");
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx);
				CSVParser rows = CSVParser.parse(csv, StandardCharsets.UTF_8, CSVFormat.DEFAULT.builder().setDelimiter(';').build())) {
			Sheet sheet = wb.createSheet();
			for (CSVRecord r : rows) {
				Row row = sheet.createRow(sheet.getPhysicalNumberOfRows());
				for (int i = 0; i < r.size(); i++) row.createCell(i).setCellValue(r.get(i));
			}
			wb.write(out);
		}
		for (File f : new File[] {csv, xlsx}) {
			// The label ends with the file name's last four characters, ".csv" for acf.csv and
			// "xlsx" for the temporary workbook.
			run("Config ACF " + f.getName().substring(f.getName().length() - 4), RD, "acfFile=@" + f, "config:wordpressAcfLoadFields");

			assertEquals("0,1", pref("acfGroupFieldsIndexes"));
			assertEquals("Hero", pref("acfGroupTitle0"));
			assertEquals("group_footer", pref("acfGroupName1"));
			JSONArray hero = JSONFactoryUtil.createJSONArray(pref("acfGroupFields0")), footer = JSONFactoryUtil.createJSONArray(pref("acfGroupFields1"));
			assertEquals(3, hero.length(), "the repeater's sub-field is merged into its group");
			assertEquals("text", hero.getJSONObject(0).getString("type"));
			assertEquals("field_image", hero.getJSONObject(2).getString("field_key"));
			assertEquals("image", hero.getJSONObject(2).getString("type"));
			assertEquals(1, footer.length(), "the row without field_key is skipped");
			assertFalse(footer.getJSONObject(0).has("type"), "content that is not PHP is ignored");
		}
		xlsx.delete();
	}

	@Test
	void venuesAreReadFromTheUploadAndAnEmptyFileKeepsThem() throws Exception {
		// The uploaded CSV yields four venues stored as one JSON array string.
		run("Config venues", RD, "theEventsCalendarFile=@" + DIR + "venues.csv", "config:wordpressEventsPluginTheEventsCalendarVenue");
		String venues = pref("wordpressEventsPluginTheEventsCalendarVenues");

		JSONArray a = JSONFactoryUtil.createJSONArray(venues);
		assertEquals(4, a.length());
		assertEquals(0, a.getJSONObject(3).getLong("venueId"), "a venue without an Id");
		assertEquals(31, a.getJSONObject(0).getLong("venueId"));
		assertEquals("Calle Pelayo s/n", a.getJSONObject(0).getString("venueAddress"));
		assertEquals("Oviedo", a.getJSONObject(1).getString("venueCity"));
		assertEquals("985 000 000", a.getJSONObject(1).getString("venuePhone"));
		assertFalse(a.getJSONObject(2).has("venueCity"));

		// An empty CSV and a post with no file both redirect and leave the stored venues string
		// exactly as it was.
		for (String upload : new String[] {"theEventsCalendarFile=@" + DIR + "venues-empty.csv", "x=y"}) {
			Runner.Step step = run("Config venues", RD, upload, "config:wordpressEventsPluginTheEventsCalendarVenue");
			assertEquals(RD.substring(9), step.call.redirect);
			assertEquals(venues, pref("wordpressEventsPluginTheEventsCalendarVenues"));
		}
		// The whole preferences object is compared through toString before and after an unknown
		// cmd.
		String before = runner.prefs().toString();
		run("Config venues", RD, "preferences--importPath--=/x", "config:unknown");
		assertEquals(before, runner.prefs().toString(), "an unknown cmd saves nothing");
	}

	@Test
	void includeGivesConfigJspTheSiteConfiguration() throws Exception {
		// The include forwards once to /config.jsp and puts the site configuration in the request
		// attributes under its class name, where only enableContents defaults to true.
		Runner.Step step = run("Config include", "config:include");

		assertEquals(List.of("/config.jsp"), step.call.includes);
		ImportsSiteConfiguration c = (ImportsSiteConfiguration)step.attributes().get(ImportsSiteConfiguration.class.getName());
		assertTrue(c.enableContents());
		assertFalse(c.enableSite() || c.enableWordpress() || c.enableJoomla() || c.enableEvents() || c.enablePages()
			|| c.enableCategories() || c.enableRecords(), "the @Meta.AD defaults");
	}

}
