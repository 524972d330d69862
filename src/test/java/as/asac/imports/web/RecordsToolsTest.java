/*
 * Runs the four cmd values of the records tools action: deleting duplicate rows of one class,
 * deleting a class's rows together with their entities, deleting all of a site's rows, and
 * deleting the rows whose text matches. Each test uses sites of its own, so row counts never mix.
 * Rows are written directly through row(), tagRow() and authority() and compared as id lists from
 * ids(). records() assembles the form, and each case also checks what a dry run (update=false) or
 * a missing className does.
 */
package as.asac.imports.web;

import static as.asac.imports.web.DeleteRegistryEntryTest.ids;
import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.portlets.PerfilContratanteUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Models;
import standin.Store;

/** recordsTools: the four cmd values, each over the current site's registry rows. */
class RecordsToolsTest extends JobTest {

	/**
	 * The class name under which contracting authorities are registered; their entities are asset
	 * categories.
	 */
	static final String AUTHORITY = PerfilContratanteUtil.contractingAuthorityClassName;

	static AssetTag tag(long groupId, String name) {
		return AssetTagLocalServiceUtil.addAssetTag(Models.create(AssetTag.class, "tagId", Store.id(), "groupId", groupId, "name", name));
	}

	static RegistryEntry tagRow(long groupId, String oldId, AssetTag t) {
		// A tag's row uses the tag id as both its new id and its classPK.
		return row(groupId, oldId, String.valueOf(t.getTagId()), t.getTagId(), "", AssetTag.class, "");
	}

