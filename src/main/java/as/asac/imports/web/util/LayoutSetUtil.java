/*
 * Applies a site backup to one of a group's layout sets, public or private. importLayoutSet reads
 * a JSON file under the backup folder, sets the theme, colour scheme and CSS, and may upload a
 * logo. It then looks up a favicon document and a bundled banner image, and writes these together
 * with theme settings from portlet preferences into the layout set's settings string.
 * importLayoutSetFavicon is a narrower pass that only stores an existing favicon.ico document's
 * UUID in the current settings. Both write nothing when the layout set is missing, and both log
 * errors rather than throw them.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;
import as.asac.imports.web.portlet.ImportsWebPortlet;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutSetLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.FriendlyURLNormalizerUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.InputStream;
import java.util.Objects;

import javax.portlet.PortletPreferences;

public class LayoutSetUtil {
	
	private static Log _log = LogFactoryUtil.getLog(LayoutSetUtil.class);

	
	/**
	 * Stores the UUID of the document titled favicon.ico in root folder 0 of the group under the
	 * settings key favicon, keeping the layout set's other stored settings.
	 */
	public static void importLayoutSetFavicon(long groupId, boolean privateLayout,
			long folderId, String name) {
		
		LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);
		
		DLFileEntry dlFileEntryFavicon = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, 0, "favicon.ico");
		
		// Nothing is written unless both the layout set and the favicon document exist.
		if (Validator.isNotNull(layoutSet) && 
				(Validator.isNotNull(dlFileEntryFavicon))) {
			
			try {
				
				String settings = layoutSet.getSettings();
				
				UnicodeProperties unicodeProperties = new UnicodeProperties();
				
				// fastLoad parses the stored key=value settings so existing keys survive; the
				// favicon entry replaces any earlier one.
				if (Validator.isNotNull(settings)) {
					unicodeProperties.fastLoad(settings);
				}

				if (Validator.isNotNull(dlFileEntryFavicon)) {
					unicodeProperties.put("favicon", dlFileEntryFavicon.getUuid());
				}
				
				// The whole property set is serialized and replaces the stored settings string.
				LayoutSetLocalServiceUtil.updateSettings(groupId, privateLayout, unicodeProperties.toString());
			} 
			catch (PortalException e) {
				_log.error(e);
			}
		}
	}
	
	/**
	 * Rebuilds one layout set, chosen by privateLayout, from the backup. backupFolder is a base
	 * path: logo files are looked up under it plus the public icon folder constant, while the JSON
	 * is read from it plus the site constant. The settings written at the end start from the
	 * backup's settings string, not the layout set's current one. Any exception stops the import
	 * at that point and is only logged.
	 */
	public static void importLayoutSet(long userId, long groupId, 
			String backupFolder, String defaultThemeId, String defaultColorSchemeId, String[] themeSettingsConfigIndexes,
			boolean privateLayout, boolean enabledImportLayoutSetCSS, boolean enabledImportLayoutSetJS, 
			ServiceContext serviceContext, PortletPreferences portletPreferences) {

		try {
			
			String layoutPublicLogoPath = 
					backupFolder + ImportsWebPortletKeys.IMPORT_LAYOUTS_ICON_PUBLIC_FOLDER;
			
			// The logo path above must be built before this reassignment, because it needs the
			// original base path.
			backupFolder = backupFolder + ImportsWebPortletKeys.IMPORT_SITE;
			
			Group scopeGroup = GroupLocalServiceUtil.fetchGroup(groupId);
			
			// Load site backup

			String layoutsJson = backupFolder;
			String jsonContent = new String(FileUtil.getBytes(new File(layoutsJson)));

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(jsonContent);
			
			// Expected shape: a layoutSet object holding public and private objects, each with
			// logo, logoId, themeId, css, colorSchemeId and settings.
			JSONObject layoutSetJsonObject = 
					jsonObject.getJSONObject("layoutSet").
					getJSONObject(privateLayout ? "private" : "public");
			
			boolean logo = layoutSetJsonObject.getBoolean("logo");
			long logoId = layoutSetJsonObject.getLong("logoId");
			String themeId = layoutSetJsonObject.getString("themeId");
			String css = layoutSetJsonObject.getString("css");
			String colorSchemeId = layoutSetJsonObject.getString("colorSchemeId");
			String settings = layoutSetJsonObject.getString("settings");
			
			// Never changed below, so showSiteName is always stored as false.
			boolean showSiteName = false;
			
			if (_log.isTraceEnabled()) {
				_log.trace("logo: " + logo);
				_log.trace("logoId: " + logoId);
				_log.trace("themeId: " + themeId);
				_log.trace("css: " + css);
				_log.trace("colorSchemeId: " + colorSchemeId);
				_log.trace("settings: " + settings);
				_log.trace("defaultThemeId: " + defaultThemeId);
				_log.trace("defaultColorSchemeId: " + defaultColorSchemeId);
				_log.trace("themeSettingsConfigIndexes: " + StringUtil.merge(themeSettingsConfigIndexes));
			}
			
			if (Objects.equals(themeId, "classic")) {
				themeId = "classic_WAR_classictheme";
			}
			
			// Configuration Look and Feel
			
			LayoutSet layoutSet = LayoutSetLocalServiceUtil.fetchLayoutSet(groupId, privateLayout);
			
			if (Validator.isNotNull(layoutSet)) {
				
				// With CSS import disabled, the backup's CSS is not applied and an empty string is
				// passed instead.
				if (enabledImportLayoutSetCSS != true) {
					css = "";
				}
				
				// Both defaults must be non-empty to override; if only one is set, the backup's
				// theme and colour scheme are used together.
				if (Validator.isNotNull(defaultThemeId) && 
					Validator.isNotNull(defaultColorSchemeId)) {
					LayoutSetLocalServiceUtil.updateLookAndFeel(
							groupId, privateLayout, defaultThemeId, defaultColorSchemeId, css);					
				}
				else {
					LayoutSetLocalServiceUtil.updateLookAndFeel(
							groupId, privateLayout, themeId, colorSchemeId, css);
				}
				
				DLFileEntry dlFileEntryLogo = null;
				DLFileEntry dlFileEntryFavicon = null;
				DLFileEntry dlFileEntryBanner = null;
				
				if (logo) {
					
					// Add PublicLogo to LayoutSet Logo
					
					String layoutPublicLogo = 
							layoutPublicLogoPath + ImportsWebPortletKeys.SEPARATOR + logoId;
					
					File publicLogo = new File(layoutPublicLogo);
					
					// The logo is applied only if the path names a regular file with content; for
					// example, logoId 1234 resolves to the icon folder path, the separator, then
					// 1234.
					if ((Validator.isNotNull(publicLogo)) &&
							(publicLogo.length() > 0) &&
							(publicLogo.isFile())) {
							
						LayoutSetLocalServiceUtil.updateLogo(groupId, privateLayout, logo, publicLogo);
					}
					
					// Create Logo
					
					long folderId = 0;
					String changeLog = "";
					// The document is titled with the logo file's name, which is the logoId, and
					// an existing document with that title in root folder 0 is reused instead of
					// uploaded again.
					String sourceFileName = 
							(privateLayout ? "private" : "public") + "-layout.png";
					String name = publicLogo.getName();
					String title = publicLogo.getName();
					String description = "";
					long repositoryId = groupId;
					String mimeType = MimeTypesUtil.getContentType(publicLogo);
					
					dlFileEntryLogo = 
							DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, folderId, title);
					
					if (Validator.isNull(dlFileEntryLogo)) {
						
						if (_log.isTraceEnabled()) {			
							_log.trace("sourceFileName: " + sourceFileName);
							_log.trace("name: " + name);
							_log.trace("title: " + title);					
						}
	
						// This flag is set on the caller's serviceContext, so it also applies to
						// the banner upload below.
						serviceContext.setAddGuestPermissions(true);
						
						FileEntry fileEntry =
								DLFileEntryUtil.createDLFileEntry(userId, repositoryId, 
									folderId, sourceFileName, mimeType, name, title,
									description, changeLog, publicLogo, serviceContext);
						
						dlFileEntryLogo =
								DLFileEntryLocalServiceUtil.fetchDLFileEntry(
										fileEntry.getFileEntryId());
					}
				}
				
					
				// Add Favicon to LayoutSet
				
				dlFileEntryFavicon =
						DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, 0, "favicon.ico");
				
				// Add LayoutSet Settings
				
				UnicodeProperties unicodeProperties = new UnicodeProperties();
				
				// Backup settings seed the properties; without them the set starts empty.
				if (Validator.isNotNull(settings)) {
					unicodeProperties.fastLoad(settings);
				}
				
				if (enabledImportLayoutSetJS != true) {
					// Removing the javascript key drops the backup's custom JavaScript from the
					// settings written at the end.
					unicodeProperties.remove("javascript");
				}

				scopeGroup = GroupLocalServiceUtil.fetchGroup(groupId);				
				
				String extension = ".jpg";
				// Each call strips its prefix from the result of the previous call. If a prefix
				// is missing, the name is kept as it is.
				String groupName = scopeGroup.getDescriptiveName();
				// For example, the descriptive name Ayuntamiento de Villa Alta becomes Villa Alta,
				// normalize turns it into a friendly URL form such as villa-alta, and the key
				// becomes villa-alta.jpg.
				groupName = 
						Objects.toString(StringUtil.extractLast(groupName, 
								"Ayuntamiento de "), groupName);
				groupName = 
						Objects.toString(StringUtil.extractLast(groupName, 
								"Mancomunidad de "), groupName);
				groupName = 
						Objects.toString(StringUtil.extractLast(groupName, 
								"Comunidad de "), groupName);
				groupName = FriendlyURLNormalizerUtil.normalize(groupName);
				String key = groupName + extension;
				
				// The banner is read as a classpath resource under banners/ through the portlet
				// class's loader; the stream is null when no such resource exists.
				InputStream inputStream = 
						ImportsWebPortlet.class.getClassLoader().
						getResourceAsStream("banners/" + key);
				
				// Second attempt with the upper-cased name, for example VILLA-ALTA.jpg.
				if (Validator.isNull(inputStream)) {
					groupName = StringUtil.toUpperCase(groupName);
					key = groupName + extension;
					
					inputStream = 
							ImportsWebPortlet.class.getClassLoader().
							getResourceAsStream("banners/" + key);
				}
				
				if (_log.isTraceEnabled()) {
					_log.trace("groupName: " + groupName);
					_log.trace("key: " + key);
					_log.trace("inputStream: " );
				}
				
				if (Validator.isNotNull(inputStream)) {
				
					// Create Banner
					
					long folderId = 0;
					String changeLog = "";
					String sourceFileName = 
							(privateLayout ? "private" : "public") + "-banner.png";
					String name = "Escudo.jpg";
					String title = "Escudo.jpg";
					String description = "";
					long repositoryId = groupId;
					// The MIME type comes from the resource key's .jpg extension, not from the
					// .png source file name.
					String mimeType = MimeTypesUtil.getContentType(key);
					
					try {
					
						// Any existing Escudo.jpg document in root folder 0 is deleted so the
						// bundled banner replaces it; exceptions here are swallowed and the upload
						// below still runs.
						dlFileEntryBanner = 
								DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, folderId, title);
						
						if (Validator.isNotNull(dlFileEntryBanner)) {
							DLFileEntryLocalServiceUtil.deleteDLFileEntry(
									dlFileEntryBanner.getFileEntryId());
							
							dlFileEntryBanner = null;
						}
					}
					catch (Exception e) {
					}
					
					if (_log.isTraceEnabled()) {			
						_log.trace("sourceFileName: " + sourceFileName);
						_log.trace("name: " + name);
						_log.trace("title: " + title);					
					}
	
					serviceContext.setAddGuestPermissions(true);
					
					// The stream is copied to a temporary file because the upload helper takes a
					// File.
					FileEntry fileEntry =
							DLFileEntryUtil.createDLFileEntry(userId, repositoryId, 
								folderId, sourceFileName, mimeType, name, title,
								description, changeLog, 
								FileUtil.createTempFile(inputStream), serviceContext);
					
					dlFileEntryBanner =
							DLFileEntryLocalServiceUtil.fetchDLFileEntry(
									fileEntry.getFileEntryId());
				}								
				
				// When no banner resource was found, any banner key carried over from the backup
				// settings is kept.
				if (Validator.isNotNull(dlFileEntryBanner)) {
					unicodeProperties.put("banner", dlFileEntryBanner.getUuid());
				}
				
				// The favicon is only looked up as favicon.ico in root folder 0; this method never
				// creates it.
				if (Validator.isNotNull(dlFileEntryFavicon)) {
					unicodeProperties.put("favicon", dlFileEntryFavicon.getUuid());
				}
				
				unicodeProperties.put("showSiteName", String.valueOf(showSiteName));
				
				if (Validator.isNotNull(themeSettingsConfigIndexes)) {
								
					// The key and value come from the preferences "themeSettingKeyN" and
					// "themeSettingValueN" for each index N of themeSettingsConfigIndexes.
					for (int i = 0; i < themeSettingsConfigIndexes.length; i++) {							
						
						_log.trace("themeSettingsConfigIndexes: [" + i + "]");
							
						String themeSettingKey = 
								portletPreferences.getValue("themeSettingKey" + themeSettingsConfigIndexes[i], "");
					
						String themeSettingValue = 
								portletPreferences.getValue("themeSettingValue" + themeSettingsConfigIndexes[i], "");
						
						_log.trace("themeSettingsConfigIndex : " + "{themeSettingKey: " + themeSettingKey + ", "
								+ "themeSettingValue: " + themeSettingValue + "}");
						
						
						// Empty keys are skipped; other keys get the lfr-theme:regular: prefix, so
						// key showFooter with value true is stored as
						// lfr-theme:regular:showFooter=true, overwriting the same key from the
						// backup.
						if (Validator.isNotNull(themeSettingKey)) {	
							themeSettingKey = "lfr-theme:regular:" + themeSettingKey;
							
							unicodeProperties.put(themeSettingKey, themeSettingValue);
						}						
					}
				}				

				// Replaces the layout set's whole settings string with the merged properties.
				LayoutSetLocalServiceUtil.updateSettings(
						groupId, privateLayout, unicodeProperties.toString());
			}					
		}
		catch (Exception e) {
			_log.error(e);
		}
	}
	
}
