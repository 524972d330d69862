/*
 * Imports site pages from a JSON backup into a group and rebuilds what depends on them.
 * importLayouts reads the layouts file and a preferences file, builds configuration maps from
 * portlet or company preferences, and calls importLayout for each public and then each private
 * page. It then reattaches pages whose parent was not yet imported, and remaps link-to-page
 * targets. importLayout rewrites each page's type settings through buildTypeSettings and uses the
 * registry to choose between adding and updating. It records each old-to-new id mapping in the
 * registry and in the parentLayouts map that all calls share. Separate entry points turn pages
 * into single-portlet detail pages, build site navigation menus, and translate old page references
 * found in content into JSON.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.model.ImportError;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.model.ResourceConstants;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.site.navigation.model.SiteNavigationMenu;
import com.liferay.site.navigation.service.SiteNavigationMenuItemLocalServiceUtil;
import com.liferay.site.navigation.service.SiteNavigationMenuLocalServiceUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Scanner;
import java.util.Set;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;
import javax.portlet.ReadOnlyException;

/**
 * A holder of static helpers whose only field is the logger. Per-import state travels in the maps
 * passed between methods, and failures are appended to the shared ImportsUtil.importErrors list.
 */
public class LayoutUtil {
	private static Log _log = LogFactoryUtil.getLog(LayoutUtil.class);