	/** A contracting authority as the site import keeps it: an asset category with a registry row of that class name. */
	static AssetCategory authority(long groupId, String oldId) {
		// The row carries AUTHORITY as its class name, not AssetCategory, so deleting by that
		// class name must reach the category through the row's classPK.
		AssetCategory c = DeleteRegistryEntryTest.category(groupId, "authority" + oldId);
		RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, oldId, String.valueOf(c.getCategoryId()), c.getCategoryId(), "", AUTHORITY, "", new ServiceContext());
		return c;
	}

	static List<Long> rows(long groupId) {
		// The assertions compare ordered lists, so they expect findByGroupId to return rows in the
		// order they were added.
		return ids(RegistryEntryLocalServiceUtil.findByGroupId(groupId));
	}

	static List<Long> rows(RegistryEntry... entries) {
		return ids(List.of(entries));
	}

	static void records(String site, String cmd, String... params) throws Exception {
		// Puts cmd first and the action step last: cmd "deleteRecordsGroupId" with "update=true"
		// gives ["cmd=deleteRecordsGroupId", "update=true", "action:recordsTools"].
		String[] args = new String[params.length + 2];
		args[0] = "cmd=" + cmd;
		System.arraycopy(params, 0, args, 1, params.length);
		args[args.length - 1] = "action:recordsTools";
		// run() throws on a failed step; every command must then leave navigation set to
		// "records".
		assertEquals("records", run(site, args).renderParam("navigation"));
	}

	@Test
	void deleteDuplicateRecordsClassNameAndAssetsGroupId() throws Exception {
		long site = group("Duplicates site");
		AssetTag t = tag(site, "dup");
		// first and again share an old id and a tag, so they are duplicates; otherOld points at
		// the same tag under another old id and is not one.
		RegistryEntry first = tagRow(site, "7", t), again = tagRow(site, "7", t), otherOld = tagRow(site, "8", t);
		AssetCategory c = DeleteRegistryEntryTest.category(site, "dup-cat");
		// Duplicates of another class, which a run limited to tags must keep.
		RegistryEntry cat1 = row(site, "7", "c", c.getCategoryId(), "", AssetCategory.class, ""), cat2 = row(site, "7", "c", c.getCategoryId(), "", AssetCategory.class, "");
		String tags = "className=" + AssetTag.class.getName();

		// A dry run with the class, then a live run with no class; neither may remove a row.
		records("Duplicates site", "deleteDuplicateRecordsClassNameAndAssetsGroupId", tags, "update=false");
		records("Duplicates site", "deleteDuplicateRecordsClassNameAndAssetsGroupId", "update=true");
		assertEquals(rows(first, again, otherOld, cat1, cat2), rows(site), "a dry run, or no className, changes nothing");

		records("Duplicates site", "deleteDuplicateRecordsClassNameAndAssetsGroupId", tags, "update=true");
		assertEquals(rows(first, otherOld, cat1, cat2), rows(site), "the later duplicate goes; other classes stay");
		assertNotNull(AssetTagLocalServiceUtil.fetchAssetTag(t.getTagId()), "entities are not touched");
	}

	@Test
	void deleteRecordsClassNameAndAssetsGroupId() throws Exception {
		long site = group("Class site"), dry = group("Class dry site");
		AssetTag t1 = tag(site, "t1"), t2 = tag(site, "t2"), d1 = tag(dry, "d1");
		tagRow(site, "1", t1);
		tagRow(site, "2", t2);
		// A tag row whose classPK has no tag behind it; the run must still drop it.
		row(site, "3", "3", Store.id(), "", AssetTag.class, "");
		AssetCategory c = DeleteRegistryEntryTest.category(site, "class-cat");
		RegistryEntry cat = row(site, "4", String.valueOf(c.getCategoryId()), c.getCategoryId(), "", AssetCategory.class, "");
		RegistryEntry dryRow = tagRow(dry, "1", d1);
		String tags = "className=" + AssetTag.class.getName();

		records("Class site", "deleteRecordsClassNameAndAssetsGroupId", "update=true");
		assertEquals(4, rows(site).size(), "no className, nothing");

		records("Class site", "deleteRecordsClassNameAndAssetsGroupId", tags, "update=true");
		assertNull(AssetTagLocalServiceUtil.fetchAssetTag(t1.getTagId()));
		assertNull(AssetTagLocalServiceUtil.fetchAssetTag(t2.getTagId()));
		assertEquals(rows(cat), rows(site), "the tags' rows, and the row of a tag already gone");
		assertNotNull(AssetCategoryLocalServiceUtil.fetchAssetCategory(c.getCategoryId()));

		records("Class dry site", "deleteRecordsClassNameAndAssetsGroupId", tags, "update=false");
		assertNotNull(AssetTagLocalServiceUtil.fetchAssetTag(d1.getTagId()), "a dry run keeps the entities");
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(dryRow.getRegistryEntryId()), "but drops their rows, as the code says");

		AssetCategory a = authority(site, "851");
		records("Class site", "deleteRecordsClassNameAndAssetsGroupId", "className=" + AUTHORITY, "update=true");
		assertNull(AssetCategoryLocalServiceUtil.fetchAssetCategory(a.getCategoryId()), "a contracting authority's category goes with its row");
		assertEquals(rows(cat), rows(site));
	}

	@Test
	void deleteRecordsGroupId() throws Exception {
		long site = group("Group site"), other = group("Group other");
		AssetTag t = tag(site, "g");
		tagRow(site, "1", t);
		// A category row whose classPK of 5 has no entity; it belongs to this site, so deleting
		// the whole site's rows removes it too.
		row(site, "2", "x", 5, "", AssetCategory.class, "");
		// Same tag, another site: deleting by group must keep this row.
		RegistryEntry kept = tagRow(other, "1", t);

		records("Group site", "deleteRecordsGroupId", "update=false");
		assertEquals(2, rows(site).size(), "a dry run changes nothing");

		records("Group site", "deleteRecordsGroupId", "update=true");
		assertEquals(List.of(), rows(site));
		assertEquals(rows(kept), rows(other));
		assertNotNull(AssetTagLocalServiceUtil.fetchAssetTag(t.getTagId()), "entities are not touched");
	}

	@Test
	void deleteRecordsSearch() throws Exception {
		long site = group("Search site");
		AssetTag t1 = tag(site, "s1"), t2 = tag(site, "s2");
		RegistryEntry r1 = tagRow(site, "n1", t1), r2 = tagRow(site, "n2", t2);
		AssetCategory c = DeleteRegistryEntryTest.category(site, "search-cat");
		RegistryEntry cat = row(site, "n1", String.valueOf(c.getCategoryId()), c.getCategoryId(), "", AssetCategory.class, "");
		String tags = "className=" + AssetTag.class.getName();

		records("Search site", "deleteRecordsSearch", tags, "text=n1", "update=false");
		// The search text matches cat as well, but without a className nothing goes.
		records("Search site", "deleteRecordsSearch", "text=n1", "update=true");
		assertEquals(rows(r1, r2, cat), rows(site), "a dry run, or no className, changes nothing");
		assertNotNull(AssetTagLocalServiceUtil.fetchAssetTag(t1.getTagId()));

		// "n1" also matches cat's old id; cat survives only because its class is not the one
		// searched.
		records("Search site", "deleteRecordsSearch", tags, "text=n1", "update=true");
		assertNull(AssetTagLocalServiceUtil.fetchAssetTag(t1.getTagId()), "the entity and its row");
		assertEquals(rows(r2, cat), rows(site));
		assertNotNull(AssetTagLocalServiceUtil.fetchAssetTag(t2.getTagId()));

		AssetCategory a = authority(site, "852");
		records("Search site", "deleteRecordsSearch", "className=" + AUTHORITY, "text=852", "update=true");
		assertNull(AssetCategoryLocalServiceUtil.fetchAssetCategory(a.getCategoryId()), "a contracting authority's category goes with its row");
		// An article seeded in the site, with a row pointing at it, so that the search deletes it
		// through its class name.
		long article = add("Search site", JournalArticle.class, "{articleId:S1,version:1.0}");
		row(site, "n1", "S1", article, "", JournalArticle.class, "");
		records("Search site", "deleteRecordsSearch", "className=" + JournalArticle.class.getName(), "text=n1", "update=true");
		assertNull(JournalArticleLocalServiceUtil.fetchJournalArticle(article), "an article too");
		assertEquals(rows(r2, cat), rows(site));
	}

}
