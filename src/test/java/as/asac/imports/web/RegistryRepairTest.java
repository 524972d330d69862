/*
 * Runs the import portlet's registry repair actions through run() and checks the data each one
 * leaves behind, including author permissions and booking recurrence rules. Entities are seeded
 * with add() or the calendar data service, and registry rows with row(). Each test runs its action
 * with update=false to show that a dry run writes nothing, then runs it with update=true. Rows of
 * another site or calendar, entities with no registry row and unknown ids are included alongside,
 * and they must come out unchanged.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.calendar.data.model.CalendarData;
import as.asac.calendar.data.model.CalendarDataImpl;
import as.asac.calendar.data.service.CalendarDataLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.model.RegistryEntryImpl;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.*;

import java.time.LocalDateTime;
import java.time.ZoneOffset;

import org.junit.jupiter.api.Test;

import standin.Models;
import standin.Portal;
import standin.Store;

/** The repair tools over imported rows: registry uuids, article authors, folder names, calendar bookings. */
class RegistryRepairTest extends JobTest {

	/**
	 * Creates a model of class c from the property name/value pairs in kv and stores it, returning
	 * what Store.add gives back.
	 */
	static <T> T add(Class<T> c, Object... kv) {
		return Store.add(Models.create(c, kv));
	}

	/**
	 * Fetches the entry again by its id instead of reading r, so the assertion sees the uuid as
	 * the action saved it.
	 */
	static String uuid(RegistryEntry r) {
		return ((RegistryEntryImpl)RegistryEntryLocalServiceUtil.fetchRegistryEntry(r.getRegistryEntryId())).getRegistryEntryUuid();
	}

	/**
	 * One new id serves as both id and resourcePrimKey; the article is version 1.0, owned by the
	 * portal admin, with urlTitle a- plus articleId, e.g. a-101.
	 */
	static JournalArticle article(long groupId, String articleId) {
		long id = Store.id();
		return add(JournalArticle.class, "id", id, "resourcePrimKey", id, "groupId", groupId, "articleId", articleId,
			"version", 1.0, "urlTitle", "a-" + articleId, "userId", Portal.admin.getUserId(), "userName", "test");
	}

	@Test
	void updateSiteRegistersUuid() throws Exception {
		long site = group("Uuid site"), other = group("Uuid other");
		AssetCategory cat = DeleteRegistryEntryTest.category(site, "uuid-cat");
		Layout page = add(Layout.class, "plid", Store.id(), "groupId", site, "layoutId", 3L, "uuid", "page-uuid");
		// The fifth argument of row() is the uuid that uuid() reads back, so each stale-N value
		// marks an entry the action has not rewritten.
		RegistryEntry rCat = row(site, "c1", String.valueOf(cat.getCategoryId()), cat.getCategoryId(), "stale-1", AssetCategory.class, "");
		// This row holds layoutId 3 as text and the plid as key; the expected page-uuid shows the
		// action resolves a layout by that plid.
		RegistryEntry rPage = row(site, "p1", "3", page.getPlid(), "stale-2", Layout.class, "");
		// Store.id() is a fresh key with no tag behind it, so the action finds nothing and must
		// keep stale-3.
		RegistryEntry rGone = row(site, "t1", "1", Store.id(), "stale-3", AssetTag.class, "");
		RegistryEntry rOther = row(other, "c1", String.valueOf(cat.getCategoryId()), cat.getCategoryId(), "stale-4", AssetCategory.class, "");

		run("Uuid site", "update=false", "action:updateSiteRegistersUuid");
		assertEquals("stale-1", uuid(rCat), "a dry run changes nothing");

		// With update=true the response also sets navigation to tools, and the category row now
		// holds the uuid of the category that DeleteRegistryEntryTest.category created.
		assertEquals("tools", run("Uuid site", "update=true", "action:updateSiteRegistersUuid").renderParam("navigation"));
		assertEquals("uuid-uuid-cat", uuid(rCat));
		assertEquals("page-uuid", uuid(rPage), "a layout row is found by its plid");
		assertEquals("stale-3", uuid(rGone), "NOT FOUND: the entity is gone");
		// rOther has the same ids as rCat but belongs to the other group, so only the named site's
		// rows are repaired.
		assertEquals("stale-4", uuid(rOther), "another site's row");
	}

