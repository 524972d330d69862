package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import standin.Models;
import standin.Runner;
import standin.Store;

class DeleteRegistryEntryTest extends JobTest {

	static final String CATEGORY = AssetCategory.class.getName(), TAG = AssetTag.class.getName();

	static AssetCategory category(long groupId, String name) {
		return AssetCategoryLocalServiceUtil.addAssetCategory(Models.create(AssetCategory.class,
			"categoryId", Store.id(), "groupId", groupId, "name", name, "uuid", "uuid-" + name));
	}

	static List<Long> ids(List<RegistryEntry> entries) {
		return entries.stream().map(RegistryEntry::getRegistryEntryId).collect(Collectors.toList());
	}

	@Test
	void deletesOneRowWithItsEntityAndLeavesTheOthers() throws Exception {
		long a = group("Registry A"), b = group("Registry B");
		AssetCategory catA = category(a, "cat-a"), catB = category(b, "cat-b");
		AssetTag tag = AssetTagLocalServiceUtil.addAssetTag(Models.create(AssetTag.class, "tagId", Store.id(), "groupId", a, "name", "tag-a"));
		ServiceContext sc = new ServiceContext();
		RegistryEntry rCatA = RegistryEntryLocalServiceUtil.addRegistryEntry(a, "old-cat-7", String.valueOf(catA.getCategoryId()),
			catA.getCategoryId(), catA.getUuid(), CATEGORY, "", sc);
		RegistryEntry rTag = RegistryEntryLocalServiceUtil.addRegistryEntry(a, "old-tag-8", "tag-a", tag.getTagId(), "", TAG, sc);
		RegistryEntry rCatB = RegistryEntryLocalServiceUtil.addRegistryEntry(b, "old-cat-7", String.valueOf(catB.getCategoryId()),
			catB.getCategoryId(), catB.getUuid(), CATEGORY, "", sc);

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

		// an unknown id: logged as not found, nothing deleted, the same render parameters
		int rows = RegistryEntryLocalServiceUtil.dynamicQuery(RegistryEntryLocalServiceUtil.dynamicQuery(), -1, -1).size();
		step = run("Registry A", "registryEntryId=999999999", "action:deleteRegistryEntry");
		assertProcessed(step);
		assertEquals("records", step.renderParam("navigation"));
		assertEquals(rows, RegistryEntryLocalServiceUtil.dynamicQuery(RegistryEntryLocalServiceUtil.dynamicQuery(), -1, -1).size());
		assertNotNull(AssetTagLocalServiceUtil.fetchAssetTag(tag.getTagId()));
	}

}
