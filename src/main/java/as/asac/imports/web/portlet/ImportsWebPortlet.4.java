package as.asac.imports.web.portlet;
import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.dynamic.data.mapping.service.DDMTemplateLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.ProcessAction;
import org.apache.commons.io.IOUtils;
import org.osgi.service.component.annotations.Component;

@Component(
		configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration",
		immediate = true,
		property = {
			"com.liferay.portlet.display-category=category.hidden",
			"com.liferay.portlet.header-portlet-css=/css/main.css",
			"com.liferay.portlet.instanceable=false",
			"com.liferay.portlet.preferences-owned-by-group=true",
			"com.liferay.portlet.preferences-unique-per-layout=false",
			"javax.portlet.display-name=ImportsWeb",
			"javax.portlet.init-param.template-path=/",
			"javax.portlet.init-param.view-template=/view.jsp",
			"javax.portlet.init-param.config-template=/config.jsp",
			"javax.portlet.name=as_asac_imports_web_ImportsWebPortlet",
			"javax.portlet.resource-bundle=content.Language",
			"com.liferay.portlet.add-default-resource=true",
			"javax.portlet.security-role-ref=power-user,user"
		},
		service = Portlet.class
)
public class ImportsWebPortlet extends MVCPortlet {

	// The logger is shared by all requests, and the per-item progress lines are logged at info
	// level.
	private static Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);

	@ProcessAction(name = "importSiteRegisters")
	public void importSiteRegisters(ActionRequest actionRequest,
							 ActionResponse actionResponse) {

		_log.info("importSiteRegisters START");

		/**
		 * Getting this portlet's current site ID and current company global ID...
		 */

		ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		// Every lookup and every stored registry entry is scoped to the site that runs the
		// portlet, not to any group id named in the uploaded file.
		long scopeGroupId =  themeDisplay.getScopeGroupId();
		// Used only as a fallback for vocabularies and categories, which can live in the company's
		// global group rather than in the site.
		long companyGlobalId =  themeDisplay.getCompanyGroupId();

		//getting the uploaded file...
		UploadPortletRequest uploadRequest = PortalUtil.getUploadPortletRequest(actionRequest);

		String json = "";
		String sourceFileName = uploadRequest.getFileName("jsonFile");
		// An empty className imports every class in the file. A non-empty one keeps only the items
		// whose registryEntryClassName equals it exactly.
		String className = ParamUtil.getString(actionRequest, "className");
		// When false the import is a dry run: each entry is matched and logged ("[-]" for
		// would-be-new entries), but nothing is written.
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		_log.debug("sourceFileName:" + sourceFileName);
		_log.debug("className:" + className);
		_log.debug("update:" + update);

		try {

			// One ServiceContext built from this request is reused for every entry added in the
			// loop.
			ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
			File jsonFile = uploadRequest.getFile("jsonFile");

			// A missing or empty upload is skipped without any error, and the action still ends by
			// setting the same render parameter as a successful import.
			if(
					Validator.isNotNull(jsonFile) &&
							jsonFile.length() > 0
			) {
				// The bytes are decoded with the platform default charset, so a file in another
				// encoding can garble non-ASCII ids.
				json = IOUtils.toString(FileUtil.getBytes(jsonFile));

				// The file must hold a top-level JSON array. Anything else throws JSONException,
				// which is caught below, so nothing is imported.
				JSONArray jsonArray = JSONFactoryUtil.createJSONArray(json);
				int total = jsonArray.length();

				//looping through the array...
				for(int i = 0; i < jsonArray.length(); i++) {

					JSONObject jsonObject = jsonArray.getJSONObject(i);
					// The position is zero-based, so the first of 5 items logs " (0 de 5)" and the
					// last " (4 de 5)".
					String counter = " (" + i + " de " + total + ")";

					String registryEntryOldId = jsonObject.getString("registryEntryOldId");
					String registryEntryNewId = jsonObject.getString("registryEntryNewId");
					// This value from the file is never stored. Every case that adds an entry
					// first overwrites it with the primary key of the entity found in this site.
					long registryEntryClassPK = jsonObject.getLong("classPK");
					String registryEntryUuid = jsonObject.getString("registryEntryUuid");
					String registryEntryClassName = jsonObject.getString("registryEntryClassName");
					String registryEntryTypeSettings = jsonObject.getString("registryEntryTypeSettings");

					// The type settings are built from the JSON's own registryEntryNewId before
					// any per-type lookup. Where a case below replaces registryEntryNewId
					// (CalendarBooking, DDMStructure, DDMTemplate, Layout, AssetVocabulary,
					// AssetCategory), the stored newId column and the "registryEntryNewId" key
					// inside typeSettings can hold different values. Moving this block below the
					// switch would change what is saved.
					UnicodeProperties registryEntryTypeSettingsProperties = new UnicodeProperties();
					registryEntryTypeSettingsProperties.fastLoad(registryEntryTypeSettings);
					registryEntryTypeSettingsProperties.put("registryEntryNewId", registryEntryNewId);
					registryEntryTypeSettings = registryEntryTypeSettingsProperties.toString();

					//filtering by className if needed...
					if(
							Validator.isNotNull(className) &&
							!Objects.equals(className, registryEntryClassName)
					) {
						// Filtered items are skipped after their type settings have already been
						// built. That work has no side effect.
						continue;
					}

					//finding entry by class...

					switch (registryEntryClassName) {
						// Journal articles are matched by articleId (the file's
						// registryEntryNewId) and not by uuid, whatever the file's
						// registryEntryUuid holds. STATUS_ANY lets drafts and expired versions
						// count as found.
						case "com.liferay.journal.model.JournalArticle":

							//validating JournalArticle...
							JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(
									scopeGroupId, registryEntryNewId, WorkflowConstants.STATUS_ANY
							);

							if(Validator.isNotNull(journalArticle)) {
								// The existing-entry check is keyed by site, old id and class
								// name. This makes rerunning the same file idempotent: items
								// already registered only log "[EXISTS]".
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// For articles the stored newId stays the articleId from the
									// file, while classPK becomes the resource primary key of the
									// latest version.
									registryEntryClassPK = journalArticle.getId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												journalArticle.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("JournalArticle [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						// All cases from here on match by uuid within the site, so the file's
						// uuids must be preserved by whatever created the content in this site.
						case "com.liferay.calendar.model.CalendarBooking":

							//validating CalendarBooking...
							String calendarBookingUuid = registryEntryUuid;

							CalendarBooking calendarBooking = CalendarBookingLocalServiceUtil.fetchCalendarBooking(
									calendarBookingUuid, scopeGroupId
							);

							if(Validator.isNotNull(calendarBooking)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// For bookings, the stored newId is the local booking id,
									// replacing the one from the file.
									registryEntryNewId = String.valueOf(calendarBooking.getCalendarBookingId());
									registryEntryClassPK = calendarBooking.getCalendarBookingId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												calendarBooking.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("CalendarBooking [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						case "com.liferay.document.library.kernel.model.DLFileEntry":

							//validating DLFileEntry...
							String dlFileEntryUuid = registryEntryUuid;

							DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchFileEntry(
									dlFileEntryUuid, scopeGroupId
							);

							if(Validator.isNotNull(dlFileEntry)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// For file entries and folders (the next case), the file's
									// registryEntryNewId is kept and only classPK is taken from
									// the local entity.
									registryEntryClassPK = dlFileEntry.getFileEntryId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												dlFileEntry.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("DLFileEntry [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						case "com.liferay.document.library.kernel.model.DLFolder":

							//validating DLFolder...
							String dlFolderUuid = registryEntryUuid;

							DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolderByUuidAndGroupId(
									dlFolderUuid, scopeGroupId
							);

							if(Validator.isNotNull(dlFolder)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									registryEntryClassPK = dlFolder.getFolderId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												dlFolder.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("DLFileEntry [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						case "com.liferay.dynamic.data.mapping.model.DDMStructure":

							//validating DDMStructure...
							String ddmStructureUuid = registryEntryUuid;

							DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructureByUuidAndGroupId(
									ddmStructureUuid, scopeGroupId
							);

							if(Validator.isNotNull(ddmStructure)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// Structures and templates (next case) store their local
									// primary key both as newId and as classPK.
									registryEntryNewId = String.valueOf(ddmStructure.getStructureId());
									registryEntryClassPK = ddmStructure.getStructureId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												ddmStructure.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("DDMStructure [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;

						case "com.liferay.dynamic.data.mapping.model.DDMTemplate":

							//validating DDMTemplate...
							String ddmTemplateUuid = registryEntryUuid;

							DDMTemplate ddmTemplate = DDMTemplateLocalServiceUtil.fetchDDMTemplateByUuidAndGroupId(
									ddmTemplateUuid, scopeGroupId
							);

							if(Validator.isNotNull(ddmTemplate)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									registryEntryNewId = String.valueOf(ddmTemplate.getTemplateId());
									registryEntryClassPK = ddmTemplate.getTemplateId();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												ddmTemplate.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("DDMTemplate [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;

						case "com.liferay.portal.kernel.model.Layout":

							//validating Layout...
							String layoutUuid = registryEntryUuid;

							// The false argument looks the uuid up among public pages only. A
							// private page with a matching uuid is reported as not found.
							Layout layout = LayoutLocalServiceUtil.fetchLayoutByUuidAndGroupId(
									layoutUuid, scopeGroupId, false
							);

							if(Validator.isNotNull(layout)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									// For layouts the two ids differ: newId is the group-relative
									// layoutId and classPK is the plid. Keep them apart when
									// matching other records against these entries.
									registryEntryNewId = String.valueOf(layout.getLayoutId());
									registryEntryClassPK = layout.getPlid();

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												layout.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("Layout [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;

						case "com.liferay.asset.kernel.model.AssetVocabulary":

							//validating AssetVocabulary...
							String assetVocabularyUuid = registryEntryUuid;

							AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabularyByUuidAndGroupId(
									assetVocabularyUuid, scopeGroupId
							);

							//not found in the site...
							if(Validator.isNull(assetVocabulary)) {

								//... in global scope company...
								assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabularyByUuidAndGroupId(
										assetVocabularyUuid, companyGlobalId
								);
							}

							if(Validator.isNotNull(assetVocabulary)) {
								// The vocabulary may come from the global group, but the registry
								// entry is still stored under the site's group id.
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									registryEntryNewId = String.valueOf(assetVocabulary.getVocabularyId());
									// This round-trips the id through a string. For example,
									// vocabularyId 40123 becomes newId "40123" and classPK 40123.
									registryEntryClassPK = GetterUtil.getLong(registryEntryNewId);

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												assetVocabulary.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("Layout [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;

						case "com.liferay.asset.kernel.model.AssetCategory":

							//validating AssetCategory...
							String assetCategoryUuid = registryEntryUuid;

							AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategoryByUuidAndGroupId(
									assetCategoryUuid, scopeGroupId
							);

							//not found in the site...
							if(Validator.isNull(assetCategory)) {

								//... in global scope company...
								assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategoryByUuidAndGroupId(
										assetCategoryUuid, companyGlobalId
								);
							}

							if(Validator.isNotNull(assetCategory)) {
								RegistryEntry registryEntry = RegistryEntryLocalServiceUtil.fechRegistryEntryByGroupIdOldIdClassName(
										scopeGroupId, registryEntryOldId, registryEntryClassName);

								if(Validator.isNull(registryEntry)) {

									registryEntryNewId = String.valueOf(assetCategory.getCategoryId());
									// Same string round trip as for vocabularies, so newId and
									// classPK always carry the same number here.
									registryEntryClassPK = GetterUtil.getLong(registryEntryNewId);

									if(update) {
										_log.info("RegistryEntry [NEW] {registryEntryOldId: " + registryEntryOldId + "}" + counter);

										//adding new entry...
										RegistryEntryLocalServiceUtil.addRegistryEntry(
												scopeGroupId,
												registryEntryOldId,
												registryEntryNewId,
												registryEntryClassPK,
												assetCategory.getUuid(),
												registryEntryClassName,
												registryEntryTypeSettings,
												serviceContext
										);
									} else {
										_log.info("RegistryEntry [-] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
									}
								} else {
									_log.info("RegistryEntry [EXISTS] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
								}
							} else {
								_log.info("Layout [NOT FOUND] {registryEntryOldId: " + registryEntryOldId + "}" + counter);
							}

							break;
						// Class names not listed above are ignored silently, without a log line.
						default:
							break;
					}
				}
			}
		} catch (IOException ex) {
			// Any caught exception ends the whole loop at that item. Entries added in earlier
			// iterations are not undone here, and the caller gets no error status beyond the log.
			_log.error(ex);
		} catch (JSONException ex) {
			_log.error(ex);
		} catch (PortalException ex) {
			_log.error(ex);
		}

		_log.info("importSiteRegisters END");

		// This render parameter is set on every path, including failures and empty uploads.
		actionResponse.setRenderParameter("navigation", "records");
	}

}