	/**
	 * Walks the indexed layoutDetails* entries of the portlet preferences and converts each
	 * configured page, or its children, into a detail page. The configured structure id is a new
	 * id: the registry maps it back to the old id, company preferences give that structure's old
	 * template id, and the registry resolves this to the imported template, whose key is passed
	 * on. Entries are skipped when any of these lookups fails. A non-blank friendlyURL converts
	 * only the entry with that URL; a blank one converts every entry.
	 */
	public static void convertLayoutsToLayoutDetail(long companyId, long groupId, String friendlyURL, boolean update, PortletPreferences portletPreferences, PortletPreferences companyPreferences) {
		// The index list is a comma-separated string. For example, "1,3" yields indexes 1 and 3,
		// whose settings are then read from keys such as layoutDetailsFriendlyURL1 and
		// layoutDetailsFriendlyURL3.
		String[] layoutDetailsIndexes = StringUtil.split(portletPreferences.getValue("layoutDetailsIndexes", StringPool.BLANK));
		_log.debug("BUILD layoutDetailsIndexes: " + StringUtil.merge(layoutDetailsIndexes));

		if (Validator.isNotNull(layoutDetailsIndexes)) {
			for (int i = 0; i < layoutDetailsIndexes.length; i++) {
				_log.trace("layoutDetailsIndexes: [" + i + "]");

				String layoutDetailsFriendlyURLIndex = portletPreferences.getValue("layoutDetailsFriendlyURL" + layoutDetailsIndexes[i], StringPool.BLANK);
				String layoutDetailsStructureIdIndex = portletPreferences.getValue("layoutDetailsStructureId" + layoutDetailsIndexes[i], StringPool.BLANK);
				String layoutDetailsLayoutTemplateIdIndex = portletPreferences.getValue("layoutDetailsLayoutTemplateId" + layoutDetailsIndexes[i], StringPool.BLANK);
				boolean layoutDetailsChildrenIndex = GetterUtil.getBoolean(portletPreferences.getValue("layoutDetailsChildren" + layoutDetailsIndexes[i], StringPool.BLANK));

				if (_log.isTraceEnabled()) {
					_log.trace("layoutDetailsFriendlyURLIndex: " + layoutDetailsFriendlyURLIndex);
					_log.trace("layoutDetailsStructureIdIndex: " + layoutDetailsStructureIdIndex);
					_log.trace("layoutDetailsLayoutTemplateIdIndex: " + layoutDetailsLayoutTemplateIdIndex);
					_log.trace("layoutDetailsChildrenIndex: " + layoutDetailsChildrenIndex);
				}

				// Finds the registry row whose new id is this structure id, to recover the id the
				// structure had in the backup.
				RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(
					groupId, layoutDetailsStructureIdIndex, DDMStructure.class.getName());

				if (Validator.isNotNull(registryEntry)) {
					String backupStructureId = registryEntry.getRegistryEntryOldId();
					_log.trace("backupStructureId: " + backupStructureId);

					// Company preferences store the template linked to each old structure under a
					// key built from the old id, so old structure 12345 is read from
					// "12345[templateId]".
					String backupTemplateId = companyPreferences.getValue(backupStructureId + "[templateId]", StringPool.BLANK);
					_log.trace("backupTemplateId: " + backupTemplateId);

					if (Validator.isNotNull(backupTemplateId)) {
						DDMTemplate ddmTemplate = (DDMTemplate)RegistryEntryUtil.getEntityByRegistryEntryOldId(
							new long[] {
								groupId
							}, backupTemplateId, DDMTemplate.class.getName());

						if (Validator.isNotNull(ddmTemplate)) {
							String defaultTemplateKey = ddmTemplate.getTemplateKey();
							_log.trace("defaultTemplateKey: " + defaultTemplateKey);

							if (Validator.isNotNull(friendlyURL)) {
								if (Objects.equals(friendlyURL, layoutDetailsFriendlyURLIndex)) {
									convertLayoutToLayoutDetail(companyId, groupId, layoutDetailsFriendlyURLIndex, defaultTemplateKey, layoutDetailsLayoutTemplateIdIndex, layoutDetailsChildrenIndex, update);
								}
							}
							else {
								convertLayoutToLayoutDetail(companyId, groupId, layoutDetailsFriendlyURLIndex, defaultTemplateKey, layoutDetailsLayoutTemplateIdIndex, layoutDetailsChildrenIndex, update);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the type settings of the public page at friendlyURL, or of each of its direct
	 * children, so that column-1 holds a single journal content portlet rendering with
	 * templateKey. It first looks for a portlet already using that template; otherwise it takes
	 * the first journal content portlet in column-1 and sets the template on it. Every other
	 * portlet loses its preferences and every other column key is dropped. With update false
	 * nothing is persisted, so the run only logs what would change.
	 */
	public static void convertLayoutToLayoutDetail(long companyId, long groupId, String friendlyURL, String templateKey, String layoutTemplateId, boolean layoutDetailsChildren, boolean update) {
		// Layout-scoped portlet preferences use owner id 0 with the layout owner type, and the
		// plid identifies the page.
		long ownerId = 0;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;

		Layout rootLayout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupId, false, friendlyURL);

		if (Validator.isNotNull(rootLayout)) {
			List<Layout> layouts = new ArrayList<Layout>();
			// In children mode the root page itself is left untouched; only its direct children
			// are converted.
			if (layoutDetailsChildren) {
				layouts.addAll(rootLayout.getChildren());
			}
			else {
				layouts.add(rootLayout);
			}

			for (Layout layout : layouts) {
				long layoutId = layout.getLayoutId();
				long plid = layout.getPlid();
				String childFriendlyURL = layout.getFriendlyURL();
				String detailPortletId = StringPool.BLANK;
				// Records the portlet ids of every column-* key, so that after the detail portlet
				// is chosen the others can be cleaned up and their columns removed.
				Map<String, String[]> map = new HashMap<String, String[]>();

				_log.debug("layout [" + (update ? "UPDATE" : "-") + "]: {layoutId: " + layoutId + ", childFriendlyURL: " + childFriendlyURL + "}");

				try {
					UnicodeProperties typeSettings = new UnicodeProperties();
					typeSettings.fastLoad(layout.getTypeSettings());

					Set<String> keys = typeSettings.keySet();

					for (String key : keys) {
						_log.trace("key: " + key);

						// Only column-* keys list placed portlets. Other type settings, such as
						// the layout template, are left for the overwrite steps below.
						if (StringUtil.startsWith(key, "column-")) {
							String[] portletIds = StringUtil.split(typeSettings.get(key));
							_log.trace("portletIds: " + StringUtil.merge(portletIds));

							map.put(key, portletIds);

							for (String portletId : portletIds) {
								_log.trace("portletId: " + portletId);

								PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPreferences(companyId, ownerId, ownerType, plid, portletId);

								if (Validator.isNotNull(preferences)) {
									String ddmTemplateKey = preferences.getValue("ddmTemplateKey", StringPool.BLANK);
									_log.trace("ddmTemplateKey: " + ddmTemplateKey);

									// If several portlets already use the template, the last one
									// visited becomes the detail portlet, because each match
									// overwrites detailPortletId.
									if (Objects.equals(ddmTemplateKey, templateKey)) {
										detailPortletId = portletId;
									}
								}
							}
						}
					}

					// This is the fallback when no portlet renders the template yet: the first
					// journal content instance in column-1 is adopted. Instance ids begin with the
					// portlet name, which is why a prefix test is used.
					if (Validator.isNull(detailPortletId)) {
						String[] portletIds = map.get("column-1");

						if (Validator.isNotNull(portletIds) && portletIds.length > 0) {
							for (String portletId : portletIds) {
								if (StringUtil.startsWith(portletId, "com_liferay_journal_content_web_portlet_JournalContentPortlet")) {
									PortletPreferences preferences = PortletPreferencesLocalServiceUtil.fetchPreferences(companyId, ownerId, ownerType, plid, portletId);

									if (Validator.isNotNull(preferences)) {
										try {
											// The fetched preferences object is changed in memory;
											// it is written back only when update is true.
											preferences.setValue("ddmTemplateKey", templateKey);

											if (update) {
												PortletPreferencesLocalServiceUtil.updatePreferences(ownerId, ownerType, plid, portletId, preferences);
											}

											detailPortletId = portletId;
											break;
										}
										catch (ReadOnlyException e) {
											_log.error(e);
										}
									}
								}
							}
						}
					}

					_log.trace("detailPortletId: " + detailPortletId);

					// If no portlet qualified, column-1 is set to a blank value, which leaves the
					// page without portlets.
					typeSettings.put("column-1", detailPortletId);
					typeSettings.put("layout-template-id", layoutTemplateId);
					typeSettings.put("layoutStyle", "detail");

					Set<String> columns = map.keySet();

					// For every column seen earlier, including column-1, each portlet other than
					// the detail portlet has its preferences deleted when update is true. Any
					// exception from a deletion is ignored and the loop goes on. Every column
					// except column-1 is then removed; column-1 was already overwritten.
					for (String column : columns) {
						_log.trace("column: " + column);

						String[] portletIds = map.get(column);

						for (String portletId : portletIds) {
							if (!Objects.equals(portletId, detailPortletId)) {
								try {
									_log.trace("portletId : " + portletId);

									if (update) {
										PortletPreferencesLocalServiceUtil.deletePortletPreferences(ownerId, ownerType, plid, portletId);
									}
								}
								catch (Exception e) {}
							}
						}

						if (!Objects.equals(column, "column-1")) {
							typeSettings.remove(column);
						}
					}

					_log.trace("typeSettings: " + typeSettings.toString());

					if (update) {
						// The page is looked up and saved as a public page, matching the public
						// friendly-URL lookup at the start.
						LayoutLocalServiceUtil.updateLayout(groupId, false, layout.getLayoutId(), typeSettings.toString());
					}
				}
				catch (PortalException e) {
					_log.error(e);
				}
			}
		}
	}

	/**
	 * This is the entry point for the page import. backupFolder is read as the layouts JSON file
	 * itself, holding publicLayouts and privateLayouts arrays. preferencesFile is a JSON file
	 * whose preferences object holds portlet settings keyed by old layoutId.
	 * parentLayoutsIdsImportMap maps old layoutId (negated for private pages) to new layoutId and
	 * is filled as pages are imported. Any IOException or PortalException outside the per-page
	 * calls stops the whole import and is recorded as a single ImportError.
	 */
	public static void importLayouts(long companyId, long groupId, long companyGroupId, long userId, long guestRoleId, String languageId, String backupFolder, String preferencesFile, String backupImagesFolder,
		Map<Long, Long> parentLayoutsIdsImportMap, ServiceContext serviceContext, ActionRequest actionRequest) {

		Map<String, String> layoutTemplates = new HashMap<String, String>();
		// Maps the new plid of each page whose parent was not yet imported when the page was
		// created to the parent's old layoutId, negated for private pages. It is resolved after
		// both arrays are processed.
		Map<Long, Long> parentLayoutsMissing = new HashMap<Long, Long>();

		PortletPreferences portletPreferences = actionRequest.getPreferences();

		// Unless scopePreferences is set on this portlet, every setting read below comes from
		// company-wide portal preferences instead of this portlet instance.
		boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue("scopePreferences", "false"));
		if (!scopePreferences) {
			portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}

		String[] noUpdateLayoutsByLayoutStyles = StringUtil.split(portletPreferences.getValue("noUpdateLayoutsByLayoutStyles", StringPool.BLANK));
		String defaultPublicThemeId = portletPreferences.getValue("defaultPublicThemeId", StringPool.BLANK);
		String defaultPublicLayoutTemplateId = portletPreferences.getValue("defaultPublicLayoutTemplateId", StringPool.BLANK);
		String defaultPrivateThemeId = portletPreferences.getValue("defaultPrivateThemeId", StringPool.BLANK);
		String defaultPrivateLayoutTemplateId = portletPreferences.getValue("defaultPrivateLayoutTemplateId", StringPool.BLANK);
		String[] layoutsAssignIconToSettings = StringUtil.split(portletPreferences.getValue("layoutsAssignIconToSettings", StringPool.BLANK));
		boolean updatelayouts = GetterUtil.getBoolean(portletPreferences.getValue("updatelayouts", "false"));
		String layoutMovePortletsToColumn = portletPreferences.getValue("layoutMovePortletsToColumn", StringPool.BLANK);
		String[] layoutTemplatesMapConfigIndexes = StringUtil.split(portletPreferences.getValue("layoutTemplatesMapConfigIndexes", StringPool.BLANK));
		String[] layoutAddPortletsConfigIndexes = StringUtil.split(portletPreferences.getValue("layoutAddPortletsConfigIndexes", StringPool.BLANK));

		// Test mode filters pages using request parameters. A blank filter matches any page, so
		// only the filters that are filled in restrict the import.
		boolean testLayouts = ParamUtil.getBoolean(actionRequest, "testLayouts");
		String testLayoutFriendlyURL = ParamUtil.getString(actionRequest, "testLayoutFriendlyURL", StringPool.BLANK);
		String testLayoutPlid = ParamUtil.getString(actionRequest, "testLayoutPlid", StringPool.BLANK);
		String testLayoutLayoutId = ParamUtil.getString(actionRequest, "testLayoutLayoutId", StringPool.BLANK);
		String testLayoutParentLayoutId = ParamUtil.getString(actionRequest, "testLayoutParentLayoutId", StringPool.BLANK);

		if (_log.isTraceEnabled()) {
			_log.trace("layoutsAssignIconToSettings: " + StringUtil.merge(layoutsAssignIconToSettings));
			_log.trace("testLayouts: " + testLayouts);
			_log.trace("testLayoutFriendlyURL: " + testLayoutFriendlyURL);
			_log.trace("testLayoutPlid: " + testLayoutPlid);
			_log.trace("testLayoutLayoutId: " + testLayoutLayoutId);
			_log.trace("testLayoutParentLayoutId: " + testLayoutParentLayoutId);
		}

		try {
			// Group and guest permissions are the defaults. Each importLayout call resets these
			// and narrows guest access for its own page.
			serviceContext.setAddGroupPermissions(true);
			serviceContext.setAddGuestPermissions(true);

			// layoutsAssignIconToSettings

			String dlFolderName = "Importador - Iconos Paginas";
			String dlFolderDescription = StringPool.BLANK;
			long parentFolderId = 0;

			DLFolder layoutsIconsDLFolder = null;
			// The icons folder is needed only when icons are copied into type settings. An
			// existing folder with this fixed name in the group root is reused, so repeated
			// imports share it.
			if (Validator.isNotNull(layoutsAssignIconToSettings)) {
				layoutsIconsDLFolder = DLFolderLocalServiceUtil.fetchFolder(groupId, parentFolderId, DLValidatorUtil.fixName(dlFolderName));

				if (Validator.isNull(layoutsIconsDLFolder)) {
					Folder folder = DLAppServiceUtil.addFolder(StringPool.BLANK, groupId, parentFolderId, DLValidatorUtil.fixName(dlFolderName), dlFolderDescription, serviceContext);

					layoutsIconsDLFolder = DLFolderLocalServiceUtil.fetchDLFolder(folder.getFolderId());
				}
			}

			// JSON Objects

			String layoutsJson = backupFolder;
			// The whole file is read into memory and decoded with the platform default charset.
			String jsonContent = new String(FileUtil.getBytes(new File(layoutsJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);

			String preferencesContent = new String(FileUtil.getBytes(new File(preferencesFile)));
			// Only the top-level preferences object is kept; each page's portlet settings are
			// taken from it by old layoutId.
			JSONObject preferencesJsonObject = JSONFactoryUtil.createJSONObject(preferencesContent).getJSONObject("preferences");

			// Build layoutTemplatesMap and layoutAddPortletsMap

			Map<String, Map<String, String>> layoutTemplatesMap = null;

			_log.trace("BUILD layoutTemplatesMapConfigIndexes: " + StringUtil.merge(layoutTemplatesMapConfigIndexes));

			// Template remapping is keyed by old template id, and each entry holds the new
			// template id and the old and new master columns. A repeated old id keeps only the
			// last configured entry. The map stays null when nothing is configured.
			if (Validator.isNotNull(layoutTemplatesMapConfigIndexes)) {
				layoutTemplatesMap = new HashMap<String, Map<String, String>>();

				for (int i = 0; i < layoutTemplatesMapConfigIndexes.length; i++) {
					_log.trace("layoutTemplatesMapConfigIndexes: [" + i + "]");

					String layoutTemplateMapOld = portletPreferences.getValue("layoutTemplateMapOld" + layoutTemplatesMapConfigIndexes[i], StringPool.BLANK);
					String layoutTemplateMapNew = portletPreferences.getValue("layoutTemplateMapNew" + layoutTemplatesMapConfigIndexes[i], StringPool.BLANK);
					String layoutTemplateMapOldColumnMaster = portletPreferences.getValue("layoutTemplateMapOldColumnMaster" + layoutTemplatesMapConfigIndexes[i], StringPool.BLANK);
					String layoutTemplateMapNewColumnMaster = portletPreferences.getValue("layoutTemplateMapNewColumnMaster" + layoutTemplatesMapConfigIndexes[i], StringPool.BLANK);

					Map<String, String> map = new HashMap<String, String>();

					map.put("layoutTemplateMapNew", layoutTemplateMapNew);
					map.put("layoutTemplateMapOldColumnMaster", layoutTemplateMapOldColumnMaster);
					map.put("layoutTemplateMapNewColumnMaster", layoutTemplateMapNewColumnMaster);

					layoutTemplatesMap.put(layoutTemplateMapOld, map);
				}
			}

			// Groups the portlets to add by target column. For example, two entries for column-2
			// and one for column-1 give {column-2: [a, b], column-1: [c]}. Each item records an
			// optional required layout template, the portlet id, whether to add a new instance,
			// and a preferences string.
			Map<String, List<Map<String, String>>> layoutAddPortletsMap = new HashMap<String, List<Map<String, String>>>();

			for (String layoutAddPortletsConfigIndex : layoutAddPortletsConfigIndexes) {
				String layoutAddPortletLayoutTemplate = portletPreferences.getValue("layoutAddPortletLayoutTemplate" + layoutAddPortletsConfigIndex, StringPool.BLANK);
				String layoutAddPortletColumn = portletPreferences.getValue("layoutAddPortletColumn" + layoutAddPortletsConfigIndex, StringPool.BLANK);
				String layoutAddPortletId = portletPreferences.getValue("layoutAddPortletId" + layoutAddPortletsConfigIndex, StringPool.BLANK);
				boolean layoutAddPortletInstance = GetterUtil.getBoolean(portletPreferences.getValue("layoutAddPortletInstance" + layoutAddPortletsConfigIndex, "false"));
				String layoutAddPortletPreferences = portletPreferences.getValue("layoutAddPortletPreferences" + layoutAddPortletsConfigIndex, StringPool.BLANK);

				if (_log.isTraceEnabled()) {
					_log.trace("layoutAddPortletLayoutTemplate: " + layoutAddPortletLayoutTemplate);
					_log.trace("layoutAddPortletColumn: " + layoutAddPortletColumn);
					_log.trace("layoutAddPortletId: " + layoutAddPortletId);
					_log.trace("layoutAddPortletInstance: " + layoutAddPortletInstance);
					_log.trace("layoutAddPortletPreferences: " + layoutAddPortletPreferences);
				}

				Map<String, String> map = new HashMap<String, String>();

				map.put("layoutTemplateId", layoutAddPortletLayoutTemplate);
				map.put("portletId", layoutAddPortletId);
				map.put("instanciable", String.valueOf(layoutAddPortletInstance));
				map.put("preferences", layoutAddPortletPreferences);

				// Entries for a column already seen are appended to its list, so configuration
				// order is kept within each column.
				if (layoutAddPortletsMap.containsKey(layoutAddPortletColumn)) {
					List aux = layoutAddPortletsMap.get(layoutAddPortletColumn);

					aux.add(map);

					layoutAddPortletsMap.put(layoutAddPortletColumn, aux);
				}
				else {
					List aux = new ArrayList();

					aux.add(map);

					layoutAddPortletsMap.put(layoutAddPortletColumn, aux);
				}
			}

			JSONArray publiclayouts = jsonObject.getJSONArray("publicLayouts");

			if (Validator.isNotNull(publiclayouts)) {
				int total = publiclayouts.length();

				_log.debug("Importando paginas publicas: " + total);

				// Besides the array bound, the loop stops as soon as
				// PortletPreferencesUtil.isImporting returns false for this request, so an import
				// can be halted between pages.
				for (int i = 0; i < publiclayouts.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
					JSONObject layoutObj = publiclayouts.getJSONObject(i);

					String layoutId = layoutObj.getString("layoutId");
					String parentLayoutId = layoutObj.getString("parentLayoutId");
					String plid = layoutObj.getString("plid");
					String friendlyURL = layoutObj.getString("friendlyURL");

					// In test mode a page passes only when every non-blank filter equals the
					// page's value. For example, setting only testLayoutPlid=42 imports just the
					// page whose plid is 42.
					if (!testLayouts || ((!Validator.isNotNull(testLayoutFriendlyURL) || Objects.equals(friendlyURL, testLayoutFriendlyURL)) && (!Validator.isNotNull(testLayoutPlid) || Objects.equals(plid, testLayoutPlid)) &&
					(!Validator.isNotNull(testLayoutLayoutId) || Objects.equals(layoutId, testLayoutLayoutId)) && (!Validator.isNotNull(testLayoutParentLayoutId) || Objects.equals(parentLayoutId, testLayoutParentLayoutId)))) {
						JSONObject layoutPreferencesObj = preferencesJsonObject.getJSONObject(layoutId);

						// The loop index is passed as the running count, and importLayout
						// pre-increments it for the "n de total" progress log.
						importLayout(companyId, groupId, companyGroupId, userId, guestRoleId, languageId, layoutObj, layoutPreferencesObj, backupImagesFolder, parentLayoutsIdsImportMap, parentLayoutsMissing, layoutTemplates,
							defaultPublicThemeId, defaultPublicLayoutTemplateId, layoutTemplatesMap, layoutMovePortletsToColumn, layoutAddPortletsMap, layoutsAssignIconToSettings, layoutsIconsDLFolder, updatelayouts, noUpdateLayoutsByLayoutStyles, i, total, serviceContext);
					}
				}
			}

			JSONArray privateLayouts = jsonObject.getJSONArray("privateLayouts");

			if (Validator.isNotNull(privateLayouts) && privateLayouts.length() > 0) {
				int total = privateLayouts.length();

				_log.debug("Importando paginas privadas: " + privateLayouts.length());

				for (int i = 0; i < privateLayouts.length() && PortletPreferencesUtil.isImporting(actionRequest); i++) {
					JSONObject layoutObj = privateLayouts.getJSONObject(i);

					String layoutId = layoutObj.getString("layoutId");
					String plid = layoutObj.getString("plid");
					String friendlyURL = layoutObj.getString("friendlyURL");

					// Private pages are filtered by friendly URL and plid only. They get no
					// template remapping (a null map) and use the private default theme and
					// template.
					if (!testLayouts || ((!Validator.isNotNull(testLayoutFriendlyURL) || Objects.equals(friendlyURL, testLayoutFriendlyURL)) && (!Validator.isNotNull(testLayoutPlid) || Objects.equals(plid, testLayoutPlid)) )) {
						JSONObject layoutPreferencesObj = preferencesJsonObject.getJSONObject(layoutId);

						importLayout(companyId, groupId, companyGroupId, userId, guestRoleId, languageId, layoutObj, layoutPreferencesObj, backupImagesFolder, parentLayoutsIdsImportMap, parentLayoutsMissing, layoutTemplates,
							defaultPrivateThemeId, defaultPrivateLayoutTemplateId, null, layoutMovePortletsToColumn, layoutAddPortletsMap, layoutsAssignIconToSettings, layoutsIconsDLFolder, updatelayouts, noUpdateLayoutsByLayoutStyles, i, total, serviceContext);
					}
				}
			}

			// This second pass runs once every page exists. Each stored value is an old parent id,
			// already negated for private pages, which is the same key form the id map uses.
			// Parents that are still unknown are reported as NOT_FOUND with the id made positive,
			// so private parent -7 is reported as 7.
			if (parentLayoutsMissing.size() > 0) {
				_log.debug("Actualizando arbol de paginas: " + parentLayoutsMissing.size());

				for (Map.Entry<Long, Long> entry : parentLayoutsMissing.entrySet()) {
					long plid = entry.getKey();

					if (parentLayoutsIdsImportMap.containsKey(entry.getValue())) {
						long parentLayoutId = parentLayoutsIdsImportMap.get(entry.getValue());

						Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);
						// The parent is found by its new layoutId within the same public or
						// private set as the child.
						Layout parentLayout = LayoutLocalServiceUtil.fetchLayout(groupId, layout.isPrivateLayout(), parentLayoutId);

						if (Validator.isNotNull(parentLayout)) {
							_log.trace("Actualizando pagina {friendlyURL: " + layout.getFriendlyURL() + "}");

							LayoutLocalServiceUtil.updateParentLayoutId(plid, parentLayout.getPlid());
						}
					}
					else {
						String message = "{plid: " + plid + ", layoutId: " + Math.abs(entry.getValue()) + ", message: layoutId no encontrado}";
						ImportError importError = new ImportError(ImportError.NOT_FOUND, Layout.class.getName(), message);
						ImportsUtil.importErrors.add(importError);

						_log.error(importError);
					}
				}
			}

			_log.trace("Actualizando TypeSettings");

			// Public link-to-page layouts still hold an old linkToLayoutId, and each is remapped
			// through the registry. An unresolved target becomes 0. The linkToLayoutReset flag
			// marks pages already done, so a later run does not treat an already remapped id as an
			// old one.
			for (Layout layout : LayoutLocalServiceUtil.getLayouts(groupId, false)) {
				if (layout.isTypeLinkToLayout()) {
					if (!GetterUtil.getBoolean(layout.getTypeSettingsProperty("linkToLayoutReset"))) {
						String linkToLayoutIdOld = layout.getTypeSettingsProperty("linkToLayoutId");

						long linkToLayoutIdNew = 0;

						Layout l = (Layout)RegistryEntryUtil.getEntityByRegistryEntryOldId(
							new long[] {
								groupId
							}, linkToLayoutIdOld, Layout.class.getName());

						if (Validator.isNotNull(l)) {
							linkToLayoutIdNew = l.getLayoutId();
						}

						UnicodeProperties typeSettings = layout.getTypeSettingsProperties();

						typeSettings.setProperty("linkToLayoutId", String.valueOf(linkToLayoutIdNew));
						typeSettings.setProperty("linkToLayoutReset", "true");

						LayoutLocalServiceUtil.updateLayout(groupId, layout.isPrivateLayout(), layout.getLayoutId(), typeSettings.toString());

						_log.trace("Actualizando pagina {friendlyURL: " + layout.getFriendlyURL() + ", linkToLayoutIdOld: " + linkToLayoutIdOld + ", linkToLayoutIdNew: " + linkToLayoutIdNew + " }");
					}
				}
			}
		}
		catch (PortalException | IOException e) {
			// The error is recorded with the exception message under the importLayouts method
			// name, and the remaining steps are skipped.
			String message = "{method: importLayouts, message: " + e.getMessage() + "}";
			ImportError importError = new ImportError(ImportError.ERROR, Layout.class.getName(), message);
			ImportsUtil.importErrors.add(importError);

			_log.error(importError);
		}
	}

	/**
	 * Creates or updates one page from its backup JSON and returns it. It returns null when no
	 * page was found or created. Exceptions in the main block are caught and recorded, and
	 * whatever layout was found or created by then is still returned. The steps are: translate the
	 * parent id, build localized maps, rewrite the type settings, attach the icon, add or update
	 * the page, add configured portlets, adjust permissions, and finally record the old-to-new id
	 * in parentLayouts.
	 */
	private static Layout importLayout(long companyId, long groupId, long companyGroupId, long userId, long roleId, String languageId, JSONObject layoutObj, JSONObject layoutPreferences, String backupImagesFolder,
		Map<Long, Long> parentLayouts, Map<Long, Long> parentLayoutsMissing, Map<String, String> layoutTemplates, String defaultThemeId, String defaultLayoutTemplateId, Map<String, Map<String, String>> layoutTemplatesMap,
		String layoutMovePortletsToColumn, Map<String, List<Map<String, String>>> layoutAddPortletsMap, String[] layoutsAssignIconToSettings, DLFolder layoutsIconsDLFolder, boolean updatelayouts, String[] noUpdateLayoutsByLayoutStyles,
		int count, int total, ServiceContext serviceContext) {
		// The service context is shared across pages, so group and guest permissions are set back
		// to true here before this page may turn guest permissions off.
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);

		Layout layout = null;

		String layoutTemplateId = StringPool.BLANK;

		long layoutId = layoutObj.getLong("layoutId");
		long parentLayoutId = layoutObj.getLong("parentLayoutId");
		long plid = layoutObj.getLong("plid");
		String uuid = layoutObj.getString("uuid");
		String friendlyURL = layoutObj.getString("friendlyURL");
		String type = layoutObj.getString("type");

		String description = layoutObj.getString("description");
		String nameCurrentValue = layoutObj.getString("nameCurrentValue");
		String name = layoutObj.getString("name");
		String title = layoutObj.getString("title");
		String keywords = layoutObj.getString("keywords");
		String robots = layoutObj.getString("robots");
		String typeSettings = layoutObj.getString("typeSettings");

		boolean hidden = layoutObj.getBoolean("hidden");
		boolean privateLayout = layoutObj.getBoolean("privateLayout");
		String iconImageId = layoutObj.getString("iconImageId");
		String themeId = layoutObj.getString("themeId");
		String css = layoutObj.getString("css");
		String colorSchemeId = layoutObj.getString("colorSchemeId");
		boolean permissionViewGuest = layoutObj.getBoolean("permissionViewGuest");

		if (_log.isTraceEnabled()) {
			_log.trace("layoutId: " + layoutId);
			_log.trace("parentLayoutId: " + parentLayoutId);
			_log.trace("plid: " + plid);
			_log.trace("uuid: " + uuid);
			_log.trace("friendlyURL: " + friendlyURL);
			_log.trace("type: " + type);
			_log.trace("name: " + name);
			_log.trace("title: " + title);
			_log.trace("description: " + description);
			_log.trace("keywords: " + keywords);
			_log.trace("robots: " + robots);
			_log.trace("typeSettings: " + typeSettings);
			_log.trace("hidden: " + hidden);
			_log.trace("privateLayout: " + privateLayout);
			_log.trace("themeId: " + themeId);
			_log.trace("css: " + css);
			_log.trace("colorSchemeId: " + colorSchemeId);
			_log.trace("iconImageId: " + iconImageId);
			_log.trace("permissionViewGuest: " + permissionViewGuest);
		}

		Locale defaultLocale = LocaleUtil.getDefault();

		byte[] icon = null;
		boolean parentLayoutMissing = false;

		// A present parent id is translated to its new id. Private ids are stored negated so a
		// public and a private page with the same layoutId get different keys; for example,
		// private parent 5 is looked up as -5. If the parent is not imported yet, the old id stays
		// in parentLayoutId and the page is flagged for the second pass in importLayouts.
		if (Validator.isNotNull(parentLayoutId)) {
			long parentLayoutKey = privateLayout ? -parentLayoutId : parentLayoutId;

			if (parentLayouts.containsKey(parentLayoutKey)) {
				parentLayoutId = parentLayouts.get(parentLayoutKey);
			}
			else {
				parentLayoutMissing = true;
			}
		}

		Map<Locale, String> nameMap = LocalizationUtil.getLocalizationMap(name);
		Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
		Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
		Map<Locale, String> keywordsMap = LocalizationUtil.getLocalizationMap(keywords);
		Map<Locale, String> robotsMap = LocalizationUtil.getLocalizationMap(robots);
		// A friendly URL whose last segment is a number, such as /news/123, is not carried over
		// and gets an empty map. Any other friendly URL is kept, for the import language only.
		Map<Locale, String> friendlyURLMap = Validator.isNumber(StringUtil.extractLast(friendlyURL, "/")) ? new HashMap<Locale, String>() : LocalizationUtil.getLocalizationMap(new String[] {
			languageId
		}, new String[] {
			friendlyURL
		});

		// The name is localized content, and its default language decides which translation fills
		// the portal default locale when that locale is missing. For example, a name that exists
		// only in es_ES on an en_US portal is copied to en_US.
		String layoutDefaultLanguageId = LocalizationUtil.getDefaultLanguageId(name);
		Locale layoutDefaultLocale = LocaleUtil.fromLanguageId(layoutDefaultLanguageId);

		if (!nameMap.containsKey(defaultLocale)) {
			nameMap.put(defaultLocale, nameMap.get(layoutDefaultLocale));
		}

		// The template id is captured from the original settings before buildTypeSettings may
		// replace it. Later, the layoutAddPortletsMap entries are matched against this original
		// id.
		if (Validator.isNotNull(typeSettings)) {
			UnicodeProperties layoutTypeSettingsProperties = new UnicodeProperties();
			layoutTypeSettingsProperties.fastLoad(typeSettings);

			if (layoutTypeSettingsProperties.containsKey("layout-template-id")) {
				layoutTemplateId = layoutTypeSettingsProperties.get("layout-template-id");
			}
		}

		typeSettings = buildTypeSettings(groupId, layoutId, typeSettings, defaultLayoutTemplateId, layoutTemplatesMap, layoutMovePortletsToColumn, layoutPreferences);

		// With no description, per-locale meta-description_<locale> type settings are used
		// instead, with the newline placeholder removed. For example, meta-description_es_ES fills
		// the es_ES description.
		if (Validator.isNull(description)) {
			try {
				UnicodeProperties typeSettingsProperties = new UnicodeProperties();
				typeSettingsProperties.load(typeSettings);

				if (_log.isTraceEnabled()) {
					_log.trace("typeSettingsProperties: " + typeSettingsProperties.toString());

					for (Map.Entry<String, String> entry : typeSettingsProperties.entrySet()) {
						_log.trace("key: " + entry.getKey());
						_log.trace("value: " + entry.getValue());
					}
				}

				for (Locale availableLocale : LanguageUtil.getAvailableLocales(groupId)) {
					String key = "meta-description_" + availableLocale;

					if (typeSettingsProperties.containsKey(key)) {
						String value = typeSettingsProperties.get(key);
						value = StringUtil.replace(value, "_SAFE_NEWLINE_CHARACTER_", StringPool.BLANK);

						descriptionMap.put(availableLocale, value);
					}
				}
			}
			catch (IOException e) {
				_log.error(e);
			}
		}

		// A page that guests cannot view is created without guest permissions, and the VIEW
		// permission is also removed from the given role near the end.
		if (!permissionViewGuest) {
			serviceContext.setAddGuestPermissions(false);
		}

		try {
			if (Validator.isNotNull(iconImageId)) {
				// The icon is expected at <backupImagesFolder>/<old layoutId>/<iconImageId>. A
				// missing file leaves icon null, so no icon step runs later.
				String filePath = backupImagesFolder + ImportsWebPortletKeys.SEPARATOR + layoutId + ImportsWebPortletKeys.SEPARATOR + iconImageId;
				_log.trace("filePath: " + filePath);

				if (Validator.isNotNull(filePath)) {
					File file = new File(filePath);

					if (Validator.isNotNull(file) && file.isFile()) {
						icon = FileUtil.getBytes(file);

						// Assign Icons to settings

						String extension = FileUtil.getExtension(file.getName());
						String dlFileEntryName = "layout-icon-" + layoutId;
						String dlFileEntryTitle = nameMap.get(LocaleUtil.getDefault());
						String dlFileEntryDescription = StringPool.BLANK;

						if (_log.isTraceEnabled()) {
							_log.trace("icon: " + icon);
							_log.trace("dlFileEntryName: " + dlFileEntryName);
							_log.trace("dlFileEntryTitle: " + dlFileEntryTitle);
						}

						// When icon settings are configured and the folder exists, the image is
						// stored as a Documents and Media file. Its name is built from the
						// normalized page name, a space, the layoutId and an extension taken from
						// the file's MIME type, for example "quienes-somos 12.png". The file's
						// uuid is then written under every configured type-settings key. An
						// existing file with the same name is reused instead of being uploaded
						// again.
						if (Validator.isNotNull(layoutsAssignIconToSettings) && layoutsAssignIconToSettings.length > 0 && Validator.isNotNull(layoutsIconsDLFolder)) {
							long folderId = layoutsIconsDLFolder.getFolderId();
							String mimeType = MimeTypesUtil.getContentType(file);
							extension = MimeTypeUtil.getDefaultExt(mimeType);
							String sourceFileName = FriendlyURLNormalizerUtil.normalize(dlFileEntryTitle) + StringPool.SPACE + layoutId + StringPool.PERIOD + extension;

							long repositoryId = groupId;
							String changeLog = StringPool.BLANK;

							if (_log.isTraceEnabled()) {
								_log.trace("dlFileEntryName: " + dlFileEntryName);
								_log.trace("dlFileEntryTitle: " + dlFileEntryTitle);
								_log.trace("extension: " + extension);
								_log.trace("sourceFileName: " + sourceFileName);
								_log.trace("mimeType: " + mimeType);
								_log.trace("folderId: " + folderId);
							}

							DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId, folderId, sourceFileName);

							if (Validator.isNull(dlFileEntry)) {
								FileEntry fileEntry = DLFileEntryUtil.createDLFileEntry(userId, repositoryId, folderId, sourceFileName, mimeType, sourceFileName, sourceFileName, dlFileEntryDescription, changeLog, file,
									serviceContext);

								if (Validator.isNotNull(fileEntry)) {
									UnicodeProperties typeSettingsProperties = new UnicodeProperties();
									typeSettingsProperties.load(typeSettings);

									for (String layoutsAssignIconToSetting : layoutsAssignIconToSettings) {
										typeSettingsProperties.put(layoutsAssignIconToSetting, fileEntry.getUuid());
									}

									typeSettings = typeSettingsProperties.toString();
								}
							}
							else {
								UnicodeProperties typeSettingsProperties = new UnicodeProperties();
								typeSettingsProperties.load(typeSettings);

								for (String layoutsAssignIconToSetting : layoutsAssignIconToSettings) {
									typeSettingsProperties.put(layoutsAssignIconToSetting, dlFileEntry.getUuid());
								}

								typeSettings = typeSettingsProperties.toString();
							}
						}
					}
				}
				else {
					_log.trace("Fichero no encontrado");
				}
			}
		}
		catch (IOException | PortalException e) {
			_log.error(e);
		}

		// The registry maps the source plid, which unlike the layoutId is not shared by a public
		// and a private layout, to a layout already imported into this group. If none is found, a
		// new layout is created; otherwise the existing one is updated, or left alone.
		try {
			layout = (Layout)RegistryEntryUtil.getEntityByTypeSettingKey(
				new long[] {
					groupId
				}, "plid", String.valueOf(plid), Layout.class.getName());

			if (Validator.isNull(layout)) {
				_log.debug("Importando layout [NEW]: {name: " + nameCurrentValue + ", friendlyURL: " + friendlyURL + ", plid: " + plid + ", layoutId: " + layoutId + " } " + ++count + " de " + total);

				layout = LayoutLocalServiceUtil.addLayout(userId, groupId, privateLayout, parentLayoutId, nameMap, titleMap, descriptionMap, keywordsMap, robotsMap, type, typeSettings, hidden, friendlyURLMap,
					serviceContext);

				// Creates empty layout-scoped preferences for each portlet the new type settings
				// place on the page.
				buildPreferences(layout);

				// The raw bytes become the page's icon image only when icons are not being copied
				// into type settings. In that case the file's existence is checked again using the
				// platform path separator.
				if (Validator.isNotNull(icon) && icon.length > 0) {
					if (Validator.isNull(layoutsAssignIconToSettings) || ArrayUtil.isEmpty(layoutsAssignIconToSettings)) {
						String filePath = backupImagesFolder + FileSystems.getDefault().getSeparator() + layoutId + FileSystems.getDefault().getSeparator() + iconImageId;
						File file = new File(filePath);

						if (Validator.isNotNull(file) && file.isFile()) {
							layout = LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), icon);
						}
					}
				}

				// New pages take the backup theme only when no default theme is configured and the
				// backup theme is not classic.
				if (Validator.isNull(defaultThemeId)) {
					if (Validator.isNotNull(themeId) && !Objects.equals(themeId, "classic")) {
						layout = LayoutLocalServiceUtil.updateLookAndFeel(groupId, privateLayout, layout.getLayoutId(), themeId, colorSchemeId, css);
					}
				}

				// This stores the source parent id, negated for private layouts, not the translated
				// one. importLayouts resolves it through the id map once all layouts exist.
				if (parentLayoutMissing) {
					parentLayoutsMissing.put(layout.getPlid(), privateLayout ? -parentLayoutId : parentLayoutId);
				}

				// The registry row stores the old layoutId as the old id and the new layoutId as
				// the new id. Its type settings hold the backup uuid, layoutId and plid, the
				// possibly translated parentLayoutId, and the friendlyURL. Later lookups by "plid"
				// and "uuid" read these keys.
				UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
				registryEntryTypeSettings.setProperty("uuid", uuid);
				registryEntryTypeSettings.setProperty("layoutId", String.valueOf(layoutId));
				registryEntryTypeSettings.setProperty("plid", String.valueOf(plid));
				registryEntryTypeSettings.setProperty("parentLayoutId", String.valueOf(parentLayoutId));
				registryEntryTypeSettings.setProperty("friendlyURL", String.valueOf(friendlyURL));

				RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(layoutId), String.valueOf(layout.getLayoutId()), layout.getPlid(), layout.getUuid(), Layout.class.getName(),
					registryEntryTypeSettings.toString(), serviceContext);
			}
			else {
				String layoutStyle = layout.getTypeSettingsProperty("layoutStyle");
				// An existing page is updated only when updates are enabled and its layoutStyle is
				// not in the no-update list. For example, listing "detail" protects pages
				// converted by convertLayoutToLayoutDetail.
				boolean checkUpdateLayoutsByLayoutStyles = Validator.isNotNull(noUpdateLayoutsByLayoutStyles) ? !ArrayUtil.contains(noUpdateLayoutsByLayoutStyles, layoutStyle) : true;

				if (updatelayouts && checkUpdateLayoutsByLayoutStyles) {
					if (Validator.isNull(defaultThemeId)) {
						// On update the theme is always rewritten, using the backup theme or else
						// the configured default theme.
						layout = LayoutLocalServiceUtil.updateLookAndFeel(groupId, privateLayout, layout.getLayoutId(), themeId, colorSchemeId, css);
					}
					else {
						layout = LayoutLocalServiceUtil.updateLookAndFeel(groupId, privateLayout, layout.getLayoutId(), defaultThemeId, colorSchemeId, css);
					}

					// The existing page takes the rebuilt type settings as a whole. Its name,
					// title, parent and friendly URL are not changed by this update.
					layout = LayoutLocalServiceUtil.updateLayout(groupId, layout.isPrivateLayout(), layout.getLayoutId(), typeSettings);

					if (Validator.isNotNull(icon) && icon.length > 0) {
						if (Validator.isNull(layoutsAssignIconToSettings) || ArrayUtil.isEmpty(layoutsAssignIconToSettings)) {
							String filePath = backupImagesFolder + FileSystems.getDefault().getSeparator() + layoutId + FileSystems.getDefault().getSeparator() + iconImageId;
							File file = new File(filePath);

							if (Validator.isNotNull(file) && file.isFile()) {
								layout = LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), icon);
							}
						}
						else {
							// When icons go into type settings instead, the icon image of the
							// existing page is updated with null rather than the file bytes.
							layout = LayoutLocalServiceUtil.updateIconImage(layout.getPlid(), null);
						}
					}

					_log.debug("Importando layout [UPDATE]: {name: " + nameCurrentValue + ", friendlyURL: " + friendlyURL + ", plid: " + plid + ", layoutId: " + layoutId + "} " + ++count + " de " + total);
				}
				else {
					_log.debug("Importando layout [-]: {name: " + nameCurrentValue + ", friendlyURL: " + friendlyURL + ", plid: " + plid + ", layoutId: " + layoutId + "} " + ++count + " de " + total);
				}
			}

			// Configured portlets are added to new pages, updated pages and pages left unchanged
			// alike. An entry with a layout template applies only when it equals the page's
			// original template id, before remapping; an entry with a blank template applies to
			// every page.
			if (Validator.isNotNull(layoutAddPortletsMap) && !layoutAddPortletsMap.isEmpty() && Validator.isNotNull(layout)) {
				_log.trace("AddPortletsToLayout");

				for (Map.Entry<String, List<Map<String, String>>> entry : layoutAddPortletsMap.entrySet()) {
					for (Map<String, String> item : entry.getValue()) {
						String column = entry.getKey();
						Map<String, String> value = item;
						String layoutTemplateIdConfig = value.get("layoutTemplateId");
						String portletId = value.get("portletId");
						boolean instanciable = GetterUtil.getBoolean(value.get("instanciable"));
						String preferences = value.get("preferences");

						if (_log.isTraceEnabled()) {
							_log.trace("column: " + column);
							_log.trace("layoutTemplateId: " + layoutTemplateId);
							_log.trace("portletId: " + portletId);
							_log.trace("instanciable: " + instanciable);
							_log.trace("preferences: " + preferences);
						}

						if (!Validator.isNotNull(layoutTemplateIdConfig) || Objects.equals(layoutTemplateId, layoutTemplateIdConfig)) {
							if (Validator.isNotNull(portletId)) {
								PortletUtil.addPortletToLayout(companyGroupId, column, portletId, instanciable, preferences, layout);
							}
						}
					}
				}
			}
			else {
				_log.trace("NO AddPortletsToLayout");
			}

			// If the role already has an individual permission row on this page, default group and
			// guest permissions are added again. Then, for pages not viewable by guests, the role
			// loses VIEW. Here roleId is the guest role passed in from importLayouts.
			String actionId = "VIEW";
			int scope = ResourceConstants.SCOPE_INDIVIDUAL;
			String primKey = String.valueOf(layout.getPlid());
			String className = Layout.class.getName();

			ResourcePermission resourcePermission = ResourcePermissionLocalServiceUtil.fetchResourcePermission(
				companyId, className, scope, primKey, roleId);

			if (Validator.isNotNull(resourcePermission)) {
				serviceContext.setAddGroupPermissions(true);
				serviceContext.setAddGuestPermissions(true);

				ResourcePermissionLocalServiceUtil.addResourcePermissions(companyId, groupId, userId, className, primKey, false, serviceContext);
			}

			if (!permissionViewGuest) {
				ResourcePermissionLocalServiceUtil.removeResourcePermission(companyId, className, scope, primKey, roleId, actionId);
			}

			// The translation is recorded last. A page whose import failed earlier is therefore
			// missing from the map, and its children are queued as having a missing parent.
			parentLayouts.put(privateLayout ? -layoutId : layoutId, layout.getLayoutId());
		}
		catch (Exception e) {
			// Any failure in adding, updating, portlet placement or permissions is recorded with
			// the page name and friendly URL.
			String message = "{name: " + nameCurrentValue + ", friendlyURL: " + friendlyURL + ", message: " + e.getMessage() + "}";
			ImportError importError = new ImportError(ImportError.ERROR, Layout.class.getName(), message);

			e.printStackTrace();
			ImportsUtil.importErrors.add(importError);
			_log.error(importError);
		}

