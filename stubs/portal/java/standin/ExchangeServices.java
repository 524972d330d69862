// Stand-in for the portal, used only to run the module outside Liferay: the services that preferences, users and the export/import pairs between sites (issue 6)
// call, chained over those installed before (Services.current). Also the portal utilities they use:
// FastDateFormatFactoryUtil (the jar's own impl), MimeTypes by file name, a shallow JSONSerializer on the JSON factory (bean
// properties of simple types, dates as milliseconds) and a PermissionCheckerFactory whose checker
// answers the admin checks by the user's Administrator role.
package standin;

import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.calendar.service.CalendarBookingLocalServiceWrapper;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalArticleLocalServiceWrapper;
import com.liferay.portal.kernel.exception.NoSuchUserException;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONSerializer;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.security.permission.PermissionChecker;
import com.liferay.portal.kernel.security.permission.PermissionCheckerFactory;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.FastDateFormatFactoryUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.*;

class ExchangeServices {

	static void install() {
		new FastDateFormatFactoryUtil().setFastDateFormatFactory(new com.liferay.portal.util.FastDateFormatFactoryImpl());
		JSONFactory json = JSONFactoryUtil.getJSONFactory();
		new JSONFactoryUtil().setJSONFactory((JSONFactory)Web.proxy("JSONFactory", (n, a, m) -> {
			try {
				return n.equals("createJSONSerializer") ? serializer() : m.invoke(json, a);
			}
			catch (java.lang.reflect.InvocationTargetException e) {
				throw (Exception)e.getCause();
			}
		}, JSONFactory.class));
		Osgi.register(MimeTypes.class, (MimeTypes)Web.proxy("MimeTypes", (n, a, m) ->
			n.equals("getContentType") ? Web.contentType(new java.io.File(String.valueOf(a[a.length - 1]))) : Web.NO, MimeTypes.class));
		Osgi.register(PermissionCheckerFactory.class, u -> (PermissionChecker)Web.proxy("PermissionChecker", (n, a, m) -> {
			switch (n) {
				case "isCompanyAdmin": case "isGroupAdmin": case "isOrganizationAdmin": case "isOmniadmin":
					return Arrays.stream(u.getRoleIds()).anyMatch(id -> id == Portal.roles.get("Administrator").getRoleId());
				case "getUser": return u;
				case "getUserId": return u.getUserId();
				case "getCompanyId": return u.getCompanyId();
			}
			return Web.NO;
		}, PermissionChecker.class));
		Services.install(UserLocalService.class, new UserLocalServiceWrapper(Services.current(UserLocalService.class, User.class)) {
			@Override public User fetchUserByEmailAddress(long companyId, String emailAddress) {
				return Store.first(User.class, "companyId", companyId, "emailAddress", emailAddress);
			}
			@Override public User addUser(long creatorUserId, long companyId, boolean autoPassword, String password1, String password2,
					boolean autoScreenName, String screenName, String emailAddress, Locale locale, String firstName, String middleName,
					String lastName, long prefixId, long suffixId, boolean male, int birthdayMonth, int birthdayDay, int birthdayYear,
					String jobTitle, int type, long[] groupIds, long[] organizationIds, long[] roleIds, long[] userGroupIds,
					boolean sendEmail, ServiceContext serviceContext) {
				long userId = Store.id();
				return Store.add(Models.create(User.class, "userId", userId, "companyId", companyId, "uuid", PortalUUIDUtil.generate(),
					"screenName", autoScreenName ? String.valueOf(userId) : screenName, "emailAddress", emailAddress,
					"password", autoPassword ? PortalUUIDUtil.generate() : password1, "passwordReset", autoPassword,
					"firstName", firstName, "middleName", middleName, "lastName", lastName, "jobTitle", jobTitle, "male", male,
					"languageId", LocaleUtil.toLanguageId(locale), "timeZoneId", "UTC", "type", type, "status", 0, "createDate", new Date(),
					"groupIds", groupIds, "organizationIds", organizationIds, "roleIds", roleIds, "userGroupIds", userGroupIds));
			}
			@Override public User updateAgreedToTermsOfUse(long userId, boolean agreedToTermsOfUse) throws NoSuchUserException {
				User u = Store.get(User.class, userId);
				if (u == null) throw new NoSuchUserException("No User exists with the primary key " + userId);
				u.setAgreedToTermsOfUse(agreedToTermsOfUse);
				return Store.update(u);
			}
		});
		Services.install(GroupLocalService.class, new GroupLocalServiceWrapper(Services.current(GroupLocalService.class, Group.class)) {
			@Override public Group updateGroup(long groupId, String typeSettings) throws com.liferay.portal.kernel.exception.PortalException {
				Group g = getGroup(groupId);
				g.setTypeSettings(typeSettings);
				return Store.update(g);
			}
		});
		Services.install(LayoutLocalService.class, new LayoutLocalServiceWrapper(Services.current(LayoutLocalService.class, Layout.class)) {
			@Override public Layout fetchLayoutByUuidAndGroupId(String uuid, long groupId, boolean privateLayout) {
				return Store.first(Layout.class, "uuid", uuid, "groupId", groupId, "privateLayout", privateLayout);
			}
		});
		Services.install(DDMStructureLocalService.class, Services.current(DDMStructureLocalService.class, DDMStructure.class, "Structure"));
		Services.install(CalendarBookingLocalService.class, new CalendarBookingLocalServiceWrapper(
				Services.current(CalendarBookingLocalService.class, CalendarBooking.class)) {
			@Override public CalendarBooking fetchCalendarBooking(String uuid, long groupId) {
				return Store.first(CalendarBooking.class, "uuid", uuid, "groupId", groupId);
			}
		});
		Services.install(JournalArticleLocalService.class, new JournalArticleLocalServiceWrapper(
				Services.current(JournalArticleLocalService.class, JournalArticle.class, "Article")) {
			@Override public JournalArticle fetchLatestArticle(long groupId, String articleId, int status) {
				return Store.find(JournalArticle.class, "groupId", groupId, "articleId", articleId).stream()
					.filter(x -> status == WorkflowConstants.STATUS_ANY || x.getStatus() == status)
					.max(Comparator.comparingDouble(JournalArticle::getVersion)).orElse(null);
			}
		});
	}

	/** Serializes a bean, or a collection of them, to JSON: its simple properties, dates as milliseconds. */
	static JSONSerializer serializer() {
		return (JSONSerializer)Web.proxy("JSONSerializer", (n, a, m) -> {
			if (!n.startsWith("serialize")) return Web.NO;
			if (a[0] instanceof Collection) {
				org.json.JSONArray r = new org.json.JSONArray();
				for (Object o : (Collection<?>)a[0]) r.put(bean(o));
				return r.toString();
			}
			return bean(a[0]).toString();
		}, JSONSerializer.class);
	}

	private static org.json.JSONObject bean(Object o) {
		org.json.JSONObject r = new org.json.JSONObject();
		Store.props(o).forEach((k, v) -> {
			if (v instanceof Date) r.put(k, ((Date)v).getTime());
			else if (v instanceof String || v instanceof Number || v instanceof Boolean) r.put(k, v);
		});
		return r;
	}

}
