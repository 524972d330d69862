/*
 * Runs the spreadsheet, CSV, JSON and ZIP import actions end to end and checks what they store.
 * Each test creates a site through the runner and adds the structure, vocabulary or calendar the
 * import needs with add. It then calls run with a file parameter that points under DIR or at a
 * file written into a temporary folder, and reads the results back from Store. Registry entries,
 * keyed by old id within a group and class name, are how the tests find each imported record. They
 * are also how the tests show that a second run updates rather than duplicates. run, add,
 * assertProcessed and runner are inherited.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileEntryMetadata;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Runner;
import standin.Store;

/** The spreadsheet, CSV, JSON and ZIP imports, each run through the runner on the inputs under spreadsheet/. */
class SpreadsheetImportsTest extends JobTest {

	/**
	 * DIR is a relative path, so the file=@ arguments resolve against the working directory the
	 * tests run from. JA is the class name that keys the registry rows of imported articles, and
	 * it is also the className of the News structure.
	 */
	static final String DIR = "src/test/resources/spreadsheet/", JA = JournalArticle.class.getName();
	/**
	 * The definition is in the unquoted JSON form that add takes, with a single locale. Place is
	 * of type geolocation, which is why the content checks look for a "lat" key in the stored
	 * article.
	 */
	static final String DEFINITION = "definition:{availableLanguageIds:[en_US],defaultLanguageId:en_US,fields:["
		+ "{name:Headline,type:text},{name:Body,type:ddm-text-html},{name:Place,type:geolocation}]}";

	/** A "News" structure (Headline, Body, Place) with its template; answers the template id. */
	static long news(String site) throws Exception {
		// The structure is added first because the template points at it through classPK. Callers
		// that need the structure id read it back from that classPK.
		long structureId = add(site, DDMStructure.class, "{name:News,structureKey:NEWS,className:'" + JA + "'," + DEFINITION + "}");
		return add(site, DDMTemplate.class, "{name:News,templateKey:NEWS-TPL,classPK:" + structureId + "}");
	}

	/**
	 * Puts groupId ahead of the caller's key/value pairs so every query is limited to one site;
	 * for example in(Layout.class, g) becomes Store.find(Layout.class, "groupId", g).
	 */
	static <T> List<T> in(Class<T> c, long groupId, Object... kv) {
		List<Object> l = new ArrayList<>(List.of("groupId", groupId));
		l.addAll(List.of(kv));
		return Store.find(c, l.toArray());
	}

	static Map<String, RegistryEntry> rows(long groupId, String className) {
		// Collectors.toMap throws IllegalStateException on a duplicate key, so an import that
		// registered the same old id twice makes every test that uses rows fail.
		return RegistryEntryLocalServiceUtil.findByG_CN(groupId, className).stream().collect(Collectors.toMap(RegistryEntry::getRegistryEntryOldId, r -> r));
	}

	static String content(long groupId, String oldId) {
		// If the old id was never imported, get returns null and the chained call throws
		// NullPointerException, which fails the test.
		return Store.get(JournalArticle.class, rows(groupId, JA).get(oldId).getRegistryEntryClassPK()).getContent();
	}

	@Test
	void importLayoutsBuildsThePageTree() throws Exception {
		long g = runner.site("Pages").getGroupId();
		// The first run checks the navigation render parameter. The identical second run is what
		// lets the count below show that re-importing pages.csv updates the three pages rather
		// than adding three more.
		Runner.Step step = run("Pages", "layoutSet=publicLayouts", "file=@" + DIR + "pages.csv", "action:importLayouts");
		assertEquals("pages", step.renderParam("navigation"));
		run("Pages", "layoutSet=publicLayouts", "file=@" + DIR + "pages.csv", "action:importLayouts");
		Layout home = Store.first(Layout.class, "groupId", g, "friendlyURL", "/home"), contact = Store.first(Layout.class, "groupId", g, "friendlyURL", "/contact");
		Layout news = Store.first(Layout.class, "groupId", g, "friendlyURL", "/news");
		assertEquals(3, in(Layout.class, g).size(), "a re-import updates the pages, the private one too");
		assertTrue(news.isPrivateLayout(), "PrivateLayout=true");
		assertEquals("Welcome home", home.getTitle(Locale.US));
		assertEquals(home.getPlid(), contact.getParentPlid(), "a CSV parent id becomes the parent page");
		assertEquals(0, news.getParentPlid(), "an unknown parent id leaves the page at the top");
		assertFalse(home.isHidden(), "Visible=true");
		assertTrue(contact.isHidden(), "Visible=false");
		assertEquals("Contacto", contact.getName(new Locale("es", "ES")));
		assertFalse(contact.isPrivateLayout());
		// Guest is another site; its group must end with no layouts, which shows the import writes
		// only to the site named in run.
		assertTrue(in(Layout.class, runner.site("Guest").getGroupId()).isEmpty(), "other sites keep their pages");
	}

