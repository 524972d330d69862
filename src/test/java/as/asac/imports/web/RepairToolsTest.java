package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.AssetLinkLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileVersionLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.*;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Models;
import standin.Portal;
import standin.Runner;
import standin.Store;
import standin.Web;

/** The repair tools of issue 10, each on a portal state set up through the stand-in's services. */
class RepairToolsTest extends JobTest {

	static final String ARTICLE = JournalArticle.class.getName(), FILE = DLFileEntry.class.getName(), JC = "com_liferay_journal_content_web_portlet_JournalContentPortlet_INSTANCE_";
	static final String DATA = new File("src/test/resources/repair").getAbsolutePath();
	static final Date DAY = new Date(1500000000000L);

	static Object[] with(Object[] kv, Object... more) {
		Object[] r = Arrays.copyOf(kv, kv.length + more.length);
		System.arraycopy(more, 0, r, kv.length, more.length);
		return r;
	}

	static void register(long g, String oldId, String newId, long classPK, String className, String typeSettings) {
		RegistryEntryLocalServiceUtil.addRegistryEntry(g, oldId, newId, classPK, "", className, typeSettings, new ServiceContext());
	}

	/** An article (version 1.0) with its asset entry, registered under oldId when one is given. */
	static JournalArticle article(long g, String articleId, String oldId, Object... kv) {
		long id = Store.id(), key = Store.id();
		JournalArticle a = JournalArticleLocalServiceUtil.addJournalArticle(Models.create(JournalArticle.class, with(new Object[] {"id", id,
			"resourcePrimKey", key, "groupId", g, "companyId", Portal.company.getCompanyId(), "articleId", articleId, "version", 1.0,
			"urlTitle", articleId, "titleMap", Map.of(LocaleUtil.getDefault(), articleId), "displayDate", DAY, "modifiedDate", DAY, "uuid", "uuid-" + id}, kv)));
		AssetEntryLocalServiceUtil.addAssetEntry(Models.create(AssetEntry.class, "entryId", Store.id(), "groupId", g, "companyId",
			Portal.company.getCompanyId(), "classNameId", Portal.classNameId(ARTICLE), "classPK", key, "viewCount", 5));
		if (oldId != null) register(g, oldId, articleId, id, ARTICLE, kv.length > 0 && kv[0].equals("typeSettings") ? (String)kv[1] : "");
		return a;
	}

	static JournalArticle latest(JournalArticle a) {
		return JournalArticleLocalServiceUtil.fetchLatestArticle(a.getResourcePrimKey());
	}

	static Layout layout(long g, String url, long parentLayoutId, String typeSettings) {
		return LayoutLocalServiceUtil.addLayout(Models.create(Layout.class, "plid", Store.id(), "groupId", g, "companyId", Portal.company.getCompanyId(),
			"privateLayout", false, "layoutId", Store.id(), "parentLayoutId", parentLayoutId, "friendlyURL", url, "typeSettings", typeSettings));
	}

	static String typeSettings(Layout l) {
		return LayoutLocalServiceUtil.fetchLayout(l.getPlid()).getTypeSettings();
	}

	static void prefs(long plid, String portletId, String... kv) {
		Web.Prefs p = new Web.Prefs();
		for (int i = 0; i < kv.length; i += 2) p.setValue(kv[i], kv[i + 1]);
		PortletPreferencesLocalServiceUtil.updatePreferences(0, 3, plid, portletId, p);
	}

	static String pref(long plid, String portletId, String key) {
		javax.portlet.PortletPreferences p = PortletPreferencesLocalServiceUtil.fetchPreferences(Portal.company.getCompanyId(), 0, 3, plid, portletId);
		return p == null ? null : p.getValue(key, "");
	}

	static DLFileEntry file(long g, String title, String extension, String oldUuid) {
		long id = Store.id();
		DLFileEntry f = DLFileEntryLocalServiceUtil.addDLFileEntry(Models.create(DLFileEntry.class, "fileEntryId", id, "groupId", g,
			"folderId", 0L, "uuid", "uuid-" + id, "title", title, "fileName", title + (extension.isEmpty() ? "" : "." + extension), "extension", extension, "version", "1.0"));
		DLFileVersionLocalServiceUtil.addDLFileVersion(Models.create(DLFileVersion.class, "fileVersionId", Store.id(), "fileEntryId", id, "groupId", g,
			"version", "1.0", "title", f.getTitle(), "fileName", f.getFileName(), "extension", extension));
		if (oldUuid != null) register(g, oldUuid, f.getUuid(), id, FILE, "");
		return f;
	}

	@Test
	void updateArticlesField(@TempDir Path dir) throws Exception {
		long g = runner.site("Repair dates").getGroupId();
		JournalArticle a = article(g, "A-1", "old-1"), b = article(g, "A-2", "old-2"), c = article(g, "A-3", "old-3");
		File xlsx = dir.resolve("dates.xlsx").toFile();
		try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(xlsx)) {
			String[][] rows = {{"MasterColumn", "ModifiedDate"}, {"old-1", "2020-05-01 10:00:00"}, {"old-2", "2021-01-02 03:04:05"}, {"no-such-id", "2020-01-01 00:00:00"}};
			org.apache.poi.ss.usermodel.Sheet sheet = wb.createSheet();
			for (int r = 0; r < rows.length; r++) for (int k = 0; k < 2; k++) (k == 0 ? sheet.createRow(r) : sheet.getRow(r)).createCell(k).setCellValue(rows[r][k]);
			wb.write(out);
		}
		assertProcessed(run("Repair dates", "file=@" + xlsx, "field=ModifiedDate", "update=false", "action:updateArticlesField"));
		assertEquals(DAY, latest(a).getModifiedDate(), "a dry run changes nothing");
		Runner.Step step = run("Repair dates", "file=@" + xlsx, "field=ModifiedDate", "update=true", "action:updateArticlesField");
		assertProcessed(step);
		assertEquals("tools", step.renderParam("navigation"));
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		assertEquals(f.parse("2020-05-01 10:00:00"), latest(a).getModifiedDate());
		assertEquals(f.parse("2021-01-02 03:04:05"), latest(b).getModifiedDate());
		assertEquals(f.parse("2021-01-02 03:04:05"), AssetEntryLocalServiceUtil.fetchEntry(ARTICLE, b.getResourcePrimKey()).getModifiedDate());
		assertEquals(DAY, latest(c).getModifiedDate(), "an article not in the sheet is left alone");
	}

}