	@Test
	void assignUsers() throws Exception {
		long site = group("Authors site"), company = Portal.company.getCompanyId();
		User ana = add(User.class, "userId", Store.id(), "companyId", company, "screenName", "ana", "uuid", "ana-uuid");
		// The user holds two roles in the site; the permission checks after the run show that only
		// the one with subtype branch gets rights on the article.
		Role branch = add(Role.class, "roleId", Store.id(), "companyId", company, "name", "Branch", "type", 2, "subtype", "branch");
		Role plain = add(Role.class, "roleId", Store.id(), "companyId", company, "name", "Editor", "type", 2, "subtype", "");
		for (Role r : new Role[] {branch, plain}) add(UserGroupRole.class, "userGroupRoleId", Store.id(), "userId", ana.getUserId(), "groupId", site, "roleId", r.getRoleId());
		// Registers the user under old id 42, the value a1's row names in userId=42; a2's row has
		// no userId, and a3's names 77, which no row of this site maps yet.
		row(site, "42", String.valueOf(ana.getUserId()), ana.getUserId(), "", User.class, "");
		JournalArticle a1 = article(site, "101"), a2 = article(site, "102"), a3 = article(site, "103");
		row(site, "old-101", "101", a1.getId(), "", JournalArticle.class, "userId=42");
		row(site, "old-102", "102", a2.getId(), "", JournalArticle.class, "title=x");
		row(site, "old-103", "103", a3.getId(), "", JournalArticle.class, "userId=77");

		// permissions=true also asks for resource permissions; the dry run must leave both the
		// author and the permission rows for a1's resourcePrimKey untouched.
		run("Authors site", "permissions=true", "update=false", "action:assignUsers");
		assertEquals(Portal.admin.getUserId(), a1.getUserId(), "a dry run changes nothing");
		assertTrue(Store.find(ResourcePermission.class, "primKey", String.valueOf(a1.getResourcePrimKey())).isEmpty());

		run("Authors site", "permissions=true", "update=true", "action:assignUsers");
		a1 = Store.get(JournalArticle.class, a1.getId());
		assertEquals(ana.getUserId(), a1.getUserId());
		assertEquals("ana", a1.getUserName());
		assertEquals("ana-uuid", a1.getUserUuid());
		ResourcePermission p = Store.first(ResourcePermission.class, "primKey", String.valueOf(a1.getResourcePrimKey()));
		assertEquals(branch.getRoleId(), p.getRoleId(), "only the author's branch role");
		assertTrue(p.hasActionId("UPDATE"));
		assertEquals(1, Store.find(ResourcePermission.class, "primKey", String.valueOf(a1.getResourcePrimKey())).size());
		assertEquals(Portal.admin.getUserId(), a2.getUserId(), "no userId in its row");
		assertEquals(Portal.admin.getUserId(), a3.getUserId(), "its user was never imported");

		// Old id 77 is registered only in a second site, the group of an organization; with
		// searchUsersInOtherImportsGroups=true the action also looks there and gives a3 that user.
		long branchSite = group("Authors branch");
		add(Organization.class, "organizationId", Store.id(), "companyId", company, "parentOrganizationId", 0L, "groupId", branchSite);
		User ben = add(User.class, "userId", Store.id(), "companyId", company, "screenName", "ben");
		row(branchSite, "77", String.valueOf(ben.getUserId()), ben.getUserId(), "", User.class, "");
		run("Authors site", "update=true", "searchUsersInOtherImportsGroups=true", "action:assignUsers");
		assertEquals(ben.getUserId(), Store.get(JournalArticle.class, a3.getId()).getUserId(), "its user found in an organization's site");
	}

	@Test
	void renameFoldersOffersAndGetaways() throws Exception {
		long site = group("Offers site");
		DLFolder parent = add(DLFolder.class, "folderId", Store.id(), "groupId", site, "parentFolderId", 0L, "name", "ofertas");
		// Folders under the parent are named by old ids: the registry maps 1234 to article 5678,
		// so f1 is renamed 5678; 999 has no row, and a root folder also named 1234 lies outside
		// folderId.
		DLFolder f1 = add(DLFolder.class, "folderId", Store.id(), "groupId", site, "parentFolderId", parent.getFolderId(), "name", "1234");
		DLFolder f2 = add(DLFolder.class, "folderId", Store.id(), "groupId", site, "parentFolderId", parent.getFolderId(), "name", "999");
		DLFolder elsewhere = add(DLFolder.class, "folderId", Store.id(), "groupId", site, "parentFolderId", 0L, "name", "1234");
		row(site, "1234", "5678", article(site, "5678").getId(), "", JournalArticle.class, "");

		run("Offers site", "folderId=" + parent.getFolderId(), "update=false", "action:renameFoldersOffersAndGetaways");
		assertEquals("1234", Store.get(DLFolder.class, f1.getFolderId()).getName(), "a dry run changes nothing");

		run("Offers site", "folderId=" + parent.getFolderId(), "update=true", "action:renameFoldersOffersAndGetaways");
		assertEquals("5678", Store.get(DLFolder.class, f1.getFolderId()).getName());
		assertEquals("999", Store.get(DLFolder.class, f2.getFolderId()).getName(), "NOT FOUND in the registry");
		assertEquals("1234", Store.get(DLFolder.class, elsewhere.getFolderId()).getName(), "not a subfolder of folderId");
	}

