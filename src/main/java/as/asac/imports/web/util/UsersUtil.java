/*
 * Imports users from an uploaded JSON export into the current company and scope, then role
 * assignments for users imported earlier. The request-based importUsers reads the form options and
 * the file, then passes one array of records to the core importUsers with email matching on. For
 * each record, getUserByJSONObject builds an unsaved User and addUser creates it in the portal.
 * New users are recorded through RegistryEntryLocalServiceUtil, which maps source ids to
 * destination ids. importUsersRoles resolves users and roles only through those registry entries,
 * so it must run after the users are imported. Per-record failures go to the shared
 * ImportsUtil.importErrors list.
 */
package as.asac.imports.web.util;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.model.UserGroupRole;
import com.liferay.portal.kernel.search.ParseException;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactoryUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.service.UserGroupRoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.service.persistence.UserUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

import org.apache.commons.io.FileUtils;

public class UsersUtil {
	
	private static Log _log = LogFactoryUtil.getLog(UsersUtil.class);

	/**
	 * Entry point for the portlet action. Any failure before or during the call into the core
	 * importUsers (a bad date pattern, an unreadable file, malformed JSON) is only logged, and the
	 * action returns normally.
	 */
	public static void importUsers(ActionRequest actionRequest, ActionResponse actionResponse) {
		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute("LIFERAY_SHARED_THEME_DISPLAY");
		long companyId = themeDisplay.getCompanyId();
		long groupId = themeDisplay.getScopeGroupId();
		
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);
		String dateFormat = ParamUtil.getString(actionRequest, "dateFormat");
		String password = ParamUtil.getString(actionRequest, "password");
		boolean sendMail = ParamUtil.getBoolean(actionRequest, "sendMail");
		boolean assignToScope = ParamUtil.getBoolean(actionRequest, "assignToScope");
		String usersEntity = ParamUtil.getString(actionRequest, "usersEntity");
		
		File jsonUsersFile = uploadRequest.getFile("jsonUsersFile");
		
		Group scopeGroup = GroupLocalServiceUtil.fetchGroup(themeDisplay.getScopeGroupId());
		long groupIds[] = new long[0];
		long organizationIds[] = new long[0];
		// User group and role ids come from multi-valued form fields. They are passed unchanged to
		// every created or updated user.
		long userGroupIds[] = ParamUtil.getLongValues(actionRequest, "userGroupIds");
		long userRoleIds[] = ParamUtil.getLongValues(actionRequest, "userRoleIds");

		// When assignToScope is set, exactly one of these two branches runs. An organization scope
		// adds its organization id, and any other scope (for example a site) adds its group id, so
		// the user is made a member of the current scope either way.
		if(scopeGroup.isOrganization() && assignToScope) {
			organizationIds = ArrayUtil.append(organizationIds, scopeGroup.getOrganizationId());
		}

		if(!scopeGroup.isOrganization() && assignToScope) {
			groupIds = ArrayUtil.append(groupIds, scopeGroup.getGroupId());
		}
		
		if(_log.isTraceEnabled()) {
			_log.trace("usersEntity: " + usersEntity);
			_log.trace("dateFormat: " + dateFormat);
			_log.trace("assignToScope: " + assignToScope);
		}
		
