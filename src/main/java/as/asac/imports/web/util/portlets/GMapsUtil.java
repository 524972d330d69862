/*
 * Turns the preferences of a map portlet instance into a web content article built on a given DDM
 * structure. importMarker reads the preference values, renames some of them to the structure's
 * field names and renders content through DefaultJournalContentUtil. It then either creates the
 * article and registers it under layoutId in the import registry, or updates the article the
 * registry already links to layoutId. Registry lookups search both the site group and the company
 * group.
 */
package as.asac.imports.web.util.portlets;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.util.DefaultJournalContentUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

public class GMapsUtil {
	/**
	 * layoutId is the old key for the registry entry, and gMapsStructureId is parsed to a
	 * structure id. Guest permissions are added to the caller's serviceContext and remain set
	 * after this returns.
	 */
	public static JournalArticle importMarker(long groupId, long companyGroupId, String layoutId, String gMapsStructureId, PortletPreferences portletPreferences, ServiceContext serviceContext) throws Exception {
		long[] groupIds =  new long[] { groupId, companyGroupId };
		
		// location defaults to the text false; every other preference defaults to an empty string.
		String location = portletPreferences.getValue("location", "false");
		String zoom = portletPreferences.getValue("zoom", "");
		String height = portletPreferences.getValue("height", "");
		String width = portletPreferences.getValue("width", "");
		String type = portletPreferences.getValue("type", "");
		String longitud = portletPreferences.getValue("longitud", "");
		String latitud = portletPreferences.getValue("latitud", "");
		String name = portletPreferences.getValue("name", "");
		String address = portletPreferences.getValue("address", "");
		String phone = portletPreferences.getValue("phone", "");
		String email = portletPreferences.getValue("email", "");
		String ubication = portletPreferences.getValue("ubication", "");
		String altitude = portletPreferences.getValue("altitude", "");
		String extension = portletPreferences.getValue("extension", "");
		String population = portletPreferences.getValue("population", "");
		String density = portletPreferences.getValue("density", "");
		String political = portletPreferences.getValue("political", "");
		String region = portletPreferences.getValue("region", "");
		String territory = portletPreferences.getValue("territory", "");
		String folder = portletPreferences.getValue("folder", "");
		
		DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil("", null);
		
		DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(GetterUtil.getLong(gMapsStructureId));
		
		serviceContext.setAddGuestPermissions(true);
		
		// An imported folder's old id is replaced by its new folder id; when the registry has no
		// match, the old value is kept unchanged.
		if (Validator.isNotNull(folder)) {
			DLFolder dlFolder = (DLFolder)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, folder, DLFolder.class.getName());
			if (Validator.isNotNull(dlFolder)) {
				folder = String.valueOf(dlFolder.getFolderId());
			}
		}
		
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("location", location);
		fields.put("zoom", zoom);
		fields.put("height", height);
		fields.put("width", width);
		// Keys follow the structure's field names, so type becomes type_, and longitud and latitud
		// become longitude and latitude; name is not a field and is used only for the title.
		fields.put("type_", type);
		fields.put("longitude", longitud);
		fields.put("latitude", latitud);
		fields.put("address", address);
		fields.put("phone", phone);
		fields.put("email", email);
		// ubication is URL-decoded before it is stored.
		fields.put("ubication", HttpComponentsUtil.decodeURL(ubication));
		fields.put("altitude", altitude);
		fields.put("extension", extension);
		fields.put("population", population);
		fields.put("density", density);
		fields.put("political", political);
		fields.put("region", region);
		fields.put("territory", territory);
		fields.put("folder", folder);
		
		// name and address are turned into per-locale maps for the title and the description.
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(address);
		
		String content = journalContentUtil.getContent(ddmStructure, fields);
		
		JournalArticle journalArticle = (JournalArticle)RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds, layoutId, JournalArticle.class.getName());
		
		if (Validator.isNull(journalArticle)) {
			long userId = serviceContext.getUserId();
			
	        long folderId = 0;
	        
			// New articles go to the root folder (0) and use the structure's first template, and
			// are reindexed right after creation.
			journalArticle = JournalArticleLocalServiceUtil.addArticle("", userId, groupId, folderId, titleMap, descriptionMap, content, ddmStructure.getStructureId(), ddmStructure.getTemplates().get(0).getTemplateKey(), serviceContext);
			
			Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
			indexer.reindex(journalArticle);
			
			// The type settings record the structure id and the gmaps tag along with the
			// old-to-new mapping; a later call with the same layoutId takes the update branch.
			UnicodeProperties typeSettings = new UnicodeProperties();
			typeSettings.put("structureId", gMapsStructureId);
			typeSettings.put("import", "gmaps");
			RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, layoutId, journalArticle.getArticleId(), journalArticle.getId(), journalArticle.getUuid(), JournalArticle.class.getName(), typeSettings.toString(), serviceContext);
		} else {
			// An existing article keeps its user, group, folder, article id and version as passed
			// here; only the content is replaced, and the title and description maps built above
			// are not applied.
			JournalArticleLocalServiceUtil.updateArticle(journalArticle.getUserId(), journalArticle.getGroupId(), journalArticle.getFolderId(), journalArticle.getArticleId(), journalArticle.getVersion(), content, serviceContext);	
		}
		return journalArticle;
	}
}
