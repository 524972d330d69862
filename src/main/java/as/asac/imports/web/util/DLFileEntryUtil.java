/*
 * Finds document library file entries for an import, from file names, /documents paths and older
 * link forms, and renders them as a URL, a JSON string or a uuid. The search methods run dynamic
 * queries on DLFileEntry that keep at most the first row. getDLFileEntryPath rewrites a link into
 * a /documents path and hands it to getDLFileEntry, which splits it into segments and resolves the
 * entry through RegistryEntryUtil. Links that match no entry are appended to the static
 * ImportsUtil.importErrors list, the one piece of state these methods share. createDLFileEntry
 * adds a file and retries under a new name or title when the add is rejected.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.model.ImportError;

import com.liferay.document.library.kernel.exception.DuplicateFileEntryException;
import com.liferay.document.library.kernel.exception.FileNameException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.document.library.kernel.util.DLValidatorUtil;
import com.liferay.petra.string.StringPool;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.DynamicQueryFactoryUtil;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.HttpComponentsUtil;
import com.liferay.portal.kernel.util.PortalClassLoaderUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.URLCodec;
import com.liferay.portal.kernel.util.Validator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DLFileEntryUtil {
	/**
	 * Shared by every static method; most calls log at trace level only.
	 */
	private static Log _log = LogFactoryUtil.getLog(DLFileEntryUtil.class);

	/**
	 * Returns the short /documents/{groupId}/{uuid} URL of the first entry that
	 * searchDLFileEntryByName finds, or a blank string when it finds none.
	 */
	public static String searchDLFileEntryPathByFileName(long scopeGroupId, String fileName, long[] folderIds) {
		_log.trace("searchDLFileEntryPathByFileName");
		_log.trace("scopeGroupId: " + scopeGroupId);
		_log.trace("nameFile: " + fileName);
		_log.trace("folderIds: " + StringUtil.merge(folderIds));
		String path = StringPool.BLANK;

		DLFileEntry dlFileEntry = searchDLFileEntryByName(scopeGroupId, fileName, folderIds);

		if (Validator.isNotNull(dlFileEntry)) {
			path = DLFileEntryUtil.convertDLFileEntryToURL(dlFileEntry);
		}

		return path;
	}

	/**
	 * Same lookup as searchDLFileEntryPathByFileName, but it renders the hit through
	 * convertDLFileEntryToJson with the caller's type. The result is blank when nothing matches.
	 */
	public static String searchDLFileEntryJsonByFileName(long scopeGroupId, String fileName, String type, long[] folderIds) {
		_log.trace("searchDLFileEntryJsonByFileName");
		_log.trace("scopeGroupId: " + scopeGroupId);
		_log.trace("nameFile: " + fileName);
		_log.trace("folderIds: " + StringUtil.merge(folderIds));
		String path = StringPool.BLANK;

		DLFileEntry dlFileEntry = searchDLFileEntryByName(scopeGroupId, fileName, folderIds);

		if (Validator.isNotNull(dlFileEntry)) {
			path = DLFileEntryUtil.convertDLFileEntryToJson(dlFileEntry, type);
		}

		return path;
	}

	/**
	 * The search is always exact, because like stays false. A /documents path is tried first.
	 * Otherwise each folder is tried in array order and the first hit wins, with null when there
	 * is no hit.
	 */
	public static DLFileEntry searchDLFileEntryByName(long scopeGroupId, String fileName, long[] dlFolderIds) {
		DLFileEntry dlFileEntry = null;
		boolean like = false;

		if (Validator.isNull(fileName)) {
			return dlFileEntry;
		}

		// A path such as "/documents/20123/456/report%20v2.pdf" splits to ["", "documents",
		// "20123", "456", "report%20v2.pdf"]. That gives folder 456 and the decoded name "report
		// v2.pdf". A result from this branch is returned even when it is null, so the folder list
		// is not tried.
		if (StringUtil.startsWith(fileName, "/documents")) {
			String[] path = StringUtil.split(fileName, StringPool.FORWARD_SLASH);

			try {
				long filePathFolderId = GetterUtil.getLong(path[3]);
				String filePathName = GetterUtil.getString(path[4]);

				filePathName = URLDecoder.decode(filePathName, StringPool.UTF8);

				_log.trace("filePathFolderId: " + filePathFolderId);
				_log.trace("filePathName: " + filePathName);

				return getDLFileEntryByFolderIdAndFileName(scopeGroupId, filePathFolderId, filePathName, like);
			}
			catch (ArrayIndexOutOfBoundsException e) {
				_log.debug("ArrayIndexOutOfBoundsException: ");
			}
			catch (UnsupportedEncodingException e) {
				_log.debug("UnsupportedEncodingException: ");
			}
		}

		for (long dlFolderId : dlFolderIds) {
			dlFileEntry = getDLFileEntryByFolderIdAndFileName(scopeGroupId, dlFolderId, fileName, like);

			if (Validator.isNotNull(dlFileEntry)) {
				return dlFileEntry;
			}
		}

		return dlFileEntry;
	}

	/**
	 * Matches the file name as a case-insensitive substring within the group. Only the first row
	 * of an unordered result is kept, and a SystemException yields null.
	 */
	public static DLFileEntry getDLFileEntryByGroupIdAndFileName(long groupId, String fileName) {
		_log.trace("getDLFileEntryByFolderId: {groupId: " + groupId + ", fileName: " + fileName + "}");

		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(DLFileEntry.class, PortalClassLoaderUtil.getClassLoader());

		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		dynamicQuery.add(RestrictionsFactoryUtil.ilike("fileName", "%" + fileName + "%"));

		DLFileEntry dlFileEntry = null;

		try {
			List<DLFileEntry> dlFileEntries = new ArrayList<DLFileEntry>(DLFileEntryLocalServiceUtil.dynamicQuery(dynamicQuery, 0, 1));

			_log.trace("dlFileEntries size: " + dlFileEntries.size());

			if (dlFileEntries.isEmpty()) {
				return dlFileEntry;
			}

			return dlFileEntries.get(0);
		}
		catch (SystemException e) {
		}

		return dlFileEntry;
	}

	/**
	 * Same as getDLFileEntryByGroupIdAndFileName, but the substring match is on the title column.
	 */
	public static DLFileEntry getDLFileEntryByGroupIdAndTitle(long groupId, String title) {
		_log.trace("getDLFileEntryByFolderId: {groupId: " + groupId + ", title: " + title + "}");

		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(DLFileEntry.class, PortalClassLoaderUtil.getClassLoader());

		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		dynamicQuery.add(RestrictionsFactoryUtil.ilike("title", "%" + title + "%"));

		DLFileEntry dlFileEntry = null;

		try {
			List<DLFileEntry> dlFileEntries = new ArrayList<DLFileEntry>(DLFileEntryLocalServiceUtil.dynamicQuery(dynamicQuery, 0, 1));

			_log.trace("dlFileEntries size: " + dlFileEntries.size());

			if (dlFileEntries.isEmpty()) {
				return dlFileEntry;
			}

			return dlFileEntries.get(0);
		}
		catch (SystemException e) {
		}

		return dlFileEntry;
	}

	/**
	 * When like is false the name carries no wildcards, so ilike compares the whole name without
	 * regard to case. The first row only is returned, or null on no match or a SystemException.
	 */
	private static DLFileEntry getDLFileEntryByFolderIdAndFileName(long groupId, long dlFolderId, String fileName, boolean like) {
		_log.trace("getDLFileEntryByFolderId: {dlFolderId: " + dlFolderId + ", fileName: " + fileName + "}");

		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(DLFileEntry.class, PortalClassLoaderUtil.getClassLoader());

		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		// The folder filter is added only when a folder row exists for dlFolderId. For any other
		// id the match spans the whole group.
		DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(dlFolderId);

		if (Validator.isNotNull(dlFolder)) {
			dynamicQuery.add(RestrictionsFactoryUtil.eq("folderId", dlFolderId));
		}

		if (like) {
			dynamicQuery.add(RestrictionsFactoryUtil.ilike("fileName", "%" + fileName + "%"));
		}
		else {
			dynamicQuery.add(RestrictionsFactoryUtil.ilike("fileName", fileName));
		}

		DLFileEntry dlFileEntry = null;

		try {
			List<DLFileEntry> dlFileEntries = new ArrayList<DLFileEntry>(DLFileEntryLocalServiceUtil.dynamicQuery(dynamicQuery, 0, 1));

			_log.trace("dlFileEntries size: " + dlFileEntries.size());

			if (dlFileEntries.isEmpty()) {
				return dlFileEntry;
			}

			return dlFileEntries.get(0);
		}
		catch (SystemException e) {
		}

		return dlFileEntry;
	}

	/**
	 * Returns every entry of the group with the given extension. The list is empty when none match or
	 * the query fails.
	 */
	public static List<DLFileEntry> getDLFileEntriesByGroupIdAndExtension(long groupId, String extension) {
		DynamicQuery dynamicQuery = DynamicQueryFactoryUtil.forClass(DLFileEntry.class, PortalClassLoaderUtil.getClassLoader());

		dynamicQuery.add(RestrictionsFactoryUtil.eq("groupId", groupId));

		dynamicQuery.add(RestrictionsFactoryUtil.eq("extension", extension));

		List<DLFileEntry> dlFileEntries = new ArrayList<DLFileEntry>();
		try {
			// No start and end bounds are passed, so every matching row is loaded at once.
			dlFileEntries = new ArrayList<DLFileEntry>(DLFileEntryLocalServiceUtil.dynamicQuery(dynamicQuery));
		}
		catch (SystemException e) {
		}

		return dlFileEntries;
	}

	/**
	 * Returns a blank string for a null entry. Otherwise it returns one flat JSON object built
	 * from the entry's ids and metadata.
	 */
	public static String convertDLFileEntryToJson(DLFileEntry dlFileEntry, String type) {
		String newPath = StringPool.BLANK;
		String separator = StringPool.FORWARD_SLASH;

		if (Validator.isNotNull(dlFileEntry)) {
			String documentGroupId = String.valueOf(dlFileEntry.getGroupId());
			String documentFolderId = String.valueOf(dlFileEntry.getFolderId());
			String documentTitle = dlFileEntry.getTitle();
			String documentUuid = dlFileEntry.getUuid();
			String documentExtension = dlFileEntry.getExtension();
			long documentSize = dlFileEntry.getSize();
			long documentFileEntryId = dlFileEntry.getFileEntryId();
			long documentClassNameId = dlFileEntry.getClassNameId();

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

			// classPK and fileEntryId hold the same id. groupId goes in as a string, while
			// classNameId, size and fileEntryId stay numbers.
			jsonObject.put("classPK", dlFileEntry.getFileEntryId());
			jsonObject.put("groupId", documentGroupId);
			jsonObject.put("title", documentTitle);
			jsonObject.put("type", type);
			jsonObject.put("uuid", documentUuid);

			jsonObject.put("classNameId", documentClassNameId);
			jsonObject.put("extension", documentExtension);
			jsonObject.put("size", documentSize);
			jsonObject.put("fileEntryId", documentFileEntryId);

			_log.trace("jsonObject: " + jsonObject.toJSONString());

			newPath = jsonObject.toJSONString();
		}

		return newPath;
	}

	/**
	 * Builds /documents/{groupId}/{uuid} with no folder or title segment. For example, group 20123
	 * and uuid "abc" give "/documents/20123/abc". A null entry gives a blank string.
	 */
	public static String convertDLFileEntryToURL(DLFileEntry dlFileEntry) {
		String newPath = StringPool.BLANK;
		String separator = StringPool.FORWARD_SLASH;

		if (Validator.isNotNull(dlFileEntry)) {
			String documentGroupId = String.valueOf(dlFileEntry.getGroupId());
			String documentFolderId = String.valueOf(dlFileEntry.getFolderId());
			String documentTitle = dlFileEntry.getTitle();
			String documentUuid = dlFileEntry.getUuid();

			newPath += separator + "documents";
			newPath += separator + documentGroupId;
			newPath += separator + documentUuid;
		}

		return newPath;
	}

	/**
	 * Reverses convertDLFileEntryToJson. For example, {"groupId":"20123","uuid":"abc"} gives
	 * "/documents/20123/abc". Any failure, including a uuid that is not a string and so fails the
	 * cast, is logged and yields a blank string.
	 */
	public static String convertJsonToURL(String json) {
		String path = StringPool.BLANK;

		try {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);

			// GetterUtil accepts the groupId whether it was stored as a string or as a number.
			long groupId = GetterUtil.getLong(jsonObject.get("groupId"));
			String uuid = (String) jsonObject.get("uuid");

			path = "/documents/" + groupId + "/" + uuid;
		}
		catch (JSONException e) {
			_log.error("json: " + json);
			_log.error(e);
		}
		catch (Exception e) {
			_log.error("json: " + json);
			_log.error(e);
		}

		return path;
	}

	/**
	 * Expects at least the segments "", key, groupId, folderId and title, with an optional uuid.
	 * "/documents/20123/456/report.pdf/abc?x=1" gives groupId "20123", title "report.pdf" and uuid
	 * "abc". The type is always "document", and no classPK is written.
	 */
	public static String convertURLToJson(String url) {
		String newPath = StringPool.BLANK;
		String separator = StringPool.FORWARD_SLASH;

		String[] params = StringUtil.split(url, separator);

		if (ArrayUtil.isNotEmpty(params) && params.length > 0) {
			String blank = params[0];
			String key = params[1];
			String documentGroupId = params[2];
			String documentFolderId = params[3];
			String documentTitle = parseName(params[4]);
			String documentUuid = params.length > 5 ? parseName(params[5]) : StringPool.BLANK;

			JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

			jsonObject.put("groupId", documentGroupId);
			jsonObject.put("title", documentTitle);
			jsonObject.put("type", "document");
			jsonObject.put("uuid", documentUuid);

			_log.trace("jsonObject: " + jsonObject.toJSONString());

			newPath = jsonObject.toJSONString();
		}

		return newPath;
	}

	public static String convertURLToUuid(String url) {
		// The literal text "null" is returned only when the split yields no segments.
		String uuid = "null";
		String separator = StringPool.FORWARD_SLASH;

		String[] params = StringUtil.split(url, separator);

		// Four segments mean the short form, so "/documents/20123/abc" gives "abc". One to three
		// segments give a blank string.
		if (ArrayUtil.isNotEmpty(params) && params.length < 5) {
			uuid = params.length == 4 ? params[3] : StringPool.BLANK;
		}
		else if (ArrayUtil.isNotEmpty(params) && params.length > 0) {
			String blank = params[0];
			String key = params[1];
			String documentGroupId = params[2];
			String documentFolderId = params[3];
			String documentTitle = parseName(params[4]);
			String documentUuid = params.length > 5 ? parseName(params[5]) : StringPool.BLANK;

			uuid = documentUuid;
		}

		return uuid;
	}

	/**
	 * Makes up to 50 attempts. Duplicate name or title clashes and file name rejections count
	 * toward the limit. A FileNameException retries with a fixed-up name. Returns null if every
	 * counted attempt fails.
	 */
	public static FileEntry createDLFileEntry(long userId, long repositoryId, long folderId, String sourceFileName,
		String mimeType, String name, String title, String description, String changeLog, File file,
		ServiceContext serviceContext) throws PortalException {
		FileEntry fileEntry = null;

		boolean flag = true;

		int counter = 1;
		int counterLimit = 50;

		String sourceFileNameCurrent = sourceFileName;
		// The title is cut to 255 characters with no suffix before the first attempt.
		String titleCurrent = StringUtil.shorten(title, 255, StringPool.BLANK);

		// Only FileNameException and DuplicateFileEntryException are caught. Any other
		// PortalException from addFileEntry leaves the method at once.
		while (flag && (counter <= counterLimit)) {
			try {
				fileEntry = DLAppLocalServiceUtil.addFileEntry(userId, repositoryId, folderId, sourceFileNameCurrent,
						mimeType, titleCurrent, description, changeLog, file, serviceContext);

				flag = false;
			}
			catch (FileNameException e) {
				// fixName always starts from the original sourceFileName, so each repeat of this
				// exception retries the same fixed name.
				sourceFileNameCurrent = DLValidatorUtil.fixName(sourceFileName);
				counter++;

				_log.trace("DuplicateFileEntryException {sourceFileName: " + sourceFileName + ", sourceFileNameCurrent: " + sourceFileNameCurrent + "}");
			}
			catch (DuplicateFileEntryException e) {
				// Both the unique file name and the unique title are derived from the original
				// values, checked against the folder's current contents.
				sourceFileNameCurrent = com.liferay.document.library.kernel.util.DLUtil.getUniqueFileName(repositoryId, folderId, sourceFileName, true);
				titleCurrent = com.liferay.document.library.kernel.util.DLUtil.getUniqueTitle(repositoryId, folderId, title);
				counter++;

				_log.trace("DuplicateFileEntryException {sourceFileName: " + sourceFileName + ", sourceFileNameCurrent: " + sourceFileNameCurrent + ", title: " + title + ", titleCurrent: " + titleCurrent + "}");
			}
		}

		return fileEntry;
	}

	/**
	 * Returns null for any failure, whether the entry is missing or the call throws for another
	 * reason.
	 */
	private static FileEntry _getFileEntry(long repositoryId, long folderId, String title) {
		FileEntry fileEntry = null;

		try {
			fileEntry = DLAppLocalServiceUtil.getFileEntry(repositoryId, folderId, title);
		}
		catch (Exception e) {
		}

		return fileEntry;
	}

	/**
	 * Same as _getFileEntry, but the lookup is by source file name rather than by title.
	 */
	private static FileEntry _getFileEntryByFileName(long repositoryId, long folderId, String sourceFileName) {
		FileEntry fileEntry = null;

		try {
			fileEntry = DLAppLocalServiceUtil.getFileEntryByFileName(repositoryId, folderId, sourceFileName);
		}
		catch (Exception e) {
		}

		return fileEntry;
	}

	/**
	 * Resolves a /documents link inside the given group. A uuid segment is looked up through the
	 * registry, which maps old ids to entities. Without a uuid, the entry is found by registry
	 * folder and then by title. A miss is recorded in ImportsUtil.importErrors and null is
	 * returned.
	 */
	public static DLFileEntry getDLFileEntry(long groupId, String path, String jsonDocuments, String info)
		throws FileNotFoundException, PortalException {
		DLFileEntry dlFileEntry = null;
		String separator = StringPool.FORWARD_SLASH;

		if (!StringUtil.startsWith(path, "/documents") && StringUtil.contains(path, "documents", separator)) {
			path = "/documents" + StringUtil.extractLast(path, "/documents");
		}

		String[] params = StringUtil.split(path, separator);

		if (ArrayUtil.isNotEmpty(params) && params.length > 0) {
			String blank = StringPool.BLANK;
			String key = StringPool.BLANK;
			String documentGroupId = StringPool.BLANK;
			String documentFolderId = StringPool.BLANK;
			String documentTitle = StringPool.BLANK;
			String documentUuid = StringPool.BLANK;

			// Four segments are read as group and uuid. Five or more are read as group, folder,
			// title and an optional uuid. With fewer than four, every field stays blank and the
			// folder branch runs with a blank id.
			if (params.length == 4) {
				blank = params[0];
				key = params[1];
				documentGroupId = params[2];
				documentUuid = params[3];
			}
			else if (params.length > 4) {
				blank = params[0];
				key = params[1];
				documentGroupId = params[2];
				documentFolderId = params[3];
				documentTitle = parseName(params[4]);
				documentUuid = params.length > 5 ? parseName(params[5]) : StringPool.BLANK;
			}

			// Drops a session suffix, so "abc;jsessionid=XYZ" becomes "abc".
			documentUuid = Validator.isNotNull(documentUuid) && StringUtils.contains(documentUuid, ";jsessionid")
				? StringUtil.extractFirst(documentUuid, ";jsessionid") : documentUuid;

			if (_log.isTraceEnabled()) {
				_log.trace("path: " + path);

				_log.trace("params: " + params.length);

				_log.trace("documentFolderId: " + documentFolderId);
				_log.trace("documentTitle: " + documentTitle);
				_log.trace("documentUuid: " + documentUuid);
			}

			if (Validator.isNotNull(documentUuid)) {
				if (Validator.isNull(dlFileEntry)) {
					dlFileEntry =
						(DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
							new long[] { groupId }, documentUuid, DLFileEntry.class.getName());
				}
			}
			else {
				// The folder segment is treated as an old folder id and mapped through the
				// registry, not used as a local folder id.
				DLFolder dlFolder =
					(DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(
						new long[] { groupId }, documentFolderId,
						DLFolder.class.getName());

				if (Validator.isNotNull(dlFolder)) {
					// The title is unescaped as HTML and then URL-decoded, so "My%20File" becomes
					// "My File". Matches are then tried by title, then by name, then by file name.
					String title = URLCodec.decodeURL(HtmlUtil.unescape(documentTitle));
					long dlFolderId = dlFolder.getFolderId();

					if (_log.isTraceEnabled()) {
						_log.trace("title: " + title);
						_log.trace("dlFolderId: " + dlFolderId);
						_log.trace("groupId: " + groupId);
					}

					dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, dlFolderId, title);

					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByName(groupId, dlFolderId, title);
					}

					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId, dlFolderId, title);
					}
				}
			}

			if (Validator.isNull(dlFileEntry)) {
				// For folder "456" and title "report.pdf" this builds "456/ report.pdf". A miss is
				// recorded only when a uuid was present or this text appears in jsonDocuments.
				String possiblePath = documentFolderId + "/ " + documentTitle;

				if (Validator.isNotNull(documentUuid) || jsonDocuments.contains(possiblePath)) {
					String message = "{path: " + path + ", documentUuid: " + documentUuid + ", title: " + documentTitle + "}";

					ImportError importError = new ImportError(ImportError.NOT_FOUND, DLFileEntry.class.getName(), message, StringPool.BLANK,
							info);

					ImportsUtil.importErrors.add(importError);
				}
			}
		}

		return dlFileEntry;
	}

	/**
	 * Converts a link found in imported content into the form named by returnType: "json", "url"
	 * or "uuid". Any other returnType, a link form it does not recognise, or an entry that is not
	 * found gives a blank string.
	 */
	public static String getDLFileEntryPath(long groupId, String path, String returnType, String jsonDocuments, String info)
		throws FileNotFoundException, PortalException {
		String newPath = StringPool.BLANK;
		String separator = StringPool.FORWARD_SLASH;

		if (!StringUtil.startsWith(path, "/documents")) {

			// Absolute or prefixed links: keep only the part from "/documents" on
			if (StringUtil.contains(path, "documents", separator)) {
				path = "/documents" + StringUtil.extractLast(path, "/documents");
			}
			else if (StringUtil.startsWith(path, "/image/image_gallery")) {
				// The placeholder host only makes the relative link parseable for getParameter. It
				// is never contacted.
				String url = "http://www.localhost.com" + path;

				String imageUuid = HttpComponentsUtil.getParameter(url, "uuid", false);
				String imageGroupId = HttpComponentsUtil.getParameter(url, "groupId", false);

				if (_log.isTraceEnabled()) {
					_log.trace("url: " + url);
					_log.trace("ImageUuid: " + imageUuid);
					_log.trace("imageGroupId: " + imageGroupId);
				}

				// The literal "folderId" and "title" fill the middle slots, which gives six
				// segments. That makes getDLFileEntry take the uuid branch with the image's uuid.
				path = "/documents/" + imageGroupId + "/folderId/title/" + imageUuid;
			}
			else if (StringUtil.startsWith(path, "/c/document_library/get_file")) {
				// Legacy get_file link: rebuild a /documents path from its query parameters
				String url = HtmlUtil.unescape("http://www.localhost.com" + path);

				String filePlid = HttpComponentsUtil.getParameter(url, "p_l_id", false);
				String fileFolderId = GetterUtil.getString(HttpComponentsUtil.getParameter(url, "folderId", false), "folderId");
				String fileUuid = GetterUtil.getString(HttpComponentsUtil.getParameter(url, "uuid", false), "uuid");
				String fileName = GetterUtil.getString(HttpComponentsUtil.getParameter(url, "name", false), "title");
				String fileGroupId = GetterUtil.getString(HttpComponentsUtil.getParameter(url, "groupId", false), "groupId");

				if (_log.isTraceEnabled()) {
					_log.trace("url: " + url);
					_log.trace("filePlid: " + filePlid);
					_log.trace("fileFolderId: " + fileFolderId);
					_log.trace("fileUuid: " + fileUuid);
					_log.trace("fileName: " + fileName);
					_log.trace("fileGroupId: " + fileGroupId);
				}

				path = "/documents/" + fileGroupId + "/" + fileFolderId + "/" + fileName + "/" + fileUuid;

				_log.trace("path: " + path);
			}
			else {
				return newPath;
			}
		}

		// path may still carry its query string here. getDLFileEntry strips it only from its own
		// copies of the segments.
		DLFileEntry dlFileEntry = getDLFileEntry(groupId, path, jsonDocuments, info);

		if (Validator.isNotNull(dlFileEntry)) {
			_log.trace("dlFileEntry IS NOT NULL");

			switch (returnType) {
				case "json":

					// @formatter:off

					/**
					 * Forma:
					 *
					 * {
					 *
					 * classPK: dlFileEntry.getFileEntryId(), groupId:
					 * dlFileEntry.getGroupId(), title: dlFileEntry.getTitle(),
					 * type: "document", uuid: dlFileEntry.getUuid()
					 *
					 * }
					 */

					// @formatter:on

					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

					jsonObject.put("classPK", dlFileEntry.getFileEntryId());
					// Unlike convertDLFileEntryToJson, groupId is stored as a number here and the
					// type is always "document".
					jsonObject.put("groupId", dlFileEntry.getGroupId());
					jsonObject.put("title", dlFileEntry.getTitle());
					jsonObject.put("type", "document");

					jsonObject.put("uuid", dlFileEntry.getUuid());

					_log.trace("jsonObject: " + jsonObject.toJSONString());

					newPath = jsonObject.toJSONString();

					break;

				case "url":
					// Read from the normalized path. For example,
					// "/documents/20123/456/pic.png/abc?imageThumbnail=2" gives
					// "/o/adaptive-media/image/{fileEntryId}/2/{uuid}?t={modified millis}".
					String imageThumbnail = HttpComponentsUtil.getParameter(path, "imageThumbnail");

					if (Validator.isNotNull(imageThumbnail)) {
						long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();

						FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);

						newPath = "/o/adaptive-media/image/" + dlFileEntry.getFileEntryId() + "/" + imageThumbnail +
							"/" + dlFileEntry.getUuid() + "?t=" + fileVersion.getModifiedDate().getTime();

						_log.trace("newPath: " + newPath);
					}
					else {
						// With no thumbnail the full form is built:
						// "/documents/{groupId}/{folderId}/{URL-encoded file name}/{uuid}".
						String[] url = new String[0];
						url = ArrayUtil.append(url, "/documents");
						url = ArrayUtil.append(url, String.valueOf(dlFileEntry.getGroupId()));
						url = ArrayUtil.append(url, String.valueOf(dlFileEntry.getFolderId()));
						url = ArrayUtil.append(url, URLCodec.encodeURL(HtmlUtil.unescape(dlFileEntry.getFileName())));
						url = ArrayUtil.append(url, dlFileEntry.getUuid());

						_log.trace("newPath: " + StringUtil.merge(url, StringPool.FORWARD_SLASH));

						newPath = StringUtil.merge(url, StringPool.FORWARD_SLASH);
					}

					break;

				case "uuid":
					_log.trace("newPath: " + dlFileEntry.getUuid());
					newPath = dlFileEntry.getUuid();
					break;
			}
		}

		return newPath;
	}

	/**
	 * Cuts everything from the first "?" and then one trailing period. "report.pdf?v=2" becomes
	 * "report.pdf", and "title." becomes "title". A null or empty name is returned unchanged.
	 */
	private static String parseName(String name) {
		if (Validator.isNotNull(name)) {
			if (name.indexOf(StringPool.QUESTION) > -1) {
				name = StringUtil.extractFirst(name, StringPool.QUESTION);
			}

			if (StringUtil.endsWith(name, StringPool.PERIOD)) {
				name = name.substring(0, name.length() - 1);
			}
		}

		return name;
	}

	/**
	 * Parses the path the same way as getDLFileEntry, but the ids are read as ones in the current
	 * group. The uuid is looked up with the given groupId, and the folder segment is a local
	 * folder id. A miss is recorded only when a uuid was given, and the error carries no info
	 * value.
	 */
	public static DLFileEntry getDLFileEntryCurrentScope(long groupId, String path)
		throws FileNotFoundException, PortalException {
		DLFileEntry dlFileEntry = null;
		String separator = StringPool.FORWARD_SLASH;

		if (!StringUtil.startsWith(path, "/documents") && StringUtil.contains(path, "documents", separator)) {
			path = "/documents" + StringUtil.extractLast(path, "/documents");
		}

		String[] params = StringUtil.split(path, separator);

		if (ArrayUtil.isNotEmpty(params) && params.length > 0) {
			String blank = StringPool.BLANK;
			String key = StringPool.BLANK;
			String documentGroupId = StringPool.BLANK;
			String documentFolderId = StringPool.BLANK;
			String documentTitle = StringPool.BLANK;
			String documentUuid = StringPool.BLANK;

			if (params.length == 4) {
				blank = params[0];
				key = params[1];
				documentGroupId = params[2];
				documentUuid = params[3];
			}
			else if (params.length > 4) {
				blank = params[0];
				key = params[1];
				documentGroupId = params[2];
				documentFolderId = params[3];
				documentTitle = parseName(params[4]);
				documentUuid = params.length > 5 ? parseName(params[5]) : StringPool.BLANK;
			}

			documentUuid = Validator.isNotNull(documentUuid) && StringUtils.contains(documentUuid, ";jsessionid")
				? StringUtil.extractFirst(documentUuid, ";jsessionid") : documentUuid;

			if (_log.isTraceEnabled()) {
				_log.trace("path: " + path);

				_log.trace("params: " + params.length);

				_log.trace("documentFolderId: " + documentFolderId);
				_log.trace("documentTitle: " + documentTitle);
				_log.trace("documentUuid: " + documentUuid);
			}

			if (Validator.isNotNull(documentUuid)) {
				dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(documentUuid, groupId);
			}
			else {

				// A folder segment that is not a number becomes 0 through GetterUtil.
				DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(GetterUtil.getLong(documentFolderId));

				if (Validator.isNotNull(dlFolder)) {
					String title = URLCodec.decodeURL(HtmlUtil.unescape(documentTitle));
					long dlFolderId = dlFolder.getFolderId();

					if (_log.isTraceEnabled()) {
						_log.trace("title: " + title);
						_log.trace("dlFolderId: " + dlFolderId);
						_log.trace("groupId: " + groupId);
					}

					dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(groupId, dlFolderId, title);

					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByName(groupId, dlFolderId, title);
					}

					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId, dlFolderId, title);
					}
				}
			}

			if (Validator.isNull(dlFileEntry)) {
				String possiblePath = documentFolderId + "/ " + documentTitle;

				if (Validator.isNotNull(documentUuid)) {
					String message = "{path: " + path + ", documentUuid: " + documentUuid + ", title: " + documentTitle + "}";

					ImportError importError = new ImportError(ImportError.NOT_FOUND, DLFileEntry.class.getName(), message, StringPool.BLANK);

					ImportsUtil.importErrors.add(importError);
				}
			}
		}

		return dlFileEntry;
	}
}
