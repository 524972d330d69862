/*
 * Keeps a table of RegistryEntry rows, each tying an old identifier and a new identifier to a
 * portal entity through a class name and a class primary key, and uses that table to find, resolve
 * and delete the entities. Lookups take a list of group ids, query the registry service group by
 * group and stop at the first match. They then hand the row to getEntityObject or
 * getAssetEntryByRegistryEntry, which switch on the class name to fetch the matching Liferay or
 * custom entity by its key. The delete methods switch on the same class names and use an update
 * flag to decide what is actually removed and what is only logged. search and searchCount build
 * the same dynamic query, so a page of rows and its total agree. convertClassName61To71 rewrites
 * older model class names into the current ones that the switches compare against.
 */
package as.asac.imports.web.util;

import as.asac.contact.model.Consult;
import as.asac.contact.service.ConsultLocalServiceUtil;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.blogs.model.BlogsEntry;
import com.liferay.blogs.service.BlogsEntryLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLinkLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.dao.orm.Disjunction;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Every member is static and the only field is the logger, so calls share no mutable state and
 * need no instance or set-up order.
 */
public class RegistryEntryUtil {

	/**
	 * Shared static logger. The debug lines below tag each row with an action such as [DELETE],
	 * [DELETE REGISTERENTRY] or [-, ENTITY NOT FOUND], where [-] marks a row that was only
	 * reported and left as it was.
	 */
	private static Log _log = LogFactoryUtil.getLog(RegistryEntryUtil.class);

	/**
	 * Maps a model class name written in the older com.liferay.portal.model or com.liferay.portlet
	 * packages to the name of the class now loaded, so the result can feed the string switches
	 * below. A name not listed comes back unchanged, and a null name throws NullPointerException
	 * because a switch on a String dereferences it.
	 */
	public static String convertClassName61To71(String className) {
		switch (className) {
			// For example com.liferay.portlet.journal.model.JournalArticle becomes the name of the
			// imported JournalArticle class, com.liferay.journal.model.JournalArticle, which is
			// the exact text the delete and lookup switches match.
			case "com.liferay.portlet.journal.model.JournalArticle":
				className = JournalArticle.class.getName();
				break;
			case "com.liferay.portlet.documentlibrary.model.DLFileEntry":
				className = DLFileEntry.class.getName();
				break;
			case "com.liferay.portlet.blogs.model.BlogsEntry":
				className = BlogsEntry.class.getName();
				break;
			case "com.liferay.portal.model.Layout":
				className = Layout.class.getName();
				break;
			case "com.liferay.portlet.calendar.model.CalEvent":
				// The old calendar event name has no class of the same simple name today, so it is
				// mapped onto CalendarBooking rather than onto Calendar.
				className = CalendarBooking.class.getName();
				break;
			case "com.liferay.portal.model.Organization":
				className = Organization.class.getName();
				break;
			case "com.liferay.portal.model.User":
				className = User.class.getName();
				break;
			case "com.liferay.portal.model.Group":
				className = Group.class.getName();
				break;
			// The Calendar name is already the current package form, so this case yields the same
			// text it was given.
			case "com.liferay.calendar.model.Calendar":
				className = Calendar.class.getName();
				break;
			default:
				break;
		}
		// Unmatched names, including names that are already current, fall through default and are
		// returned as passed.
		return className;
	}

	/**
	 * deleteRegister
	 *
	 * @param registryEntryId
	 * @param update
	 */
	public static void deleteRegister(long registryEntryId, boolean update) {
		// The fetch gives null for an unknown id; the overload that takes the row then only logs
		// RegistryEntry [NOT FOUND] and deletes nothing.
		RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fetchRegistryEntry(registryEntryId);
		deleteRegister(registryEntry, update);
	}
	
	/**
	 * deleteRegister
	 *
	 * @param registryEntryGroupId
	 * @param registryEntryClassName
	 * @param registryEntryNewId
	 * @param update
	 */
	public static void deleteRegister(long registryEntryGroupId, String registryEntryClassName, String registryEntryNewId, boolean update) {
		// Only a value that starts with a slash is cut down to the part after its last slash. For
		// example /web/site/page becomes page. Any other value is looked up exactly as given.
		if (StringUtil.startsWith(registryEntryNewId, "/")) {
			registryEntryNewId = StringUtil.extractLast(registryEntryNewId, "/");
		}
		// The row is found by group, new id and class name together, so the class name must
		// already be in the current form that the switch in the next overload matches.
		RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(registryEntryGroupId, registryEntryNewId, registryEntryClassName);
		deleteRegister(registryEntry, update);
	}
	
