/*
 * Reads a JSON array of asset link records from a backup file and recreates each link between the
 * matching asset entries of the target group. importAssetLinks takes its settings from the portlet
 * preferences or the company preferences. It maps each record's class names through
 * RegistryEntryUtil and resolves both ends by their old entry ids. It adds a link only when
 * hasAssetLink finds no identical one. A failing record is logged and skipped, and the loop stops
 * early once PortletPreferencesUtil.isImporting returns false.
 */
package as.asac.imports.web.util;

import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.link.model.AssetLink;
import com.liferay.asset.link.service.AssetLinkLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;

/**
 * The Class AssetLinkUtil.
 *
 */
public class AssetLinkUtil {
  
  /** The _log. */
  private static Log _log = LogFactoryUtil.getLog(AssetLinkUtil.class);
  
	/**
	 * Import asset links.
	 *
	 * @param companyId the company id
	 * @param groupId the group id
	 * @param companyGroupId the company group id
	 * @param userId the user id
	 * @param backup the file path
	 * @param actionRequest the action request
	 */
	public static void importAssetLinks(long companyId,
  											long groupId,
  											long companyGroupId, 
  											long userId,
  											String backup,
  											ActionRequest actionRequest) {
	  
		try {
			
			PortalPreferencesLocalServiceUtil.getPreferences(companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);

			PortletPreferences portletPreferences = actionRequest.getPreferences();

			// Portlet-scoped preferences are kept only when their "scopePreferences" value parses
			// as true; a missing value defaults to "false", so company preferences replace them.
			boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
			if (!scopePreferences) {
				portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			}

			// A missing or non-numeric value gives 0, which turns off the blogs-to-web-content
			// class mapping further down.
			long blogsStructureId = GetterUtil.getLong(portletPreferences.getValue("blogsStructureId", ""));
			
			// When the backup path does not exist, the method returns without importing anything
			// and without logging an error.
			if (FileUtil.exists(backup)) {
				
				String jsonAssetLinks = new String(FileUtil.getBytes(new File(backup)));
				JSONArray jsonAssetLinksArray = JSONFactoryUtil.createJSONArray(jsonAssetLinks);
				
				if(Validator.isNotNull(jsonAssetLinksArray)) {
					
					int total = jsonAssetLinksArray.length();
					
					_log.debug("Importando contenidos relacionados: " + total);
					int count = 0;
					// isImporting is checked before every record, so a cancelled import stops
					// between records and leaves the links already added in place.
					for(int i=0; i < jsonAssetLinksArray.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
					
						// Any exception from one record, such as a missing key or a failed lookup,
						// is logged here so the remaining records are still processed.
						try {
						
							JSONObject jsonAssetLinkObj = jsonAssetLinksArray.getJSONObject(i);
							long assetEntryId1 = jsonAssetLinkObj.getLong("assetEntryId1");
							String assetEntryClassName1 = jsonAssetLinkObj.getString("assetEntryClassName1");
							long assetEntryId2 = jsonAssetLinkObj.getLong("assetEntryId2");
							String assetEntryClassName2 = jsonAssetLinkObj.getString("assetEntryClassName2");
							int type = jsonAssetLinkObj.getInt("type");
							int weight = jsonAssetLinkObj.getInt("weight");

							String className1 = RegistryEntryUtil.convertClassName61To71(assetEntryClassName1);
							String className2 = RegistryEntryUtil.convertClassName61To71(assetEntryClassName2);
							
			        // With a non-zero blogsStructureId, an end whose class is BlogsEntry is looked
			        // up as JournalArticle instead. For example, a link from a blogs entry to a
			        // file is then searched for as a link from web content to that file.
			        if(Validator.isNotNull(blogsStructureId)) {
			          
			          if(Objects.equals(className1, BlogsEntry.class.getName())) {
			            className1 = JournalArticle.class.getName();
			          }
			          if(Objects.equals(className2, BlogsEntry.class.getName())) {
			            className2 = JournalArticle.class.getName();
			          }
			        }
			        
			        // Both ends are found by the "entryId" type setting holding the old id,
			        // searched only in the target group; if either end is not found, the record is
			        // skipped without being counted or logged.
			        AssetEntry assetEntry1 = RegistryEntryUtil.getAssetEntryByTypeSettingKey(new long[] {groupId}, "entryId", String.valueOf(assetEntryId1), className1);
			        AssetEntry assetEntry2 = RegistryEntryUtil.getAssetEntryByTypeSettingKey(new long[] {groupId}, "entryId", String.valueOf(assetEntryId2), className2);
			        			        
			        if(Validator.isNotNull(assetEntry1) && Validator.isNotNull(assetEntry2)) {
			          
                // Compruebo que no exista un asset link identico ya
                boolean hasAssetLink = hasAssetLink(companyId, assetEntry1.getEntryId(), assetEntry2.getEntryId(), type);

                // count is only incremented inside the log messages, so it counts records whose
                // two ends resolved, whether the link was added or already existed.
                if(!hasAssetLink) {
                  _log.debug("Importando contenido relacionado [NEW]: {assetEntryId1: " + assetEntryId1 + ", assetEntryId2: " + assetEntryId2 + "} (" + ++count + " de " + total + ")");
                  
                  // The link uses the newly resolved entry ids rather than the ids from the file;
                  // type and weight are copied unchanged.
                  AssetLinkLocalServiceUtil.addLink(userId, assetEntry1.getEntryId(), assetEntry2.getEntryId(), type, weight);

                } else {
                  _log.debug("Importando contenido relacionado [-]: {assetEntryId1: " + assetEntryId1 + ", assetEntryId2: " + assetEntryId2 + "} (" + ++count + " de " + total + ")");
                }
		          
		        }
						} catch (Exception e) {
							_log.error(e);
						}
					}	
					
				}
			}
			
		} catch (IOException e) {
			// A read failure here, or a parse failure of the whole file below, ends the import
			// before any record is processed.
			_log.error(e);			
		} catch (JSONException e) {
			_log.error(e);			
		}
		
	}
	
	/**
	 * Checks for asset link.
	 *
	 * @param companyId the company id
	 * @param assetEntryId1 the asset entry id 1
	 * @param assetEntryId2 the asset entry id 2
	 * @param type the type
	 * @return true, if successful
	 */
	private static boolean hasAssetLink(long companyId, long assetEntryId1, long assetEntryId2, int type) {
		
		int count = 0;
		
    // The match is directional: a stored link with entryId1 and entryId2 swapped is not found, and
    // weight is not compared.
    DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(AssetLink.class, PortalClassLoaderUtil.getClassLoader());
    dynamicQuery.add(RestrictionsFactoryUtil.eq("companyId", companyId));
    dynamicQuery.add(RestrictionsFactoryUtil.eq("entryId1", assetEntryId1));
    dynamicQuery.add(RestrictionsFactoryUtil.eq("entryId2", assetEntryId2));
    dynamicQuery.add(RestrictionsFactoryUtil.eq("type", type));

    count = GetterUtil.getInteger(AssetLinkLocalServiceUtil.dynamicQueryCount(dynamicQuery));
    
    // Any count above zero means an identical link exists, e.g. a count of 1 returns true and the
    // caller skips adding.
    if(count > 0) {
      return true;
    }

    return false;
		
	}
	
}
