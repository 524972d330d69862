// Stand-in for the portal, used only to run the module outside Liferay: the services that the WordPress import (issue 8)
// call, chained over those installed before (Services.current).
package standin;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
import com.liferay.document.library.kernel.exception.NoSuchFolderException;
import com.liferay.document.library.kernel.model.*;
import com.liferay.document.library.kernel.service.*;
import com.liferay.document.library.kernel.util.DLValidator;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.model.ClassName;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class WordpressServices {

	/** The documents' bytes, by file entry id. */
	static final Map<Object, byte[]> contents = new HashMap<>();

	static void install() {
		Osgi.register(DLValidator.class, (DLValidator)Web.proxy("DLValidator", (n, a, m) ->
			n.equals("fixName") ? ((String)a[0]).replaceAll("[\\\\/:*?\"<>|]", "_").trim() : Web.NO, DLValidator.class));
		Services.install(DLFolderLocalService.class, Services.current(DLFolderLocalService.class, DLFolder.class, "Folder"));
		Services.install(DLAppService.class, new DLAppServiceWrapper(Services.current(DLAppService.class, DLFolder.class)) {
			@Override public Folder getFolder(long groupId, long parentFolderId, String name) throws PortalException {
				DLFolder f = Store.first(DLFolder.class, "groupId", groupId, "parentFolderId", parentFolderId, "name", name);
				if (f == null) throw new NoSuchFolderException("No folder " + name + " in " + parentFolderId);
				return view(Folder.class, f);
			}
			@Override public Folder addFolder(String erc, long groupId, long parentFolderId, String name, String description, ServiceContext sc) {
				return view(Folder.class, Store.add(entity(DLFolder.class, groupId, sc.getUserId(), sc, "repositoryId", groupId,
					"parentFolderId", parentFolderId, "name", name, "description", description)));
			}
			@Override public void getSubfolderIds(long repositoryId, List<Long> ids, long folderId) { subfolders(repositoryId, ids, folderId); }
		});
		Services.install(DLAppLocalService.class, new DLAppLocalServiceWrapper(Services.current(DLAppLocalService.class, DLFileEntry.class)) {
			@Override public FileEntry addFileEntry(long userId, long repositoryId, long folderId, String sourceFileName, String mimeType, String title,
					String description, String changeLog, File file, ServiceContext sc) throws PortalException {
				byte[] bytes;
				try {
					bytes = Files.readAllBytes(file.toPath());
				}
				catch (IOException e) {
					throw new PortalException(e);
				}
				DLFileEntry e = entity(DLFileEntry.class, repositoryId, userId, sc, "repositoryId", repositoryId, "folderId", folderId, "fileName", sourceFileName,
					"title", title, "description", description, "mimeType", mimeType, "extension", FileUtil.getExtension(sourceFileName), "size", (long)bytes.length, "version", "1.0");
				contents.put(e.getFileEntryId(), bytes);
				Store.add(entity(DLFileVersion.class, repositoryId, userId, sc, "fileEntryId", e.getFileEntryId(), "folderId", folderId,
					"fileName", sourceFileName, "title", title, "mimeType", mimeType, "version", "1.0"));
				return view(FileEntry.class, Store.add(e));
			}
			@Override public FileVersion getFileVersion(long id) { return view(FileVersion.class, Store.get(DLFileVersion.class, id)); }
		});
		Models.hook(DLFileEntry.class, "getFileVersion", (m, a) -> Store.first(DLFileVersion.class, "fileEntryId", m.key()));
		Models.hook(DLFileEntry.class, "getContentStream", (m, a) -> new ByteArrayInputStream(contents.getOrDefault(m.key(), new byte[0])));
		Services.install(ClassNameLocalService.class, new ClassNameLocalServiceWrapper(Services.current(ClassNameLocalService.class, ClassName.class)) {
			@Override public ClassName fetchClassName(String value) { return Store.get(ClassName.class, Portal.classNameId(value)); }
			@Override public long getClassNameId(Class<?> c) { return Portal.classNameId(c.getName()); }
			@Override public long getClassNameId(String value) { return Portal.classNameId(value); }
		});
		Services.install(AssetVocabularyLocalService.class, new AssetVocabularyLocalServiceWrapper(Services.current(AssetVocabularyLocalService.class, AssetVocabulary.class, "Vocabulary")) {
			@Override public AssetVocabulary fetchGroupVocabulary(long groupId, String name) { return Store.first(AssetVocabulary.class, "groupId", groupId, "name", name); }
			@Override public AssetVocabulary addVocabulary(long userId, long groupId, String title, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, String settings, ServiceContext sc) {
				return Store.add(entity(AssetVocabulary.class, groupId, userId, sc, "name", title, "titleMap", titleMap, "descriptionMap", descriptionMap, "settings", settings));
			}
		});
		Services.install(AssetCategoryLocalService.class, new AssetCategoryLocalServiceWrapper(Services.current(AssetCategoryLocalService.class, AssetCategory.class, "Category")) {
			@Override public AssetCategory fetchCategory(long groupId, long parentCategoryId, String name, long vocabularyId) {
				return Store.first(AssetCategory.class, "groupId", groupId, "parentCategoryId", parentCategoryId, "name", name, "vocabularyId", vocabularyId);
			}
			@Override public AssetCategory addCategory(String erc, long userId, long groupId, long parentCategoryId, Map<Locale, String> titleMap, Map<Locale, String> descriptionMap, long vocabularyId, String[] properties, ServiceContext sc) {
				return Store.add(entity(AssetCategory.class, groupId, userId, sc, "name", Models.localized(titleMap, Locale.getDefault(), true), "titleMap", titleMap,
					"descriptionMap", descriptionMap, "parentCategoryId", parentCategoryId, "vocabularyId", vocabularyId));
			}
		});
		Services.install(AssetTagLocalService.class, new AssetTagLocalServiceWrapper(Services.current(AssetTagLocalService.class, AssetTag.class, "Tag")) {
			@Override public AssetTag fetchTag(long groupId, String name) { return Store.first(AssetTag.class, "groupId", groupId, "name", name); }
			@Override public AssetTag addTag(long userId, long groupId, String name, ServiceContext sc) { return Store.add(entity(AssetTag.class, groupId, userId, sc, "name", name)); }
		});
	}

	/** The repository view (Folder, FileEntry, FileVersion) of a stored DL row: the same fields. */
	static <T> T view(Class<T> type, Object row) {
		return row == null ? null : type.cast(new Models.Model(type, Models.of(row).map).proxy);
	}

	static void subfolders(long groupId, List<Long> ids, long folderId) {
		for (DLFolder f : Store.find(DLFolder.class, "groupId", groupId, "parentFolderId", folderId)) {
			ids.add(f.getFolderId());
			subfolders(groupId, ids, f.getFolderId());
		}
	}

	/** A new entity of a site, with the fields every grouped model has, and the given ones. */
	static <T> T entity(Class<T> type, long groupId, long userId, ServiceContext sc, Object... kv) {
		Group g = Store.get(Group.class, groupId);
		Date now = new Date();
		List<Object> all = new ArrayList<>(Arrays.asList(Models.pkName(type), Store.id(), "groupId", groupId,
			"companyId", g == null ? Portal.company.getCompanyId() : g.getCompanyId(), "userId", userId, "userName", "Test Test",
			"uuid", PortalUUIDUtil.generate(),
			"createDate", sc != null && sc.getCreateDate() != null ? sc.getCreateDate() : now,
			"modifiedDate", sc != null && sc.getModifiedDate() != null ? sc.getModifiedDate() : now));
		all.addAll(Arrays.asList(kv));
		return Models.create(type, all.toArray());
	}

}
