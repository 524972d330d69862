/*
 * Imports document library folders, files and image gallery images into a Liferay site from JSON
 * exports and binary files in a backup folder. importDocuments and importImageGallery read the
 * export JSON and create folders first, keeping a map from old folder ids to new ones. They then
 * move folders whose parent was not yet created, and finally create the file entries, placing each
 * one in the folder that the registry maps its old folder id to. Each created entity is recorded
 * with RegistryEntryLocalServiceUtil under its old id or uuid, so a later run finds it and only
 * touches permissions or content instead of adding a duplicate. Failures of single items are
 * appended to ImportsUtil.importErrors instead of stopping the run, and the loops stop as soon as
 * PortletPreferencesUtil.isImporting reports false.
 */
package as.asac.imports.web.util;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.model.DLVersionNumberIncrease;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;

/**
 * All methods are static and share only the logger, the static ImportsUtil.importErrors list and
 * the caller's ServiceContext, which several methods modify in place.
 */
public class DLUtil {

	private static Log _log = LogFactoryUtil.getLog(DLUtil.class);
	
	/**
	 * These are language keys, not literal names: both are resolved through LanguageUtil against
	 * the request to get the localized name and description of the fallback folder for folders
	 * whose parent cannot be found.
	 */
	private static final String MISSING_FOLDER_NAME = "missing-folder-name";
	private static final String MISSING_FOLDER_DESCRIPTION = "missing-folder-description";
	
	/**
	 * Returns the folder with this name under parentFolderId, or creates it when none is found and
	 * add is true; returns null when the lookup fails and add is false, or when creation fails as
	 * well.
	 */
	public static Folder getFolder(
			long groupId, long parentFolderId, String name, String description, boolean add, ServiceContext serviceContext) {
		
		Folder folder = null;
		
		// Any exception from the lookup, such as the folder not existing, is treated as not found
		// and leaves folder null.
		try {
			folder = DLAppServiceUtil.getFolder(groupId, parentFolderId, name);
		} catch (Exception e) {
			// Folder not found
		}
		
		try {
			
			// Creation passes the name through DLValidatorUtil.fixName while the lookup above uses
			// it as given, so the two calls can see different names.
			if (Validator.isNull(folder) && add) {
				folder = DLAppServiceUtil.addFolder("", groupId, parentFolderId, DLValidatorUtil.fixName(name), description, serviceContext);
			}
			
		} catch (Exception e) {
			// Creation failure leaves the folder null
		}
		
		return folder;
		
	}
	
