/*
 * Imports saved portlet preferences from a JSON backup file into every layout of a site, matching
 * each layout to a backup entry through its "layoutId" type setting. importPreferences reads the
 * file, decides where its settings come from, then walks public layouts and then private ones, and
 * hands each matched layout to importPreferencesLayout. That method creates or updates one
 * layout-owned portlet preference row for each portlet entry and can add resource permissions for
 * it. A layout with no backup entry is recorded in the shared ImportsUtil.importErrors list. Both
 * loops stop early once PortletPreferencesUtil.isImporting reports false for the request.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.model.ImportError;

import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Portlet;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortalPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.ResourcePermissionLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.PortletPreferences;

public class PreferencesUtil {	
	
	private static Log _log = LogFactoryUtil.getLog(PreferencesUtil.class);
	
	/**
	 * Reads the backup at the file path given in backup; its top-level "preferences" object maps a
	 * layoutId to that layout's portlet entries. Only IOException and JSONException are caught and
	 * logged here, so other runtime failures reach the caller.
	 */
	public static void importPreferences(final long companyId, 
			final long groupId, final long guestRoleId, final String backup,
			final ActionRequest actionRequest) {
		try {
			String fileJson = backup;
			String jsonContent = new String(FileUtil.getBytes(new File(fileJson)));
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
			JSONObject preferences = jsonObject.getJSONObject("preferences");
			
			// Settings are read from the portlet's own preferences when "scopePreferences" is true
			// there, and otherwise from the company-wide portal preferences;
			// importPreferencesLayout repeats this same choice for each layout.
			PortletPreferences portletPreferences = actionRequest.getPreferences();
			boolean scopePreferences = GetterUtil.getBoolean(portletPreferences.getValue(
					"scopePreferences", "false"));
			
			if( !scopePreferences ) {
				portletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(companyId, PortletKeys.PREFS_OWNER_TYPE_COMPANY);
			}
			
			// A comma-separated list of layout styles whose layouts are left untouched; an empty
			// setting splits to an empty array and excludes nothing.
			String[] noUpdatePreferencesByLayoutStyles = StringUtil.split(
					portletPreferences.getValue(
							"noUpdatePreferencesByLayoutStyles", ""));
			
			// Request parameters that limit a trial run to matching layouts; a test id of 0, the
			// ParamUtil default, means that criterion is ignored.
			boolean testPreferences = ParamUtil.getBoolean(actionRequest, "testPreferences");
			String testFriendlyURL = ParamUtil.getString(actionRequest, "testFriendlyURL");
			long testPlid = ParamUtil.getLong(actionRequest, "testPlid");
			long testLayoutId = ParamUtil.getLong(actionRequest, "testLayoutId");
			long testParentLayoutId = ParamUtil.getLong(actionRequest, "testParentLayoutId");
			
			if (_log.isTraceEnabled()) {
				_log.trace("testPreferences: "+ testPreferences);
				_log.trace("testFriendlyURL: "+ testFriendlyURL);
				_log.trace("testPlid: "+ testPlid);
				_log.trace("testLayoutId: "+ testLayoutId);
				_log.trace("testParentLayoutId: "+ testParentLayoutId);
			}
						
			List<Layout> publicLayouts = LayoutLocalServiceUtil.getLayouts(groupId, false);
			/** PUBLIC LAYOUTS */
			int total = publicLayouts.size();
			// Progress counter for log messages; it only grows for layouts found in the backup, so
			// the last value shown can stay below total.
			int count = 1;
			for( Layout layout : publicLayouts ) {
				
				String layoutStyle = layout.getTypeSettingsProperty("layoutStyle");
				if (!PortletPreferencesUtil.isImporting(actionRequest)) {
					break;
				}
				// With && binding tighter than ||, a layout is skipped when test mode is on and it
				// fails any test criterion that was given, when its friendly URL starts with
				// "/sample", or when its layoutStyle is in the excluded list; for example, with
				// testPlid 10 a layout with plid 11 is skipped. These filters apply only to public
				// layouts.
				if (testPreferences 
						&& (Validator.isNotNull(testFriendlyURL) && !Objects.equals(layout.getFriendlyURL(), testFriendlyURL)
								 ||	Validator.isNotNull(testPlid) && !Objects.equals(layout.getPlid(), testPlid) 
								 || Validator.isNotNull(testLayoutId) && !Objects.equals(layout.getLayoutId(), testLayoutId)
								 || Validator.isNotNull(testParentLayoutId) && !Objects.equals(layout.getParentLayoutId(), testParentLayoutId)
								)
						|| StringUtil.startsWith(layout.getFriendlyURL(), "/sample")
						|| Validator.isNotNull(noUpdatePreferencesByLayoutStyles) && ArrayUtil.contains(noUpdatePreferencesByLayoutStyles, layoutStyle)
				) {
					continue;
				}
				
				// The backup is keyed by this type setting rather than by plid, so a layout
				// without it cannot be matched and is reported as not found.
				String layoutId = layout.getTypeSettingsProperty("layoutId");
				if( Validator.isNotNull( layoutId) && preferences.has(layoutId) ) {
					JSONObject layoutPreferences = preferences.getJSONObject(layoutId);
					importPreferencesLayout(layout, layoutPreferences, count++, total, guestRoleId, actionRequest);
				} else {
					String message = "Layout " + layout.getFriendlyURL() + " NO encontrado";
					ImportError importError = new ImportError(ImportError.NOT_FOUND, com.liferay.portal.kernel.model.PortletPreferences.class.getName(), message);
					// Errors go into a static list shared with ImportsUtil, so they build up
					// across calls until that list is cleared elsewhere.
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
			
			List<Layout> privateLayouts = LayoutLocalServiceUtil.getLayouts(groupId, true);
			/** PRIVATE LAYOUTS */
			total = privateLayouts.size();
			count = 1;
			// Private layouts pass through the same matching as public ones, but without the test,
			// "/sample" or layout style filters.
			for( Layout layout : privateLayouts ) {
				
				if (!PortletPreferencesUtil.isImporting(actionRequest)) {
					break;
				}
				
				String layoutId = layout.getTypeSettingsProperty("layoutId");
				if( Validator.isNotNull( layoutId ) && preferences.has(layoutId) ) {
					JSONObject layoutPreferences = preferences.getJSONObject(layoutId);
					importPreferencesLayout(layout, layoutPreferences, count++, total, guestRoleId, actionRequest);
				} else {
					String message = "Layout " + layout.getFriendlyURL() + " NO encontrado";
					ImportError importError = new ImportError(ImportError.NOT_FOUND, com.liferay.portal.kernel.model.PortletPreferences.class.getName(), message);
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
			
		} catch (IOException | JSONException e) {
			_log.error(e);
		}
	}
	
	/**
	 * Applies one layout's backup entries: each key names a portlet, and its object gives
	 * "preferences" XML and a "permissions" flag. A row is written only when the XML is not the
	 * empty element and the resolved portlet id is present in the layout's type settings or is one
	 * of the embedded template portlets. Any exception ends the loop and is logged, so the keys
	 * after a failing one are not applied.
	 */
	private static void importPreferencesLayout(final Layout layout, 
			final JSONObject layoutPreferences, final int count, final int total,
			final long roleId, final ActionRequest actionRequest) {
		_log.trace("importPreferencesLayout");
		final long companyId = layout.getCompanyId();
		// Preferences are stored with owner id 0 and layout owner type, tied to the layout by
		// plid.
		long ownerId = 0;
		int ownerType = PortletKeys.PREFS_OWNER_TYPE_LAYOUT;
		long plid = layout.getPlid();
		// The template key starts out equal to the layout's own plid and owner, so the fallback
		// lookup and the template branch below use these same values.
		long templatePreferencePlid = plid;
		long templateOwnerId  = ownerId;
		String layoutId = layout.getTypeSettingsProperty("layoutId");
		PortletPreferences scopePortletPreferences = actionRequest.getPreferences();
		boolean scopePreferences = GetterUtil.getBoolean(scopePortletPreferences.getValue(
				"scopePreferences", "false"));
		
		if( !scopePreferences ) {
			scopePortletPreferences = PortalPreferencesLocalServiceUtil.getPreferences(layout.getCompanyId(), PortletKeys.PREFS_OWNER_TYPE_COMPANY);
		}
		
		String typeSettings = layout.getTypeSettings();
		_log.debug("Importando preferencias [Layout]: {friendlyURL: " + layout.getFriendlyURL() + ", plid: " + plid + ", layoutId: " + layoutId + "} (" + count + " de "+ total + ")");
		try {
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			// Portlet names that count as present even when their id does not appear in the
			// layout's type settings.
			String[] embedTemplatePortlets = {"webcontentportlet_WAR_webcontentsportlet", "56"};
		    Iterator<String> keys = layoutPreferences.keys();
		    while( keys.hasNext() ){
		        String key = keys.next();		        		        
		        
		        JSONObject portletConfig = layoutPreferences.getJSONObject(key);
		        boolean permissions = portletConfig.getBoolean("permissions");
		        String xml = portletConfig.getString("preferences");
		        String portletKey = key;
		        String portletName = PortletUtil.getPortletName(key);
		        String portletId = PortletUtil.getPortletId7(key);
		        String portletIdName = PortletUtil.getPortletName(portletId);
		        // Entries of this calendar event search portlet are written under the asset search
		        // instance portlet id instead.
		        if( Objects.equals(portletName, "caleventsearch_WAR_caleventportlet") ) {
		        	portletId = "as_asac_asset_search_AssetSearchInstancePortlet";
		        }
		        if( _log.isTraceEnabled() ) {
		        	_log.trace("portlet61: "+ portletName + ", portletId61: "+ portletKey + ", portlet71: "+ portletIdName + ", portletId7: "+ portletId);
		        }
		        
				boolean hasPortletPreferences = !Objects.equals(xml, "<portlet-preferences />");
				boolean hasPortletPreferencesSupported = Validator.isNotNull(portletId);
		        // A plain substring test on the raw type settings text, so an id that is a prefix
		        // of another portlet's id also matches.
		        boolean hasPortletPreferencesInLayoutTypeSettings = typeSettings.indexOf(portletId) > -1;
		        boolean hasPortletPreferencesInTemplate = ArrayUtil.contains(embedTemplatePortlets, portletName);
		        
				boolean condition = hasPortletPreferences && hasPortletPreferencesSupported &&
						(hasPortletPreferencesInLayoutTypeSettings || hasPortletPreferencesInTemplate);
				/** El portlet de calendario puede estar en el layout como CalendarNavigation */
		        if( !condition ) {
		        	// A calendar suite entry can instead match the calendar navigation portlet:
		        	// the id is rewritten by swapping that part of the name, and if the rewritten
		        	// id is in the type settings the entry is applied to it.
		        	String portletCalendarNavigation = Objects.equals( portletIdName, "as_asac_calendar_suite_CalendarSuitePortlet" ) ?
		        			StringUtil.replace(portletId, "as_asac_calendar_suite_CalendarSuitePortlet", "as_asac_calendar_suite_CalendarNavigation") : "";
		        			
		        	if( Validator.isNotNull(portletCalendarNavigation) && typeSettings.indexOf(portletCalendarNavigation) > -1) {
		        		condition = true;
		        		hasPortletPreferencesInLayoutTypeSettings = true;
		        		portletId = portletCalendarNavigation;
		        	}
		        }
		        
		        if( _log.isTraceEnabled() ) {
		        	_log.trace("hasPortletPreferences: "+ hasPortletPreferences);
		        	_log.trace("hasPortletPreferencesSupported: "+ hasPortletPreferencesSupported);
		        	_log.trace("hasPortletPreferencesInLayoutTypeSettings: "+ hasPortletPreferencesInLayoutTypeSettings);
		        	_log.trace("hasPortletPreferencesInTemplate: "+ hasPortletPreferencesInTemplate);
		        	_log.trace("condition: "+ condition);
		        }
		        // When condition is true, at least one of the type-settings or template flags is
		        // true, so a missing row is always created by one of the two branches below.
		        if( condition ) {
		        	com.liferay.portal.kernel.model.PortletPreferences portletPreferences = PortletPreferencesLocalServiceUtil.fetchPortletPreferences(
		        	    ownerId, ownerType, plid, portletId);
		        	
					// Falls back to the template key; with both keys initialised to the same
					// values this repeats the first lookup.
					if( Validator.isNull(portletPreferences) ) {
						portletPreferences = PortletPreferencesLocalServiceUtil.fetchPortletPreferences(
			        	    templateOwnerId, ownerType, templatePreferencePlid, portletId);
					}
					
					// The stored XML is produced by PortletPreferencesUtil.buildPreferences from
					// the backup XML, the layout and the settings chosen above.
					String preferences = PortletPreferencesUtil.buildPreferences(layout, layoutId, portletName, portletKey, portletId, xml, scopePortletPreferences, serviceContext);					
					if( Validator.isNotNull(portletPreferences) ) {
						_log.debug("Importando preferencias [UPDATE]: {plid: "+ layout.getPlid() + ", friendlyURL: " + layout.getFriendlyURL() + ", layoutId: " + layoutId + ", portletPreferencesId: " + portletPreferences.getPortletPreferencesId() + ", portlet61: "+ portletName + ", portletId61: "+ portletKey + ", portletId7: "+ portletId + "}");
						PortletPreferencesLocalServiceUtil.updatePreferences(
								portletPreferences.getOwnerId(), portletPreferences.getOwnerType(),
								portletPreferences.getPlid(), portletPreferences.getPortletId(), 
								preferences);

					} else {
						
						if( _log.isTraceEnabled() ) {
							_log.trace("EmbeddedPortlets");
							for( Portlet p : layout.getEmbeddedPortlets() ) {
								_log.trace(p.getPortletName());
							}
						}
						
						// Looked up by id and passed to addPortletPreferences, which takes the
						// portlet object when creating the row.
						Portlet portletObj = PortletLocalServiceUtil.fetchPortletById(companyId, portletId);
						
						if( hasPortletPreferencesInLayoutTypeSettings ) {
							_log.debug("Importando preferencias [NEW]: {plid: "+ plid + ", friendlyURL: " + layout.getFriendlyURL() + ", layoutId: " + layoutId + ", portletId61: "+ portletKey + ", portletId7: "+ portletId + "} (" + count + " de "+ total + ")");
							// The row is created with empty preferences and then overwritten with
							// the built XML in a second call.
							portletPreferences = PortletPreferencesLocalServiceUtil.addPortletPreferences(
									companyId, ownerId, ownerType, plid, portletId, portletObj,
									"<portlet-preferences />");
							PortletPreferencesLocalServiceUtil.updatePreferences(
					        		portletPreferences.getOwnerId(), portletPreferences.getOwnerType(),
									portletPreferences.getPlid(), portletPreferences.getPortletId(), 
									preferences);
							
						} else if( hasPortletPreferencesInTemplate ) {
							_log.debug("Importando preferencias [NEW]: {plid: "+ plid + ", friendlyURL: " + layout.getFriendlyURL() + ", layoutId: " + layoutId + ", portletId61: "+ portletKey + ", portletId7: "+ portletId + "} (" + count + " de "+ total + ")");
							portletPreferences = PortletPreferencesLocalServiceUtil.addPortletPreferences(
									companyId, templateOwnerId, ownerType, templatePreferencePlid, portletId, portletObj,
									"<portlet-preferences />");
							PortletPreferencesLocalServiceUtil.updatePreferences(
					        		portletPreferences.getOwnerId(), portletPreferences.getOwnerType(),
									portletPreferences.getPlid(), portletPreferences.getPortletId(), 
									preferences);
						}
					}
					
					/** AGREGAR PERMISOS */
					long userId = serviceContext.getUserId();
					long groupId = layout.getGroupId();
					String actionId = "VIEW";
					int scope = 4;
					// Resource key of a portlet placed on a layout: for plid 1234 and portlet id
					// "56" this gives "1234_LAYOUT_56".
					String primKey = layout.getPlid() + "_LAYOUT_" + portletId;
					
					String name = PortletUtil.getPortletName(portletId);
					
					_log.trace("friendlyURL: "+ layout.getFriendlyURL() +", permissions: "+ permissions);
					// Permissions are added only when the backup entry's flag is false, with group
					// permissions on and guest permissions off in the service context; actionId,
					// scope and roleId are only logged.
					if( !permissions ) {
						boolean portletActions = true;
						boolean addGroupPermissions = true;
						boolean addGuestPermissions = false;
						
						serviceContext.setAddGroupPermissions(true);
						serviceContext.setAddGuestPermissions(false);
						
						if( _log.isTraceEnabled() ) {
							_log.trace("name: "+ name);
							_log.trace("primKey: "+ primKey);
							_log.trace("actionId: "+ actionId);
							_log.trace("roleId: "+ roleId);
							_log.trace("scope: "+ scope);
						}
						
						// A permission failure is logged and does not stop the remaining portlets
						// of the layout.
						try {
							ResourcePermissionLocalServiceUtil.addResourcePermissions(companyId, groupId, userId,
									name, primKey, portletActions, serviceContext);
						} catch (Exception e) {
							_log.error(e);
						}
					}
			        
		        } else {
		        	_log.debug("Importando preferencias [-]: {plid: "+ layout.getPlid() + ", friendlyURL: " + layout.getFriendlyURL() + ", layoutId: " + layoutId + ", portletId61: "+ portletKey + ", portletId7: "+ portletId + "}");
		        }
		    }
		} catch (Exception e) {
			_log.error(e);
		}
	}
	
	/**
	 * Returns preference rows whose portletId contains the given text, since it is wrapped in %
	 * for LIKE. A plid of 0 drops the layout restriction and searches all layouts. On
	 * SystemException the error is logged and null is returned, not an empty list.
	 */
	public static List<com.liferay.portal.kernel.model.PortletPreferences> getPortletPreferencesByPortletId(final long plid, final String portletId) {
		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(com.liferay.portal.kernel.model.PortletPreferences.class, PortalClassLoaderUtil.getClassLoader());

		if (plid != 0) {
			dynamicQuery.add(RestrictionsFactoryUtil.eq("plid", plid));
		}
		dynamicQuery.add(RestrictionsFactoryUtil.like("portletId", "%" + portletId + "%"));
		List<com.liferay.portal.kernel.model.PortletPreferences> results = null;
		try {
			results = PortletPreferencesLocalServiceUtil.dynamicQuery(dynamicQuery);
		} catch (SystemException e) {
			_log.error(e);
		}
		return results;
	}
}