	@Test
	void importCategoriesFillsOneVocabulary() throws Exception {
		// A second vocabulary is created so the test can show the rows land only in the one passed
		// as vocabularyId.
		long g = runner.site("Categories").getGroupId(), vocabularyId = add("Categories", AssetVocabulary.class, "{name:Topics}");
		long other = add("Categories", AssetVocabulary.class, "{name:Other}");
		run("Categories", "vocabularyId=" + vocabularyId, "file=@" + DIR + "categories.xlsx", "action:importCategories");
		List<AssetCategory> categories = in(AssetCategory.class, g, "vocabularyId", vocabularyId);
		assertEquals(List.of("Sports", "Culture"), categories.stream().map(AssetCategory::getName).collect(Collectors.toList()), "the row without a title is dropped");
		assertEquals("Deportes", categories.get(0).getTitle(new Locale("es", "ES")));
		assertEquals("Sports news", categories.get(0).getDescription(Locale.US));
		// 999 names no vocabulary of the site. The count over the whole group stays at 2, the two
		// categories from the first run.
		run("Categories", "vocabularyId=999", "file=@" + DIR + "categories.xlsx", "action:importCategories");
		assertEquals(2, in(AssetCategory.class, g).size(), "an unknown vocabulary adds nothing");
		assertTrue(in(AssetCategory.class, g, "vocabularyId", other).isEmpty());
	}

	@Test
	void importEventsMakesBookingsWithTheirCalendarData() throws Exception {
		long g = runner.site("Events").getGroupId(), calendarId = add("Events", Calendar.class, "{name:Events}");
		// Importing the same sheet twice is what lets the registry keys and the count of 2 show
		// that bookings ev1 and ev2 are updated on the second run.
		for (int i = 0; i < 2; i++) run("Events", "calendarId=" + calendarId, "file=@" + DIR + "events.xlsx", "action:importEvents");
		Map<String, RegistryEntry> rows = rows(g, CalendarBooking.class.getName());
		assertEquals(Set.of("ev1", "ev2"), rows.keySet(), "a second run updates the same bookings");
		assertEquals(2, in(CalendarBooking.class, g).size());
		CalendarBooking concert = Store.get(CalendarBooking.class, rows.get("ev1").getRegistryEntryClassPK());
		CalendarBooking talk = Store.get(CalendarBooking.class, rows.get("ev2").getRegistryEntryClassPK());
		assertEquals(calendarId, concert.getCalendarId());
		// The concert row spans two hours: 2 * 3600 * 1000 = 7,200,000 ms between start and end.
		assertEquals(2 * 3600 * 1000, concert.getEndTime() - concert.getStartTime());
		assertTrue(talk.isAllDay(), "a bad start date and no end date give an all-day event");
		// The tags are read from the asset entry whose classPK is the booking id.
		// assertArrayEquals also checks their order.
		assertArrayEquals(new String[] {"music", "live"}, Store.first(AssetEntry.class, "classPK", concert.getCalendarBookingId()).getTagNames());
		// The summary is not on the booking but on the separate CalendarData record tied to it,
		// and it is read as a raw property.
		assertEquals("Music night", String.valueOf(Store.props(CalendarDataLocalServiceUtil.getByCalendarBookingId(concert.getCalendarBookingId())).get("summary")));
	}