	/**
	 * Imports the image gallery export: first the gallery folders under one root gallery folder,
	 * then a pass that moves folders whose parent came later or never arrived, then the images,
	 * which need the folder registry entries to find their target folder.
	 */
	public static void importImageGallery(long companyId, long groupId, long companyGroupId, long userId,  long guestRoleId, String languageId, 
			String backupFolder, PortletPreferences portletPreferences, ServiceContext serviceContext, ActionRequest actionRequest) {
		
		try {
			
			HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
			
			// These flags are set on the caller's ServiceContext and stay set after this method
			// returns; the permission branches in the per-item imports read isAddGuestPermissions
			// from it.
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			// Test mode limits only how many images are imported; the folder pass runs in full.
			boolean testDocuments = ParamUtil.getBoolean(actionRequest, "testDocuments");
			int testMaxDocuments = ParamUtil.getInteger(actionRequest, "testMaxDocuments");
			
			// A missing or non-numeric preference yields 0, which Validator.isNull treats as
			// unset, so the fallback folder is then looked up or created at the root.
			long missingFolderId = GetterUtil.getLong(portletPreferences.getValue("missingFolderId", ""));
			
			if (Validator.isNull(missingFolderId)) {
				
				Folder folder = getFolder(groupId, 0, LanguageUtil.get(httpServletRequest, MISSING_FOLDER_NAME), 
						LanguageUtil.get(httpServletRequest, MISSING_FOLDER_DESCRIPTION), true, serviceContext);
				
				if (Validator.isNotNull(folder)) {
					missingFolderId = folder.getFolderId(); 
				}
				
			}
			
			String fileDocumentJson = backupFolder + ImportsWebPortletKeys.IMPORT_IMAGE_GALLERY;
			
			// Without the image gallery JSON nothing is imported, not even the root gallery
			// folder.
			if (FileUtil.exists(new File(fileDocumentJson))) {
				
				String jsonDocuments = new String(FileUtil.getBytes(new File(fileDocumentJson)));
				
				JSONObject jsonDocumentsObject = JSONFactoryUtil.createJSONObject(jsonDocuments);
				
				String fileAssetsJson = backupFolder + ImportsWebPortletKeys.IMPORT_ASSETS;
				
				// The assets file is read here without an existence check, unlike in
				// importDocuments.
				String jsonAssets = new String(FileUtil.getBytes(new File(fileAssetsJson)));
				JSONArray jsonAssetsArray = JSONFactoryUtil.createJSONArray(jsonAssets);
				JSONArray assetentries = jsonAssetsArray;
				
				// missingIGFolders maps a new folder id to the old parent id that had no new
				// folder yet; registryIGFolders maps old folder id to new folder id and grows as
				// folders are imported.
				Map<Long, Long> missingIGFolders = new HashMap<Long, Long>();
				Map<Long, Long> registryIGFolders = new HashMap<Long, Long>();
				
				JSONArray igFolders = jsonDocumentsObject.getJSONArray("igFolders");
				
				int igFoldersTotal = igFolders.length();
				
				_log.debug("Importando IGFolders: " + igFoldersTotal);
				
				if (Validator.isNotNull(igFolders)) {
					
					String igFolderName = LanguageUtil.get(serviceContext.getRequest(), 
							"import-igfolder-folder-name");
					
					String igFolderDescription = LanguageUtil.get(serviceContext.getRequest(), 
							"import-igfolder-folderr-description");
					
					// The site's group id is used as the repository id.
					long repositoryId = groupId;
					long parentFolderId = 0;
					long rootIGFolderId = 0;

					// The root gallery folder is found by its localized name at the site root, so
					// repeated runs reuse it as long as the language key resolves to the same
					// name.
					DLFolder rootIGFolder = DLFolderLocalServiceUtil.fetchFolder(
							groupId, parentFolderId, igFolderName);
					
					if (Validator.isNull(rootIGFolder)) {
						
						
						_log.trace("rootIGFolder [CREATE] {name: " + igFolderName + "}");
						
						Folder folder = DLAppServiceUtil.addFolder("", repositoryId, parentFolderId, 
								igFolderName, igFolderDescription, serviceContext);
						
						rootIGFolderId = folder.getFolderId();
						
					} else {
						
						rootIGFolderId = rootIGFolder.getFolderId();
						
					}
					
					// Seeding old id 0 with the root gallery folder puts every top-level gallery
					// folder (old parent 0) under that folder, since importIGFolder resolves every
					// parent through this map, 0 included.
					registryIGFolders.put(parentFolderId, rootIGFolderId);
					
					// isImporting is checked before each folder, so a stop request ends the pass
					// between folders and the move pass below still runs for the folders done so
					// far.
					for (int i = 0; i < igFolders.length() 
							&& PortletPreferencesUtil.isImporting(actionRequest); i++) {
						
						JSONObject igFolderObj = igFolders.getJSONObject(i);
						
						importIGFolder(groupId, companyGroupId, userId, guestRoleId, rootIGFolderId, languageId, assetentries, igFolderObj, 
								registryIGFolders, missingIGFolders, i, igFoldersTotal, portletPreferences, serviceContext);
						
					}
					
					_log.trace("missingIGFolders: " + missingIGFolders.size());
					
					// Cambiamos el padre de las subcarpetas perdidas
					if (Validator.isNotNull(missingIGFolders) && !missingIGFolders.isEmpty()) {
						
						for (Map.Entry<Long, Long> entry : missingIGFolders.entrySet()) {
							
							long folderId = entry.getKey();
							
							// The old parent is looked up only now, after every folder has run, so
							// a parent listed after its child is found; a parent never imported
							// sends the folder to missingFolderId, which is 0 when the fallback
							// folder could not be created.
							parentFolderId = registryIGFolders.containsKey(entry.getValue()) ? 
									registryIGFolders.get(entry.getValue()) : missingFolderId;
									
							DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(folderId);
							DLFolder parentDLFolder = DLFolderLocalServiceUtil.fetchDLFolder(parentFolderId);
							
							if (Validator.isNotNull(parentDLFolder)) {
								
								_log.trace("Actualizando IGFolder {friendlyURL: " + dlFolder.getName() + "}");
								
								// Drops the "&&&" plus old id suffix added while the folder was
								// parked at the root, e.g. "Photos&&&17" becomes "Photos"; a name
								// with no suffix stays as it is.
								String[] name = StringUtil.split(dlFolder.getName(), "&&&");
								
								dlFolder.setName(name[0]);
								
								dlFolder.setParentFolderId(parentDLFolder.getFolderId());
								
								DLFolderLocalServiceUtil.updateDLFolder(dlFolder);
								
							}
							
						}
						
					}
					
				}
				
				
				// Images run after the folder pass because importIGImage finds its target folder
				// through the registry entries written there.
				JSONArray igImageEntries = jsonDocumentsObject.getJSONArray("igImageEntries");
				
				int igImageEntriesTotal = igImageEntries.length();
				
				_log.debug("Importando IGIMages: " + igImageEntriesTotal);
				
				if (Validator.isNotNull(igImageEntries)) {
					
					// In test mode the loop ends once i exceeds testMaxDocuments, so indexes 0
					// through testMaxDocuments run: with 5, six images are imported, and with 0
					// one image still is.
					for (int i = 0; i < igImageEntries.length() 
							&& PortletPreferencesUtil.isImporting(actionRequest) 
							&& !(testDocuments && i > testMaxDocuments); i++) {
						
						JSONObject igImageEntryObj = igImageEntries.getJSONObject(i);
						
						importIGImage(groupId, companyGroupId, userId, guestRoleId, languageId, assetentries, igImageEntryObj, 
								backupFolder, i, igImageEntriesTotal, portletPreferences, serviceContext);
						
					}
					
				}
				
			}
			
		} catch (IOException | PortalException e) {
			// Only IOException and PortalException are caught here; they end the whole gallery
			// import, while failures the item methods catch are recorded there as ImportError
			// entries.
			_log.error(e);
		}
		
	}
	
