/*
 * Imports consults or suggestions from a JSON array into the Consult service, one record at a
 * time. importConsults parses the array and hands each object to importConsult. importConsult
 * checks the import registry for an entity already created from the same old id. When none exists,
 * it builds a Consult with getConsultByJSONObject, persists it and records the old-to-new id
 * mapping. getConsultByJSONObject copies the JSON fields, copies referenced document library files
 * into a portlet repository, and resolves old folder and layout ids through the same registry.
 * Per-record failures go to the shared ImportsUtil.importErrors list and do not stop the batch.
 */
package as.asac.imports.web.util.portlets;

import as.asac.contact.model.Consult;
import as.asac.contact.service.ConsultLocalServiceUtil;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.JsonUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.counter.kernel.service.CounterLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.Repository;
import com.liferay.portal.kernel.portletfilerepository.PortletFileRepositoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.Folder;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Objects;

import javax.portlet.PortletPreferences;

public class ContactUtil {
	private static Log _log = LogFactoryUtil.getLog(ContactUtil.class);
	/**
	 * Parses jsonContent once; if it is not a valid JSON array, the error is only logged and no
	 * record is imported. A type of 0 selects consult records keyed by consultId; any other value
	 * selects suggestion records keyed by suggestionId.
	 */
	public static void importConsults(long groupId, String jsonContent, int type, DateFormat dateFormat, ThemeDisplay themeDisplay, PortletPreferences portletPreferences, ServiceContext serviceContext) {
		boolean update = false;

		try {
			JSONArray jsonArray = JSONFactoryUtil.createJSONArray(jsonContent);

			int total = jsonArray.length();
				
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// The old id gets a prefix so consult and suggestion ids with the same number map
				// to different registry entries, e.g. consultId 7 becomes consult7 while
				// suggestionId 7 becomes suggestion7.
				String consultId = type == 0 ? "consult" + JsonUtil.getString(jsonObject, "consultId") : "suggestion" + JsonUtil.getLong(jsonObject, "suggestionId");
				String className = type == 0 ? "as.asac.portlet.contact.service.model.Consult" : "as.asac.portlet.contact.service.model.Suggestion";
				// Any exception from one record, including a date ParseException, is caught here
				// so the loop goes on with the next element; the error entry carries the prefixed
				// old id and the class name chosen above.
				try {
					importConsult(groupId, jsonObject, type, dateFormat, update, themeDisplay, serviceContext, i, total);
				} catch (Exception e) {
					String message = "{consultId: " + consultId + "}";
					ImportError importError = new ImportError(ImportError.ERROR, className, message, "", "", StringUtil.merge(e.getStackTrace()));
					ImportsUtil.importErrors.add(importError);
					_log.error(e);
				}
			}
		} catch (JSONException e) {
			_log.error(e);
		}
	}
	/**
	 * count is the zero-based loop index and is incremented only for the progress message, so
	 * index 0 logs as 1 de total. Nothing is returned; the result is the stored Consult and its
	 * registry entry.
	 */
	private static void importConsult(long groupId, JSONObject jsonObject, int type, DateFormat dateFormat, boolean update, ThemeDisplay themeDisplay, ServiceContext serviceContext, int count, int total) throws ParseException {
		String portletId = "contactadmin";
		Consult consult = null;
		String consultId = type == 0 ? "consult" + JsonUtil.getString(jsonObject, "consultId") : "suggestion" + JsonUtil.getLong(jsonObject, "suggestionId");
		String uuid = JsonUtil.getString(jsonObject, "uuid");
		// The lookup is limited to groupId and to the Consult class name, so suggestions are
		// registered under the same class and differ from consults only by their id prefix.
		consult = (Consult)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, String.valueOf(consultId), Consult.class.getName());
		if (Validator.isNull(consult)) {
			_log.debug("Importando consulta [NEW]: {consultId: " + consultId + "} ("+(++count)+" de "+total+")");
			consult = getConsultByJSONObject(groupId, jsonObject, type, dateFormat, themeDisplay, portletId);
			ConsultLocalServiceUtil.addConsult(consult);
			// The registry entry stores the prefixed old id, the new consultId as both text and
			// number, and the source uuid in its type settings; a later run finds it in the lookup
			// above and does not create a second Consult.
			UnicodeProperties typeSettings = new UnicodeProperties();
			typeSettings.setProperty("uuid", uuid);
			RegistryEntryLocalServiceUtil.addRegistryEntry(groupId, String.valueOf(consultId), String.valueOf(consult.getConsultId()), consult.getConsultId(), "", Consult.class.getName(), typeSettings.toString(), serviceContext);
		} else if (update) {
			_log.debug("Importando consulta [UPDATE]: {consultId: " + consultId + "} ("+(++count)+" de "+total+")");
			// Persists the consult as found, without applying the JSON fields to it again.
			ConsultLocalServiceUtil.updateConsult(consult);
		} else {
			_log.debug("Importando consulta [-]: {consultId: " + consultId + "} ("+(++count)+" de "+total+")");
		}
	}
	/**
	 * Builds an unsaved Consult; the caller persists it. A fresh ServiceContext that grants group
	 * and guest permissions is used for the repository, folders and file entries created here,
	 * apart from the caller's context. The acting user and the owner fields come from
	 * themeDisplay.
	 */
	private static Consult getConsultByJSONObject(long groupId, JSONObject jsonObject, int type, DateFormat dateFormat, ThemeDisplay themeDisplay, String portletId) throws ParseException {
		long userId = themeDisplay.getUserId();
		ServiceContext serviceContext = new ServiceContext();
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);
		
		Consult consult = ConsultLocalServiceUtil.createConsultImpl();
		// The primary key comes from the counter named after the Consult class, so it is taken
		// even if a later step of this method throws.
		consult.setConsultId(CounterLocalServiceUtil.increment(Consult.class.getName()));
		
		consult.setType(JsonUtil.getInt(jsonObject, "type_"));
		consult.setDocument(JsonUtil.getString(jsonObject, "nif"));
		consult.setName(JsonUtil.getString(jsonObject, "name"));
		consult.setSurname(JsonUtil.getString(jsonObject, "surname"));
		consult.setPhone(JsonUtil.getString(jsonObject, "phone"));
		consult.setMobile(JsonUtil.getString(jsonObject, "mobile"));
		consult.setDocument(JsonUtil.getString(jsonObject, "document"));
		consult.setMail(JsonUtil.getString(jsonObject, "mail"));
		consult.setAddress(JsonUtil.getString(jsonObject, "address"));
		consult.setNumber(JsonUtil.getString(jsonObject, "number_"));
		consult.setFloorGate(JsonUtil.getString(jsonObject, "floorGate"));
		consult.setLocation(JsonUtil.getString(jsonObject, "location"));
		consult.setProvince(JsonUtil.getString(jsonObject, "province"));
		consult.setCp(JsonUtil.getString(jsonObject, "cp"));
		consult.setEnterprise(JsonUtil.getString(jsonObject, "enterprise"));
		consult.setCategorization(JsonUtil.getString(jsonObject, "categorization"));
		consult.setSubject(JsonUtil.getString(jsonObject, "subject"));
		consult.setQuery(JsonUtil.getString(jsonObject, "query"));
		
		// attached is a comma-separated list of document URLs; each one is resolved to an already
		// imported file, and every file found is copied.
		if (Validator.isNotNull(JsonUtil.getString(jsonObject, "attached"))) {
			String[] attached = StringUtil.split(JsonUtil.getString(jsonObject, "attached"));
			DLFileEntry[] dlFileEntries = new DLFileEntry[] {};
			String pre = "/documents/";
			for (String att : attached) {
				// Turns JSON-escaped slashes back into plain slashes so the /documents/ marker can
				// be found.
				att = StringUtil.replace(att, "\\/", "/");
				_log.trace("att: " + att);
				// Keeps what follows the last /documents/ and puts the marker back, so the segment
				// positions used below do not depend on any host or prefix before it.
				String path = StringUtil.extractLast(att, pre);
				path = pre + path;
				_log.trace("path: " + path);
				String[] parse = StringUtil.split(path, "/");
				// Entries with fewer than five segments are skipped without a log line; segment 3
				// is taken as the old folder id and segment 4 as the file name.
				if (parse.length > 4) {
					DLFileEntry dlFileEntry = null;
					String folderId = parse[3];
					String name = parse[4];
					if (_log.isTraceEnabled()) {
						_log.trace("folderId: " + folderId);
						_log.trace("name: " + name);
					}
					// The old folder id is translated through the import registry; if that folder
					// was never imported, the attachment is dropped.
					DLFolder dlFolder = (DLFolder)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, folderId, DLFolder.class.getName());
					if (Validator.isNotNull(dlFolder)) {
						_log.trace("dlFolder: {groupId: " + groupId + ", folderId: " + dlFolder.getFolderId() + ", name: " + dlFolder.getName() + "}");
						// Looks up by file name first and falls back to fetchFileEntryByName when
						// that returns nothing.
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId, dlFolder.getFolderId(), name);
						if (Validator.isNull(dlFileEntry)) {
							_log.trace("Search by name");
							dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByName(groupId, dlFolder.getFolderId(), name);
						}
						if (Validator.isNotNull(dlFileEntry)) {
							_log.trace("File Found");
							dlFileEntries = ArrayUtil.append(dlFileEntries, dlFileEntry);
						} else {
							_log.trace("File NOT Found");
						}
					}
				}
				
			}
			_log.trace("dlFileEntries: " + dlFileEntries.length);
			if (!ArrayUtil.isEmpty(dlFileEntries)) {
				long[] fileEntryIds = new long[] {};
				for (DLFileEntry dlFileEntry : dlFileEntries) {
					try {
						// Copies go into a root-level folder named after the record's layoutUuid,
						// or after groupId when the record has none.
						String nameFolder = Validator.isNull(JsonUtil.getString(jsonObject, "layoutUuid")) ? String.valueOf(groupId) : JsonUtil.getString(jsonObject, "layoutUuid");
						// The title is the current time in milliseconds, an underscore and the
						// source title, so copies of one source made at different milliseconds get
						// different titles.
						String title = (new Date()).getTime()+"_"+dlFileEntry.getTitle();
						if (_log.isTraceEnabled()) {
							_log.trace("groupId: " + groupId);
							_log.trace("portletId: " + portletId);
							_log.trace("userId: " + userId);
							_log.trace("layoutUuid: " + JsonUtil.getString(jsonObject, "layoutUuid"));
							_log.trace("nameFolder: " + nameFolder);
							_log.trace("title: " + title);
						}
						Repository repo = PortletFileRepositoryUtil.addPortletRepository(groupId, portletId, serviceContext);
						Folder carpeta = PortletFileRepositoryUtil.addPortletFolder(userId, repo.getRepositoryId(), 0, nameFolder, serviceContext);
	
						// Copies the content stream and mime type of the source file into the
						// contactadmin portlet repository, with indexing off.
						FileEntry fileEntry = PortletFileRepositoryUtil.addPortletFileEntry(dlFileEntry.getExternalReferenceCode(), groupId, userId, Consult.class.getName(), ClassNameLocalServiceUtil.getClassNameId(Consult.class.getName()), portletId, carpeta.getFolderId(), dlFileEntry.getContentStream(), title, dlFileEntry.getMimeType(), false);
						fileEntryIds = ArrayUtil.append(fileEntryIds, fileEntry.getFileEntryId());
					} catch (PortalException e) {
						_log.error(e);
					}
				}
				_log.trace("fileEntryIds: " + StringUtil.merge(fileEntryIds));
				// Stores the new ids joined by commas, e.g. copies with ids 101 and 102 give
				// 101,102. When no source file was found, this line is not reached and
				// userAttached is left unset here.
				consult.setUserAttached(StringUtil.merge(fileEntryIds));
			}
		}
		// userAttached holds a single URL resolved the same way as above; when it yields a copy,
		// that copy's id replaces whatever the attached list stored.
		if (Validator.isNotNull(JsonUtil.getString(jsonObject, "userAttached"))) {
			String attached = JsonUtil.getString(jsonObject, "userAttached"); 
			String pre = "/documents/";
			String path = StringUtil.extractLast(attached, pre);
			path = pre + path;
			_log.trace("path: " + path);
			String[] parse = StringUtil.split(path, "/");
			if (parse.length > 4) {
				DLFileEntry dlFileEntry = null;
				String folderId = parse[3];
				String name = parse[4];
				DLFolder dlFolder = (DLFolder)RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, folderId, DLFolder.class.getName());
				if (Validator.isNotNull(dlFolder)) {
					dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByFileName(groupId, dlFolder.getFolderId(), name);
					if (Validator.isNull(dlFileEntry)) {
						dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntryByName(groupId, dlFolder.getFolderId(), name);
					}
					if (Validator.isNotNull(dlFileEntry)) {
						try {
							String nameFolder = Validator.isNull(JsonUtil.getString(jsonObject, "layoutUuid")) ? String.valueOf(groupId) : JsonUtil.getString(jsonObject, "layoutUuid");
							String title = (new Date()).getTime()+"_"+dlFileEntry.getTitle();
							if (_log.isTraceEnabled()) {
								_log.trace("groupId: " + groupId);
								_log.trace("portletId: " + portletId);
								_log.trace("userId: " + userId);
								_log.trace("layoutUuid: " + JsonUtil.getString(jsonObject, "layoutUuid"));
								_log.trace("nameFolder: " + nameFolder);
								_log.trace("title: " + title);
							}
							Repository repo = PortletFileRepositoryUtil.addPortletRepository(groupId, portletId, serviceContext);
							Folder carpeta = PortletFileRepositoryUtil.addPortletFolder(userId, repo.getRepositoryId(), 0, nameFolder, serviceContext);
							
							FileEntry fileEntry = PortletFileRepositoryUtil.addPortletFileEntry(dlFileEntry.getExternalReferenceCode(), groupId, userId, Consult.class.getName(), ClassNameLocalServiceUtil.getClassNameId(Consult.class.getName()), portletId, carpeta.getFolderId(), dlFileEntry.getContentStream(), title, dlFileEntry.getMimeType(), false);
							
							consult.setUserAttached(String.valueOf(fileEntry.getFileEntryId()));
						} catch (PortalException e) {
							_log.error(e);
						}
					}
				}
			}
		}
		consult.setTypeResponse(JsonUtil.getInt(jsonObject, "typeResponse"));
		consult.setDataResponse(JsonUtil.getString(jsonObject, "dataResponse"));
		consult.setPhoneResponse(JsonUtil.getString(jsonObject, "phoneResponse"));
		consult.setMailResponse(JsonUtil.getString(jsonObject, "mailResponse"));
		consult.setFaxResponse(JsonUtil.getString(jsonObject, "faxResponse"));
		consult.setOtherResponse(JsonUtil.getString(jsonObject, "otherResponse"));
		consult.setLanguageResponse(JsonUtil.getString(jsonObject, "languageResponse"));
		// Each flag is true only when the JSON value is exactly 1; any other value gives false.
		consult.setPrivacy(Objects.equals(JsonUtil.getInt(jsonObject, "privacy"), 1));
		consult.setRead(Objects.equals(JsonUtil.getInt(jsonObject, "read"), 1));
		consult.setResend(Objects.equals(JsonUtil.getInt(jsonObject, "resend"), 1));
		consult.setResponse(JsonUtil.getString(jsonObject, "response"));
		consult.setReply(Objects.equals(JsonUtil.getInt(jsonObject, "reply"), 1));
		
		// Dates are parsed with the caller's format only when present. A malformed value throws
		// ParseException, which ends this record before it is saved, though attachment copies
		// already made stay in the repository.
		if (Validator.isNotNull(JsonUtil.getString(jsonObject, "dateResponse"))) {
			consult.setDateResponse(dateFormat.parse(JsonUtil.getString(jsonObject, "dateResponse")));
		}
		
		if (Validator.isNotNull(JsonUtil.getString(jsonObject, "layoutUuid"))) {
			// The source layout uuid is matched against the uuid kept in layout registry entries,
			// and the new layout's own uuid is stored; with no match, layoutUuid stays unset.
			Layout layout = (Layout) RegistryEntryUtil.getEntityByTypeSettingKey(new long[] { groupId }, "uuid", JsonUtil.getString(jsonObject, "layoutUuid"), Layout.class.getName());
			if (Validator.isNotNull(layout)) {
				consult.setLayoutUuid(layout.getUuid());
			}
		}
		
		consult.setResendToTrace(JsonUtil.getString(jsonObject, "resendToTrace"));
		consult.setResendByTrace(JsonUtil.getString(jsonObject, "resendByTrace"));
		
		consult.setAddressee(JsonUtil.getString(jsonObject, "addressee"));
		
		if (Validator.isNotNull(JsonUtil.getString(jsonObject, "createDate"))) {
			consult.setCreateDate(dateFormat.parse(JsonUtil.getString(jsonObject, "createDate")));
		}
		if (Validator.isNotNull(JsonUtil.getString(jsonObject, "modifiedDate"))) {
			consult.setModifiedDate(dateFormat.parse(JsonUtil.getString(jsonObject, "modifiedDate")));
		}
		
		// Company, group and owner come from the importing session, not from the JSON record.
		consult.setCompanyId(themeDisplay.getCompanyId());
		consult.setGroupId(groupId);
		consult.setUserId(themeDisplay.getUserId());
		consult.setUserName(themeDisplay.getUser().getFullName());
		return consult;
	}
	
	
}
