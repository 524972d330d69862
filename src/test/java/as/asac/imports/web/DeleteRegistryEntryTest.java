/*
 * Builds registry rows in two sites for categories, a tag and an article, checks the local service
 * finders and RegistryEntryUtil's search and count within one site, then removes rows through the
 * deleteRegistryEntry action. A delete is expected to remove both the row and the entity its class
 * PK points at, to leave the other site's row with the same old id alone, and to keep the records
 * navigation with the posted text and className as render parameters. Unknown and blank ids must
 * change nothing.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Models;
import standin.Runner;
import standin.Store;

class DeleteRegistryEntryTest extends JobTest {

	/**
	 * Class names stored in the rows' class name column and used as the search filter.
	 */
	static final String CATEGORY = AssetCategory.class.getName(), TAG = AssetTag.class.getName();

	/**
	 * Adds a category with a fresh id and the uuid "uuid-" plus its name, so a row can carry both
	 * its id and uuid.
	 */
	static AssetCategory category(long groupId, String name) {
		return AssetCategoryLocalServiceUtil.addAssetCategory(Models.create(AssetCategory.class,
			"categoryId", Store.id(), "groupId", groupId, "name", name, "uuid", "uuid-" + name));
	}

	/**
	 * Reduces rows to their ids so list assertions compare both content and order.
	 */
	static List<Long> ids(List<RegistryEntry> entries) {
		return entries.stream().map(RegistryEntry::getRegistryEntryId).collect(Collectors.toList());
	}

	@Test
	void deletesOneRowWithItsEntityAndLeavesTheOthers() throws Exception {
		long a = group("Registry A"), b = group("Registry B");
		AssetCategory catA = category(a, "cat-a"), catB = category(b, "cat-b");
		AssetTag tag = AssetTagLocalServiceUtil.addAssetTag(Models.create(AssetTag.class, "tagId", Store.id(), "groupId", a, "name", "tag-a"));
		ServiceContext sc = new ServiceContext();
		// The arguments are group, old id, new id, class PK, uuid, class name and type settings,
		// here two newline-separated key=value lines.
		RegistryEntry rCatA = RegistryEntryLocalServiceUtil.addRegistryEntry(a, "old-cat-7", String.valueOf(catA.getCategoryId()),
			catA.getCategoryId(), catA.getUuid(), CATEGORY, "vocabularyId=3\nkind=topic", sc);
		// The tag row uses the tag name as its new id and an empty uuid.
		RegistryEntry rTag = RegistryEntryLocalServiceUtil.addRegistryEntry(a, "old-tag-8", "tag-a", tag.getTagId(), "", TAG, sc);
		// Site b reuses old id old-cat-7, so every finder and search must filter by group.
		RegistryEntry rCatB = RegistryEntryLocalServiceUtil.addRegistryEntry(b, "old-cat-7", String.valueOf(catB.getCategoryId()),
			catB.getCategoryId(), catB.getUuid(), CATEGORY, "", sc);

		// the finders, each within its site
		assertEquals(rCatA.getRegistryEntryId(), RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(a, "old-cat-7", CATEGORY).getRegistryEntryId());
		assertEquals(rCatB.getRegistryEntryId(), RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(b, "old-cat-7", CATEGORY).getRegistryEntryId());
		assertEquals(rTag.getRegistryEntryId(), RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(a, "tag-a", TAG).getRegistryEntryId());
		// The class name is part of the lookup, so the same old id under TAG finds nothing.
		assertNull(RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(a, "old-cat-7", TAG));
		// The query "kind=topic" is only the second line of catA's type settings and still finds
		// its row.
		assertEquals(rCatA.getRegistryEntryId(), RegistryEntryLocalServiceUtil.fecthByG_CN_TS(a, CATEGORY, "kind=topic").getRegistryEntryId());
		assertEquals(List.of(rCatA.getRegistryEntryId(), rTag.getRegistryEntryId()), ids(RegistryEntryLocalServiceUtil.findByGroupId(a)));
		assertEquals(List.of(rTag.getRegistryEntryId()), ids(RegistryEntryLocalServiceUtil.findByG_CN(a, TAG)));

		// the records search: old id, new id, class PK, typeSettings (case-insensitive), class filter
		assertEquals(List.of(rCatA.getRegistryEntryId()), ids(RegistryEntryUtil.search(a, "old-cat-7", "", -1, -1)));
		assertEquals(List.of(rTag.getRegistryEntryId()), ids(RegistryEntryUtil.search(a, "tag-a", "", -1, -1)));
		assertEquals(List.of(rTag.getRegistryEntryId()), ids(RegistryEntryUtil.search(a, String.valueOf(tag.getTagId()), "", -1, -1)));
		// "TOPIC" finds "kind=topic", so the type settings match ignores case.
		assertEquals(List.of(rCatA.getRegistryEntryId()), ids(RegistryEntryUtil.search(a, "TOPIC", CATEGORY, -1, -1)));
		assertEquals(List.of(), ids(RegistryEntryUtil.search(a, "old-cat-7", TAG, -1, -1)));
		// Empty text and class name count every row in the site: the category and the tag give 2.
		assertEquals(2, RegistryEntryUtil.searchCount(a, "", ""));
		assertEquals(1, RegistryEntryUtil.searchCount(b, "old-cat-7", CATEGORY));

		// text and className are posted so the action can hand them back as render parameters.
		Runner.Step step = run("Registry A", "registryEntryId=" + rCatA.getRegistryEntryId(), "text=old-cat-7", "className=" + CATEGORY,
			"action:deleteRegistryEntry");

		assertProcessed(step);
		assertEquals("records", step.renderParam("navigation"));
		assertEquals("old-cat-7", step.renderParam("text"));
		assertEquals(CATEGORY, step.renderParam("className"));
		assertNull(AssetCategoryLocalServiceUtil.fetchAssetCategory(catA.getCategoryId()), "the entity is deleted");
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(rCatA.getRegistryEntryId()), "and its row");
		assertNotNull(AssetCategoryLocalServiceUtil.fetchAssetCategory(catB.getCategoryId()));
		assertNotNull(AssetTagLocalServiceUtil.fetchAssetTag(tag.getTagId()));
		assertEquals(List.of(rTag.getRegistryEntryId()), ids(RegistryEntryLocalServiceUtil.findByGroupId(a)));
		assertEquals(List.of(rCatB.getRegistryEntryId()), ids(RegistryEntryLocalServiceUtil.findByGroupId(b)));

		// an unknown or blank id: logged as not found, nothing deleted, the same render parameters
		int rows = RegistryEntryLocalServiceUtil.dynamicQuery(RegistryEntryLocalServiceUtil.dynamicQuery(), -1, -1).size();
		// A number no row has and an empty value both go through the not-found path.
		for (String id : new String[] {"registryEntryId=999999999", "registryEntryId="}) {
			step = run("Registry A", id, "action:deleteRegistryEntry");
			assertProcessed(step);
			assertEquals("records", step.renderParam("navigation"));
			assertEquals(rows, RegistryEntryLocalServiceUtil.dynamicQuery(RegistryEntryLocalServiceUtil.dynamicQuery(), -1, -1).size());
		}
		assertNotNull(AssetTagLocalServiceUtil.fetchAssetTag(tag.getTagId()));

		// A journal article row is deleted the same way, with articleId A1 as its new id.
		long article = add("Registry A", JournalArticle.class, "{articleId:A1,version:1.0}");
		RegistryEntry rArticle = row(a, "old-art-9", "A1", article, "", JournalArticle.class, "");
		assertProcessed(run("Registry A", "registryEntryId=" + rArticle.getRegistryEntryId(), "action:deleteRegistryEntry"));
		assertNull(JournalArticleLocalServiceUtil.fetchJournalArticle(article), "an article is deleted");
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(rArticle.getRegistryEntryId()), "and its row");
	}

}