	@Test
	void importContentsReadsJsonXlsxAndCsv() throws Exception {
		long g = runner.site("Contents").getGroupId();
		// One template serves all three runs. Only the CSV run sets the preferences that read
		// Place as UTM coordinates in zone 30.
		String templateId = "templateId=" + news("Contents");
		run("Contents", templateId, "file=@" + DIR + "contents.json", "action:importContents");
		run("Contents", templateId, "file=@" + DIR + "contents.xlsx", "action:importContents");
		run("Contents", templateId, "file=@" + DIR + "contents.csv", "pref.importContentsGeolocationFormat=utm", "pref.importContentsGeolocationUTMZone=30", "action:importContents");
		// Six distinct old ids from three files show that rows from different formats accumulate
		// in one site without overwriting each other.
		assertEquals(Set.of("j1", "j2", "x1", "x2", "c1", "c2"), rows(g, JA).keySet());
		assertEquals(6, in(JournalArticle.class, g).size());
		assertTrue(content(g, "j1").contains("\"lat\":\"43.263\""), content(g, "j1"));
		assertTrue(content(g, "j2").contains("nowhere"), "a place that is no position stays as it is");
		assertTrue(content(g, "x2").contains("<p>Lights</p>"), content(g, "x2"));
		// The negative lookahead matches any dynamic-element tag with no instance-id= in it, so
		// assertFalse fails if even one field was written without one.
		assertFalse(content(g, "x2").matches("(?s).*<dynamic-element(?![^>]*instance-id=).*"), "each field has its instance-id: " + content(g, "x2"));
		assertTrue(content(g, "c1").matches("(?s).*\"lat\":\"43\\.1.*"), content(g, "c1"));
		// Without (?s), .* stops at line breaks, so each line loses everything up to its last
		// "lat" key. What remains after the latitude key must match between c1 and c2.
		assertEquals(content(g, "c1").replaceAll(".*\"lat\"", ""), content(g, "c2").replaceAll(".*\"lat\"", ""), "the zone comes from the configuration");
		// A run with no file parameter reports the Spanish message and must leave the six articles
		// as they were.
		Runner.Step step = run("Contents", templateId, "action:importContents");
		assertEquals(List.of("Seleccione un fichero"), step.errors);
		assertEquals(6, in(JournalArticle.class, g).size());
	}

	@Test
	void importContentsReadsShortCsvRowsAndRefusesABrokenCsv(@TempDir Path tmp) throws Exception {
		long g = runner.site("Contents short").getGroupId();
		String templateId = "templateId=" + news("Contents short");
		// Row s1 has two cells against four header names. It must still import, with Headline and
		// Place read as blank.
		Path csv = Files.writeString(tmp.resolve("short.csv"), "MasterColumn;Title;Headline;Place\ns1;Short row\ns2;Full row;Run;nowhere\n");
		// The quote before Unclosed never closes, so reading this file as CSV fails.
		Path broken = Files.writeString(tmp.resolve("broken.csv"), "MasterColumn;Title\nb1;\"Unclosed\n");
		assertProcessed(run("Contents short", templateId, "file=@" + csv, "action:importContents"));
		assertEquals(Set.of("s1", "s2"), rows(g, JA).keySet(), "a row shorter than the header has blank cells");
		// The parse failure comes back as a single error, and the count stays at the two articles
		// from short.csv, so no row of the broken file was kept.
		assertEquals(List.of("Error procesando CSV"), run("Contents short", templateId, "file=@" + broken, "action:importContents").errors);
		assertEquals(2, in(JournalArticle.class, g).size(), "nothing from the broken file");
	}