	/**
	 * Epoch millis for the 15th of the given month at the given hour, in UTC with the year fixed;
	 * millis(1, 10) and millis(1, 11) are one hour apart.
	 */
	static long millis(int month, int hour) {
		return LocalDateTime.of(2024, month, 15, hour, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
	}

	/**
	 * Stores a one-hour booking from 10:00 to 11:00 UTC on the 15th of the month, so the month
	 * alone decides whether the winter or the summer offset applies.
	 */
	static CalendarBooking booking(long groupId, long calendarId, int month, String recurrence) {
		return add(CalendarBooking.class, "calendarBookingId", Store.id(), "groupId", groupId, "calendarId", calendarId,
			"title", "b" + month, "startTime", millis(month, 10), "endTime", millis(month, 11), "recurrence", recurrence);
	}

	static CalendarBooking stored(CalendarBooking b) {
		return Store.get(CalendarBooking.class, b.getCalendarBookingId());
	}

	@Test
	void updateCalendarBookingsTimeZoneGMT1GMT0() throws Exception {
		long site = group("Bookings site");
		CalendarBooking winter = booking(site, 1, 1, "RRULE:FREQ=MONTHLY;BYDAY=1MO,-1SU"), summer = booking(site, 1, 7, "");
		CalendarBooking notImported = booking(site, 1, 2, "");
		for (CalendarBooking b : new CalendarBooking[] {winter, summer}) row(site, "e" + b.getCalendarBookingId(), String.valueOf(b.getCalendarBookingId()), b.getCalendarBookingId(), "", CalendarBooking.class, "");

		run("Bookings site", "update=false", "action:updateCalendarBookingsTimeZoneGMT1GMT0");
		assertEquals(millis(1, 10), stored(winter).getStartTime(), "a dry run changes nothing");
		assertEquals("RRULE:FREQ=MONTHLY;BYDAY=1MO,-1SU", stored(winter).getRecurrence());

		// 999999999 names no booking, so even with update=true the run must move nothing.
		run("Bookings site", "calendarBookingId=999999999", "update=true", "action:updateCalendarBookingsTimeZoneGMT1GMT0");
		assertEquals(millis(1, 10), stored(winter).getStartTime(), "an unknown booking id changes nothing");

		run("Bookings site", "update=true", "action:updateCalendarBookingsTimeZoneGMT1GMT0");
		// The offset follows the booking's own date. January moves one hour: start 10:00 to 11:00,
		// end 11:00 to 12:00. July moves two hours: start 10:00 to 12:00. Each BYDAY weekday of
		// the rule moves one day later: 1MO to 1TU, -1SU to -1MO.
		assertEquals(millis(1, 11), stored(winter).getStartTime(), "GMT+1 in winter");
		assertEquals(millis(1, 12), stored(winter).getEndTime());
		assertEquals("RRULE:FREQ=MONTHLY;BYDAY=1TU,-1MO", stored(winter).getRecurrence());
		assertEquals(millis(7, 12), stored(summer).getStartTime(), "GMT+2 in summer");
		assertEquals(millis(2, 10), stored(notImported).getStartTime(), "not in the registry");
	}

	static CalendarDataImpl data(CalendarBooking b) {
		return (CalendarDataImpl)CalendarDataLocalServiceUtil.getByCalendarBookingId(b.getCalendarBookingId());
	}

	/**
	 * Creates a calendar data row with a new id, tied to the booking and its group and holding the
	 * address, and saves it through updateCalendarData.
	 */
	static CalendarData data(CalendarBooking b, String address) {
		CalendarData d = CalendarDataLocalServiceUtil.createCalendarData(Store.id());
		d.setCalendarBookingId(b.getCalendarBookingId());
		d.setGroupId(b.getGroupId());
		d.setAddress(address);
		return CalendarDataLocalServiceUtil.updateCalendarData(d);
	}

	@Test
	void updateCalendarBookingAddressToAdressName() throws Exception {
		long site = group("Address site");
		// b1 and b2 sit in calendar 71 with data rows, and otherCalendar sits in 72; the fourth
		// booking in 71 has no data row, so the run also meets a booking without one.
		CalendarBooking b1 = booking(site, 71, 3, ""), b2 = booking(site, 71, 4, ""), otherCalendar = booking(site, 72, 5, "");
		booking(site, 71, 6, "");
		data(b1, "Calle Mayor 1");
		data(b2, "Plaza 2");
		data(otherCalendar, "Calle Sol 3");

		run("Address site", "calendarId=71", "update=false", "action:updateCalendarBookingAddressToAdressName");
		assertEquals("Calle Mayor 1", data(b1).getAddress(), "a dry run changes nothing");

		run("Address site", "calendarId=71", "update=true", "action:updateCalendarBookingAddressToAdressName");
		assertEquals("Calle Mayor 1", data(b1).getAddressName());
		assertEquals("", data(b1).getAddress());
		assertEquals("Plaza 2", data(b2).getAddressName());
		assertEquals("Calle Sol 3", data(otherCalendar).getAddress(), "another calendar");
	}

}
