package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;

import org.junit.jupiter.api.Test;

class AssetCategoryListenerTest extends JobTest {

	static RegistryEntry register(long groupId, String newId, long classPK) {
		return RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, "old-" + newId, newId, classPK, "",
			AssetCategory.class.getName(), "", new ServiceContext());
	}

	@Test
	void deletingAnImportedCategoryRemovesItsRowOnly() throws Exception {
		long site = runner.site("Listener site").getGroupId(), other = runner.site("Listener other").getGroupId();
		AssetCategory cat1 = DeleteRegistryEntryTest.category(site, "one"), cat2 = DeleteRegistryEntryTest.category(site, "two");
		RegistryEntry r1 = register(site, String.valueOf(cat1.getCategoryId()), cat1.getCategoryId());
		RegistryEntry r2 = register(site, String.valueOf(cat2.getCategoryId()), cat2.getCategoryId());
		RegistryEntry sameIdElsewhere = register(other, String.valueOf(cat1.getCategoryId()), cat1.getCategoryId());

		AssetCategoryLocalServiceUtil.deleteAssetCategory(cat1.getCategoryId());

		assertNull(AssetCategoryLocalServiceUtil.fetchAssetCategory(cat1.getCategoryId()));
		assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(r1.getRegistryEntryId()), "the listener removed its row");
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(r2.getRegistryEntryId()));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(sameIdElsewhere.getRegistryEntryId()));
		assertNotNull(AssetCategoryLocalServiceUtil.fetchAssetCategory(cat2.getCategoryId()));

		AssetCategoryLocalServiceUtil.deleteAssetCategory(DeleteRegistryEntryTest.category(site, "never imported"));
		assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(r2.getRegistryEntryId()), "a category with no row changes no row");
	}

}
