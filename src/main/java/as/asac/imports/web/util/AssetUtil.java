package as.asac.imports.web.util;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.StringUtil;

/**
 * Asset data of a backup entry (assets.json) turned into the ids of what was imported, through
 * the registry. Lists come as "1,2" or as a JSON array.
 */
public class AssetUtil {

	private static Log _log = LogFactoryUtil.getLog(AssetUtil.class);

	/**
	 * Returns the imported categories of the entry's old "categoryIds", looked up in the site, its
	 * parent and the company group. Categories that were not imported are left out.
	 */
	public static long[] getAssetCategoryIds(long groupId, long companyGroupId, JSONObject jsonObject) {
		// Each category id is kept once, in the order it is first listed.
		long[] categoryIds = new long[0];
		for (String oldCategoryId : _split(jsonObject.getString("categoryIds"))) {
			AssetCategory assetCategory = (AssetCategory)RegistryEntryUtil.getEntityByRegistryEntryOldId(
				_getGroupIds(groupId, companyGroupId), oldCategoryId, AssetCategory.class.getName());
			if ((assetCategory != null) && !ArrayUtil.contains(categoryIds, assetCategory.getCategoryId())) {
				categoryIds = ArrayUtil.append(categoryIds, assetCategory.getCategoryId());
			}
			else if (assetCategory == null) {
				_log.debug("Categoria no importada: " + oldCategoryId);
			}
		}
		return categoryIds;
	}

	/**
	 * Returns the asset entries of the imported web contents and blog entries whose old asset entry
	 * id is one of entryIds. Entries not imported yet are left out.
	 */
	public static long[] getAssetLinkEntryIds(long groupId, long companyGroupId, long[] entryIds) {
		long[] assetEntryIds = new long[0];
		for (long entryId : entryIds) {
			// Web content is tried before blog entries, and the first hit is taken.
			for (String className : new String[] {JournalArticle.class.getName(), BlogsEntry.class.getName()}) {
				AssetEntry assetEntry = RegistryEntryUtil.getAssetEntryByTypeSettingKey(
					_getGroupIds(groupId, companyGroupId), "entryId", String.valueOf(entryId), className);
				if (assetEntry != null) {
					assetEntryIds = ArrayUtil.append(assetEntryIds, assetEntry.getEntryId());
					break;
				}
			}
		}
		return assetEntryIds;
	}

	public static String[] getAssetTagNames(JSONObject jsonObject) {
		return _split(jsonObject.getString("tagNames"));
	}

	private static long[] _getGroupIds(long groupId, long companyGroupId) {
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);
		// A missing group, or a site without a parent, gives 0 as the parent id.
		return new long[] {groupId, (group == null) ? 0 : group.getParentGroupId(), companyGroupId};
	}

	private static String[] _split(String value) {
		String[] values = new String[0];
		// For example, "[\"red\", \"blue\",\"red\"]" becomes {"red", "blue"}: brackets and quotes
		// are removed, the rest is split on commas, items are trimmed, and blanks and repeats are
		// dropped.
		for (String item : StringUtil.split(StringUtil.removeChars(value, '[', ']', '"'))) {
			if (!item.trim().isEmpty() && !ArrayUtil.contains(values, item.trim())) {
				values = ArrayUtil.append(values, item.trim());
			}
		}
		return values;
	}

}