		try {
			// The same pattern parses every date field of every record. A record whose dates don't
			// match it fails on its own and is recorded as an import error.
			DateFormat df = DateFormatFactoryUtil.getSimpleDateFormat(dateFormat);
			ServiceContext serviceContext = ServiceContextFactory.getInstance(User.class.getName(), actionRequest);
			
			// Importa user
			if(Validator.isNotNull(jsonUsersFile) && jsonUsersFile.length() > 0) {
				String jsonString = FileUtils.readFileToString(jsonUsersFile);
				// Drops everything before the first "{" so a prefix ahead of the JSON object does
				// not break parsing. If there is no "{", indexOf gives -1 and substring throws,
				// which ends in the catch below.
				jsonString = jsonString.substring(jsonString.indexOf("{"));
				_log.trace(jsonString);
				JSONObject jsonFile = JSONFactoryUtil.createJSONObject(jsonString);
				_log.trace(jsonFile);
				// usersEntity is the key in the top-level object whose array holds the user
				// records. For example, with usersEntity "users" and a file like {"users":[...]},
				// that inner array is imported.
				JSONArray jsonArray = jsonFile.getJSONArray(usersEntity);
				_log.trace(jsonArray);
				
				// Importar usuarios;
				importUsers(companyId, groupId, jsonArray, password, sendMail, df, true, groupIds, organizationIds, userGroupIds, userRoleIds, themeDisplay, serviceContext);		
			}
		} catch (Exception e) {
			// The exception is only logged. Users already created before the failure stay created.
			_log.error(e);
		}
		
	}

	/**
	 * Importamos usuarios y su asignación a roles de usuario, de grupo
	 * @param companyId
	 * @param groupId
	 * @param jsonArray
	 * @param password
	 * @param sendMail
	 * @param df
	 * @param themeDisplay
	 * @param serviceContext
	 */
	public static void importUsers(long companyId, long groupId, JSONArray jsonArray, String password,
			boolean sendMail, DateFormat df, boolean assignToScope, ThemeDisplay themeDisplay, ServiceContext serviceContext) {
		
		// Derives the scope arrays from groupId, as the request variant does, then delegates with
		// checkUserByEmail false. Records are therefore matched through registry entries rather
		// than by email. No regular roles or user groups are assigned, and assignToScope only
		// decides the scope arrays.
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);
		// Example: if groupId is an organization's group, groupIds stays empty and organizationIds
		// holds that organization's id. For a plain site, it is the other way round.
		long groupIds[] = assignToScope && !group.isOrganization() ? new long[] { groupId } : new long[0];
		long organizationIds[] = assignToScope && group.isOrganization() ? new long[] { group.getOrganizationId() } : new long[0];
		long roleIds[] = new long[0];
		long userGroupIds[] = new long[0];		
		
		importUsers(companyId, groupId, jsonArray, password, sendMail, df, false, 
				groupIds, organizationIds, userGroupIds, roleIds, themeDisplay, serviceContext);
	}
	
	/**
	 * Core import loop over the JSON records. Every record runs inside its own try block, so one
	 * bad record is logged and added to the error list while the rest still import. With
	 * checkUserByEmail, users are matched by email and existing ones get their memberships
	 * rewritten. Without it, users are matched by registry old id and existing ones are left as
	 * they are.
	 */
	public static void importUsers(long companyId, long groupId, JSONArray jsonArray, String password,
			boolean sendMail, DateFormat df, boolean checkUserByEmail, long groupIds[], long organizationIds[], 
			long userGroupIds[], long roleIds[], ThemeDisplay themeDisplay, ServiceContext serviceContext) {
		
		if(_log.isTraceEnabled()) {
			_log.trace("sendMail: " + sendMail);
			_log.trace("format: " + df);
			_log.trace("checkUserByEmail: " + checkUserByEmail);
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("organizationIds: " + StringUtil.merge(organizationIds));
			_log.trace("userGroupIds: " + StringUtil.merge(userGroupIds));
			_log.trace("roleIds: " + StringUtil.merge(roleIds));
		}

		// Used only for the organization-admin check that protects existing administrators.
		Group scopeGroup = GroupLocalServiceUtil.fetchGroup(themeDisplay.getScopeGroupId());
		
		// j counts only records that reach a progress log. total includes skipped liferay.com
		// records, so the final "j de total" can stay below total.
		int j = 0;
		int total = jsonArray.length();
		
		for (int i = 0; i < jsonArray.length(); i++) {

			JSONObject jsonObject = jsonArray.getJSONObject(i);
			String jsonEmailAddress = jsonObject.getString("emailAddress");
			long jsonUserId = jsonObject.getLong("userId");
			_log.trace(jsonObject);
			
			User userEmailNull = UserLocalServiceUtil.fetchUserByEmailAddress(themeDisplay.getCompanyId(), jsonEmailAddress);
			
			// No importar los usuarios de liferay
			if(!StringUtil.endsWith(jsonEmailAddress, "liferay.com")) {

				// Reached only for records whose email does not end in liferay.com. The others are
				// skipped without a log line, a counter step or an error entry.
				try {
	
					// The returned User is not persisted. Its userId is the source id from the
					// JSON, and its companyId is the current company because merge is true.
					User user = getUserByJSONObject(jsonObject, df, themeDisplay, true);				
					_log.info("User {userId: " + user.getUserId() + ", Email: " + user.getEmailAddress() + "}" );
					
					if(checkUserByEmail) {
						// User por eMail
						User userByEmail = UserLocalServiceUtil.fetchUserByEmailAddress(themeDisplay.getCompanyId(), user.getEmailAddress());

						// No user has this email, so the user is created and a registry entry maps
						// the source userId to the new userId under groupId. If addUser returned
						// null, the next dereference throws, and the record ends up in the error
						// list.
						if(Validator.isNull(userByEmail)) {
							_log.info("Importando usuario [NEW]: {screenName: " + user.getScreenName() + ", emailAddress: " + user.getEmailAddress() + "} " + ++j + " de " + total);
							
							userByEmail = addUser(user, groupIds, organizationIds, roleIds, userGroupIds, password, sendMail, themeDisplay, serviceContext);
							// Log de importacion
							UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
							registryEntryTypeSettings.setProperty("screenName", user.getScreenName());
							RegistryEntryLocalServiceUtil.addRegistryEntry(
								groupId,
								String.valueOf(jsonUserId),
								String.valueOf(userByEmail.getUserId()),
								userByEmail.getPrimaryKey(),
								userByEmail.getUuid(),
								User.class.getName(),
								registryEntryTypeSettings.toString(),
								serviceContext);
							
						} else {
							
							_log.info("Actualizando usuario [UPDATE]: {screenName: " + user.getScreenName() + ", emailAddress: " + user.getEmailAddress() + "} " + ++j + " de " + total);
							
							// Existing users who are company admins, admins of the scope group, or
							// admins of the scope's organization are skipped entirely. Their
							// memberships and roles are never changed by an import.
							PermissionChecker permissionChecker = PermissionCheckerFactoryUtil.create(userByEmail);							
							if(permissionChecker.isCompanyAdmin() || 
								permissionChecker.isGroupAdmin(themeDisplay.getScopeGroupId()) ||	
								permissionChecker.isOrganizationAdmin(scopeGroup.getOrganizationId())) 
							{
								_log.warn("Saltando usuario Adim [WARN]: {screenName: " + userByEmail.getScreenName() + ",  emailAddress: " + userByEmail.getEmailAddress() + "}");
							} else {
								// Actualizamos los roles de grupo, portal y usuario
								long userIds[] = { userByEmail.getUserId() };
								
								_log.info("setUserGroups");
								// These set calls replace the user's memberships with exactly the
								// given arrays. With an empty groupIds, for example, the user is
								// removed from every site, whatever memberships they had before
								// the import.
								UserUtil.setGroups(userByEmail.getUserId(), groupIds);
								
								_log.info("setUserOrganizations");
								UserUtil.setOrganizations(userByEmail.getUserId(), organizationIds);
								
								_log.info("setUserUserGroups");
								UserUtil.setUserGroups(userByEmail.getUserId(), userGroupIds);
								
								// Unlike the set calls above, this adds regular roles on top of
								// the ones the user already holds.
								UserUtil.addRoles(userByEmail.getUserId(), roleIds);
								
								List<Role> roles = UserUtil.getRoles(userByEmail.getUserId(), -1, -1);							
								for (Role role : roles) {
									_log.info("Rol de usuario " + role.getTypeLabel() + " : " + role.getName());
								}
								// The same roleIds are also granted as group roles in each group
								// of groupIds. For an organization scope, groupIds is empty and
								// this loop does nothing.
								for (long entryGroupId : groupIds) {
									_log.info("Asignando roles de ambito " + entryGroupId);
									UserGroupRoleLocalServiceUtil.addUserGroupRoles(userByEmail.getUserId(), entryGroupId, roleIds);
								}
							}	
						}
	
					} else {
						// The lookup uses the source userId, which getUserByJSONObject kept as the
						// primary key of the unsaved User.
						_log.trace("getEntityByRegistryEntryOldId: " + user.getUserId());
						@SuppressWarnings("unchecked")
						User userDestination = (User)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, String.valueOf(user.getUserId()), User.class.getName());
	
						// No mapping exists yet. An existing user with the same email is reused
						// instead of being created. In both cases a registry entry is written, so
						// later runs and importUsersRoles resolve this source id.
						if (Validator.isNull(userDestination)) {
							
							_log.info("Importando usuario [NEW]: {screenName: " + user.getScreenName() + ", emailAddress: " + user.getEmailAddress() + "} " + ++j + " de " + total);

							userDestination = UserLocalServiceUtil.fetchUserByEmailAddress(companyId, user.getEmailAddress());
							
							if(Validator.isNull(userDestination)) {							
								userDestination = addUser(user, groupIds, organizationIds, roleIds, userGroupIds, password, sendMail, themeDisplay, serviceContext);
							}
							
							// Log de importacion
							UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
							registryEntryTypeSettings.setProperty("screenName", user.getScreenName());
							RegistryEntryLocalServiceUtil.addRegistryEntry(
								groupId,
								String.valueOf(jsonUserId),
								String.valueOf(userDestination.getUserId()),
								userDestination.getPrimaryKey(),
								userDestination.getUuid(),
								User.class.getName(),
								registryEntryTypeSettings.toString(),
								serviceContext);
							
						} else {
							
							// Already mapped by an earlier run: nothing is created or changed, and
							// the record only advances the counter.
							_log.info("Importando usuario [-]: {screenName: " + user.getScreenName() + ", emailAddress: " + user.getEmailAddress() + "} " + ++j + " de " + total);
							
						}						
					}
					
				} catch (Exception e) {
					// The message uses the raw JSON email and id, because the failure can happen
					// before any User exists. The entry goes into the static
					// ImportsUtil.importErrors list shared with the rest of the import.
					String msg = "Importando usuario [ERROR]: {emailAddress: " + jsonEmailAddress + ", userId: " + jsonUserId + "} ";				
					ImportError importError = new ImportError(ImportError.ERROR, User.class.getName(), msg, e.getMessage());
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
		}
		
		
	}
	
	/**
	 * Creates the portal user from the parsed record, using fixed values for fields the export
	 * does not supply. The screen name and email come from the record, and the password comes from
	 * the form, not from the JSON. On a PortalException it logs and returns null, and callers then
	 * fail on that null inside their per-record catch.
	 */
	private static User addUser(User user, long[] groupIds, long[] organizationIds, long[] roleIds, 
			long[] userGroupIds, String formPassword, boolean sendMail, ThemeDisplay themeDisplay,
			ServiceContext serviceContext) {

		long companyId = themeDisplay.getCompanyId();
		Locale locale = themeDisplay.getLocale();

		int prefixId = 0;
		int suffixId = 0;

		// Every imported user gets the birthday January 1, 1900, because the parsed record carries
		// no birthday.
		int birthdayDay = 1;
		int birthdayMonth = Calendar.JANUARY;
		int birthdayYear = 1900;
		// An empty form password makes the portal generate one. Otherwise the form password fills
		// both the password and its confirmation.
		boolean autoPassword = Validator.isNull(formPassword)? true:false;    
		boolean autoScreenName = false;
		long facebookId = 0;
		java.lang.String openId="";

		boolean male = true;

		User newUser = null;

		
		String password = formPassword;
		
		if(_log.isTraceEnabled()) {
			_log.trace("agreedToTermsOfUse: " + user.getAgreedToTermsOfUse());
			_log.trace("getPasswordEncrypted: " + user.getPasswordEncrypted());
			_log.trace("getPasswordReset: " + user.getPasswordReset());
			_log.trace("getPasswordModifiedDate: " + user.getPasswordModifiedDate());
			_log.trace("getJobTitle: " + user.getJobTitle());
		}

		try {
			newUser = UserLocalServiceUtil.addUser(
					0,
					companyId,
					autoPassword, 
					password,
					password, 
					autoScreenName, 
					user.getScreenName(), 
					user.getEmailAddress(), 
					locale, 
					user.getFirstName(), 
					user.getMiddleName(), 
					user.getLastName(), 
					prefixId, //prefixId
					suffixId, //suffixId
					male, 
					birthdayMonth,
					birthdayDay, 
					birthdayYear,
					user.getJobTitle(), 
					1, 
					groupIds, 
					organizationIds, 
					roleIds,
					userGroupIds,
					sendMail,
					serviceContext);
			// Terminos y condiciones
			UserLocalServiceUtil.updateAgreedToTermsOfUse(newUser.getUserId(), user.getAgreedToTermsOfUse());
			
		} catch (PortalException e) {
			// If creation succeeded but the terms update failed, the created user is still
			// returned as null and is not counted as created.
			_log.error(e);
		}
		

		return newUser;
	}

	/**
	 * Copies each known key into a new in-memory User only when the key is present, so absent
	 * fields keep their defaults. Dates are parsed with df, and integer flags become true only for
	 * the value 1. A date string that does not match df throws java.text.ParseException, which the
	 * caller records as an error for that record.
	 */
	private static User getUserByJSONObject(JSONObject jsonObject, DateFormat df, ThemeDisplay themeDisplay, boolean merge) throws ParseException, java.text.ParseException {

		long groupId = themeDisplay.getScopeGroupId();
		long userId = themeDisplay.getUserId();
		
		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);
		
		// Uses the source userId as the primary key. Only the in-memory object is created, not a
		// database row.
		User jsonUser = UserLocalServiceUtil.createUser(jsonObject.getLong("userId"));

		if(jsonObject.has("screenName"))
			jsonUser.setScreenName(jsonObject.getString("screenName"));
		if(jsonObject.has("emailAddress"))
			jsonUser.setEmailAddress(jsonObject.getString("emailAddress"));
		if(jsonObject.has("firstName"))
			jsonUser.setFirstName(jsonObject.getString("firstName"));
		if(jsonObject.has("middleName"))
			jsonUser.setMiddleName(jsonObject.getString("middleName"));
		// An empty lastName falls back to firstName. For example,
		// {"firstName":"Ana","lastName":""} yields the last name "Ana".
		if(jsonObject.has("lastName")) {			
			if(Validator.isNull(jsonObject.getString("lastName")))
				jsonUser.setLastName(jsonObject.getString("firstName"));
			else
				jsonUser.setLastName(jsonObject.getString("lastName"));
		}
		if(jsonObject.has("jobTitle"))
			jsonUser.setJobTitle(jsonObject.getString("jobTitle"));

		// Password
		if(jsonObject.has("reminderQueryQuestion"))
			jsonUser.setReminderQueryQuestion(jsonObject.getString("reminderQueryQuestion"));
		if(jsonObject.has("reminderQueryAnswer"))
			jsonUser.setReminderQueryAnswer(jsonObject.getString("reminderQueryAnswer"));
		if(jsonObject.has("password_"))
			jsonUser.setPassword(jsonObject.getString("password_"));

		// Only the integer 1 means true. Example: passwordEncrypted 0 or 2 both yield false.
		if(jsonObject.has("passwordEncrypted"))
			jsonUser.setPasswordEncrypted(Objects.equals(jsonObject.getInt("passwordEncrypted"), 1));
		if(jsonObject.has("passwordReset"))
			jsonUser.setPasswordReset(Objects.equals(jsonObject.getInt("passwordReset"), 1));			
		// Date fields are parsed only when present and non-empty, so an empty string leaves the
		// date unset instead of failing the parse.
		if(jsonObject.has("passwordModifiedDate") && Validator.isNotNull(jsonObject.getString("passwordModifiedDate")))
			jsonUser.setPasswordModifiedDate(df.parse(jsonObject.getString("passwordModifiedDate")));

		if(jsonObject.has("digest"))
			jsonUser.setDigest(jsonObject.getString("digest"));
		if(jsonObject.has("password_"))
			jsonUser.setPassword(jsonObject.getString("password_"));

		if(jsonObject.has("lockout"))
			jsonUser.setLockout(Objects.equals(jsonObject.getInt("lockout"), 1));
		if(jsonObject.has("lockoutDate") && Validator.isNotNull(jsonObject.getString("lockoutDate")))
			jsonUser.setLockoutDate(df.parse(jsonObject.getString("lockoutDate")));			
		
		if(jsonObject.has("agreedToTermsOfUse"))
			jsonUser.setAgreedToTermsOfUse(Objects.equals(jsonObject.getInt("agreedToTermsOfUse"), 1));

		// Negocio
		if(jsonObject.has("loginDate") && Validator.isNotNull(jsonObject.getString("loginDate")))
			jsonUser.setLoginDate(df.parse(jsonObject.getString("loginDate")));
		if(jsonObject.has("loginIP"))
			jsonUser.setLoginIP(jsonObject.getString("loginIP"));

		if(jsonObject.has("lastLoginDate") && Validator.isNotNull(jsonObject.getString("lastLoginDate")))
			jsonUser.setLastLoginDate(df.parse(jsonObject.getString("lastLoginDate")));
		if(jsonObject.has("lastLoginIP"))
			jsonUser.setLastLoginIP(jsonObject.getString("lastLoginIP"));
		if(jsonObject.has("lastFailedLoginDate") && Validator.isNotNull(jsonObject.getString("lastFailedLoginDate")))
			jsonUser.setLastFailedLoginDate(df.parse(jsonObject.getString("lastFailedLoginDate")));

		if(jsonObject.has("failedLoginAttempts"))
			jsonUser.setFailedLoginAttempts(jsonObject.getInt("failedLoginAttempts"));

		if(jsonObject.has("createDate") && Validator.isNotNull(jsonObject.getString("createDate")))
			jsonUser.setCreateDate(df.parse(jsonObject.getString("createDate")));
		if(jsonObject.has("modifiedDate") && Validator.isNotNull(jsonObject.getString("modifiedDate")))
			jsonUser.setModifiedDate(df.parse(jsonObject.getString("modifiedDate")));

		// Without merge, companyId is never set on the returned object.
		if(merge) {
			jsonUser.setCompanyId(themeDisplay.getCompanyId());
		}
		
		_log.trace("HAS screenName: " + jsonObject.has("screenName"));
		_log.trace("JSON: " + "{screeName: " + jsonUser.getScreenName() + ", emailAddress: " + jsonUser.getEmailAddress() + "}");

		return jsonUser;
	}

	/**
	 * Two passes, first group roles and then portal (regular) roles. Each pass reads userId/roleId
	 * pairs with source ids and resolves both through registry entries under groupId. A role
	 * without a mapping is created from its record in jsonRolesArray when one is found. Pairs
	 * whose user or role cannot be resolved are skipped silently, and existing assignments are
	 * left as they are, so the method can be rerun.
	 */
	public static void importUsersRoles(long companyId, long groupId, JSONArray jsonUserGroupRolesArray, 
			JSONArray jsonUserPortalRolesArray, JSONArray jsonRolesArray, ThemeDisplay themeDisplay, ServiceContext serviceContext) 
	{

		_log.debug("Importando roles de grupo");
		
		// Rol de grupo
		for (int i = 0; i < jsonUserGroupRolesArray.length(); i++) {

			JSONObject jsonObject = jsonUserGroupRolesArray.getJSONObject(i);
			long userId = jsonObject.getLong("userId");
			long roleId = jsonObject.getLong("roleId");

			@SuppressWarnings("unchecked")
			User user = (User)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, String.valueOf(userId), User.class.getName());
			
			Role role = (Role)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, String.valueOf(roleId), Role.class.getName());
			if (Validator.isNull(role)) {
				// Finds the source role record with the same roleId in jsonRolesArray. If none is
				// found, role stays null and the pair is skipped.
				JSONObject jsonRoleObject = JsonUtil.searchId(jsonRolesArray, "roleId", roleId);
				_log.trace(jsonRoleObject);
				if (Validator.isNotNull(jsonRoleObject)) {
					role = importRole(companyId, groupId, themeDisplay.getUserId(), jsonRoleObject, serviceContext);			
				}
			}
			
			if(_log.isTraceEnabled()) {
				_log.trace("userId: " + userId);
				_log.trace("groupId: " + groupId);
				_log.trace("roleId: " + roleId);
				_log.trace(user);
				_log.trace(role);
			}
			
			if (Validator.isNotNull(user) && Validator.isNotNull(role)) {
				_log.debug("Asignando roles a usuario");
								
				// Checks for the exact user, group and role triple so a rerun does not add it
				// twice.
				UserGroupRole userGroupRole = UserGroupRoleLocalServiceUtil.fetchUserGroupRole(user.getUserId(), groupId, role.getRoleId());							

				if (Validator.isNull(userGroupRole)) {
					_log.debug("Importando asignacion Usuario/Grupo/Rol [NEW]: {userId: " + user.getUserId() + ", group: " + groupId + ", roleId: " + role.getRoleId() + "}" );
					// Group roles are always granted in groupId, whatever group the source
					// assignment referred to.
					UserGroupRoleLocalServiceUtil.addUserGroupRoles(user.getUserId(), groupId, new long[] { role.getRoleId() });
				} else {
					_log.debug("Importando asignacion Usuario/Grupo/Rol [-]: {userId: " + user.getUserId() + ", group: " + groupId + ", roleId: " + role.getRoleId() + "}" );
				}
			}
		}

		
		_log.debug("Importando roles de portal");

		// Rol de portal
		for (int i = 0; i < jsonUserPortalRolesArray.length(); i++) {

			JSONObject jsonObject = jsonUserPortalRolesArray.getJSONObject(i);
			long userId = jsonObject.getLong("userId");			
			long roleId = jsonObject.getLong("roleId");

			// Buscamos el usuario en destino
			@SuppressWarnings("unchecked")
			User user = (User)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, String.valueOf(userId), User.class.getName());
			
			// Buscamos el rol en destino
			Role role = (Role)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, String.valueOf(roleId), Role.class.getName());
			if (Validator.isNull(role)) {		
				JSONObject jsonRoleObject = JsonUtil.searchId(jsonRolesArray, "roleId", roleId);			
				if(Validator.isNotNull(jsonRoleObject)) {
					role = importRole(companyId, groupId, themeDisplay.getUserId(), jsonRoleObject, serviceContext);
				}
			}
			
			if (Validator.isNotNull(user) && Validator.isNotNull(role)) {
				
				List<Role> userRoles = user.getRoles();
				// Adds the regular role only when the user does not already hold it.
				if(!userRoles.contains(role)) {
					_log.debug("Importando asignacion Usuario/Rol [NEW]: {userId: " + user.getUserId() + ", roleId: " + role.getRoleId() + "}" );
					UserLocalServiceUtil.addRoleUser(role.getRoleId(), user.getUserId());
				} else {
					_log.debug("Importando asignacion Usuario/Rol [-]: {userId: " + user.getUserId() + ", roleId: " + role.getRoleId() + "}" );
				}
				
			}
		}
	}

	/**
	 * Resolves a source role by name within the company and creates it only when no role with that
	 * name exists. A registry entry is written only for newly created roles. A role that already
	 * existed is returned without a mapping, so later lookups by its old id miss again and end up
	 * here each time. On a PortalException it logs and returns whatever was found so far, possibly
	 * null.
	 */
	private static Role importRole(long companyId, long groupId, long userId, JSONObject jsonObject, ServiceContext serviceContext) {
		Role role = null;
		
		long classPK = 0;
		String className = Role.class.getName();
		
		try {
			
			long roleId = jsonObject.getLong("roleId");
			String title = jsonObject.getString("title");
			String name = jsonObject.getString("name");
			String description = jsonObject.getString("description");
			int type = jsonObject.getInt("type");
			String subtype = jsonObject.getString("subtype"); 

			if(_log.isTraceEnabled()) {
				_log.trace("name: " + name);
				_log.trace("title" + title);
				_log.trace("type: " + type);
			}
			
			role = RoleLocalServiceUtil.fetchRole(companyId, name);
			if (Validator.isNull(role)) {
				// title and description are localized strings, turned into per-locale maps for
				// addRole.
				Map<Locale, java.lang.String> titleMap = LocalizationUtil.getLocalizationMap(title);
				Map<Locale, java.lang.String> descriptionMap = LocalizationUtil.getLocalizationMap(description);

				role = RoleLocalServiceUtil.addRole(userId, className, classPK, name, titleMap, descriptionMap, type, subtype, serviceContext);
				
				_log.debug("Importando role [NEW]: {name: " + role.getName() + "}" );
				// Log de importacion
				UnicodeProperties registryEntryTypeSettings = new UnicodeProperties();
				registryEntryTypeSettings.setProperty("name", role.getName());
				RegistryEntryLocalServiceUtil.addRegistryEntry(
					groupId,
					String.valueOf(roleId),
					String.valueOf(role.getRoleId()),
					role.getClassPK(),
					role.getUuid(),
					Role.class.getName(),
					registryEntryTypeSettings.toString(),
					serviceContext);
				
			}
			
		} catch (PortalException e) {
			_log.error(e);
		}
		
		return role;
	}

}