		return layout;
	}

	/**
	 * The given string is parsed as JSON text with optional public and private objects, each
	 * mapping menu names to comma-separated page keys. Whatever the outcome, the preference-driven
	 * menus from buildLayoutSetMenusFromImport are built last, so they rebuild any menu of the
	 * same name. A blank or unparsable value goes straight to that step.
	 */
	public static void buildLayoutSetMenus(long groupId, long userId, Locale locale, String menusFilePath, PortletPreferences portletPreferences) {
		if (Validator.isNotNull(menusFilePath)) {
			try {
				JSONObject jsonObject = JSONFactoryUtil.createJSONObject(menusFilePath);

				JSONObject jsonObjectPublic = jsonObject.getJSONObject("public");
				JSONObject jsonObjectPrivate = jsonObject.getJSONObject("private");

				if (Validator.isNotNull(jsonObjectPublic) && jsonObjectPublic.length() > 0) {
					_log.trace("Public buildLayoutSetMenusJSON");

					buildLayoutSetMenusJSON(groupId, userId, locale, jsonObjectPublic, portletPreferences);
				}

				if (Validator.isNotNull(jsonObjectPrivate) && jsonObjectPrivate.length() > 0) {
					_log.trace("Private buildLayoutSetMenusJSON");

					buildLayoutSetMenusJSON(groupId, userId, locale, jsonObjectPrivate, portletPreferences);
				}

				_log.trace("buildLayoutSetMenusFromImport");

				buildLayoutSetMenusFromImport(groupId, userId, locale, portletPreferences);
			}
			catch (JSONException e) {
				_log.trace("buildLayoutSetMenusFromImport");
				buildLayoutSetMenusFromImport(groupId, userId, locale, portletPreferences);
			}
		}
		else {
			_log.trace("buildLayoutSetMenusFromImport");
			buildLayoutSetMenusFromImport(groupId, userId, locale, portletPreferences);
		}
	}

	/**
	 * Each key names a menu, found or created by getSiteNavigationMenu. All of its items are
	 * deleted and replaced by one flat top-level item per page that resolves, in key order. The
	 * liferayVersion preference decides how the keys are read: for liferay62 they are backup page
	 * uuids matched against registry type settings; otherwise they are old layoutIds matched
	 * against the registry's old id. Keys that do not resolve are skipped.
	 */
	private static void buildLayoutSetMenusJSON(long groupId, long userId, Locale locale, JSONObject jsonObject, PortletPreferences portletPreferences) {
		_log.trace("buildLayoutSetMenusJSON");

		// Items are of the layout type and have parent 0, so every menu built here is a single
		// level deep.
		String type = "layout";
		long parentSiteNavigationMenuItemId = 0;
		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setScopeGroupId(groupId);

		String liferayVersion = portletPreferences.getValue("liferayVersion", "liferay61");
		_log.trace("liferayVersion: " + liferayVersion);

		Iterator<String> it = jsonObject.keys();

		while (it.hasNext()) {
			String menu = it.next();
			String keys = jsonObject.getString(menu);

			_log.debug("LayoutSetMenu[CONFIG] {menu: " + menu + ", keys: " + keys + "}");

			SiteNavigationMenu siteNavigationMenu = getSiteNavigationMenu(groupId, userId, menu);

			if (Validator.isNotNull(siteNavigationMenu)) {
				long siteNavigationMenuId = siteNavigationMenu.getSiteNavigationMenuId();
				_log.trace("siteNavigationMenuId: " + siteNavigationMenuId);

				try {
					SiteNavigationMenuItemLocalServiceUtil.deleteSiteNavigationMenuItems(siteNavigationMenuId);

					for (String key : StringUtil.split(keys)) {
						_log.trace("key: " + key);

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("groupId", String.valueOf(groupId));

						Layout layout = null;

						if (Objects.equals(liferayVersion, "liferay62")) {
							String uuid = key;

							layout = (Layout)RegistryEntryUtil.getEntityByTypeSettingKey(new long[] {
								groupId
							}, "uuid", uuid, Layout.class.getName());
						}
						else {
							String layoutId = key;

							layout = (Layout)RegistryEntryUtil.getEntityByRegistryEntryOldId(
								new long[] {
									groupId
								}, layoutId, Layout.class.getName());
						}

						_log.trace("layout: " + layout);

						if (Validator.isNotNull(layout)) {
							typeSettings.put("layoutUuid", layout.getUuid());
							typeSettings.put("privateLayout", String.valueOf(layout.isPrivateLayout()));
							typeSettings.put("title", layout.getName(locale));
							_log.debug("SiteNavigationMenuItem[ADD]{layoutUuid: " + layout.getUuid() + ", title: " + layout.getName(locale) + "}");

							SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, type, typeSettings.toString(),
								serviceContext);
						}
					}
				}
				catch (PortalException e) {
					_log.error(e);
				}
			}
		}
	}

	/**
	 * Reads the siteNavigationMenu* entries by index. Each named menu can be renamed, and any
	 * other menu that already has the new name is deleted first. When a page list or auto mode is
	 * set, all of the menu's items are replaced. Auto mode adds every visible top-level public
	 * page except the first one; otherwise pages are taken from the comma-separated friendly URLs,
	 * and those not found are skipped.
	 */
	private static void buildLayoutSetMenusFromImport(long groupId, long userId, Locale locale, PortletPreferences portletPreferences) {
		_log.trace("buildLayoutSetMenusFromImport: ");

		String type = "layout";
		long parentSiteNavigationMenuItemId = 0;
		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setScopeGroupId(groupId);

		String[] siteNavigationMenuConfigIndexes = StringUtil.split(portletPreferences.getValue("siteNavigationMenuConfigIndexes", StringPool.BLANK));
		_log.trace("BUILD siteNavigationMenuConfigIndexes: " + StringUtil.merge(siteNavigationMenuConfigIndexes));

		if (Validator.isNotNull(siteNavigationMenuConfigIndexes)) {
			for (int i = 0; i < siteNavigationMenuConfigIndexes.length; i++) {
				String siteNavigationMenuName = portletPreferences.getValue("siteNavigationMenuName" + siteNavigationMenuConfigIndexes[i], StringPool.BLANK);
				String siteNavigationMenuReplaceName = portletPreferences.getValue("siteNavigationMenuReplaceName" + siteNavigationMenuConfigIndexes[i], StringPool.BLANK);
				boolean siteNavigationMenuAuto = GetterUtil.getBoolean(portletPreferences.getValue("siteNavigationMenuAuto" + siteNavigationMenuConfigIndexes[i], ""));
				String siteNavigationMenuLayouts = portletPreferences.getValue("siteNavigationMenuLayouts" + siteNavigationMenuConfigIndexes[i], StringPool.BLANK);

				if (_log.isTraceEnabled()) {
					_log.trace("siteNavigationMenuName: " + siteNavigationMenuName);
					_log.trace("siteNavigationMenuReplaceName: " + siteNavigationMenuReplaceName);
					_log.trace("siteNavigationMenuAuto: " + siteNavigationMenuAuto);
					_log.trace("siteNavigationMenuLayouts: " + siteNavigationMenuLayouts);
				}

				if (Validator.isNotNull(siteNavigationMenuName)) {
					SiteNavigationMenu siteNavigationMenu = getSiteNavigationMenu(groupId, userId, siteNavigationMenuName);

					if (Validator.isNotNull(siteNavigationMenu)) {
						long siteNavigationMenuId = siteNavigationMenu.getSiteNavigationMenuId();

						try {
							// Renaming keeps the same menu id, so the item replacement below still
							// targets this menu.
							if (Validator.isNotNull(siteNavigationMenuReplaceName)) {
								SiteNavigationMenu siteNavigationMenuReplace = SiteNavigationMenuLocalServiceUtil.fetchSiteNavigationMenuByName(groupId, siteNavigationMenuReplaceName);

								if (Validator.isNotNull(siteNavigationMenuReplace)) {
									SiteNavigationMenuLocalServiceUtil.deleteSiteNavigationMenu(siteNavigationMenuReplace.getSiteNavigationMenuId());
								}

								siteNavigationMenu.setName(siteNavigationMenuReplaceName);

								SiteNavigationMenuLocalServiceUtil.updateSiteNavigationMenu(siteNavigationMenu);
							}

							// With neither a page list nor auto mode, the menu keeps its existing
							// items.
							if (Validator.isNotNull(siteNavigationMenuLayouts) || siteNavigationMenuAuto) {
								SiteNavigationMenuItemLocalServiceUtil.deleteSiteNavigationMenuItems(siteNavigationMenuId);

								if (siteNavigationMenuAuto) {
									long parentLayoutId = 0;

									List<Layout> layouts = LayoutLocalServiceUtil.getLayouts(groupId, false, parentLayoutId);

									// The first top-level public page is left out of the auto
									// menu.
									Layout home = LayoutLocalServiceUtil.fetchFirstLayout(groupId, false, parentLayoutId);

									for (Layout layout : layouts) {
										if (layout.isHidden()) {
											continue;
										}

										if (Objects.equals(layout, home)) {
											continue;
										}

										// Every page added to a menu passes through this call,
										// which saves the page and makes it visible.
										updateFontAwesomeVisibility(layout);

										UnicodeProperties typeSettings = new UnicodeProperties();
										typeSettings.put("groupId", String.valueOf(groupId));
										typeSettings.put("layoutUuid", layout.getUuid());
										typeSettings.put("privateLayout", String.valueOf(layout.isPrivateLayout()));
										typeSettings.put("title", layout.getName(locale));

										SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, type, typeSettings.toString(),
											serviceContext);
									}
								}
								else {
									for (String siteNavigationMenuLayout : StringUtil.split(siteNavigationMenuLayouts)) {
										_log.trace("siteNavigationMenuLayout: " + siteNavigationMenuLayout);

										UnicodeProperties typeSettings = new UnicodeProperties();
										typeSettings.put("groupId", String.valueOf(groupId));

										Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupId, false, siteNavigationMenuLayout);

										if (Validator.isNotNull(layout)) {
											updateFontAwesomeVisibility(layout);

											typeSettings.put("layoutUuid", layout.getUuid());
											typeSettings.put("privateLayout", String.valueOf(layout.isPrivateLayout()));
											typeSettings.put("title", layout.getName(locale));

											SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, type, typeSettings.toString(),
												serviceContext);
										}
									}
								}
							}
						}
						catch (PortalException e) {
							_log.error(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Makes the given page visible if it is hidden and always saves the whole layout. For
	 * /mapa-web the sitemap icon class is also written back into the type settings string before
	 * the save.
	 */
	private static void updateFontAwesomeVisibility(Layout layout) {
		boolean typeSettingsUpdate = false;
		UnicodeProperties typeSettings = layout.getTypeSettingsProperties();

		if (Objects.equals(layout.getFriendlyURL(), "/contacto")) {
			typeSettings.put("fontAwesome", "fas fa-envelope");
			typeSettingsUpdate = false;
		}

		if (Objects.equals(layout.getFriendlyURL(), "/localizacion")) {
			typeSettings.put("fontAwesome", "fas fa-map-marker-alt");
			typeSettingsUpdate = false;
		}

		if (Objects.equals(layout.getFriendlyURL(), "/mapa-web")) {
			typeSettings.put("fontAwesome", "fas fa-sitemap");
			typeSettingsUpdate = true;
		}

		if (typeSettingsUpdate) {
			layout.setTypeSettings(typeSettings.toString());
		}

		if (layout.isHidden()) {
			layout.setHidden(false);
		}

		LayoutLocalServiceUtil.updateLayout(layout);
	}

	/**
	 * Builds menus from pipe-separated text. The first line is skipped as a header, and each later
	 * line reads menu|layoutIds, where layoutIds is a comma-separated list of old layoutIds. For
	 * example, "main|12,15" replaces the items of menu main with the imported pages for 12 and 15.
	 * Ids not found in the registry are skipped.
	 */
	private static void buildLayoutSetMenusParse(long groupId, long userId, Locale locale, String layoutCustomFields) {
		_log.trace("buildLayoutSetMenus: ");

		String separator = "|";
		String blank = "-";
		String type = "layout";
		long parentSiteNavigationMenuItemId = 0;
		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setScopeGroupId(groupId);

		Scanner scanner = new Scanner(layoutCustomFields);
		scanner.nextLine();

		while (scanner.hasNextLine()) {
			String line = scanner.nextLine();
			String[] fields = StringUtil.split(line, separator);

			if (_log.isTraceEnabled()) {
				_log.trace("line: " + line);
				_log.trace("fields: " + StringUtil.merge(fields));
			}

			String menu = fields[0];
			String layoutIds = fields[1];

			SiteNavigationMenu siteNavigationMenu = getSiteNavigationMenu(groupId, userId, menu);

			if (Validator.isNotNull(siteNavigationMenu)) {
				long siteNavigationMenuId = siteNavigationMenu.getSiteNavigationMenuId();

				try {
					SiteNavigationMenuItemLocalServiceUtil.deleteSiteNavigationMenuItems(siteNavigationMenuId);

					for (String layoutId : StringUtil.split(layoutIds)) {
						_log.trace("layoutId: " + layoutId);

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("groupId", String.valueOf(groupId));

						Layout layout = (Layout)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] {
							groupId
						}, layoutId, Layout.class.getName());

						if (Validator.isNotNull(layout)) {
							typeSettings.put("layoutUuid", layout.getUuid());
							typeSettings.put("privateLayout", String.valueOf(layout.isPrivateLayout()));
							typeSettings.put("title", layout.getName(locale));

							SiteNavigationMenuItemLocalServiceUtil.addSiteNavigationMenuItem(userId, groupId, siteNavigationMenuId, parentSiteNavigationMenuItemId, type, typeSettings.toString(),
								serviceContext);
						}
					}
				}
				catch (PortalException e) {
					_log.error(e);
				}
			}
		}
	}

	/**
	 * Returns the menu in the group whose name equals the given name exactly, taking the last
	 * match from the service's results. If there is none, it creates one: "layout-section-menu"
	 * gets type 1 and other names type 0, and new menus are not auto. It returns null if creation
	 * fails, and callers then skip that menu.
	 */
	private static SiteNavigationMenu getSiteNavigationMenu(long groupId, long userId, String name) {
		SiteNavigationMenu siteNavigationMenu = null;
		int type = Objects.equals(name, "layout-section-menu") ? 1 : 0;
		boolean auto = false;

		List<SiteNavigationMenu> siteNavigationMenus = SiteNavigationMenuLocalServiceUtil.getSiteNavigationMenus(groupId, name, -1, -1, null);

		for (SiteNavigationMenu siteNavigationMenuIt : siteNavigationMenus) {
			if (Objects.equals(siteNavigationMenuIt.getName(), name)) {
				siteNavigationMenu = siteNavigationMenuIt;
			}
		}

		if (Validator.isNull(siteNavigationMenu)) {
			ServiceContext serviceContext = new ServiceContext();
			serviceContext.setScopeGroupId(groupId);

			try {
				siteNavigationMenu = SiteNavigationMenuLocalServiceUtil.addSiteNavigationMenu(userId, groupId, name, type, auto, serviceContext);
			}
			catch (PortalException e) {
				_log.error(e);
			}
		}

		return siteNavigationMenu;
	}

	/**
	 * Creates an empty preferences record for every portlet listed under column* keys and under
	 * nested-portlet keys of the page. This gives each placed portlet layout-scoped preferences,
	 * using owner id 0 and the page's plid.
	 */
	public static void buildPreferences(Layout layout) {
		_log.trace("buildPreferences: ");

		long companyId = layout.getCompanyId();
		long plid = layout.getPlid();
		long ownerId = 0;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;

		for (String key : layout.getTypeSettingsProperties().keySet()) {
			String value = layout.getTypeSettingsProperties().get(key);

			_log.trace("key: " + key + ", value: " + value);

			if (StringUtil.startsWith(key, "column")) {
				String[] portletIds = StringUtil.split(value);

				for (String portletId : portletIds) {
					_log.trace("portletId: " + portletId);

					Portlet portletObj = PortletLocalServiceUtil.fetchPortletById(companyId, portletId);
					PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid, portletId, portletObj, "<portlet-preferences />");
				}
			}

			// Nested-portlet keys hold the ids of the portlets placed inside a nested container,
			// and they get preferences just like top-level columns.
			if (StringUtil.startsWith(key, "_com_liferay_nested_portlets_web_portlet_NestedPortletsPortlet")) {
				// Portlet Nested Portlet ids

				String[] portletIds = StringUtil.split(value);
				_log.trace("portletIds: " + StringUtil.merge(portletIds));

				for (String portletId : portletIds) {
					_log.trace("portletId: " + portletId);

					Portlet portletObj = PortletLocalServiceUtil.fetchPortletById(companyId, portletId);
					PortletPreferencesLocalServiceUtil.addPortletPreferences(companyId, ownerId, ownerType, plid, portletId, portletObj, "<portlet-preferences />");
				}
			}
		}
	}

	/**
	 * Converts one page's type settings from the backup portal's form into the target's and
	 * returns them as a string. Portlet ids in column* and nested-portlet keys go through
	 * PortletUtil.getPortletId7, and ids that convert to blank are dropped. groupId becomes the
	 * target group, nested-column-ids is dropped, and other keys are copied unchanged. The
	 * template is then remapped or defaulted, portlets may be gathered into one column, and
	 * layoutId is set to the backup id. If the input cannot be read, the partial result is
	 * returned.
	 */
	public static String buildTypeSettings(long groupId, long layoutId, String typeSettings, String defaultLayoutTemplateId, Map<String, Map<String, String>> layoutTemplatesMap, String layoutMovePortletsToColumn,
		JSONObject layoutPreferencesObj) {
		_log.trace("BUILDTYPESETTINGS START");

		UnicodeProperties typeSettingsPropertiesPRE = new UnicodeProperties();
		UnicodeProperties typeSettingsPropertiesPOS = new UnicodeProperties();

		try {
			typeSettingsPropertiesPRE.load(typeSettings);

			for (String key : typeSettingsPropertiesPRE.keySet()) {
				String value = typeSettingsPropertiesPRE.get(key);

				_log.trace("key: " + key + ", value: " + value);

				// Blank keys are skipped, so they never reach the output.
				if (Validator.isNull(key)) {
					continue;
				}

				if (StringUtil.startsWith(key, "column")) {
					String[] portletIds = StringUtil.split(value);
					String[] portletsSupported = new String[0];

					for (String portletId : portletIds) {
						_log.trace("portletId: " + portletId);

						String portlet61 = PortletUtil.getPortletName(portletId);
						String portletId61 = portletId;
						String portletId71 = PortletUtil.getPortletId7(portletId);

						// The weekly calendar portlet maps to the navigation portlet when its
						// saved displayStyle is calendar_display. Its preferences XML is read from
						// the backup preferences under the old portlet id.
						if (Objects.equals(portlet61, "caleventweek_WAR_caleventportlet")) {
							_log.trace("portlet61: " + portlet61);

							JSONObject portletConfig = layoutPreferencesObj.getJSONObject(portletId61);
							String xml = portletConfig.getString("preferences");

							PortletPreferences portletPreferences = PortletPreferencesFactoryUtil.fromDefaultXML(xml);

							String displayStyle = portletPreferences.getValue("displayStyle", StringPool.BLANK);
							_log.trace("displayStyle: " + displayStyle);

							if (Objects.equals(displayStyle, "calendar_display")) {
								portletId71 = StringUtil.replace(portletId71, "as_asac_calendar_suite_CalendarSuitePortlet", "as_asac_calendar_suite_CalendarNavigation");
							}

							_log.trace("portletId71: " + portletId71);
						}

						// The event search portlet always maps to a fixed non-instanced asset
						// search id.
						if (Objects.equals(portlet61, "caleventsearch_WAR_caleventportlet")) {
							portletId71 = "as_asac_asset_search_AssetSearchInstancePortlet";
						}

						// A blank converted id means the portlet has no counterpart, so it is left
						// out of the column.
						if (Validator.isNotNull(portletId71)) {
							portletsSupported = ArrayUtil.append(portletsSupported, portletId71);
						}
					}

					typeSettingsPropertiesPOS.put(key, StringUtil.merge(portletsSupported));
				}
				else if (StringUtil.startsWith(key, "_118")) {
					// Portlet Nested Portlet ids

					_log.trace("key: " + key);

					// Nested-portlet keys have the form <container id>__<column>. The part before
					// "__" goes through getPortletId7 and the key is rebuilt as "_" plus the
					// converted id plus "__" plus the column.
					String[] nestedPortletMap = StringUtil.split(key, "__");
					String[] portletIds = StringUtil.split(value);
					String[] portletsSupported = new String[0];

					if (!ArrayUtil.isEmpty(nestedPortletMap)) {
						String portletId = nestedPortletMap[0];
						String column = nestedPortletMap[1];

						_log.trace("portletId: " + portletId + ", column: " + column);

						String portlet61 = PortletUtil.getPortletName(portletId);
						String portletId61 = portletId;
						String portletId71 = PortletUtil.getPortletId7(portletId);

						key = "_" + portletId71 + "__" + column;
					}

					_log.trace("key: " + key);

					for (String portletId : portletIds) {
						String portlet61 = PortletUtil.getPortletName(portletId);
						String portletId61 = portletId;
						String portletId71 = PortletUtil.getPortletId7(portletId);

						// This one specific weekly calendar instance gets a fixed replacement id
						// instead of the general conversion.
						if (Objects.equals(portletId61, "caleventweek_WAR_caleventportlet_INSTANCE_WI10Fh1iula7")) {
							portletId71 = "calendarnavigation_INSTANCE_WI10Fh1iula7";
						}

						_log.trace("portletId: " + portletId + ", portletId71: " + portletId71);

						if (Validator.isNotNull(portletId71)) {
							portletsSupported = ArrayUtil.append(portletsSupported, portletId71);
						}
					}

					_log.trace("key: " + key + ", portletsSupported: " + StringUtil.merge(portletsSupported));

					typeSettingsPropertiesPOS.put(key, StringUtil.merge(portletsSupported));
				}
				else if (Objects.equals(key, "groupId")) {
					typeSettingsPropertiesPOS.put(key, String.valueOf(groupId));
				}
				else {
					if (Objects.equals(key, "nested-column-ids")) {
						continue;
					}

					typeSettingsPropertiesPOS.put(key, value);
				}
			}

			// The template id comes from the original settings. A mapped template with a master
			// column blanks every other column-* key, which discards those portlets rather than
			// moving them. It then sets the new template id, or else the default. An unmapped
			// template gets the default when one is configured; otherwise the original id, copied
			// earlier, stays.
			String layoutTemplateId = typeSettingsPropertiesPRE.get("layout-template-id");

			if (Validator.isNotNull(layoutTemplatesMap) && !layoutTemplatesMap.isEmpty() && layoutTemplatesMap.containsKey(layoutTemplateId)) {
				Map<String, String> map = layoutTemplatesMap.get(layoutTemplateId);

				String columnMaster = map.get("layoutTemplateMapOldColumnMaster");
				String layoutTemplateIdNew = map.get("layoutTemplateMapNew");

				if (Validator.isNotNull(columnMaster)) {
					for (String key : typeSettingsPropertiesPOS.keySet()) {
						if (StringUtil.startsWith(key, "column-") && !Objects.equals(key, columnMaster)) {
							typeSettingsPropertiesPOS.put(key, StringPool.BLANK);
						}
					}
				}

				if (Validator.isNotNull(layoutTemplateIdNew)) {
					typeSettingsPropertiesPOS.put("layout-template-id", layoutTemplateIdNew);
				}
				else if (Validator.isNotNull(defaultLayoutTemplateId)) {
					typeSettingsPropertiesPOS.put("layout-template-id", defaultLayoutTemplateId);
				}
			}
			else if (Validator.isNotNull(defaultLayoutTemplateId)) {
				typeSettingsPropertiesPOS.put("layout-template-id", defaultLayoutTemplateId);
			}

			// When a target column is configured, portlets from every other column* key are
			// appended to it and those keys are removed, in no fixed column order. For example,
			// with target column-1, column-1=a and column-2=b,c give column-1=a,b,c. If the target
			// is absent, the list starts empty. The key set is copied first because keys are
			// removed during the loop.
			if (Validator.isNotNull(layoutMovePortletsToColumn)) {
				if (typeSettingsPropertiesPOS.containsKey(layoutMovePortletsToColumn)) {
					String[] layoutMovePortletsToColumnPortletsIds = StringUtil.split(typeSettingsPropertiesPOS.get(layoutMovePortletsToColumn));

					Set<String> keys = new HashSet<String>();
					keys.addAll(typeSettingsPropertiesPOS.keySet());

					for (String key : keys) {
						if (StringUtil.startsWith(key, "column") && !Objects.equals(key, layoutMovePortletsToColumn)) {
							String value = typeSettingsPropertiesPOS.get(key);

							_log.trace("key: " + key + ", value: " + value);

							layoutMovePortletsToColumnPortletsIds = ArrayUtil.append(layoutMovePortletsToColumnPortletsIds, StringUtil.split(value));

							typeSettingsPropertiesPOS.remove(key);
						}
					}

					typeSettingsPropertiesPOS.put(layoutMovePortletsToColumn, StringUtil.merge(layoutMovePortletsToColumnPortletsIds));
				}
				else {
					String[] layoutMovePortletsToColumnPortletsIds = new String[0];

					Set<String> keys = new HashSet<String>();
					keys.addAll(typeSettingsPropertiesPOS.keySet());

					for (String key : keys) {
						if (StringUtil.startsWith(key, "column") && !Objects.equals(key, layoutMovePortletsToColumn)) {
							String value = typeSettingsPropertiesPOS.get(key);

							_log.trace("key: " + key + ", value: " + value);

							layoutMovePortletsToColumnPortletsIds = ArrayUtil.append(layoutMovePortletsToColumnPortletsIds, StringUtil.split(value));

							typeSettingsPropertiesPOS.remove(key);
						}
					}

					typeSettingsPropertiesPOS.put(layoutMovePortletsToColumn, StringUtil.merge(layoutMovePortletsToColumnPortletsIds));
				}
			}

			// layoutId stores the page's backup id, not the id the target portal assigns.
			typeSettingsPropertiesPOS.put("layoutId", String.valueOf(layoutId));
		}
		catch (IOException e) {
			_log.error(e);
		}

		_log.trace("typeSettingsPropertiesPRO: " + typeSettingsPropertiesPOS.toString());

		return typeSettingsPropertiesPOS.toString();
	}

	/**
	 * Translates a page reference found in imported content into a JSON description of the
	 * imported page. It recognizes three forms: "layoutId@scope", a bare old layoutId, and a
	 * friendly URL starting with "/". An unresolved old id is reported as NOT_FOUND only when
	 * jsonLayouts, the raw layouts backup text, contains it; an unresolved friendly URL is always
	 * reported. The result is blank when nothing resolves.
	 */
	public static String getLayoutJSONByDynamicContent(long groupId, String text, String jsonLayouts, String info) {
		_log.trace("getLayoutJSONByDynamicContent:");
		_log.trace("text: :" + text);

		String link = StringPool.BLANK;

		if (Validator.isNotNull(text)) {
			String separator = "@";

			if (text.indexOf(separator) > -1) {
				_log.trace("Format: @");

				String[] params = StringUtil.split(text, separator);

				// The part before the first "@" is the old layoutId and the part after it is the
				// scope.
				if (ArrayUtil.isNotEmpty(params) && params.length > 0) {
					String layoutId = params[0];
					String scope = params[1];

					_log.trace("layoutId: " + layoutId);

					Layout layout = (Layout)RegistryEntryUtil.getEntityByRegistryEntryOldId(
						new long[] {
							groupId
						}, layoutId, Layout.class.getName());

					if (Validator.isNotNull(layout)) {
						long newLayoutId = layout.getLayoutId();

						link = newLayoutId + separator + scope + separator + groupId;

						// The result carries the group, the page's default-locale name as label,
						// the new layoutId and privateLayout. When the page has ancestors, it also
						// has a path array that starts with an "all" entry at layoutId 0, followed
						// by the ancestors in the order getAncestors returns them.
						JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

						jsonObject.put("groupId", groupId);
						jsonObject.put("label", layout.getName(LocaleUtil.getDefault()));
						jsonObject.put("layoutId", layout.getLayoutId());

						try {
							List<Layout> ancestors = layout.getAncestors();

							if (Validator.isNotNull(ancestors) && ancestors.size() > 0) {
								JSONArray jsonObjectAncestors = JSONFactoryUtil.createJSONArray();

								JSONObject jsonObjectAncestorDefault = JSONFactoryUtil.createJSONObject();
								jsonObjectAncestorDefault.put("groupId", groupId);
								jsonObjectAncestorDefault.put("label", LanguageUtil.get(LocaleUtil.getDefault(), "all"));
								jsonObjectAncestorDefault.put("privateLayout", false);
								jsonObjectAncestorDefault.put("layoutId", 0);

								jsonObjectAncestors.put(jsonObjectAncestorDefault);

								for (Layout ancestor : ancestors) {
									JSONObject jsonObjectAncestor = JSONFactoryUtil.createJSONObject();
									jsonObjectAncestor.put("groupId", groupId);
									jsonObjectAncestor.put("label", ancestor.getName(LocaleUtil.getDefault()));
									jsonObjectAncestor.put("layoutId", ancestor.getLayoutId());
									jsonObjectAncestor.put("privateLayout", ancestor.isPrivateLayout());

									jsonObjectAncestors.put(jsonObjectAncestor);
								}

								jsonObject.put("path", jsonObjectAncestors);
							}
						}
						catch (PortalException e) {
							_log.error(e);
						}

						jsonObject.put("privateLayout", layout.isPrivateLayout());

						link = jsonObject.toJSONString();

						_log.trace("newLayoutId: " + newLayoutId);
					}
					else {
						// The search text matches the serialized backup. For example, old id 12
						// looks for "layoutId":12, so references to ids absent from the backup are
						// ignored instead of reported.
						String search = "\"layoutId\":" + layoutId + ",";

						if (jsonLayouts.contains(search)) {
							String message = "{text: " + text + "}";
							ImportError importError = new ImportError(ImportError.NOT_FOUND, Layout.class.getName(), message, "", info);
							ImportsUtil.importErrors.add(importError);
						}
					}
				}
			}

			if (Validator.isNumber(text)) {
				_log.trace("Format: layoutId");

				String layoutId = text;

				Layout layout = (Layout)RegistryEntryUtil.getEntityByRegistryEntryOldId(
					new long[] {
						groupId
					}, layoutId, Layout.class.getName());

				if (Validator.isNotNull(layout)) {
					long newLayoutId = layout.getLayoutId();

					link = newLayoutId + separator + "public" + separator + groupId;

					// Unlike the "@" form, this object uses a name key instead of label and has no
					// path array.
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

					jsonObject.put("groupId", groupId);
					jsonObject.put("name", layout.getName(LocaleUtil.getDefault()));
					jsonObject.put("privateLayout", layout.isPrivateLayout());
					jsonObject.put("layoutId", layout.getLayoutId());

					link = jsonObject.toJSONString();

					_log.trace("newLayoutId: " + newLayoutId);
				}
				else {
					String search = "\"layoutId\":" + layoutId + ",";

					if (jsonLayouts.contains(search)) {
						String message = "{text: " + text + "}";
						ImportError importError = new ImportError(ImportError.NOT_FOUND, Layout.class.getName(), message, "", info);
						ImportsUtil.importErrors.add(importError);
					}
				}
			}

			if (StringUtil.startsWith(text, StringPool.SLASH)) {
				_log.trace("Format: /");

				// Friendly URLs are looked up only among the target group's public pages, and a
				// miss is always reported.
				Layout layout = LayoutLocalServiceUtil.fetchLayoutByFriendlyURL(groupId, false, text);

				if (Validator.isNull(layout)) {
					String message = "{text: " + text + "}";
					ImportError importError = new ImportError(ImportError.NOT_FOUND, Layout.class.getName(), message, "", info);
					ImportsUtil.importErrors.add(importError);
				}
				else {
					link = layout.getFriendlyURL();

					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

					jsonObject.put("groupId", groupId);
					jsonObject.put("name", layout.getName(LocaleUtil.getDefault()));
					jsonObject.put("privateLayout", layout.isPrivateLayout());
					jsonObject.put("layoutId", layout.getLayoutId());

					link = jsonObject.toJSONString();
				}
			}
		}

		return link;
	}
}