	/**
	 * deleteRegister
	 *
	 * @param registryEntry
	 * @param update
	 */
	public static void deleteRegister(RegistryEntry registryEntry, boolean update) {

		// Dispatches on the row's class name and treats the class primary key as the id of the
		// entity, which is fetched first. With update set, an existing entity is deleted together
		// with its row, and a row whose entity is gone is deleted on its own. Without update,
		// nothing is deleted and each outcome is only logged. Class names with no case fall into
		// default and leave the row untouched without any log.
		if (Validator.isNotNull(registryEntry)) {

			// Group and new id are read once for tracing; of the cases below, only Layout uses the
			// group again, to find a linked article.
			long registryEntryGroupId = registryEntry.getGroupId();
			String registryEntryClassName = registryEntry.getRegistryEntryClassName();
			String registryEntryNewId = registryEntry.getRegistryEntryNewId();

			// The trace lines are guarded, so their strings are built only when trace is on for
			// this logger.
			if (_log.isTraceEnabled()) {
				_log.trace("registryEntryGroupId: " + registryEntryGroupId);
				_log.trace("registryEntryClassName: " + registryEntryClassName);
				_log.trace("registryEntryNewId: " + registryEntryNewId);
			}

			// The match is on exact strings. A name still in an older package form, see
			// convertClassName61To71, reaches default and is silently ignored.
			switch (registryEntryClassName) {

				case "com.liferay.portal.kernel.model.Layout":

					try {

						// The old id is read before any delete, because it is needed after the row
						// is gone to find an article registered under the same old id.
						String registryEntryOldId = registryEntry.getRegistryEntryOldId();
						// The class primary key is the plid for a layout; every case below fetches
						// and deletes by this value.
						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());

						// fetchLayout returns null rather than throwing when the plid is unknown,
						// which sends the flow to the ENTITY NOT FOUND branch.
						Layout layout = LayoutLocalServiceUtil.fetchLayout(classPK);
						
						if (Validator.isNotNull(layout)) {
							if (update) {
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// The layout goes first and its row second. If deleteLayout
								// throws, the catch below logs the message and the row stays, so
								// the same row can be handled again on a later call.
								LayoutLocalServiceUtil.deleteLayout(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);

								// Looks up a JournalArticle registered under the same old id in
								// this same group through the registry. getEntityObject turns it
								// into the latest version of that article. Only the article itself
								// is deleted below; its own registry row is not touched here.
								JournalArticle journalArticleLayout = (JournalArticle) getEntityByRegistryEntryOldId(new long[] { registryEntryGroupId }, registryEntryOldId, JournalArticle.class.getName());

								// Finding no linked article is a normal outcome and simply ends
								// the case after the layout and its row are gone.
								if (Validator.isNotNull(journalArticleLayout)) {

									_log.debug("registryEntry [DELETE REGISTERENTRY|ENTITY] {registryEntryClassName: " + JournalArticle.class.getName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

									// If this delete throws, the layout and its row are already
									// removed and only the message reaches the log.
									JournalArticleLocalServiceUtil.deleteArticle(journalArticleLayout);
								}
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								// With update set, a row whose layout no longer exists is dropped,
								// so the registry stops pointing at a missing plid.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}

					} catch (PortalException e) {
						// Only the message is logged, without the stack trace. The method returns
						// normally, so a caller cannot tell that the delete failed. Only
						// PortalException is caught here; a runtime exception leaves the method.
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.document.library.kernel.model.DLFileEntry":

					// nullSafeGetIndexer hands back a no-op indexer when none is registered, so
					// the delete call on it needs no null check.
					Indexer<DLFileEntry> dlFileEntryIndexer = IndexerRegistryUtil.nullSafeGetIndexer(DLFileEntry.class);

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						// fetchDLFileEntry gives null for a missing id, unlike getDLFileEntry in
						// getEntityObject, which throws instead.
						DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(classPK);
						
						if (Validator.isNotNull(dlFileEntry)) {
							
							if (update) {
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// The search index document is removed before the database row,
								// using the file entry fetched just above.
								dlFileEntryIndexer.delete(dlFileEntry);
								dlFileEntry = DLFileEntryLocalServiceUtil.deleteDLFileEntry(classPK);
		
								// The row is removed last. An exception from the index or the file
								// entry delete skips this line and keeps the row in the registry.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
							} else {
								
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.document.library.kernel.model.DLFolder":

					// Folders follow the same index-then-database order as file entries, with
					// their own indexer looked up for DLFolder.
					Indexer<DLFolder> dlFolderEntryIndexer = IndexerRegistryUtil.nullSafeGetIndexer(DLFolder.class);

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						// fetchFolder gives null for an unknown folder id, which selects the
						// ENTITY NOT FOUND branch.
						DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(classPK);
						
						if (Validator.isNotNull(dlFolder)) {
							if (update) {
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Index removal uses the fetched folder, then the folder is
								// deleted by id, then the row; a failure at any step keeps the
								// later steps from running.
								dlFolderEntryIndexer.delete(dlFolder);
								DLFolderLocalServiceUtil.deleteFolder(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.asset.kernel.model.AssetVocabulary":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						// The vocabulary is fetched by the registered id only to test whether it
						// still exists; the delete below goes by the same id.
						AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(classPK);
						
						if (Validator.isNotNull(assetVocabulary)) {
							if (update) {
								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// The vocabulary is deleted by id through the asset vocabulary
								// service before its row.
								AssetVocabularyLocalServiceUtil.deleteAssetVocabulary(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {							
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}							
						}

					} catch (PortalException e) {
						// As in the cases above, only a PortalException is caught here, and just
						// its message is logged.
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.asset.kernel.model.AssetCategory":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Categories are looked up and deleted by the category id held in the row.
						AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);
						
						if (Validator.isNotNull(assetCategory)) {
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// Category first, then its row; if the category delete throws, the
								// row survives for a later attempt.
								AssetCategoryLocalServiceUtil.deleteAssetCategory(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}							
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.asset.kernel.model.AssetTag":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Tags are fetched by the tag id held as class primary key.
						AssetTag assetTag = AssetTagLocalServiceUtil.fetchAssetTag(classPK);
						
						if (Validator.isNotNull(assetTag)) {							
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The tag is deleted by id, then the row that pointed at it.
								AssetTagLocalServiceUtil.deleteAssetTag(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.dynamic.data.mapping.model.DDMStructure":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						// Structures are fetched by structure id; a null result means it was
						// already removed elsewhere.
						DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(classPK);
						
						if (Validator.isNotNull(ddmStructure)) {
							
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The structure is deleted by id before its row, so a failing
								// delete leaves the row in place.
								DDMStructureLocalServiceUtil.deleteStructure(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						// This case catches every Exception, including runtime ones, so a failure
						// in the structure delete is logged by message and never leaves the
						// method.
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Templates are fetched by template id to decide between the deleting and
						// the not-found branches.
						DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(classPK);
						
						if (Validator.isNotNull(ddmTemplate)) {							
							if (update) {
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The template is deleted by id, then its row; the broad catch
								// below logs any failure.
								DDMTemplateLocalServiceUtil.deleteTemplate(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.blogs.model.BlogsEntry":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						// Blog entries are fetched by entry id held as class primary key.
						BlogsEntry blogEntry = BlogsEntryLocalServiceUtil.fetchBlogsEntry(classPK);
						
						if (Validator.isNotNull(blogEntry)) {
							
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The blog entry is deleted by id through the blogs service, then
								// the row.
								BlogsEntryLocalServiceUtil.deleteEntry(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {							
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {							
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.calendar.model.CalendarBooking":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Bookings are fetched by booking id; old calendar event names reach this
						// case once convertClassName61To71 has mapped them.
						CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(classPK);
						
						if (Validator.isNotNull(calendarBooking)) {
							
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The booking is deleted by id, then its row.
								CalendarBookingLocalServiceUtil.deleteCalendarBooking(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.calendar.model.Calendar":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						// Calendars are fetched by calendar id held in the row.
						Calendar calendar = CalendarLocalServiceUtil.fetchCalendar(classPK);
						
						if (Validator.isNotNull(calendar)) {
							
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// Unlike the other cases, the row is deleted before the calendar
								// here, so if deleteCalendar throws, the catch logs the message
								// after the row is already gone.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								CalendarLocalServiceUtil.deleteCalendar(classPK);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.journal.model.JournalArticle":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// fetchArticle goes by the numeric primary key of one article version, not
						// by the article id string shown to users.
						JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(classPK);
						
						if (Validator.isNotNull(journalArticle)) {
							
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The template link stored under the JournalArticle class name id
								// and this primary key is removed first, then the article version
								// with that id, then the row.
								DDMTemplateLinkLocalServiceUtil.deleteTemplateLink(ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class.getName()), classPK);								
								JournalArticleLocalServiceUtil.deleteJournalArticle(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}

					break;

				case "com.liferay.portal.kernel.model.User":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Users are fetched by user id; deleteUser below takes the fetched object
						// rather than the id.
						User user =UserLocalServiceUtil.fetchUser(classPK);
						
						if (Validator.isNotNull(user)) {
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The user is deleted through the user service before the row, so
								// a failure keeps the row.
								UserLocalServiceUtil.deleteUser(user);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {								
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}							
						} else {
							
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}

					break;

				case "as.asac.contact.model.Consult":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Consult rows point at entities of the custom contact service, fetched by
						// their own id.
						Consult consult = ConsultLocalServiceUtil.fetchConsult(classPK);
						
						if (Validator.isNotNull(consult)) {
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The consult is deleted by id, then its row.
								ConsultLocalServiceUtil.deleteConsult(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						// Only PortalException is caught in this case, so a runtime exception from
						// the contact service leaves this method.
						_log.error(e.getMessage());
					}

					break;

				// ContractingAuthority, ContractingType and ContractingProcedure rows are stored as
				// asset categories. Their class primary key is an asset category id, and deleting
				// one deletes that category.
				case "as.asac.portlet.perfilcontratante.service.model.ContractingAuthority":
				case "as.asac.portlet.perfilcontratante.service.model.ContractingType":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);

						if (Validator.isNotNull(assetCategory)) {
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// The category id from the row is deleted directly; the
								// Contracting class name only picks this case.
								AssetCategoryLocalServiceUtil.deleteAssetCategory(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}

					break;

				// ContractingProcedure repeats the steps of the ContractingAuthority and
				// ContractingType case, with the same asset category service and the same update
				// rules.
				case "as.asac.portlet.perfilcontratante.service.model.ContractingProcedure":

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);

						if (Validator.isNotNull(assetCategory)) {
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								AssetCategoryLocalServiceUtil.deleteAssetCategory(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}

					break;

				// Unlisted class names, such as Role, Organization or Group, leave the row in
				// place and write no log.
				default:

					break;
			}

		} else {
			// Reached for a null row, for instance when an id or a group, new id and class name
			// combination matched nothing.
			_log.error("RegistryEntry [NOT FOUND]");
		}

	}

	/**
	 * deleteDuplicateRegisters
	 *
	 * @param registryEntryGroupId
	 * @param registryEntryClassName
	 * @param update
	 */
	public static void deleteDuplicateRegisters(long registryEntryGroupId, String registryEntryClassName, boolean update) {
		// Loads the rows for the group and class name in the order findByG_CN returns them; that
		// order decides which copy survives.
		List<RegistryEntry> registers = RegistryEntryLocalServiceUtil.findByG_CN(registryEntryGroupId, registryEntryClassName);
		// Collects only the second and later copies of each key, in the order they are met.
		List<RegistryEntry> registersIndex = new ArrayList<RegistryEntry>();

		// Keys seen so far. ArrayUtil.append builds a new array on each first sighting and
		// contains scans it from the start, so the work grows with the square of the row count.
		String[] keys = new String[0];

		for (RegistryEntry register : registers) {
			// Rows are duplicates when group, old id, new id and class name all agree; class
			// primary key and type settings are not part of the key. Example: rows 10, 11 and 12
			// with old id A and new id B share the key groupId_A_B_className, so 10 is kept and 11
			// and 12 are collected.
			String key = register.getGroupId() + "_" + register.getRegistryEntryOldId() + "_" + register.getRegistryEntryNewId() + "_" + register.getRegistryEntryClassName();

			if (!ArrayUtil.contains(keys, key)) {
				keys = ArrayUtil.append(keys, key);
			} else {
				registersIndex.add(register);
			}
		}

		// Only registry rows are deleted in this loop; the entities they point to are never
		// touched, and with update false each duplicate is just logged.
		for (RegistryEntry registryEntry : registersIndex) {

			if (update) {
				_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
				// Deleting the later copies leaves the first row as the single mapping for that
				// old and new id pair.
				RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
			} else {
				_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
			}
		}
	}
	
	/**
	 * deleteRegisters
	 *
	 * @param registryEntryGroupId
	 * @param registryEntryClassName
	 * @param update
	 */
	public static void deleteRegisters(long registryEntryGroupId, String registryEntryClassName, boolean update) {
		// Empty setting and value switch off the type-settings filter of the full overload, so
		// every row of the class is handled.
		deleteRegisters(registryEntryGroupId, registryEntryClassName, update, "", "");
	}

	/**
	 * deleteRegisters
	 *
	 * @param registryEntryGroupId
	 * @param registryEntryClassName
	 * @param update
	 */
	public static void deleteRegisters(long registryEntryGroupId, String registryEntryClassName, boolean update, String setting, String value) {
		// Bulk variant of deleteRegister for every registry row of one group and class name. For
		// an existing entity it differs from the single version: with update false the entity is
		// kept, but its registry row is still deleted for most classes. Consult and the
		// Contracting* classes only log in that case. With update set, the entity and its row
		// are both deleted. A row whose entity is missing is deleted only with update set. Each
		// row has its own try, so one failure is logged and the loop moves on.
		List<RegistryEntry> registers = RegistryEntryLocalServiceUtil.findByG_CN(registryEntryGroupId, registryEntryClassName);

		// Each branch walks the list loaded above; update and the settings filter are checked row
		// by row inside the loop, and rows are handled in list order.
		switch (registryEntryClassName) {

			case "com.liferay.portal.kernel.model.Layout":

				for (RegistryEntry registryEntry : registers) {

					try {

						// The old id is read first because, with update set, the row is deleted
						// before the linked article is looked up.
						String registryEntryOldId = registryEntry.getRegistryEntryOldId();						
						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						Layout layout = LayoutLocalServiceUtil.fetchLayout(classPK);
						
						// The filter is off only when both setting and value are empty; otherwise
						// the row must carry the setting with exactly this value. Example: setting
						// type and value portlet pass a row holding type=portlet, while type=link
						// or a missing key skips the row.
						boolean filterSetting = Validator.isNull(setting) && Validator.isNull(value);

						if (!filterSetting) {
							// A fresh properties object per row keeps keys of earlier rows out;
							// fastLoad parses the stored settings text into key and value pairs.
							UnicodeProperties typeSettings = new UnicodeProperties();
							typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());
							
							// Both the key and its exact, case-sensitive value must match.
							if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
								filterSetting = true;
							}
						}
						
						// Rows that fail the filter are skipped without a log line and without any
						// change.
						if (filterSetting) {
							if (Validator.isNotNull(layout)) {
								if (update) {
									_log.debug("registryEntry [DELETE REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
									
									// Layout, then its row, then any article registered under the
									// same old id, in the same order as the single-row delete.
									LayoutLocalServiceUtil.deleteLayout(classPK);
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);

									// The lookup runs after the row is deleted but goes by old id
									// and class name JournalArticle, so it does not depend on the
									// layout row.
									JournalArticle journalArticleLayout = (JournalArticle) getEntityByRegistryEntryOldId(new long[] { registryEntryGroupId }, registryEntryOldId, JournalArticle.class.getName());

									if (Validator.isNotNull(journalArticleLayout)) {

										_log.debug("registryEntry [DELETE REGISTERENTRY|ENTITY] {registryEntryClassName: " + JournalArticle.class.getName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

										// The article returned is the latest version, as
										// getEntityObject resolves it; its own registry row stays.
										JournalArticleLocalServiceUtil.deleteArticle(journalArticleLayout);
									}
								} else {
									// Without update, the layout stays but its row is deleted, so
									// lookups of this layout through the registry by old or new id
									// return null from then on.
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
									_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								}
							} else {
								if (update) {									
									_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
									
									// With update set, a row whose layout is missing is dropped,
									// like in the single-row variant.
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								} else {
									_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								}
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.document.library.kernel.model.DLFileEntry":

				// The indexer is looked up once for the whole loop instead of once per row.
				Indexer<DLFileEntry> dlFileEntryIndexer = IndexerRegistryUtil.nullSafeGetIndexer(DLFileEntry.class);

				// File entries ignore setting and value; the filter is applied only in the Layout,
				// AssetVocabulary, AssetCategory and JournalArticle branches.
				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(classPK);
						
						if (Validator.isNotNull(dlFileEntry)) {
							if (update) {
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Index removal comes before the database delete, as in
								// deleteRegister.
								dlFileEntryIndexer.delete(dlFileEntry);
								dlFileEntry = DLFileEntryLocalServiceUtil.deleteDLFileEntry(classPK);
		
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
							} else {
								// Without update, the file entry stays and only its row is removed
								// before the log line.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.document.library.kernel.model.DLFolder":

				// The folder indexer is also looked up once before the loop.
				Indexer<DLFolder> dlFolderEntryIndexer = IndexerRegistryUtil.nullSafeGetIndexer(DLFolder.class);

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						DLFolder dlFolder = DLFolderLocalServiceUtil.fetchFolder(classPK);
						
						if (Validator.isNotNull(dlFolder)) {
							
							if (update) {
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Index first, folder second, row last; an exception skips the
								// remaining steps for this row only.
								dlFolderEntryIndexer.delete(dlFolder);
								DLFolderLocalServiceUtil.deleteFolder(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
							} else {
								// Without update, the folder is kept and only the row goes.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.asset.kernel.model.AssetVocabulary":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(classPK);
						
						// Vocabularies honour the same setting and value filter as layouts,
						// evaluated per row.
						boolean filterSetting = Validator.isNull(setting) && Validator.isNull(value);

						if (!filterSetting) {

							UnicodeProperties typeSettings = new UnicodeProperties();
							typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

							if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
								filterSetting = true;
							}
						}
						
						if (filterSetting) {
							if (Validator.isNotNull(assetVocabulary)) {
								if (update) {
									
									_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
									
									// Vocabulary by id, then its row.
									AssetVocabularyLocalServiceUtil.deleteAssetVocabulary(classPK);
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								} else {
									// Without update, the vocabulary stays and its row is deleted.
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
									
									_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								}
								
							} else {
								
								if (update) {
									_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								} else {									
									_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								}							
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.asset.kernel.model.AssetCategory":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);
						
						// Categories use the same filter as layouts and vocabularies.
						boolean filterSetting = Validator.isNull(setting) && Validator.isNull(value);

						if (!filterSetting) {

							UnicodeProperties typeSettings = new UnicodeProperties();
							typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

							if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
								filterSetting = true;
							}
						}
						
						if (filterSetting) {
							if (Validator.isNotNull(assetCategory)) {
								if (update) {
									
									_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
									
									// Category by id, then its row.
									AssetCategoryLocalServiceUtil.deleteAssetCategory(classPK);
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								} else {
									// Without update, the category is kept and the row is removed.
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
									
									_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								}
								
							} else {
								
								if (update) {
									_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								} else {									
									_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								}							
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.asset.kernel.model.AssetTag":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Tags have no filter, so every row of the class is processed.
						AssetTag assetTag = AssetTagLocalServiceUtil.fetchAssetTag(classPK);
						
						if (Validator.isNotNull(assetTag)) {
							if (update) {
								
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Tag by id, then its row.
								AssetTagLocalServiceUtil.deleteAssetTag(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								// Without update, the tag stays and only the row is deleted.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.dynamic.data.mapping.model.DDMStructure":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());
						
						// Structures have no filter either.
						DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(classPK);
						
						if (Validator.isNotNull(ddmStructure)) {
							if (update) {
								
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Structure by id, then its row.
								DDMStructureLocalServiceUtil.deleteStructure(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								// Without update, the structure is kept and its row deleted.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						// Every Exception is caught in this branch, so the loop moves on whatever
						// the structure service throws.
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

				for (RegistryEntry registryEntry : registers) {

					try {
						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Templates are handled without the settings filter.
						DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(classPK);
						
						if (Validator.isNotNull(ddmTemplate)) {
							if (update) {
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Template by id, then its row.
								DDMTemplateLocalServiceUtil.deleteTemplate(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								// Without update, the template stays and only its row goes.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else { 
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.blogs.model.BlogsEntry":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Blog entries are handled without the settings filter.
						BlogsEntry blogEntry = BlogsEntryLocalServiceUtil.fetchBlogsEntry(classPK);
						
						if (Validator.isNotNull(blogEntry)) {
							
							if (update) {
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Blog entry by id, then its row.
								BlogsEntryLocalServiceUtil.deleteEntry(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								// Without update, the entry is kept and its row deleted.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.calendar.model.CalendarBooking":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Bookings are handled without the settings filter.
						CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(classPK);
						
						if (Validator.isNotNull(calendarBooking)) {
							
							if (update) {
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Booking by id, then its row.
								CalendarBookingLocalServiceUtil.deleteCalendarBooking(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
							} else {
								// The row is deleted here even though the log line that follows
								// carries the [-] tag used elsewhere for rows left untouched.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.journal.model.JournalArticle":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(classPK);
						
						// Articles use the same setting and value filter as layouts.
						boolean filterSetting = Validator.isNull(setting) && Validator.isNull(value);

						if (!filterSetting) {

							UnicodeProperties typeSettings = new UnicodeProperties();
							typeSettings.fastLoad(registryEntry.getRegistryEntryTypeSettings());

							if (typeSettings.containsKey(setting) && Objects.equals(typeSettings.getProperty(setting), value)) {
								filterSetting = true;
							}
						}
						
						if (filterSetting) {
							if (Validator.isNotNull(journalArticle)) {
								if (update) {
									
									_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
									
									// The template link for this article primary key is removed
									// before the article version and its row, as in
									// deleteRegister.
									DDMTemplateLinkLocalServiceUtil.deleteTemplateLink(ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class.getName()), classPK);								
									JournalArticleLocalServiceUtil.deleteJournalArticle(classPK);
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								} else {
									// Without update, the article stays and only its row is
									// removed.
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
									
									_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								}
								
							} else {
								
								if (update) {
									_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
									
									RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								} else {
									_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								}							
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "com.liferay.portal.kernel.model.User":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Users are handled without the settings filter.
						User user = UserLocalServiceUtil.fetchUser(classPK);
						
						if (Validator.isNotNull(user)) {
							if (update) {
								
								_log.debug("registryEntry [REGISTERENTRY|ENTITY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// The fetched user object is deleted, then its row.
								UserLocalServiceUtil.deleteUser(user);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								// Without update, the user is kept and the row deleted.
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
								
								_log.debug("registryEntry [DELETE REGISTERENTRY] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (Exception e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "as.asac.contact.model.Consult":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// Consult rows are handled without the settings filter.
						Consult consult = ConsultLocalServiceUtil.fetchConsult(classPK);
						
						if (Validator.isNotNull(consult)) {
							if (update) {
								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Consult by id, then its row.
								ConsultLocalServiceUtil.deleteConsult(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
							
						} else {
							if (update) {
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");

								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "as.asac.portlet.perfilcontratante.service.model.ContractingAuthority":
			case "as.asac.portlet.perfilcontratante.service.model.ContractingType":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// The class primary key of these rows is an asset category id, as in
						// deleteRegister.
						AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);
						
						if (Validator.isNotNull(assetCategory)) {
							if (update) {
								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								// Category by id, then its row.
								AssetCategoryLocalServiceUtil.deleteAssetCategory(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			case "as.asac.portlet.perfilcontratante.service.model.ContractingProcedure":

				for (RegistryEntry registryEntry : registers) {

					try {

						long classPK = GetterUtil.getLong(registryEntry.getRegistryEntryClassPK());						
						// ContractingProcedure repeats the ContractingAuthority and
						// ContractingType branch with the same services.
						AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(classPK);
						
						if (Validator.isNotNull(assetCategory)) {
							if (update) {								
								_log.debug("registryEntry [DELETE] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");								
								// Category by id, then its row.
								AssetCategoryLocalServiceUtil.deleteAssetCategory(classPK);
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						} else {
							if (update) {								
								_log.debug("registryEntry [DELETE REGISTRY, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
								
								RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
							} else {
								_log.debug("registryEntry [-, ENTITY NOT FOUND] {registryEntryId: " + registryEntry.getRegistryEntryId() + ", registryEntryClassName: " + registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: " + registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: " + registryEntry.getRegistryEntryNewId() + "}");
							}
						}						

					} catch (PortalException e) {
						_log.error(e.getMessage());
					}
				}

				break;

			// Unlisted class names, including Calendar, which deleteRegister does handle, make
			// this method a no-op.
			default:

				break;
		}
	}

	/**
	 * Resolves an old id to the AssetEntry of its entity. Group ids are tried in array order and
	 * the first group with a matching row wins; an empty array or no match gives null. Only
	 * BlogsEntry, DLFileEntry, JournalArticle and Layout rows can yield an asset entry.
	 */
	public static AssetEntry getAssetEntryByRegistryEntryOldId(long[] groupIds, String registryEntryOldId, String registryEntryClassName) {

		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByRegistryEntryOldId");
			_log.trace("groupId: " + StringUtil.merge(groupIds));
			_log.trace("registryEntryOldId: " + registryEntryOldId);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		// The loop overwrites the result with each try and breaks on the first non-null row, so
		// later groups are not queried.
		for (long groupId : groupIds) {
			registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, registryEntryOldId, registryEntryClassName);

			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		// Returning early keeps getAssetEntryByRegistryEntry from reading a null row.
		if (Validator.isNull(registryEntry)) {
			return null;
		}

		// The same class name drives both the row lookup and the choice of asset key.
		return RegistryEntryUtil.getAssetEntryByRegistryEntry(registryEntry, registryEntryClassName);
	}

	/**
	 * Same group-by-group search as above, but it returns the entity that getEntityObject
	 * resolves; for a JournalArticle that is the latest version of the article, not necessarily
	 * the registered version.
	 */
	public static Object getEntityByRegistryEntryOldId(long[] groupIds, String registryEntryOldId, String registryEntryClassName) {

		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByRegistryEntryOldId");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("registryEntryOldId: " + registryEntryOldId);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		// The first group with a row for this old id and class name wins; order the array by
		// preference.
		for (long groupId : groupIds) {
			registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, registryEntryOldId, registryEntryClassName);

			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		// Unlike the guarded trace lines above, this message string is built on every call.
		_log.trace("registryEntry: " + registryEntry);

		if (Validator.isNull(registryEntry)) {
			// The row is null here, so the method returns null.
			return registryEntry;
		}

		// The result is an Object; callers cast it to the type that matches
		// registryEntryClassName.
		Object obj = RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);

		_log.trace("obj: " + obj);

		return obj;
	}

	/**
	 * getEntityByRegistryEntryOldId
	 *
	 * @return
	 */
	public static Object getEntityByRegistryEntryOldId(long[] groupIds, String registryEntryOldId, String registryEntryClassName, String className) {

		// The row is found under registryEntryClassName but resolved as className, so a row
		// registered under one name can be read as another entity type. Example: a row registered
		// as ContractingType, resolved with the AssetCategory class name, returns the same
		// category by its id.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByRegistryEntryOldId");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("registryEntryOldId: " + registryEntryOldId);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		for (long groupId : groupIds) {
			// The first group holding a row for this old id and class name wins.
			registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(groupId, registryEntryOldId, registryEntryClassName);

			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		// Returns null before any entity is fetched.
		if (Validator.isNull(registryEntry)) {
			return registryEntry;
		}

		_log.trace("registryEntry: " + registryEntry);

		// className alone chooses the case in getEntityObject; a name it does not list gives null
		// even when the row exists.
		Object obj = RegistryEntryUtil.getEntityObject(registryEntry, className);
		_log.trace("obj: " + obj);

		return obj;
	}

	/**
	 * getEntityByRegistryEntryNewId
	 * 
	 * @return
	 */
	public static Object getEntityByRegistryEntryNewId(long[] groupIds, String registryEntryNewId, String registryEntryClassName) {

		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByRegistryEntryOldId");
			_log.trace("groupId: " + StringUtil.merge(groupIds));
			_log.trace("registryEntryNewId: " + registryEntryNewId);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		for (long groupId : groupIds) {
			// Matches on the new id instead of the old one; the rest follows the three-argument
			// old id lookup, including first group wins.
			registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdNewIdClassName(groupId, registryEntryNewId, registryEntryClassName);

			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		// The trace label above still names the old id method, but this path searches by new id.
		if (Validator.isNull(registryEntry)) {
			return registryEntry;
		}

		_log.trace("registryEntry: " + registryEntry);

		Object obj = RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);

		_log.trace("obj: " + obj);

		return obj;
	}

	/**
	 * getEntityByTypeSettingKey
	 * 
	 * @return
	 */
	public static Object getEntityByTypeSettingKey(long[] groupIds, String key, String value, String registryEntryClassName) {

		// Finds the entity of the first row, group by group, whose type settings contain the given
		// key and value pair.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByTypeSettingKey");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("key: " + key);
			_log.trace("value: " + value);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		for (long groupId : groupIds) {
			// The pair is passed to the service as one string, e.g. key code and value 7 become
			// code=7.
			registryEntry = RegistryEntryLocalServiceUtil.fecthByG_CN_TS(groupId, registryEntryClassName, key + "=" + value);

			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		_log.trace("registryEntry: " + registryEntry);

		// No group had a matching row, so nothing is resolved.
		if (Validator.isNull(registryEntry)) {
			return null;
		}

		return RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);
	}

	/**
	 * getEntityByTypeSettingKeyArray
	 *
	 * @return
	 */
	public static Object getEntityByTypeSettingKeyArray(long[] groupIds, String key, String value, String registryEntryClassName) {

		// Finds an entity whose type setting holds a list of values, one of which equals the given
		// value.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByTypeSettingKey");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("key: " + key);
			_log.trace("value: " + value);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		for (long groupId : groupIds) {
			// Unlike the exact lookup above, this loads every row of the class in each group and
			// inspects the type settings in memory, so the cost grows with the number of rows.
			List<RegistryEntry> registryEntries = RegistryEntryLocalServiceUtil.findByG_CN(groupId, registryEntryClassName);

			for (RegistryEntry entry : registryEntries) {
				// A fresh properties object per row keeps settings of one row from leaking into
				// the next.
				UnicodeProperties typeSettings = new UnicodeProperties();
				typeSettings.fastLoad(entry.getRegistryEntryTypeSettings());

				// The stored value is split on commas, so a setting holding several ids matches
				// any one of them: tags=4,9,15 matches value 9 but not value 1.
				String[] values = StringUtil.split(typeSettings.get(key));

				if (ArrayUtil.contains(values, value)) {
					registryEntry = entry;
					// The first matching row in list order wins within a group.
					break;
				}
			}

			// The outer break stops the search at the first group that had a match.
			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		_log.trace("registryEntry: " + registryEntry);

		if (Validator.isNull(registryEntry)) {
			return null;
		}

		return RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);
	}

	/**
	 * getAssetEntryByTypeSettingKey
	 * 
	 * @return
	 */
	public static AssetEntry getAssetEntryByTypeSettingKey(long[] groupIds, String key, String value, String registryEntryClassName) {

		// Same key and value lookup as getEntityByTypeSettingKey, but it ends in the AssetEntry of
		// the entity.
		if (_log.isTraceEnabled()) {
			_log.trace("METHOD getEntityByTypeSettingKey");
			_log.trace("groupIds: " + StringUtil.merge(groupIds));
			_log.trace("key: " + key);
			_log.trace("value: " + value);
			_log.trace("registryEntryClassName: " + registryEntryClassName);
		}

		RegistryEntry registryEntry = null;

		for (long groupId : groupIds) {
			// The pair is passed as key=value, and the first group with a match wins.
			registryEntry = RegistryEntryLocalServiceUtil.fecthByG_CN_TS(groupId, registryEntryClassName, key + "=" + value);

			if (Validator.isNotNull(registryEntry)) {
				break;
			}
		}

		_log.trace("registryEntry: " + registryEntry);

		if (Validator.isNull(registryEntry)) {
			return null;
		}

		// Only BlogsEntry, DLFileEntry, JournalArticle and Layout rows can give a non-null asset
		// entry.
		return RegistryEntryUtil.getAssetEntryByRegistryEntry(registryEntry, registryEntryClassName);
	}

	/**
	 * getEntityObject
	 * 
	 * @param registryEntry
	 * @param registryEntryClassName
	 * @return
	 */
	public static Object getEntityObject(RegistryEntry registryEntry, String registryEntryClassName) {

		Object obj = null;

		// Each case fetches by the row's class primary key and yields null when the entity is
		// gone. The class name argument, not the row's own class name, picks the case.
		switch (registryEntryClassName) {

			case "com.liferay.portal.kernel.model.Layout":

				// The class primary key of a layout row is its plid.
				long plid = registryEntry.getRegistryEntryClassPK();
				obj = LayoutLocalServiceUtil.fetchLayout(plid);

				break;

			case "com.liferay.document.library.kernel.model.DLFileEntry":

				// getDLFileEntry throws for a missing id rather than returning null, which the
				// catch below absorbs.
				long fileEntryId = registryEntry.getRegistryEntryClassPK();

				try {
					obj = DLFileEntryLocalServiceUtil.getDLFileEntry(fileEntryId);
				} catch (PortalException e) {
					// a missing file entry leaves the result null
				}

				break;

			case "com.liferay.document.library.kernel.model.DLFolder":

				long folderId = registryEntry.getRegistryEntryClassPK();
				// fetchDLFolder gives null for a missing folder id.
				obj = DLFolderLocalServiceUtil.fetchDLFolder(folderId);

				break;

			case "com.liferay.asset.kernel.model.AssetVocabulary":

				long vocabularyId = registryEntry.getRegistryEntryClassPK();
				obj = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);

				break;

			case "com.liferay.asset.kernel.model.AssetCategory":

				long categoryId = registryEntry.getRegistryEntryClassPK();
				obj = AssetCategoryLocalServiceUtil.fetchAssetCategory(categoryId);

				break;

			case "com.liferay.asset.kernel.model.AssetTag":

				long tagId = registryEntry.getRegistryEntryClassPK();
				obj = AssetTagLocalServiceUtil.fetchAssetTag(tagId);

				break;

			case "com.liferay.dynamic.data.mapping.model.DDMStructure":

				long structureId = registryEntry.getRegistryEntryClassPK();
				obj = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);

				break;

			case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

				long templateId = registryEntry.getRegistryEntryClassPK();
				obj = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);

				break;

			case "com.liferay.journal.model.JournalArticle":

				long id = registryEntry.getRegistryEntryClassPK();
				// The registered primary key names one version of the article; it is fetched first
				// to learn its resourcePrimKey.
				JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(id);
				obj = journalArticle;

				if (Validator.isNotNull(journalArticle)) {
					// The result moves to the latest version sharing that resourcePrimKey, as the
					// journal service returns it; if that call finds nothing, the result becomes
					// null.
					obj = JournalArticleLocalServiceUtil.fetchLatestArticle(journalArticle.getResourcePrimKey());
				}

				break;

			case "com.liferay.calendar.model.CalendarBooking":

				long calendarBookingId = registryEntry.getRegistryEntryClassPK();
				obj = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);

				break;

			case "com.liferay.portal.kernel.model.User":

				long userId = registryEntry.getRegistryEntryClassPK();
				obj = UserLocalServiceUtil.fetchUser(userId);

				break;

			case "com.liferay.portal.kernel.model.Role":

				long roleId = registryEntry.getRegistryEntryClassPK();
				// Role rows can be resolved here although no delete method has a Role case.
				obj = RoleLocalServiceUtil.fetchRole(roleId);

				break;

			case "com.liferay.portal.kernel.model.Organization":

				long organizationId = registryEntry.getRegistryEntryClassPK();
				// Organization rows are resolved here and in getEntityObjectUuid only.
				obj = OrganizationLocalServiceUtil.fetchOrganization(organizationId);

				break;

			case "com.liferay.blogs.model.BlogsEntry":

				long entryId = registryEntry.getRegistryEntryClassPK();
				obj = BlogsEntryLocalServiceUtil.fetchBlogsEntry(entryId);

				break;

			case "as.asac.contact.model.Consult":

				long consultId = registryEntry.getRegistryEntryClassPK();
				// Consult entities come from the custom contact service by their own id.
				obj = ConsultLocalServiceUtil.fetchConsult(consultId);

				break;

			// ContractingAuthority, ContractingType and ContractingProcedure keys are asset
			// category ids, so an AssetCategory comes back.
			case "as.asac.portlet.perfilcontratante.service.model.ContractingAuthority":
			case "as.asac.portlet.perfilcontratante.service.model.ContractingType":

				long contractingTypeId = registryEntry.getRegistryEntryClassPK();
				// The id is read as an asset category id whatever the Contracting class name says.
				obj = AssetCategoryLocalServiceUtil.fetchAssetCategory(contractingTypeId);

				break;

			case "as.asac.portlet.perfilcontratante.service.model.ContractingProcedure":

				long contractingProcedureId = registryEntry.getRegistryEntryClassPK();
				// ContractingProcedure resolves the same way, through the asset category service.
				obj = AssetCategoryLocalServiceUtil.fetchAssetCategory(contractingProcedureId);

				break;

			case "com.liferay.calendar.model.Calendar":
				long calendarId = registryEntry.getRegistryEntryClassPK();
				// Calendars resolve here, but getEntityObjectUuid has no Calendar case.
				obj = CalendarLocalServiceUtil.fetchCalendar(calendarId);
				break;

			// Repository falls through to default, so such rows resolve to null.
			case "com.liferay.portal.kernel.model.Repository":

			default:

				break;
		}

		// The trace string is built on every call, outside any level check.
		_log.trace("obj: " + obj);

		return obj;
	}

	/**
	 * getEntityObjectUuid
	 * 
	 * @param registryEntry
	 * @return
	 */
	public static String getEntityObjectUuid(RegistryEntry registryEntry) {

		// The uuid starts blank and stays blank for a missing entity or for a class name without a
		// case here, such as Consult, Calendar or the Contracting classes that getEntityObject
		// handles. A null row throws NullPointerException when its class name is read.
		String uuid = "";

		// Unlike getEntityObject, the class name comes from the row itself and cannot be
		// overridden.
		String registryEntryClassName = registryEntry.getRegistryEntryClassName();

		switch (registryEntryClassName) {

			case "com.liferay.portal.kernel.model.Layout":

				long plid = registryEntry.getRegistryEntryClassPK();
				Layout layout = LayoutLocalServiceUtil.fetchLayout(plid);

				if (Validator.isNotNull(layout)) {
					uuid = layout.getUuid();
				}

				break;

			case "com.liferay.document.library.kernel.model.DLFileEntry":

				long fileEntryId = registryEntry.getRegistryEntryClassPK();

				try {
					// getDLFileEntry throws for a missing id, which is caught below and leaves the
					// uuid blank.
					DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.getDLFileEntry(fileEntryId);

					if (Validator.isNotNull(dlFileEntry)) {
						uuid = dlFileEntry.getUuid();
					}

				} catch (PortalException e) {
					// a missing file entry leaves the uuid blank
				}

				break;

			case "com.liferay.document.library.kernel.model.DLFolder":

				long folderId = registryEntry.getRegistryEntryClassPK();				
				DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(folderId);
				
				if (Validator.isNotNull(dlFolder)) {
					uuid = dlFolder.getUuid();
				}

				break;

			case "com.liferay.asset.kernel.model.AssetVocabulary":

				long vocabularyId = registryEntry.getRegistryEntryClassPK();
				AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(vocabularyId);

				if (Validator.isNotNull(assetVocabulary)) {
					uuid = assetVocabulary.getUuid();
				}

				break;

			case "com.liferay.asset.kernel.model.AssetCategory":

				long categoryId = registryEntry.getRegistryEntryClassPK();
				AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(categoryId);

				if (Validator.isNotNull(assetCategory)) {
					uuid = assetCategory.getUuid();
				}

				break;

			case "com.liferay.asset.kernel.model.AssetTag":

				long tagId = registryEntry.getRegistryEntryClassPK();
				AssetTag assetTag = AssetTagLocalServiceUtil.fetchAssetTag(tagId);

				if (Validator.isNotNull(assetTag)) {
					uuid = assetTag.getUuid();
				}

				break;

			case "com.liferay.dynamic.data.mapping.model.DDMStructure":

				long structureId = registryEntry.getRegistryEntryClassPK();
				DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(structureId);

				if (Validator.isNotNull(ddmStructure)) {
					uuid = ddmStructure.getUuid();
				}

				break;

			case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

				long templateId = registryEntry.getRegistryEntryClassPK();
				DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplate(templateId);

				if (Validator.isNotNull(ddmTemplate)) {
					uuid = ddmTemplate.getUuid();
				}

				break;

			case "com.liferay.journal.model.JournalArticle":

				long id = registryEntry.getRegistryEntryClassPK();
				// The registered version is fetched first to reach its resourcePrimKey.
				JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchArticle(id);
				JournalArticle obj = journalArticle;

				if (Validator.isNotNull(journalArticle)) {
					// The uuid returned is the one of the latest version, matching what
					// getEntityObject returns for the same row.
					obj = JournalArticleLocalServiceUtil.fetchLatestArticle(journalArticle.getResourcePrimKey());
				}

				// A null latest version leaves the uuid blank.
				if (Validator.isNotNull(obj)) {
					uuid = obj.getUuid();
				}

				break;

			case "com.liferay.calendar.model.CalendarBooking":

				long calendarBookingId = registryEntry.getRegistryEntryClassPK();
				CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);

				if (Validator.isNotNull(calendarBooking)) {
					uuid = calendarBooking.getUuid();
				}

				break;

			case "com.liferay.portal.kernel.model.User":

				long userId = registryEntry.getRegistryEntryClassPK();
				User user = UserLocalServiceUtil.fetchUser(userId);

				if (Validator.isNotNull(user)) {
					uuid = user.getUuid();
				}

				break;

			case "com.liferay.portal.kernel.model.Role":

				long roleId = registryEntry.getRegistryEntryClassPK();
				// Role uuids are read only here and in getEntityObject; no delete path covers
				// roles.
				Role role = RoleLocalServiceUtil.fetchRole(roleId);

				if (Validator.isNotNull(role)) {
					uuid = role.getUuid();
				}

				break;

			case "com.liferay.portal.kernel.model.Organization":

				long organizationId = registryEntry.getRegistryEntryClassPK();
				Organization organization = OrganizationLocalServiceUtil.fetchOrganization(organizationId);

				if (Validator.isNotNull(organization)) {
					uuid = organization.getUuid();
				}

				break;

			case "com.liferay.blogs.model.BlogsEntry":

				long entryId = registryEntry.getRegistryEntryClassPK();
				BlogsEntry blogsEntry = BlogsEntryLocalServiceUtil.fetchBlogsEntry(entryId);

				if (Validator.isNotNull(blogsEntry)) {
					uuid = blogsEntry.getUuid();
				}

				break;

			case "com.liferay.portal.kernel.model.Repository":

			default:

				break;
		}

		// The trace string is built on every call, outside any level check.
		_log.trace("uuid: " + uuid);

		return uuid;
	}

	/**
	 * getAssetEntryByRegistryEntry
	 * 
	 * @param registryEntry
	 * @param registryEntryClassName
	 * @return
	 */
	private static AssetEntry getAssetEntryByRegistryEntry(RegistryEntry registryEntry, String registryEntryClassName) {

		_log.trace("registryEntryClassName: " + registryEntryClassName);

		AssetEntry assetEntry = null;

		// Asset entries are fetched by class name and the entity's own key: entryId for blogs,
		// fileEntryId for documents, resourcePrimKey for articles and plid for layouts. Any other
		// class name returns null.
		switch (registryEntryClassName) {

			case "com.liferay.blogs.model.BlogsEntry":

				// The cast matches because the same class name selected the BlogsEntry case in
				// getEntityObject.
				BlogsEntry blogEntry = (BlogsEntry) RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);

				if (Validator.isNotNull(blogEntry)) {
					// fetchEntry gives null when no asset entry exists for this class name and
					// key.
					assetEntry = AssetEntryLocalServiceUtil.fetchEntry(registryEntryClassName, blogEntry.getEntryId());
				}

				break;

			case "com.liferay.document.library.kernel.model.DLFileEntry":

				DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);

				if (Validator.isNotNull(dlFileEntry)) {
					// Documents are keyed by fileEntryId in the asset table.
					assetEntry = AssetEntryLocalServiceUtil.fetchEntry(registryEntryClassName, dlFileEntry.getFileEntryId());
				}

				break;

			case "com.liferay.journal.model.JournalArticle":
				
				JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);
				
				if (Validator.isNotNull(journalArticle)) {
					
					_log.trace("journalArticle: " + journalArticle);
					
					// Articles use resourcePrimKey, shared by all versions, rather than the
					// version id, because that is the key Liferay stores article asset entries
					// under.
					assetEntry = AssetEntryLocalServiceUtil.fetchEntry(registryEntryClassName, journalArticle.getResourcePrimKey());
				}

				break;

			case "com.liferay.portal.kernel.model.Layout":
				
				Layout layout = (Layout) RegistryEntryUtil.getEntityObject(registryEntry, registryEntryClassName);
				
				if (Validator.isNotNull(layout)) {
					// Layouts are keyed by plid.
					assetEntry = AssetEntryLocalServiceUtil.fetchEntry(registryEntryClassName, layout.getPlid());
				}

				break;

			default:

				break;
		}

		_log.trace("assetEntry: " + assetEntry);

		return assetEntry;
	}

	/**
	 * search
	 *
	 * @param groupId
	 * @param text
	 * @param className
	 * @param start
	 * @param end
	 * @return
	 */
	public static List<RegistryEntry> search(long groupId, String text, String className, int start, int end) {
		// Returns one page of rows for the group, filtered by free text and class name when given.
		List<RegistryEntry> registries = new ArrayList<RegistryEntry>();

		DynamicQuery dynamicQuery = RegistryEntryLocalServiceUtil.dynamicQuery();

		// The group restriction is always added, so rows of other groups never appear.
		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		// With blank text, the disjunction is left out and every row of the group qualifies.
		if (Validator.isNotNull(text)) {
			Disjunction disjunction = RestrictionsFactoryUtil.disjunction();
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryOldId", text));
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryNewId", text));
			// Non-numeric text becomes 0 through GetterUtil.getLong, so for text such as abc this
			// branch compares the class primary key with 0.
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryClassPK", GetterUtil.getLong(text)));
			// ilike is case-insensitive and the text is wrapped in %, so it matches anywhere in
			// the settings; a % or _ in the text acts as a wildcard.
			disjunction.add(RestrictionsFactoryUtil.ilike("registryEntryTypeSettings", "%" + text + "%"));

			dynamicQuery.add(disjunction);
		}

		// A blank class name leaves rows of every class in the result.
		if (Validator.isNotNull(className)) {
			dynamicQuery.add(RestrictionsFactoryUtil.eq("registryEntryClassName", className));
		}

		// start and end follow Liferay's range convention: start inclusive, end exclusive, so 0
		// and 20 return the first twenty rows.
		registries = RegistryEntryLocalServiceUtil.dynamicQuery(dynamicQuery, start, end);

		return registries;
	}

	/**
	 * searchCount
	 *
	 * @param groupId
	 * @param text
	 * @param className
	 * @return
	 */
	public static int searchCount(long groupId, String text, String className) {
		// Must add the same restrictions as search so the total matches the paged results; a
		// change to one query needs the same change in the other.
		int count = 0;

		DynamicQuery dynamicQuery = RegistryEntryLocalServiceUtil.dynamicQuery();

		// Group restriction, as in search.
		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		// Same four-way text match as search, including the 0 fallback for non-numeric text.
		if (Validator.isNotNull(text)) {
			Disjunction disjunction = RestrictionsFactoryUtil.disjunction();
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryOldId", text));
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryNewId", text));
			disjunction.add(RestrictionsFactoryUtil.eq("registryEntryClassPK", GetterUtil.getLong(text)));
			disjunction.add(RestrictionsFactoryUtil.ilike("registryEntryTypeSettings", "%" + text + "%"));
			
			dynamicQuery.add(disjunction);
		}

		if (Validator.isNotNull(className)) {
			dynamicQuery.add(RestrictionsFactoryUtil.eq("registryEntryClassName", className));
		}

		// dynamicQueryCount returns a long, which GetterUtil converts to the int this method
		// returns.
		count = GetterUtil.getInteger(RegistryEntryLocalServiceUtil.dynamicQueryCount(dynamicQuery));

		return count;
	}

}