	@Test
	void importContentsReadsXlsxFormulaValuesAndColumnsAfterABlankHeader(@TempDir Path tmp) throws Exception {
		long g = runner.site("Contents cells").getGroupId();
		File xlsx = tmp.resolve("cells.xlsx").toFile();
		// The workbook is built here. Header cell 2 is never created, so Headline sits in column 3
		// after a gap, and the Title cell holds a formula.
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			Sheet sheet = wb.createSheet();
			Row header = sheet.createRow(0), row = sheet.createRow(1);
			header.createCell(0).setCellValue("MasterColumn");
			header.createCell(1).setCellValue("Title");
			header.createCell(3).setCellValue("Headline");
			row.createCell(0).setCellValue("f1");
			row.createCell(1).setCellFormula("\"Total \"&(2+3)");
			row.createCell(3).setCellValue("Loud");
			// evaluateAll stores each formula's computed value in the file: "Total " joined with
			// 2+3 is cached as "Total 5", and the title assertion expects that value.
			wb.getCreationHelper().createFormulaEvaluator().evaluateAll();
			wb.write(out);
		}
		assertProcessed(run("Contents cells", "templateId=" + news("Contents cells"), "file=@" + xlsx, "action:importContents"));
		JournalArticle f1 = Store.get(JournalArticle.class, rows(g, JA).get("f1").getRegistryEntryClassPK());
		assertEquals("Total 5", f1.getTitle(Locale.US), "a formula gives its saved value");
		assertTrue(f1.getContent().contains("Loud"), "a column after a header cell left empty keeps its name: " + f1.getContent());
	}

	@Test
	void importContentsMultipleFeedsStructuresAndEvents() throws Exception {
		long g = runner.site("Multiple").getGroupId();
		news("Multiple");
		// The calendar resource is owned by the site's group and its calendar is marked default.
		// The run passes no calendarId, and the bookings are expected in this calendar.
		long resourceId = add("Multiple", CalendarResource.class, "{className:'" + Group.class.getName() + "',classPK:" + g + "}");
		long calendarId = add("Multiple", Calendar.class, "{calendarResourceId:" + resourceId + ",defaultCalendar:true}");
		run("Multiple", "file=@" + DIR + "multiple.zip", "action:importContentsMultiple");
		assertEquals(Set.of("x1", "x2"), rows(g, JA).keySet(), "News.xlsx, and Unknown.xlsx matches no structure");
		assertEquals(Set.of("ev1", "ev2"), rows(g, CalendarBooking.class.getName()).keySet());
		assertEquals(2, in(CalendarBooking.class, g, "calendarId", calendarId).size());
	}

	@Test
	void importJournalContentsFromToolAndExportBack() throws Exception {
		long g = runner.site("Tool").getGroupId(), copy = runner.site("Tool copy").getGroupId();
		// news answers a template id, so the structure id is read from that template's classPK.
		long structureId = Store.get(DDMTemplate.class, news("Tool")).getClassPK();
		run("Tool", "structureId=" + structureId, "file=@" + DIR + "articles.zip", "action:importJournalContentsFromTool");
		assertEquals(Set.of("A1", "A2"), rows(g, JA).keySet(), "the repeated A1 is skipped");
		// Documents from the archive are registered under their uuids rather than a numeric old
		// id.
		assertEquals(Set.of("f-uuid-1", "f-uuid-2"), rows(g, DLFileEntry.class.getName()).keySet());
		DLFileEntry report = Store.first(DLFileEntry.class, "groupId", g, "fileName", "901.txt");
		assertEquals("Annual report", report.getTitle());
		assertTrue(Store.get(JournalArticle.class, rows(g, JA).get("A1").getRegistryEntryClassPK()).getDescription().contains(report.getUuid()), "the placeholder links the document");

		// The export is a resource request. Its bytes are written to a temporary zip so the same
		// archive can be fed back to the tool import below.
		Runner.Step export = run("Tool", "structureId=" + structureId, "includeAllDocuments=true", "resource:exportJournalContents");
		File zip = File.createTempFile("export", ".zip");
		Files.write(zip.toPath(), export.call.bytes());
		try (ZipFile z = new ZipFile(zip)) {
			String xml = new String(z.getInputStream(z.getEntry("articles.xml")).readAllBytes(), "UTF-8");
			// Splitting on "<article " gives one more piece than there are elements, hence the
			// minus one: two articles exported.
			assertEquals(2, xml.split("<article ").length - 1);
			assertTrue(xml.contains("RegistryEntryOldId=\"A1\""));
		}
		long copyStructureId = Store.get(DDMTemplate.class, news("Tool copy")).getClassPK();
		// The archive first goes to the copy site, which gets two articles of its own. It then
		// goes back into Tool, where the articles are matched by RegistryEntryOldId and updated,
		// so the count stays at two.
		run("Tool copy", "structureId=" + copyStructureId, "file=@" + zip, "action:importJournalContentsFromTool");
		assertProcessed(run("Tool", "structureId=" + structureId, "file=@" + zip, "action:importJournalContentsFromTool"));
		assertEquals(2, in(JournalArticle.class, copy).size());
		assertEquals(2, in(JournalArticle.class, g).size(), "back into its own site, found by RegistryEntryOldId");
		assertEquals(1, in(DLFileEntry.class, g, "title", "Map (1)").size(), "back in its own site, under a title of its own");
	}

	@Test
	void importFilesDataSetsMetadataDatesTagsAndCategories() throws Exception {
		long g = runner.site("Files").getGroupId();
		// seed: comes first so the second run can drop it with copyOfRange(args, 1, ...). The
		// folder, type and vocabulary ids are passed as given, and the assertions read the same
		// ids back.
		String[] args = {"seed:" + DIR + "documents.json", "folderIds=95010", "fileEntryTypeId=95003", "localeCode=en_US", "searchInVocabularyIds=95040", "assetTagNames=imported", "file=@" + DIR + "documents.xlsx", "action:importFilesData"};
		assertProcessed(run("Files", args));
		// The second run has no seed and works on the records the first run left. The metadata
		// list below shows it updated them rather than adding new ones.
		assertProcessed(run("Files", Arrays.copyOfRange(args, 1, args.length)));
		DLFileEntry report = Store.get(DLFileEntry.class, 95020L), map = Store.get(DLFileEntry.class, 95022L), other = Store.get(DLFileEntry.class, 95024L);
		assertEquals(95003, map.getFileEntryTypeId(), "a subfolder's document is found");
		assertEquals(java.time.Instant.parse("2020-01-15T10:00:00Z"), report.getCreateDate().toInstant());
		assertEquals(java.time.Instant.parse("2020-02-01T09:30:00Z"), report.getModifiedDate().toInstant());
		List<DLFileEntryMetadata> metadata = Store.find(DLFileEntryMetadata.class, "DDMStructureId", 95001L);
		assertEquals(List.of(95021L, 95023L), metadata.stream().map(DLFileEntryMetadata::getFileVersionId).collect(Collectors.toList()), "a second run updates the same metadata");
		String data = String.valueOf(Store.props(metadata.get(0)).get("data"));
		// Author is a localized field, so its value is a map keyed by locale; Pages is stored as a
		// plain string.
		assertTrue(data.contains("{\"name\":\"Author\",\"value\":{\"en_US\":\"Ana\"}}") && data.contains("{\"name\":\"Pages\",\"value\":\"12\"}"), data);
		AssetEntry asset = Store.first(AssetEntry.class, "classPK", 95020L);
		// The tag from the assetTagNames argument comes first, then the tags the sheet gives the
		// row.
		assertArrayEquals(new String[] {"imported", "annual", "finance"}, asset.getTagNames());
		assertEquals(List.of("Culture"), asset.getCategories().stream().map(AssetCategory::getName).collect(Collectors.toList()));
		assertEquals(0, other.getFileEntryTypeId(), "a document the sheet does not name is left alone");
		assertNull(Store.first(AssetEntry.class, "classPK", other.getFileEntryId()));
		assertTrue(in(AssetTag.class, g, "name", "lost").isEmpty(), "the row naming no document adds nothing");
	}

	@Test
	void updateDLFileEntryTitlesRenamesDocuments() throws Exception {
		long g = runner.site("Titles").getGroupId();
		long structureId = Store.get(DDMTemplate.class, news("Titles")).getClassPK();
		run("Titles", "structureId=" + structureId, "file=@" + DIR + "articles.zip", "action:importJournalContentsFromTool");
		// Each CRLF-separated line maps a file name to a new title, split by a tab. A line without
		// a tab and one naming a missing file sit among the mappings.
		run("Titles", "updateDLFileEntryTitlesText=901.txt\tReport 2023\r\nno tab here\r\nmissing.pdf\tNothing", "update=true", "action:updateDLFileEntryTitles");
		assertEquals("Report 2023", Store.first(DLFileEntry.class, "groupId", g, "fileName", "901.txt").getTitle());
		// 902.txt is not listed, so it keeps the title the tool import gave it.
		assertEquals("Map", Store.first(DLFileEntry.class, "groupId", g, "fileName", "902.txt").getTitle());
	}

}