	/**
	 * Imports the document library export: folders first, unless in test mode, then a pass that
	 * moves folders whose parent came later or never arrived, then the file entries, optionally
	 * filtered and limited by the test request parameters.
	 */
	public static void importDocuments(long companyId, long groupId, long companyGroupId, long userId,  long guestRoleId, String languageId, 
			String backupFolder, PortletPreferences portletPreferences, ServiceContext serviceContext, ActionRequest actionRequest) {
		
		try {
			
			HttpServletRequest httpServletRequest = PortalUtil.getHttpServletRequest(actionRequest);
			
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);
			
			boolean testDocuments = ParamUtil.getBoolean(actionRequest, "testDocuments");
			int testMaxDocuments = ParamUtil.getInteger(actionRequest, "testMaxDocuments");
			// Both test filters are compared as strings with the JSON fileEntryId and folderId; a
			// blank value turns that filter off.
			String testFileEntryId = ParamUtil.getString(actionRequest, "testFileEntryId");
			String testFolderId = ParamUtil.getString(actionRequest, "testFolderId");
			
			long missingFolderId = GetterUtil.getLong(portletPreferences.getValue("missingFolderId", ""));
			
			if (_log.isTraceEnabled()) {
				
				_log.trace("testDocuments: " + testDocuments);
				_log.trace("testMaxDocuments: " + testMaxDocuments);
				_log.trace("testFileEntryId: " + testFileEntryId);
				_log.trace("testFolderId: " + testFolderId);
				
			}
			
			if (Validator.isNull(missingFolderId)) {
				
				Folder folder = getFolder(groupId, 0, LanguageUtil.get(httpServletRequest, MISSING_FOLDER_NAME), 
						LanguageUtil.get(httpServletRequest, MISSING_FOLDER_DESCRIPTION), true, serviceContext);
				
				if (Validator.isNotNull(folder)) {
					missingFolderId = folder.getFolderId(); 
				}
				
			}
			
			String fileDocumentJson = backupFolder + ImportsWebPortletKeys.IMPORT_DOCUMENTS;
			
			// The documents JSON is required: it is read without an existence check, and a read or
			// parse failure ends the import through the catch at the end.
			String jsonDocuments = new String(FileUtil.getBytes(new File(fileDocumentJson)));
			
			JSONObject jsonDocumentsObject = JSONFactoryUtil.createJSONObject(jsonDocuments);
			
			String fileAssetsJson = backupFolder + ImportsWebPortletKeys.IMPORT_ASSETS;
			
			// The assets file is optional: when it is missing the content is empty, and an empty
			// array is passed on to each item import.
			String jsonAssets = FileUtil.exists(new File(fileAssetsJson)) ? 
					new String(FileUtil.getBytes(new File(fileAssetsJson))) : "";
			
			JSONArray jsonAssetsArray = Validator.isNotNull(jsonAssets) ? 
					JSONFactoryUtil.createJSONArray(jsonAssets) : JSONFactoryUtil.createJSONArray();
			
			JSONArray assetentries = jsonAssetsArray;
			
			// Test mode skips the whole folder pass, so file entries go into folders registered by
			// an earlier run or, when the registry has none for their old folder, into the root.
			if (!testDocuments) {
				
				Map<Long, Long> missingDLFolders = new HashMap<Long, Long>();
				// registryDLFolders starts empty, unlike the gallery import: importDLFolder does
				// not consult it for parent 0, so top-level folders are created directly at the
				// site root.
				Map<Long, Long> registryDLFolders = new HashMap<Long, Long>();
				
				JSONArray dlFolders = jsonDocumentsObject.getJSONArray("dlFolders");
				
				int dlFoldersTotal = dlFolders.length();
				
				_log.debug("Importando DLFolders: " + dlFoldersTotal);
				
				if (Validator.isNotNull(dlFolders)) {
					
					for (int i = 0; i < dlFolders.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
						
						JSONObject dlFolderObj = dlFolders.getJSONObject(i);
						
						importDLFolder(groupId, companyGroupId, userId, guestRoleId, languageId, assetentries, dlFolderObj, 
								registryDLFolders, missingDLFolders, i, dlFoldersTotal, portletPreferences, serviceContext);
						
					}
					
					_log.trace("missingDLFolders: " + missingDLFolders.size());
					
					// Cambiamos el padre de las subcarpetas perdidas
					if (Validator.isNotNull(missingDLFolders) && !missingDLFolders.isEmpty()) {
						
						for (Map.Entry<Long, Long> entry : missingDLFolders.entrySet()) {
							
							long folderId = entry.getKey();
							
							// Resolved after the loop so that a parent listed after its child is
							// found; a parent never imported sends the folder to missingFolderId.
							long parentFolderId = registryDLFolders.containsKey(entry.getValue()) ? 
									registryDLFolders.get(entry.getValue()) : missingFolderId;
									
							DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(folderId);
							DLFolder parentDLFolder = DLFolderLocalServiceUtil.fetchDLFolder(parentFolderId);
							
							// Either folder may be gone or unresolved; the folder then keeps its
							// root position and its "&&&" suffix.
							if (Validator.isNotNull(dlFolder) && Validator.isNotNull(parentDLFolder)) {
								
								_log.trace("Actualizando carpeta {friendlyURL: " + dlFolder.getName() + "}");
								
								// Strips the placeholder suffix, e.g. "Docs&&&42" becomes "Docs".
								String[] name = StringUtil.split(dlFolder.getName(), "&&&");
								
								dlFolder.setName(name[0]);
								
								dlFolder.setParentFolderId(parentDLFolder.getFolderId());
								
								DLFolderLocalServiceUtil.updateDLFolder(dlFolder);
								
							}
							
						}
						
					}
					
				}
				
			}
			
			JSONArray dlFileEntries = jsonDocumentsObject.getJSONArray("dlFileEntries");
			
			int dlFileEntriesTotal = dlFileEntries.length();
			
			_log.debug("Importando DLFileEntries: " + dlFileEntriesTotal);
			
			if (Validator.isNotNull(dlFileEntries)) {
				
				// The isImporting check and the test filters run per entry; i also counts skipped
				// entries, so the limit applies to positions in the JSON, not to entries actually
				// imported.
				for (int i = 0; i < dlFileEntries.length(); i++) {
					
					JSONObject dlFileEntryObj = dlFileEntries.getJSONObject(i);
					
					String fileEntryId = dlFileEntryObj.getString("fileEntryId");
					
					String folderId = dlFileEntryObj.getString("folderId");
					
					if (PortletPreferencesUtil.isImporting(actionRequest)) {
						
						if (testDocuments) {
							
							_log.trace("fileEntryId: " + fileEntryId);
							
							// The limit applies only when testMaxDocuments is positive: with 3,
							// indexes 0 to 3 are considered and the loop breaks at index 4; with 0
							// there is no limit.
							if (Validator.isNotNull(testMaxDocuments) && 
									testMaxDocuments > 0 && i > testMaxDocuments) {
								
								break;
								
							}
							
							// An entry is skipped when a test fileEntryId is given and differs, or
							// a test folderId is given and differs; when both are given, an entry
							// must match both.
							if ((Validator.isNotNull(testFileEntryId) && 
									!Objects.equals(fileEntryId, testFileEntryId)) ||
									(Validator.isNotNull(testFolderId) && 
									!Objects.equals(folderId, testFolderId))) {
								
								continue;
								
							}
							
						}
						
						importDLFileEntry(groupId, companyGroupId, userId, guestRoleId, languageId, assetentries, dlFileEntryObj, 
								backupFolder, i, dlFileEntriesTotal, portletPreferences, serviceContext);
						
					} else {
						
						break;
						
					}
					
				}
				
			}
			
		} catch (IOException | PortalException e) {
			_log.error(e);
		}
		
	}
	
	/**
	 * Imports or updates one exported file entry. A new entry is created from the binary in the
	 * backup folder and registered under its export uuid; an entry already in the registry gets
	 * either its VIEW permission for roleId changed or a new major version, depending on the
	 * preferences.
	 */
	private static void importDLFileEntry(long groupId, long companyGroupId, long userId, long roleId, String languageId, 
			JSONArray assetentries, JSONObject dlFileEntryObj, 
			String backupFolder, int count, int total, PortletPreferences portletPreferences, ServiceContext serviceContext) {
		
		_log.trace("importDLFileEntry");
		
		long fileEntryId = dlFileEntryObj.getLong("fileEntryId");
		long folderId = dlFileEntryObj.getLong("folderId");
		String uuid = dlFileEntryObj.getString("uuid");
		String name = dlFileEntryObj.getString("name");
		String title = dlFileEntryObj.getString("title");
		String description = dlFileEntryObj.getString("description");
		String mimeType = dlFileEntryObj.getString("mimeType");
		String extension = dlFileEntryObj.getString("extension");
		
		// Preferences are read per entry; for entries already imported, updatePermissions wins
		// over updateFileEntry when both are on.
		boolean updatePermissions = GetterUtil.getBoolean(portletPreferences.getValue(
				"updatePermissions", "false"));
		
		boolean updateFileEntry = GetterUtil.getBoolean(portletPreferences.getValue(
				"updateFileEntry", "false"));
		
		String liferayVersion = portletPreferences.getValue(
				"liferayVersion", "liferay61");
		
		if (Validator.isNull(extension)) {
			
			// The first extension the MIME type maps to, without its period; the name's own
			// extension when the MIME type is missing or unknown.
			extension = MimeTypeUtil.getDefaultExt(mimeType);

			if (Validator.isNull(extension)) {
				extension = FileUtil.getExtension(name);
			}
			
		}
		
		// A blank title falls back to the exported name, which then also drives the file name
		// outside liferay52 exports.
		if (Validator.isNull(title)) {
			
			title = name;
			
		}
		
		DLFileEntry dlFileEntry = null;
		
		long repositoryId = groupId;
		long fileEntryTypeId = 0;
		String sourceFileName = StringPool.BLANK;
		String changeLog = StringPool.BLANK;
		File file = null;
		String actionId = "VIEW";
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		String className = DLFileEntry.class.getName();
		
		long toFolderId = 0;
		
		// Exports from liferay52 build the file name from name, all others from title; the
		// extension is appended only when missing, e.g. title "Report" with extension "pdf" gives
		// "Report.pdf", while "Report.pdf" stays unchanged.
		if (Objects.equals(liferayVersion, "liferay52")) { // liferay52
			
			sourceFileName = StringUtil.endsWith(name, "." + extension) ? name : name + "." + extension;
			
		} else { // liferay61
			
			sourceFileName = StringUtil.endsWith(title, "." + extension) ? title : title + "." + extension;
			
		}
		
		// Prepares the shared serviceContext from the assets data for this old fileEntryId before
		// any service call below uses it.
		ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(fileEntryId), groupId, companyGroupId, serviceContext);
		
		try {
			
			// Entries are registered under their export uuid, so this finds an entry from an
			// earlier run and sends it to the update branch instead of creating a duplicate.
			dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					new long[] { groupId }, String.valueOf(uuid), DLFileEntry.class.getName());
			
			if (Validator.isNull(dlFileEntry)) {
				
				// The binary is expected at backupFolder, "documents", the old folderId and the
				// old fileEntryId joined with SEPARATOR, e.g. folder 12 and entry 345 give
				// documents/12/345 under the backup folder.
				String filePath = backupFolder + ImportsWebPortletKeys.SEPARATOR + 
						"documents" + ImportsWebPortletKeys.SEPARATOR + folderId +
						ImportsWebPortletKeys.SEPARATOR + fileEntryId;
						
				file = new File(filePath);
						
				// File.length returns 0 both for a missing file and for an empty one, so either
				// case ends as a NOT_FOUND error.
				if (Validator.isNotNull(file) && file.length() > 0) {
					
					long size = file.length();
					
					_log.trace("uuid: " + uuid + ", filePath: " + filePath + 
							", sourceFileName: " + sourceFileName + ", isFile:" + 
							file.isFile() + ", size: " + size);
					
					// An old folderId of 0, or one the registry does not know, leaves toFolderId
					// at 0, the repository root.
					if (Validator.isNotNull(folderId)) {
						
						DLFolder dlFolder = (DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(
								new long[] { groupId }, String.valueOf(folderId), DLFolder.class.getName());
						
						if (Validator.isNotNull(dlFolder)) {
							
							toFolderId = dlFolder.getFolderId();
							
						}
						
					}
					
					// Gives the new entry the uuid from the export.
					serviceContext.setUuid(uuid);
					
					FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(
							userId, repositoryId, toFolderId, sourceFileName, mimeType, name, title, description, changeLog, file, 
							serviceContext);
					
					_log.debug("Importando fichero [NEW]: {" + 
							"title: " + title + ", name: " + name 
							+ ", sourceFileName: " + sourceFileName 
							+ ", uuid: " + uuid + "} " + ++count + " de " + total);
					
					// Refetched as a DLFileEntry model so fields such as the stored file name can
					// be changed and saved directly.
					dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());
					
					// When the exported name already carries the extension, the stored file name
					// is set to it exactly, replacing whatever the create step stored.
					if (StringUtil.endsWith(name, "." + extension)) {
						
						dlFileEntry.setFileName(name);
						
						DLFileEntryLocalServiceUtil.updateDLFileEntry(dlFileEntry);
						
					}
					
					UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
					
					registryEntryTypeSettings.setProperty("name", name);
					registryEntryTypeSettings.setProperty("title", title);
					registryEntryTypeSettings.setProperty("uuid", uuid);
					registryEntryTypeSettings.setProperty("fileEntryId", String.valueOf(fileEntryId));
					registryEntryTypeSettings.setProperty("folderId", String.valueOf(folderId));
					
					// The registry key is the export uuid, matching the lookup above; the settings
					// hold the old name, title, uuid and ids.
					RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, uuid, dlFileEntry.getUuid(),
							dlFileEntry.getFileEntryId(), dlFileEntry.getUuid(), DLFileEntry.class.getName(),
							registryEntryTypeSettings.toString(), serviceContext);
					
				} else {
					
					String message = "{title: " + title + ", uuid: " + uuid + ", filePath: " + filePath + "}";
					
					ImportError importError = new ImportError(ImportError.NOT_FOUND, 
							DLFileEntry.class.getName(), message);
					
					ImportsUtil.importErrors.add(importError);
					
					_log.error(importError);
					
				}
				
			} else {
				
				// For an existing entry only one branch runs: permissions, a content update, or
				// just a log line.
				if (updatePermissions) {
					
					String primKey = String.valueOf(dlFileEntry.getFileEntryId());
					
					// With add-guest-permissions on, VIEW on this entry is granted to roleId,
					// which the callers pass as the guest role id; otherwise that permission is
					// removed.
					if (serviceContext.isAddGuestPermissions()) {
						ResourcePermissionLocalServiceUtil.setResourcePermissions(
								dlFileEntry.getCompanyId(), className, scope, primKey, roleId, new String[] {
										actionId
								});
					} else {
						ResourcePermissionLocalServiceUtil.removeResourcePermission(
								dlFileEntry.getCompanyId(), className, scope, primKey, roleId, actionId);
					}
					
					_log.debug("Importando fichero [UPDATE]: {fileEntryId: " + fileEntryId +
							"title: " + title + ", uuid: " + uuid + "} " + ++count + " de " + total);
					
				} else if (updateFileEntry) { 
					
					DLAppLocalServiceUtil.updateFileEntry(
							userId, dlFileEntry.getFileEntryId(), sourceFileName, mimeType, title, 
							title, description, changeLog, DLVersionNumberIncrease.MAJOR, file, null, null, serviceContext);
					
					_log.debug("Importando fichero [UPDATE]: {fileEntryId: " + fileEntryId + 
							", title: " + title + ", name: " + name + "} " + ++count + " de " + total);
					
				} else {
					
					// count is incremented inside the log line, so it shows a 1-based position:
					// count 0 with total 10 prints "1 de 10".
					_log.debug("Importando fichero [-]: {title: " + title + ", uuid: " + uuid + "} " + ++count + " de " + total);	
					
				}
				
			}
			
		} catch (Exception e) {
			
			// Any exception, runtime ones included, becomes an ERROR entry, so the caller's loop
			// goes on with the next entry.
			String message = "{title: " + title + ", uuid: " + uuid + ", extension: " + extension + ", sourceFileName: " 
					+ sourceFileName + "}";
			
			ImportError importError = new ImportError(ImportError.ERROR, 
					DLFileEntry.class.getName(), message, e.getMessage());
			
			ImportsUtil.importErrors.add(importError);
			
			_log.error(importError);
			
		}
		
	}
	
	/**
	 * Imports one file already on disk into folderId, an id in the target repository, and
	 * registers it under registryOldId instead of a uuid; nothing is read from JSON or
	 * preferences, and an entry already registered is only logged.
	 */
	public static void importDLFileEntry(long groupId, long companyGroupId, long userId, long folderId, String registryOldId,
			File file, String sourceFileName, String name, String title, String description, String mimeType, String extension,
			int count, int total, ServiceContext serviceContext) {
		
		_log.trace("importDLFileEntry");
		
		if (Validator.isNull(extension)) {
			
			// Same extension fallback as the JSON-driven import: the MIME type's default extension
			// first, then the name's own extension.
			extension = MimeTypeUtil.getDefaultExt(mimeType);

			if (Validator.isNull(extension)) {
				extension = FileUtil.getExtension(name);
			}
			
		}
		
		// A caller that passes only sourceFileName gets it used as both name and title.
		if (Validator.isNull(name) && Validator.isNull(title) && Validator.isNotNull(sourceFileName)) {
			
			name = sourceFileName;
			title = sourceFileName;
			
		}
		
		if (Validator.isNull(title)) {
			
			title = name;
			
		}
		
		// file must not be null: its path is read here, outside the try, so a null file throws to
		// the caller.
		String filePath = file.getAbsolutePath();
		DLFileEntry dlFileEntry = null;
		
		long repositoryId = groupId;
		
		String changeLog = StringPool.BLANK;
		
		// A given sourceFileName is used as is; only a blank one is built from title and
		// extension, e.g. "Minutes" and "docx" give "Minutes.docx".
		if (Validator.isNull(sourceFileName)) {
			
			sourceFileName = StringUtil.endsWith(title, "." + extension) ? title : title + "." + extension;
			
		}
		
		try {
			
			// Looks the entry up by the caller's old id, so repeated calls with the same
			// registryOldId add the file only once.
			dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					new long[] { groupId }, String.valueOf(registryOldId), DLFileEntry.class.getName());
			
			if (Validator.isNull(dlFileEntry)) {
				
				if (Validator.isNotNull(file) && file.length() > 0) {
					
					long size = file.length();
					
					// byteCountToDisplaySize rounds down to whole units, e.g. 1,572,864 bytes
					// shows as "1 MB".
					String sizeHuman = FileUtils.byteCountToDisplaySize(size);
					
					_log.trace("absolutePath: " + file.getAbsolutePath() + 
							", sourceFileName: " + sourceFileName + ", isFile:" + 
							file.isFile() + ", size: " + sizeHuman);
					
					_log.info("Importando fichero [NEW]: {" + "title: " + title + ", name: " + name + 
							", sourceFileName: " + sourceFileName + 
							", registryOldId: " + registryOldId +
							", size: " + sizeHuman + "} " + ++count + " de " + total);
					
					FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(
							userId, repositoryId, folderId, sourceFileName, mimeType, name, title, description, changeLog, file, 
							serviceContext);
					
					dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());
					
					UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
					
					registryEntryTypeSettings.setProperty("name", name);
					registryEntryTypeSettings.setProperty("title", title);
					// The old id is stored under the key postId.
					registryEntryTypeSettings.setProperty("postId", String.valueOf(registryOldId));
					
					RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, registryOldId, dlFileEntry.getUuid(),
							dlFileEntry.getFileEntryId(), dlFileEntry.getUuid(), DLFileEntry.class.getName(),
							registryEntryTypeSettings.toString(), serviceContext);
					
				} else {
					
					String message = "{title: " + title + ", registryOldId: " + registryOldId + ", filePath: " + filePath + "}";
					
					ImportError importError = new ImportError(ImportError.NOT_FOUND, 
							DLFileEntry.class.getName(), message);
					
					ImportsUtil.importErrors.add(importError);
					
					_log.error(importError);
					
				}
				
			} else {
				
				_log.info("Importando fichero [-]: {title: " + title + ", registryOldId: " + registryOldId + "} " + ++count + " de " + total);	
				
			}
			
		} catch (Exception e) {
			
			String message = "{title: " + title + ", registryOldId: " + registryOldId + ", extension: " + extension + ", sourceFileName: " 
					+ sourceFileName + "}";
			
			ImportError importError = new ImportError(ImportError.ERROR, 
					DLFileEntry.class.getName(), message, e.getMessage());
			
			ImportsUtil.importErrors.add(importError);
			
			_log.error(importError);
			
			// Unlike the JSON-driven import, the exception itself is also logged, not just its
			// message inside the ImportError.
			_log.error(e);
			
		}
		
	}
	
	/**
	 * Creates or finds the folder for one exported folder and records old id to new id in
	 * registryDLFolders; returns true on success and false after recording an ERROR, a value the
	 * callers in this file ignore.
	 */
	private static boolean importDLFolder(long groupId, long companyGroupId, long userId, long roleId, String languageId, 
			JSONArray assetentries, JSONObject dlFolderObj, 
			Map<Long, Long> registryDLFolders, Map<Long, Long> missingParentDLFolders,  
			int count, int total, PortletPreferences portletPreferences, ServiceContext serviceContext) {
		
		// Both ids come from the export; parentFolderId is replaced below by the new parent id, or
		// by 0 when the parent is deferred.
		long parentFolderId = dlFolderObj.getLong("parentFolderId");
		long folderId = dlFolderObj.getLong("folderId");
		String uuid = dlFolderObj.getString("uuid");
		String name = dlFolderObj.getString("name");
		// nameOrig keeps the exported name for the registry settings and logs, while name may get
		// the placeholder suffix.
		String nameOrig = name;
		String description = dlFolderObj.getString("description");
		
		boolean updatePermissions = GetterUtil.getBoolean(portletPreferences.getValue(
				"updatePermissions", "false"));
		
		DLFolder dlFolder = null;
		
		long repositoryId = groupId;
		
		boolean hidden = false;
		boolean mountPoint = false;
		
		long missingParentFolderId = 0;
		
		String actionId = "VIEW";
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		String className = DLFolder.class.getName();
		
		ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(folderId), groupId, companyGroupId, serviceContext);
		
		// A parent of 0 means the folder belongs at the root, and the map is not consulted; only
		// non-zero parents are resolved or deferred.
		if (Validator.isNotNull(parentFolderId)) {
			
			if (registryDLFolders.containsKey(parentFolderId)) {
				
				parentFolderId = registryDLFolders.get(parentFolderId);
				
			} else {
				
				missingParentFolderId = parentFolderId;
				
				parentFolderId = 0;
				
				// Parent not imported yet: create the folder at the root for now and make its name
				// unique by appending "&&&" and the old folder id, e.g. "Docs" with old id 42
				// becomes "Docs&&&42". The real parent is fixed after all folders are processed,
				// using missingParentDLFolders.
				name = name + "&&&" + folderId;
				
			}
			
		}
		
		try {
			
			// Folders are registered under their old folderId, so a folder already imported goes
			// to the update branch and its current parent and name are left as they are.
			dlFolder = (DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					new long[] { groupId }, String.valueOf(folderId), DLFolder.class.getName());
			
			if (Validator.isNull(dlFolder)) {
				
				_log.debug("Importando carpeta [NEW]: {name: " + nameOrig 
						+ ", folderId: " + folderId + ", parentFolderId: " + parentFolderId + 
						", missingParentFolderId: " + missingParentFolderId +"} " + ++count + " de " + total);
				
				// Gives the new folder the uuid from the export.
				serviceContext.setUuid(uuid);
				
				Folder folder = DLAppServiceUtil.addFolder("", repositoryId, parentFolderId, 
						DLValidatorUtil.fixName(name), description, serviceContext);
				
				dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(folder.getFolderId());
				
				UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
				
				registryEntryTypeSettings.setProperty("title", nameOrig);
				registryEntryTypeSettings.setProperty("uuid", uuid);
				registryEntryTypeSettings.setProperty("folderId", String.valueOf(folderId));
				// This holds the new parent id, or 0 for a deferred folder; the later move pass
				// does not update this setting.
				registryEntryTypeSettings.setProperty("parentFolderId", String.valueOf(parentFolderId));
				
				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(folderId), String.valueOf(folder.getFolderId()), 
						folder.getFolderId(), folder.getUuid(), DLFolder.class.getName(), registryEntryTypeSettings.toString(),  serviceContext);
				
				if (Validator.isNotNull(missingParentFolderId)) {
					
					// Keyed by the new folder id with the old parent id as the value;
					// importDocuments uses it after the loop to move the folder and strip its
					// suffix.
					missingParentDLFolders.put(dlFolder.getFolderId(), missingParentFolderId);
					
				}
				
			} else {
				
				if (updatePermissions) {
					
					String primKey = String.valueOf(dlFolder.getFolderId());
					
					if (serviceContext.isAddGuestPermissions()) {
						ResourcePermissionLocalServiceUtil.setResourcePermissions(
								dlFolder.getCompanyId(), className, scope, primKey, roleId, new String[] {
										actionId
								});
					} else {
						ResourcePermissionLocalServiceUtil.removeResourcePermission(
								dlFolder.getCompanyId(), className, scope, primKey, roleId, actionId);
					}
					
					_log.debug("Importando carpeta [UPDATE]: {name: " + nameOrig 
							+ ", folderId: " + folderId + ", parentFolderId: " + parentFolderId +"} " + ++count + " de " + total);	
					
				} else {
					
					_log.debug("Importando carpeta [-]: {name: " + nameOrig 
							+ ", folderId: " + folderId + ", parentFolderId: " + parentFolderId +"} " + ++count + " de " + total);	
					
				}
				
			}
			
			// Runs for new and existing folders alike, so a later child whose parent appears here
			// resolves directly instead of being deferred.
			registryDLFolders.put(folderId, dlFolder.getFolderId());
			
			return true;
			
		} catch (PortalException e) {
			
			String message = "{name: " + nameOrig 
					+ ", folderId: " + folderId + ", parentFolderId: " + parentFolderId +"}";
			
			ImportError importError = new ImportError(ImportError.ERROR, 
					DLFolder.class.getName(), message, e.getMessage());
			
			ImportsUtil.importErrors.add(importError);
			
			_log.error(importError);
			
			return false;
			
		}
		
	}
	
	/**
	 * Same steps as importDLFolder for one exported gallery folder, except that every parent, 0
	 * included, is resolved through registryDLFolders and no uuid is set on the service context.
	 */
	private static boolean importIGFolder(long groupId, long companyGroupId, long userId, long roleId, long rootIGFolderId, String languageId, 
			JSONArray assetentries, JSONObject dlFolderObj, 
			Map<Long, Long> registryDLFolders, Map<Long, Long> missingParentDLFolders,  
			int count, int total, PortletPreferences portletPreferences, ServiceContext serviceContext) {
		
		long parentFolderId = dlFolderObj.getLong("parentFolderId");
		long folderId = dlFolderObj.getLong("folderId");
		String uuid = dlFolderObj.getString("uuid");
		String name = dlFolderObj.getString("name");
		String nameOrig = name;
		String description = dlFolderObj.getString("description");
		
		boolean updatePermissions = GetterUtil.getBoolean(portletPreferences.getValue(
				"updatePermissions", "false"));
		
		DLFolder dlFolder = null;
		
		long repositoryId = groupId;
		
		boolean hidden = false;
		boolean mountPoint = false;
		
		long missingParentFolderId = 0;
		
		String actionId = "VIEW";
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		String className = DLFolder.class.getName();
		
		ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(folderId), groupId, companyGroupId, serviceContext);
		
		// With the map seeded with 0 mapped to the root gallery folder, top-level folders land
		// under that root; an unknown parent parks the folder at the site root with the "&&&"
		// suffix, as in importDLFolder.
		if (registryDLFolders.containsKey(parentFolderId)) {
			
			parentFolderId = registryDLFolders.get(parentFolderId);
			
		} else {
			
			missingParentFolderId = parentFolderId;
			
			parentFolderId = 0;
			
			name = name + "&&&" + folderId;
			
		}
		
		try {
			
			dlFolder = (DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					new long[] { groupId }, String.valueOf(folderId), DLFolder.class.getName());
			
			if (Validator.isNull(dlFolder)) {
				
				_log.debug("Importando carpeta [NEW]: {name: " + nameOrig 
						+ ", folderId: " + folderId + ", parentFolderId: " + parentFolderId + 
						", missingParentFolderId: " + missingParentFolderId +"} " + ++count + " de " + total);
				
				Folder folder = DLAppServiceUtil.addFolder("", repositoryId, parentFolderId, 
						DLValidatorUtil.fixName(name), description, serviceContext);
				
				dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(folder.getFolderId());
				
				UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
				
				registryEntryTypeSettings.setProperty("title", nameOrig);
				registryEntryTypeSettings.setProperty("uuid", uuid);
				registryEntryTypeSettings.setProperty("folderId", String.valueOf(folderId));
				registryEntryTypeSettings.setProperty("parentFolderId", String.valueOf(parentFolderId));
				
				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(folderId), String.valueOf(folder.getFolderId()), 
						folder.getFolderId(), folder.getUuid(), DLFolder.class.getName(), registryEntryTypeSettings.toString(),  serviceContext);
				
				if (Validator.isNotNull(missingParentFolderId)) {
					
					missingParentDLFolders.put(dlFolder.getFolderId(), missingParentFolderId);
					
				}
				
			} else {
				
				if (updatePermissions) {
					
					String primKey = String.valueOf(dlFolder.getFolderId());
					
					if (serviceContext.isAddGuestPermissions()) {
						ResourcePermissionLocalServiceUtil.setResourcePermissions(
								dlFolder.getCompanyId(), className, scope, primKey, roleId, new String[] {
										actionId
								});
					} else {
						ResourcePermissionLocalServiceUtil.removeResourcePermission(
								dlFolder.getCompanyId(), className, scope, primKey, roleId, actionId);
					}
					
					_log.debug("Importando carpeta [UPDATE]: {name: " + nameOrig 
							+ ", folderId: " + folderId + ", parentFolderId: " + parentFolderId +"} " + ++count + " de " + total);	
					
				} else {
					
					_log.debug("Importando carpeta [-]: {name: " + nameOrig 
							+ ", folderId: " + folderId + ", parentFolderId: " + parentFolderId +"} " + ++count + " de " + total);	
					
				}
				
			}
			
			// Recorded for new and existing folders alike, so later children find this folder
			// without being deferred.
			registryDLFolders.put(folderId, dlFolder.getFolderId());
			
			return true;
			
		} catch (PortalException e) {
			
			String message = "{name: " + nameOrig 
					+ ", folderId: " + folderId + ", parentFolderId: " + parentFolderId +"}";
			
			ImportError importError = new ImportError(ImportError.ERROR, 
					DLFolder.class.getName(), message, e.getMessage());
			
			ImportsUtil.importErrors.add(importError);
			
			_log.error(importError);
			
			return false;
			
		}
		
	}
	
	/**
	 * Imports one exported gallery image as a document library file, like the private
	 * importDLFileEntry, except that the binary sits under "gallery", the file name always comes
	 * from name, and an existing image only gets its permissions updated.
	 */
	private static void importIGImage(long groupId, long companyGroupId, long userId, long roleId, String languageId, 
			JSONArray assetentries, JSONObject dlFileEntryObj, 
			String backupFolder, int count, int total, PortletPreferences portletPreferences, ServiceContext serviceContext) {
		
		long imageId = dlFileEntryObj.getLong("imageId");
		long folderId = dlFileEntryObj.getLong("folderId");
		String uuid = dlFileEntryObj.getString("uuid");
		String name = dlFileEntryObj.getString("name");
		String title = dlFileEntryObj.getString("title");
		String description = dlFileEntryObj.getString("description");
		String mimeType = dlFileEntryObj.getString("mimeType");
		String extension = dlFileEntryObj.getString("extension");
		
		boolean updatePermissions = GetterUtil.getBoolean(portletPreferences.getValue(
				"updatePermissions", "false"));
		
		if (Validator.isNull(extension)) {
			
			extension = MimeTypeUtil.getDefaultExt(mimeType);

			if (Validator.isNull(extension)) {
				extension = FileUtil.getExtension(name);
			}
			
		}
		
		if (Validator.isNull(title)) {
			
			title = name;
			
		}
		
		DLFileEntry dlFileEntry = null;
		
		long repositoryId = groupId;
		long fileEntryTypeId = 0;
		String sourceFileName = StringPool.BLANK;
		String changeLog = StringPool.BLANK;
		File file = null;
		String actionId = "VIEW";
		int scope = ResourceConstants.SCOPE_INDIVIDUAL;
		String className = DLFileEntry.class.getName();
		
		long toFolderId = 0;
		
		ServiceContextUtil.buildServiceContext(assetentries, String.valueOf(imageId), groupId, companyGroupId, serviceContext);

		try {
			
			// Images are registered under their export uuid, so an image from an earlier run goes
			// to the update branch.
			dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
					new long[] { groupId }, String.valueOf(uuid), DLFileEntry.class.getName());
			
			if (Validator.isNull(dlFileEntry)) {
				
				// The binary is expected at backupFolder, "gallery", the old folderId and the old
				// imageId joined with SEPARATOR.
				String filePath = backupFolder + ImportsWebPortletKeys.SEPARATOR + 
						"gallery" + ImportsWebPortletKeys.SEPARATOR + folderId +
						ImportsWebPortletKeys.SEPARATOR + imageId;
						
				file = new File(filePath);
						
				if (Validator.isNotNull(file) && file.length() > 0) {
					
					long size = file.length();
					
					// e.g. name "sunset" with extension "jpg" gives "sunset.jpg"; a name already
					// ending in ".jpg" is kept.
					sourceFileName = StringUtil.endsWith(name, "." + extension) ? name : name + "." + extension;
					
					_log.trace("uuid: " + uuid + ", filePath: " + filePath + 
							", sourceFileName: " + sourceFileName + ", isFile:" + 
							file.isFile() + ", size: " + size);
					
					// Folder 0, or an old folder missing from the registry, leaves the image at
					// the repository root.
					if (Validator.isNotNull(folderId)) {
						
						DLFolder dlFolder = (DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(
								new long[] { groupId }, String.valueOf(folderId), DLFolder.class.getName());
						
						if (Validator.isNotNull(dlFolder)) {
							
							toFolderId = dlFolder.getFolderId();
							
						}
						
					}
					
					FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(
							userId, repositoryId, toFolderId, sourceFileName, mimeType, name, title, description, changeLog, file, 
							serviceContext);
					
					_log.debug("Importando fichero [NEW]: {title: " + title + ", uuid: " + uuid + "} " + ++count + " de " + total);
					
					dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());
					
					if (StringUtil.endsWith(name, "." + extension)) {
						
						dlFileEntry.setFileName(name);
						
						DLFileEntryLocalServiceUtil.updateDLFileEntry(dlFileEntry);
						
					}
					
					UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
					
					registryEntryTypeSettings.setProperty("name", name);
					registryEntryTypeSettings.setProperty("title", title);
					registryEntryTypeSettings.setProperty("uuid", uuid);
					// The old imageId is stored under both the fileEntryId and imageId keys.
					registryEntryTypeSettings.setProperty("fileEntryId", String.valueOf(imageId));
					registryEntryTypeSettings.setProperty("imageId", String.valueOf(imageId));
					registryEntryTypeSettings.setProperty("folderId", String.valueOf(folderId));
					
					RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, uuid, dlFileEntry.getUuid(),
							dlFileEntry.getFileEntryId(), dlFileEntry.getUuid(), DLFileEntry.class.getName(),
							registryEntryTypeSettings.toString(), serviceContext);
					
				} else {
					
					String message = "{title: " + title + ", uuid: " + uuid + ", filePath: " + filePath + "}";
					
					ImportError importError = new ImportError(ImportError.NOT_FOUND, 
							DLFileEntry.class.getName(), message);
					
					ImportsUtil.importErrors.add(importError);
					
					_log.error(importError);
					
				}
				
			} else {
				
				if (updatePermissions) {
					
					String primKey = String.valueOf(dlFileEntry.getFileEntryId());
					
					if (serviceContext.isAddGuestPermissions()) {
						ResourcePermissionLocalServiceUtil.setResourcePermissions(
								dlFileEntry.getCompanyId(), className, scope, primKey, roleId, new String[] {
										actionId
								});
					} else {
						ResourcePermissionLocalServiceUtil.removeResourcePermission(
								dlFileEntry.getCompanyId(), className, scope, primKey, roleId, actionId);
					}
					
					_log.debug("Importando fichero [UPDATE]: {title: " + title + ", uuid: " + uuid + "} " + ++count + " de " + total);
					
				} else {
					
					_log.debug("Importando fichero [-]: {title: " + title + ", uuid: " + uuid + "} " + ++count + " de " + total);	
					
				}
				
			}
			
		} catch (Exception e) {
			
			String message = "{title: " + title + ", uuid: " + uuid + ", extension: " + extension + ", sourceFileName: " 
					+ sourceFileName + "}";
			
			ImportError importError = new ImportError(ImportError.ERROR, 
					DLFileEntry.class.getName(), message, e.getMessage());
			
			ImportsUtil.importErrors.add(importError);
			
			_log.error(importError);
			
		}
		
	}
	
	/**
	 * Returns the given folder ids, each followed by the subfolder ids
	 * DLAppServiceUtil.getSubfolderIds collects for it in the groupId repository.
	 */
	public static long[] getSubFoldersIds(long groupId, long[] folderIds) {

	    long[] dlFolderIds = new long[0];
	    
	    try {
	    	
		    // Null or empty input lists the subfolders of the root (id 0) instead; the root id
		    // itself is not added.
		    if (!ArrayUtil.isEmpty(folderIds)) {
		    	
		    	// Each given id comes first, then the ids collected for it, e.g. {10} with
		    	// children 11 and 12 gives [10, 11, 12]; ids reached from two inputs appear twice,
		    	// as nothing removes duplicates.
		    	for (long folderId : folderIds) {
		    		
		        	dlFolderIds = ArrayUtil.append(dlFolderIds, folderId);
		    		
		    		List<Long> subFolderIds = new ArrayList<Long>();
		    		
		    		DLAppServiceUtil.getSubfolderIds(groupId, subFolderIds, folderId);
		    		
		    		for (long subFolderId : subFolderIds) {
		    			
		    			dlFolderIds = ArrayUtil.append(dlFolderIds, subFolderId);

		    		}
		    		
		    	}
		    	
		    } else {
		    	
	    		List<Long> subFolderIds = new ArrayList<Long>();
	    		
	    		DLAppServiceUtil.getSubfolderIds(groupId, subFolderIds, 0);
	    		
	    		for (long subFolderId : subFolderIds) {
	    			
	    			dlFolderIds = ArrayUtil.append(dlFolderIds, subFolderId);

	    		}
		    	
		    }
		    
	    } catch (PortalException e) {
	    	// On failure the ids gathered so far are returned, so the result can be partial.
	    	_log.error(e);
	    }
	    
	    return dlFolderIds;

	  }
	
}
