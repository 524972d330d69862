package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.GroupConstants;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

/**
 * Sites from a backup's site.json. Its "group" object (the file itself when it has none) holds
 * the 6.x group: groupId, parentGroupId, name, description, friendlyURL, type, manualMembership,
 * membershipRestriction, active and typeSettings. Each created site is recorded in the registry
 * of the company group (old groupId to new), which is how parents are found.
 */
public class GroupUtil {

	private static Log _log = LogFactoryUtil.getLog(GroupUtil.class);

	/**
	 * Returns the site for the backup, creating it when no site was recorded for its old groupId
	 * and none has its friendly URL, so it may be called again for the same backup.
	 */
	public static long buildGroup(long companyId, long userId, String siteJsonPath, ServiceContext serviceContext)
		throws IOException, PortalException {

		JSONObject jsonObject = _read(siteJsonPath);
		String oldGroupId = jsonObject.getString("groupId");
		// A site already recorded for the old groupId is returned without adding another registry
		// entry.
		Group group = _fetchGroup(companyId, oldGroupId);
		if (group != null) {
			return group.getGroupId();
		}

		String friendlyURL = jsonObject.getString("friendlyURL");
		// An existing site with the same friendly URL, or else the same name, is adopted instead
		// of created. It is still recorded below, so later lookups by old groupId find it.
		group = GroupLocalServiceUtil.fetchFriendlyURLGroup(companyId, friendlyURL);
		if (group == null) {
			group = GroupLocalServiceUtil.fetchGroup(companyId, jsonObject.getString("name"));
		}
		if (group == null) {
			_log.debug("Creando sitio: " + jsonObject.getString("name"));
			// The site is created at top level. The parent is set afterwards by setParentGroup,
			// once both sites exist. type, manualMembership, membershipRestriction and active take
			// these defaults when the JSON lacks them.
			group = GroupLocalServiceUtil.addGroup(
				userId, GroupConstants.DEFAULT_PARENT_GROUP_ID, null, 0, GroupConstants.DEFAULT_LIVE_GROUP_ID,
				Collections.singletonMap(LocaleUtil.getDefault(), jsonObject.getString("name")),
				Collections.singletonMap(LocaleUtil.getDefault(), jsonObject.getString("description")),
				jsonObject.getInt("type", GroupConstants.TYPE_SITE_OPEN), jsonObject.getBoolean("manualMembership", true),
				jsonObject.getInt("membershipRestriction", GroupConstants.DEFAULT_MEMBERSHIP_RESTRICTION), friendlyURL,
				true, jsonObject.getBoolean("active", true), serviceContext);
		}

		// This is only reached when the registry had no entry, whether the site was found or
		// created. Entries are kept in the company group so every site of the backup can find
		// them.
		RegistryEntryLocalServiceUtil.addRegistryEntry(
			GroupLocalServiceUtil.getCompanyGroup(companyId).getGroupId(), oldGroupId, String.valueOf(group.getGroupId()),
			group.getGroupId(), group.getUuid(), Group.class.getName(), serviceContext);

		return group.getGroupId();
	}

	/**
	 * Merges the backup's typeSettings into the site's, leaving out staging settings and role and
	 * team ids of the old portal.
	 */
	public static void importGroup(long groupId, String siteJsonPath) {
		try {
			UnicodeProperties backupTypeSettings = new UnicodeProperties(true);
			backupTypeSettings.fastLoad(_read(siteJsonPath).getString("typeSettings"));
			UnicodeProperties typeSettings = new UnicodeProperties(true);
			typeSettings.fastLoad(GroupLocalServiceUtil.getGroup(groupId).getTypeSettings());
			for (String key : backupTypeSettings.keySet()) {
				// The whole key must match. Any key starting with staged, branching, remote or
				// default- keeps the site's current value, if it has one.
				if (!key.matches("(staged|branching|remote|default-).*")) {
					typeSettings.setProperty(key, backupTypeSettings.getProperty(key));
				}
			}
			GroupLocalServiceUtil.updateGroup(groupId, typeSettings.toString());
		}
		catch (Exception e) {
			ImportError importError = new ImportError(ImportError.ERROR, Group.class.getName(), "{groupId: " + groupId + "}", e.getMessage());
			ImportsUtil.importErrors.add(importError);
			_log.error(importError, e);
		}
	}

	/**
	 * Places the backup's site under the site created for its old parentGroupId, if any.
	 */
	public static void setParentGroup(long companyId, String siteJsonPath) throws IOException, PortalException {
		JSONObject jsonObject = _read(siteJsonPath);
		Group group = _fetchGroup(companyId, jsonObject.getString("groupId"));
		Group parentGroup = _fetchGroup(companyId, jsonObject.getString("parentGroupId"));
		// Nothing happens unless both the site and its old parent were recorded by buildGroup.
		// Call this after every site of the backup is built.
		if ((group != null) && (parentGroup != null)) {
			setParentGroup(parentGroup.getGroupId(), group.getGroupId());
		}
	}

	public static void setParentGroup(long parentGroupId, long groupId) throws PortalException {
		Group group = GroupLocalServiceUtil.getGroup(groupId);
		// No update when the site is already under that parent, or when it would become its own
		// parent.
		if ((group.getParentGroupId() != parentGroupId) && (parentGroupId != groupId)) {
			GroupLocalServiceUtil.updateGroup(
				groupId, parentGroupId, group.getNameMap(), group.getDescriptionMap(), group.getType(),
				group.isManualMembership(), group.getMembershipRestriction(), group.getFriendlyURL(),
				group.isInheritContent(), group.isActive(), null);
		}
	}

	private static Group _fetchGroup(long companyId, String oldGroupId) throws PortalException {
		RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
			GroupLocalServiceUtil.getCompanyGroup(companyId).getGroupId(), oldGroupId, Group.class.getName());
		return registryEntry == null ? null : GroupLocalServiceUtil.fetchGroup(registryEntry.getRegistryEntryClassPK());
	}

	private static JSONObject _read(String siteJsonPath) throws IOException, PortalException {
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject(new String(FileUtil.getBytes(new File(siteJsonPath))));
		// The "group" wrapper is optional. Without it the file's top-level object is read as the
		// group.
		return jsonObject.has("group") ? jsonObject.getJSONObject("group") : jsonObject;
	}

}
