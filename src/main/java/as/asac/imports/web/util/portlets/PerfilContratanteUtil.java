/*
 * Imports a contracting-profile data set, given as five JSON arrays, into Liferay. Contracting
 * authorities, types and procedures become asset categories, each kind in its own vocabulary.
 * Contracts become web content articles built from a DDM structure, and contract documents are
 * written into those articles' XML. Every created item is recorded through
 * RegistryEntryLocalServiceUtil with its source id, and later stages find earlier results through
 * RegistryEntryUtil lookups on those records, so the stage order in importData matters. Per-item
 * failures go to the shared ImportsUtil.importErrors list and the loop continues, while one
 * ServiceContext is passed through and changed by every stage.
 */
package as.asac.imports.web.util.portlets;

import as.asac.imports.service.RegistryEntryLocalServiceUtil;
import as.asac.imports.web.model.ImportError;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DefaultJournalContentUtil;
import as.asac.imports.web.util.ImportsUtil;
import as.asac.imports.web.util.JsonUtil;
import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.LocalizationUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.Element;
import com.liferay.portal.kernel.xml.Node;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.FileNotFoundException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.portlet.PortletPreferences;

/**
 * Holds only static import routines; its only state is the logger and the three class-name keys
 * below, so calls share nothing else between them.
 */
public class PerfilContratanteUtil {

	private static Log _log = LogFactoryUtil.getLog(PerfilContratanteUtil.class);
	/**
	 * Class-name keys under which type, procedure and authority categories are registered.
	 * importContracts passes the same keys when it resolves a contract's categories, so a category
	 * registered under one key is only found under that same key.
	 */
	public static String contractingTypeClassName = "as.asac.portlet.perfilcontratante.service.model.ContractingType";
	public static String contractingProcedureClassName = "as.asac.portlet.perfilcontratante.service.model.ContractingProcedure";
	public static String contractingAuthorityClassName = "as.asac.portlet.perfilcontratante.service.model.ContractingAuthority";

	/**
	 * Entry point that parses each non-empty JSON string and runs the matching stage. Categories
	 * are imported before contracts, and contracts before documents, because each later stage
	 * resolves ids through registry entries the earlier stages wrote. The order of the parameters
	 * does not follow the order of the stages.
	 */
	public static void importData(long groupId, String jsonContractsTypesContent,
			String jsonContractsProceduresContent, String jsonContractsDocumentsContent,
			String jsonContractsContractContent, String jsonContractsAuthorityContractContent, DateFormat dateFormat,
			ThemeDisplay themeDisplay, PortletPreferences portletPreferences, ServiceContext serviceContext) {
		_log.trace("importData");
		long userId = themeDisplay.getUserId();
		long companyGroupId = themeDisplay.getCompanyGroupId();
		// The structure id comes from portlet preferences. When it is empty, the check below skips
		// every stage, including the category stages that never use it.
		String contractsStructureId = portletPreferences.getValue("contractsStructureId", "");
		// Passed unchanged to all five stages, so only missing items are created. Items that are
		// already registered are logged with "[-]" and left as they are, and importDocuments
		// builds its XML but does not write it back.
		boolean update = false;

		if (_log.isTraceEnabled()) {
			_log.trace("contractsStructureId: " + contractsStructureId);
		}

		JSONArray jsonArray;
		try {
			if (Validator.isNotNull(contractsStructureId)) {
				// These settings stay on the shared context for every stage that follows, so all
				// created entities land in groupId with group and guest permissions unless a stage
				// overrides them. importContracts overrides guest permissions per contract.
				serviceContext.setScopeGroupId(groupId);
				serviceContext.setAddGroupPermissions(true);
				serviceContext.setAddGuestPermissions(true);

				// Authorities come first. importContracts later looks up their categories by
				// source id, so a contract imported without them gets no authority category.
				if (Validator.isNotNull(jsonContractsAuthorityContractContent)) {
					jsonArray = JSONFactoryUtil.createJSONArray(jsonContractsAuthorityContractContent);
					importContractingAuthorities(userId, groupId, companyGroupId, jsonArray, dateFormat, update, serviceContext);
				}

				if (Validator.isNotNull(jsonContractsTypesContent)) {
					jsonArray = JSONFactoryUtil.createJSONArray(jsonContractsTypesContent);
					importTypes(userId, groupId, companyGroupId, jsonArray, dateFormat, update, serviceContext);
				}

				if (Validator.isNotNull(jsonContractsProceduresContent)) {
					jsonArray = JSONFactoryUtil.createJSONArray(jsonContractsProceduresContent);
					importProcedures(userId, groupId, companyGroupId, jsonArray, dateFormat, update, serviceContext);
				}

				// Contracts must follow the three category stages, because each contract collects
				// its category ids from registry entries those stages created.
				if (Validator.isNotNull(jsonContractsContractContent)) {
					jsonArray = JSONFactoryUtil.createJSONArray(jsonContractsContractContent);
					importContracts(userId, groupId, companyGroupId, jsonArray, contractsStructureId, dateFormat, update,
							serviceContext);
				}

				// Documents run last because they are attached to articles found through the
				// contractingContractId setting that importContracts records.
				if (Validator.isNotNull(jsonContractsDocumentsContent)) {
					jsonArray = JSONFactoryUtil.createJSONArray(jsonContractsDocumentsContent);
					importDocuments(userId, groupId, companyGroupId, jsonArray, contractsStructureId, dateFormat, update,
							serviceContext);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Rewrites the "OtrosDocumentos" section of each contract article from the document rows. Rows
	 * are grouped by contract first, then each contract's article is parsed, its document list is
	 * rebuilt, and it is saved only when update is true.
	 */
	public static void importDocuments(long userId, long scopeGroupId, long companyGroupId, JSONArray jsonArray,
			String structureId, DateFormat dateFormat, boolean update, ServiceContext serviceContext) {
		try {
			// File entries are searched in the site group and in the company group, while the
			// article lookup below uses only the site group.
			long[] groupIds = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}

			String requestedLanguageId = "";

			// Groups rows by contract id, for example rows with contractingContractId 7, 7 and 9
			// give {7: [first, second], 9: [third]}. Each article is then parsed once, however
			// many documents it has. A HashMap keeps no row order between contracts, but within a
			// contract the rows keep their input order.
			Map<Long, JSONArray> documentsMap = new HashMap<Long, JSONArray>();
			JSONArray jsonObjectList;

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				long contractingContractId = JsonUtil.getLong(jsonObject, "contractingContractId");
				if (documentsMap.containsKey(contractingContractId)) {
					jsonObjectList = documentsMap.get(contractingContractId);
					jsonObjectList.put(jsonObject);
					documentsMap.put(contractingContractId, jsonObjectList);
				} else {
					JSONArray jsonListContractsObject = JSONFactoryUtil.createJSONArray();
					jsonListContractsObject.put(jsonObject);
					documentsMap.put(contractingContractId, jsonListContractsObject);
				}
			}

			// count starts at 1 and is raised only for visible documents. total is the number of
			// rows across all contracts, so the "de total" in the log can exceed the number
			// actually added.
			int count = 1;
			int total = jsonArray.length();

			for (Map.Entry<Long, JSONArray> entry : documentsMap.entrySet()) {
				long contractingContractId = entry.getKey();
				JSONArray documentsJsonArray = entry.getValue();

				// Finds the article by the contractingContractId type setting that importContracts
				// writes. A contract with no article is skipped without recording an import error.
				JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(
						new long[] { scopeGroupId }, "contractingContractId", String.valueOf(contractingContractId),
						JournalArticle.class.getName());

				if (Validator.isNotNull(journalArticle)) {
					String content = journalArticle.getContentByLocale(requestedLanguageId);
					Document document = SAXReaderUtil.read(content);
					Node root = document.selectSingleNode("/root");
					// Takes the OtrosDocumentos element and empties it, so the list is rebuilt
					// from the input on each run rather than appended to. Rerunning the stage
					// therefore never duplicates entries.
					Node node = root.selectSingleNode("//*/dynamic-element[@name='OtrosDocumentos']");
					Element nodeElement = (Element) node;
					nodeElement.clearContent();

					for (int i = 0; i < documentsJsonArray.length(); i++) {
						JSONObject jsonObject = documentsJsonArray.getJSONObject(i);
						long contractingContractDocumentId = 0;
						String title = "";

						// Per-document try: a failure here records an error for that document
						// only, and the rest of the contract's documents are still added.
						try {
							contractingContractDocumentId = JsonUtil.getLong(jsonObject, "contractingContractDocumentId");
							title = JsonUtil.getString(jsonObject, "title");
							String dlFileEntryUuid = JsonUtil.getString(jsonObject, "dlFileEntryUuid");
							String path = JsonUtil.getString(jsonObject, "path");
							boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");
							// Resolves the new file entry from the source uuid through the
							// registry, searching both groups.
							DLFileEntry dlFileEntry = (DLFileEntry) RegistryEntryUtil.getEntityByRegistryEntryOldId(
									groupIds, dlFileEntryUuid, DLFileEntry.class.getName());

							// Only visible rows are written. Because the element was cleared
							// above, a hidden document that was present before disappears from the
							// article.
							if (visibility) {

								String value = DLFileEntryUtil.convertDLFileEntryToJson(dlFileEntry, "document");
								if (_log.isTraceEnabled()) {
									_log.trace("Importando documento : title: " + title + ", dlFileEntryUuid: "
											+ dlFileEntryUuid + ", visibility: " + visibility + " (" + i + " de " + total
											+ ")");
									_log.trace("dlFileEntry: " + Validator.isNull(dlFileEntry));
									_log.trace("value: " +  value);
								}
								// Each document becomes a "Documento" document_library element
								// holding the file JSON as CDATA. It has a nested
								// "DocumentoNombre" text element for the title, and both values
								// are tagged with the portal's default locale.
								Element documentElement = nodeElement.addElement("dynamic-element");
								documentElement.addAttribute("name", "Documento");
								documentElement.addAttribute("type", "document_library");
								documentElement.addAttribute("index-type", "keyword");
								Element documentContentElement = documentElement.addElement("dynamic-content");
								documentContentElement.addAttribute("language-id", LocaleUtil.getDefault().toString());
								documentContentElement.addCDATA(value);

								Element documentNameElement = documentElement.addElement("dynamic-element");
								documentNameElement.addAttribute("name", "DocumentoNombre");
								documentNameElement.addAttribute("type", "text");
								documentNameElement.addAttribute("index-type", "keyword");
								Element documentNameContentElement = documentNameElement.addElement("dynamic-content");
								documentNameContentElement.addAttribute("language-id", LocaleUtil.getDefault().toString());
								documentNameContentElement.addCDATA(title);

								// Both branches log the same data and differ only in the tag. The
								// post-increment in each branch makes the first logged number 1.
								if (update) {
									_log.debug("Importando documento [NEW]: {contractingContractDocumentId: "
											+ contractingContractDocumentId + ", name: " + title + "} (" + (count++)
											+ " de " + total + ")");
								} else {
									_log.debug("Importando documento [-]: {contractingContractDocumentId: "
											+ contractingContractDocumentId + ", name: " + title + "} (" + (count++)
											+ " de " + total + ")");
								}
							}
						} catch (Exception e) {
							String message = "{contractingContractDocumentId: " + contractingContractDocumentId
									+ ", title: " + title + "}";
							// This error form carries the stack trace merged into one string,
							// unlike the category stages, which pass only the exception message.
							ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(),
									message, "", "", StringUtil.merge(e.getStackTrace()));
							ImportsUtil.importErrors.add(importError);
							_log.error(importError);
						}
					}

					_log.trace("Nodo:");
					_log.trace(nodeElement.asXML());

					// The whole document is serialized after all documents are appended, so the
					// article content changes only in the rebuilt section.
					content = document.asXML();

					// The save and reindex happen only on update. The same service context set up
					// by earlier stages, including any asset category ids left by importContracts,
					// is passed to updateArticle.
					if (update) {
						JournalArticleLocalServiceUtil.updateArticle(journalArticle.getUserId(),
								journalArticle.getGroupId(), journalArticle.getFolderId(),
								journalArticle.getArticleId(), journalArticle.getVersion(), content, serviceContext);
						Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
						indexer.reindex(journalArticle);
					}

				}
			}
		} catch (Exception e) {
			_log.error(e);
		}

	}

	/**
	 * Creates an asset category for each contract type under the "Perfil de contratante :: Tipos"
	 * vocabulary, creating the vocabulary on first need. It registers each new category under
	 * contractingTypeClassName so importContracts can attach it to contracts.
	 */
	public static void importTypes(long userId, long scopeGroupId, long companyGroupId, JSONArray jsonArray,
			DateFormat dateFormat, boolean update, ServiceContext serviceContext) {
		try {
			_log.trace("importTypes");
			long[] groupIds = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}

			// Empty category properties are passed to both addCategory and updateCategory.
			String[] categoryProperties = new String[0];
			int count = 0;
			int total = jsonArray.length();

			_log.debug("Importando tipos : " + total);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				// Declared outside the try so the error message in the catch can report whatever
				// values were read before the failure. A failure before the vocabulary step
				// reports vocabularyId 0.
				long vocabularyId = 0, parentCategoryId = 0;
				long contractingTypeId = 0;
				String name = "";

				try {
					contractingTypeId = JsonUtil.getLong(jsonObject, "contractingTypeId");
					name = JsonUtil.getString(jsonObject, "name");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");
					int order = JsonUtil.getInt(jsonObject, "order_");
					Date createDate = JsonUtil.getDate(jsonObject, "createDate", dateFormat);
					Date modifiedDate = JsonUtil.getDate(jsonObject, "modifiedDate", dateFormat);
					// name holds localized content, and getLocalizationMap turns it into a
					// locale-to-title map that is used as the category title.
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
					String titleLocale = titleMap.get(LocaleUtil.getDefault());
					
					// The context's dates are overwritten per row, so each category takes the
					// source create and modified dates. The last row's dates stay on the shared
					// context afterwards.
					serviceContext.setAddGuestPermissions(true);
					serviceContext.setCreateDate(createDate);
					serviceContext.setModifiedDate(modifiedDate);

					String vocabularyName = "Perfil de contratante :: Tipos";
					// The vocabulary is looked up or created on every row. Only the first row that
					// finds none creates it, and later rows reuse it.
					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(scopeGroupId,
							vocabularyName.toLowerCase());
					if (Validator.isNull(assetVocabulary)) {
						Map<Locale, String> vocabularyTitleMap = LocalizationUtil.getLocalizationMap(vocabularyName);
						Map<Locale, String> vocabularyDescriptionMap = new HashMap<Locale, String>();
						String settings = "";
						assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, scopeGroupId,
								vocabularyName, vocabularyTitleMap, vocabularyDescriptionMap, settings, serviceContext);
						vocabularyId = assetVocabulary.getVocabularyId();

						// The vocabulary itself is registered with the marker
						// import=perfilcontratante and its own id as both keys.
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("import", "perfilcontratante");
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, String.valueOf(vocabularyId),
								String.valueOf(assetVocabulary.getVocabularyId()), assetVocabulary.getVocabularyId(),
								"", AssetVocabulary.class.getName(), typeSettings.toString(), serviceContext);
					} else {
						vocabularyId = assetVocabulary.getVocabularyId();
					}

					String className = contractingTypeClassName;
					// Looks up an earlier import of this type by its contractingTypeId setting in
					// both groups. This is what stops a second run from adding a duplicate
					// category.
					AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByTypeSettingKey(groupIds,
							"contractingTypeId", String.valueOf(contractingTypeId), className);

					if (Validator.isNull(assetCategory)) {
						_log.debug("Importando tipo [NEW]: {name: " + titleMap.get(LocaleUtil.getDefault())
								+ ", contractingTypeId: " + contractingTypeId + ", vocabularyId: " + vocabularyId
								+ "} (" + (++count) + " de " + total + ")");
						// New categories are always top level, because parentCategoryId stays 0,
						// and they have an empty description map.
						assetCategory = AssetCategoryLocalServiceUtil.addCategory("", userId, scopeGroupId,
								parentCategoryId, titleMap, descriptionMap, vocabularyId, categoryProperties,
								serviceContext);

						// The contractingTypeId setting is what the lookup above matches on the
						// next run. The source id and className recorded here are the pair
						// importContracts passes to getEntityByRegistryEntryOldId.
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("contractingTypeId", String.valueOf(contractingTypeId));
						typeSettings.put("import", "perfilcontratante");
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, String.valueOf(contractingTypeId),
								String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(), "",
								className, typeSettings.toString(), serviceContext);
					} else {
						// With update, the existing category keeps its parent and vocabulary and
						// gets the new titles. The description is replaced by the empty map.
						if (update) {
							_log.debug("Importando tipo [UPDATE]: {name: "
									+ titleMap.get(LocaleUtil.getDefault()) + "}");

							assetCategory = AssetCategoryLocalServiceUtil.updateCategory(userId,
									assetCategory.getCategoryId(), assetCategory.getParentCategoryId(), titleMap,
									descriptionMap, assetCategory.getVocabularyId(), categoryProperties,
									serviceContext);
						} else {
							_log.debug("Importando tipo [-]: {name: "
								+ titleMap.get(LocaleUtil.getDefault()) + "}");
						}
					}

				} catch (Exception e) {
					// The error message includes name, id and vocabularyId as read so far, so a
					// row that fails early still names its source id where it was parsed.
					String message = "{name: " + name + ", contractingTypeId: " + contractingTypeId + ", vocabularyId: "
							+ vocabularyId + "}";
					ImportError importError = new ImportError(ImportError.ERROR, contractingTypeClassName, message,
							e.getMessage());
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Same flow as importTypes for contracting authorities. It uses the "Perfil de contratante ::
	 * Organo Contratante" vocabulary, the contractingAuthorityId setting and
	 * contractingAuthorityClassName, which importContracts uses to tag contracts with their
	 * authority.
	 */
	public static void importContractingAuthorities(long userId, long scopeGroupId, long companyGroupId, JSONArray jsonArray,
			DateFormat dateFormat, boolean update, ServiceContext serviceContext) {
		try {
			_log.trace("importAuthorities");
			long[] groupIds = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}

			String[] categoryProperties = new String[0];
			int count = 0;
			int total = jsonArray.length();

			_log.debug("Importando organos : " + total);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				long vocabularyId = 0, parentCategoryId = 0;
				long contractingAuthorityId = 0;
				String name = "";

				try {
					contractingAuthorityId = JsonUtil.getLong(jsonObject, "contractingAuthorityId");
					name = JsonUtil.getString(jsonObject, "name");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");
					int order = JsonUtil.getInt(jsonObject, "order_");
					Date createDate = JsonUtil.getDate(jsonObject, "createDate", dateFormat);
					Date modifiedDate = JsonUtil.getDate(jsonObject, "modifiedDate", dateFormat);
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
					String titleLocale = titleMap.get(LocaleUtil.getDefault());
					serviceContext.setAddGuestPermissions(true);
					serviceContext.setCreateDate(createDate);
					serviceContext.setModifiedDate(modifiedDate);
					
					// The lookup lower-cases the name, while the vocabulary is created with the
					// mixed-case name below.
					String vocabularyName = "Perfil de contratante :: Organo Contratante";
					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(scopeGroupId,
							vocabularyName.toLowerCase());
					if (Validator.isNull(assetVocabulary)) {
						Map<Locale, String> vocabularyTitleMap = LocalizationUtil.getLocalizationMap(vocabularyName);
						Map<Locale, String> vocabularyDescriptionMap = new HashMap<Locale, String>();
						String settings = "";
						assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, scopeGroupId,
								vocabularyName, vocabularyTitleMap, vocabularyDescriptionMap, settings, serviceContext);
						vocabularyId = assetVocabulary.getVocabularyId();

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("import", "perfilcontratante");
					} else {
						vocabularyId = assetVocabulary.getVocabularyId();
					}

					String className = contractingAuthorityClassName;
					// Matches an earlier import by the contractingAuthorityId type setting in the
					// site and company groups.
					AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByTypeSettingKey(groupIds,
							"contractingAuthorityId", String.valueOf(contractingAuthorityId), className);

					if (Validator.isNull(assetCategory)) {
						_log.debug("Importando organo [NEW]: {name: " + titleMap.get(LocaleUtil.getDefault())
								+ ", contractingAuthorityId: " + contractingAuthorityId + ", vocabularyId: " + vocabularyId
								+ "} (" + (++count) + " de " + total + ")");
						assetCategory = AssetCategoryLocalServiceUtil.addCategory("", userId, scopeGroupId,
								parentCategoryId, titleMap, descriptionMap, vocabularyId, categoryProperties,
								serviceContext);

						// The recorded setting and the source id under
						// contractingAuthorityClassName let later runs and importContracts find
						// this category.
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("contractingAuthorityId", String.valueOf(contractingAuthorityId));
						typeSettings.put("import", "perfilcontratante");
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, String.valueOf(contractingAuthorityId),
								String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(), "",
								className, typeSettings.toString(), serviceContext);
					} else {
						// Existing authorities are only retitled when update is set. importData
						// always passes false, so they are only logged there.
						if (update) {
							_log.debug("Importando organo [UPDATE]: {name: "
									+ titleMap.get(LocaleUtil.getDefault()) + "}");

							assetCategory = AssetCategoryLocalServiceUtil.updateCategory(userId,
									assetCategory.getCategoryId(), assetCategory.getParentCategoryId(), titleMap,
									descriptionMap, assetCategory.getVocabularyId(), categoryProperties,
									serviceContext);
						} else {
							_log.debug("Importando organo [-]: {name: "
								+ titleMap.get(LocaleUtil.getDefault()) + "}");
						}						
					}
				} catch (Exception e) {
					String message = "{name: " + name + ", contractingAuthorityId: " + contractingAuthorityId + ", vocabularyId: "
							+ vocabularyId + "}";
					ImportError importError = new ImportError(ImportError.ERROR, contractingAuthorityClassName, message,
							e.getMessage());
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}	

	/**
	 * Same flow as importTypes for contracting procedures. It uses the "Perfil de contratante ::
	 * Procedimientos" vocabulary, the contractingProcedureId setting and
	 * contractingProcedureClassName.
	 */
	public static void importProcedures(long userId, long scopeGroupId, long companyGroupId, JSONArray jsonArray,
			DateFormat dateFormat, boolean update, ServiceContext serviceContext) {
		try {
			_log.trace("importProcedures");
			long[] groupIds = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}

			String[] categoryProperties = new String[0];
			int count = 0;
			int total = jsonArray.length();

			_log.debug("Importando procedimientos : " + total);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				long vocabularyId = 0, parentCategoryId = 0;
				long contractingProcedureId = 0;
				String name = "";

				try {
					contractingProcedureId = JsonUtil.getLong(jsonObject, "contractingProcedureId");
					name = JsonUtil.getString(jsonObject, "name");
					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");
					int order = JsonUtil.getInt(jsonObject, "order_");
					Date createDate = JsonUtil.getDate(jsonObject, "createDate", dateFormat);
					Date modifiedDate = JsonUtil.getDate(jsonObject, "modifiedDate", dateFormat);
					Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(name);
					Map<Locale, String> descriptionMap = new HashMap<Locale, String>();
					String titleLocale = titleMap.get(LocaleUtil.getDefault());

					serviceContext.setAddGuestPermissions(true);
					serviceContext.setCreateDate(createDate);
					serviceContext.setModifiedDate(modifiedDate);

					String vocabularyName = "Perfil de contratante :: Procedimientos";
					AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchGroupVocabulary(scopeGroupId,
							vocabularyName.toLowerCase());
					if (Validator.isNull(assetVocabulary)) {
						Map<Locale, String> vocabularyTitleMap = LocalizationUtil.getLocalizationMap(vocabularyName);
						Map<Locale, String> vocabularyDescriptionMap = new HashMap<Locale, String>();
						String settings = "";
						assetVocabulary = AssetVocabularyLocalServiceUtil.addVocabulary(userId, scopeGroupId,
								vocabularyName, vocabularyTitleMap, vocabularyDescriptionMap, settings, serviceContext);
						vocabularyId = assetVocabulary.getVocabularyId();

						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("import", "perfilcontratante");
					} else {
						vocabularyId = assetVocabulary.getVocabularyId();
					}

					String className = contractingProcedureClassName;
					// The match is on the contractingProcedureId setting. A row whose id is 0
					// matches whatever was registered with 0.
					AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByTypeSettingKey(groupIds,
							"contractingProcedureId", String.valueOf(contractingProcedureId), className);

					if (Validator.isNull(assetCategory)) {
						_log.debug("Importando procedimiento [NEW]: {name: " + titleMap.get(LocaleUtil.getDefault())
								+ ", contractingProcedureId: " + contractingProcedureId + ", vocabularyId: " + vocabularyId
								+ "} (" + (++count) + " de " + total + ")");
						assetCategory = AssetCategoryLocalServiceUtil.addCategory("", userId, scopeGroupId,
								parentCategoryId, titleMap, descriptionMap, vocabularyId, categoryProperties,
								serviceContext);

						// The id recorded here must equal the contractingProcedureId values in the
						// contract rows, or contracts will not receive the procedure category.
						UnicodeProperties typeSettings = new UnicodeProperties();
						typeSettings.put("contractingProcedureId", String.valueOf(contractingProcedureId));
						typeSettings.put("import", "perfilcontratante");
						RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId, String.valueOf(contractingProcedureId),
								String.valueOf(assetCategory.getCategoryId()), assetCategory.getCategoryId(), "",
								className, typeSettings.toString(), serviceContext);
					} else {
						if (update) {
							_log.debug("Importando procedimiento [UPDATE]: {name: "
									+ titleMap.get(LocaleUtil.getDefault()) + "}");

								assetCategory = AssetCategoryLocalServiceUtil.updateCategory(userId,
										assetCategory.getCategoryId(), assetCategory.getParentCategoryId(), titleMap,
										descriptionMap, assetCategory.getVocabularyId(), categoryProperties,
										serviceContext);
						} else {
							_log.debug("Importando procedimiento [-]: {name: "
								+ titleMap.get(LocaleUtil.getDefault()) + "}");
						}  						
					}
				} catch (Exception e) {
					String message = "{name: " + name + ", contractingProcedureId: " + contractingProcedureId + ", vocabularyId: "
							+ vocabularyId + "}";
					ImportError importError = new ImportError(ImportError.ERROR, contractingProcedureClassName, message,
							e.getMessage());
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Creates or updates one web content article per contract row. It maps the row's fields into
	 * content for the given DDM structure, attaches the authority, type and procedure categories
	 * found in the registry, and registers the article with its contractingContractId setting so
	 * importDocuments and later runs can find it.
	 */
	public static void importContracts(long userId, long scopeGroupId, long companyGroupId, JSONArray jsonArray,
			String structureId, DateFormat dateFormat, boolean update, ServiceContext serviceContext) {
		try {
			long[] groupIds = new long[] { scopeGroupId, companyGroupId };

			if (Validator.isNull(jsonArray) || jsonArray.length() == 0) {
				return;
			}

			// Builds article XML from the structure and a field map. One instance is reused for
			// every row.
			DefaultJournalContentUtil journalContentUtil = new DefaultJournalContentUtil("", null);

			// The structure is fetched once for all rows. GetterUtil.getLong turns a non-numeric
			// id into 0.
			DDMStructure ddmStructure = DDMStructureLocalServiceUtil.fetchDDMStructure(GetterUtil.getLong(structureId));

			long folderId = 0;
			String requestedLanguageId = "";

			// Raised in every branch below, so the log numbering runs from 1 to total over
			// non-deleted rows.
			int count = 1;
			int total = jsonArray.length();

			_log.debug("Importando contrato : " + total);

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				long contractingContractId = 0;
				String title = "";

				try {
					// An id of 0 means the contract has no link of that kind, and the category
					// steps below skip it.
					contractingContractId = JsonUtil.getLong(jsonObject, "contractingContractId");
					long contractingAuthorityId = JsonUtil.getLong(jsonObject, "contractingAuthorityId");
					long contractingProcedureId = JsonUtil.getLong(jsonObject, "contractingProcedureId");
					long contractingTypeId = JsonUtil.getLong(jsonObject, "contractingTypeId");
					 System.out.println("contrat: " + contractingAuthorityId);

					long groupId = JsonUtil.getLong(jsonObject, "groupId");
					title = JsonUtil.getString(jsonObject, "title");
					String expedient = JsonUtil.getString(jsonObject, "expedient");
					String description = JsonUtil.getString(jsonObject, "description");
					String classification = JsonUtil.getString(jsonObject, "classification");
					String notices = JsonUtil.getString(jsonObject, "notices");
					String formOfAdjudication = JsonUtil.getString(jsonObject, "formOfAdjudication");
					String newMediaAnnouncement = JsonUtil.getString(jsonObject, "newMediaAnnouncement");
					String guaranteeLodged = JsonUtil.getString(jsonObject, "guaranteeLodged");
					String iva = JsonUtil.getString(jsonObject, "iva");
					String typeOfBidding = JsonUtil.getString(jsonObject, "typeOfBidding");
					String timeOfExecution = JsonUtil.getString(jsonObject, "timeOfExecution");
					// Some keys here are upper case (ORDER_, CREATEDATE, MODIFIEDDATE), unlike the
					// lower-case order_ and createDate used by the category stages. JSON keys are
					// case-sensitive, so they must match the export exactly.
					int order = JsonUtil.getInt(jsonObject, "ORDER_");
					boolean visibility = JsonUtil.getBoolean(jsonObject, "visibility");
					Date remissionDoueDate = JsonUtil.getDate(jsonObject, "remissionDoueDate", dateFormat);
					Date publishDoueDate = JsonUtil.getDate(jsonObject, "publishDoueDate", dateFormat);
					Date publishBoeDate = JsonUtil.getDate(jsonObject, "publishBoeDate", dateFormat);
					Date publishBopDate = JsonUtil.getDate(jsonObject, "publishBopDate", dateFormat);
					Date publishBoaDate = JsonUtil.getDate(jsonObject, "publishBoaDate", dateFormat);
					Date startOffersDate = JsonUtil.getDate(jsonObject, "startOffersDate", dateFormat);
					Date endOffersDate = JsonUtil.getDate(jsonObject, "endOffersDate", dateFormat);
					Date openingOffersDate = JsonUtil.getDate(jsonObject, "openingOffersDate", dateFormat);
					String openingOffersPlace = JsonUtil.getString(jsonObject, "openingOffersPlace");
					Date publishWebDate = JsonUtil.getDate(jsonObject, "publishWebDate", dateFormat);
					Date publishWebDateOrig = JsonUtil.getDate(jsonObject, "publishWebDateOrig", dateFormat);
					boolean publishWeb = JsonUtil.getBoolean(jsonObject, "publishWeb");
					String project = JsonUtil.getString(jsonObject, "project");
					String specificationTechnical = JsonUtil.getString(jsonObject, "specificationTechnical");
					String specificationAdministrative = JsonUtil.getString(jsonObject, "specificationAdministrative");
					String openingEnvelopeB = JsonUtil.getString(jsonObject, "openingEnvelopeB");
					String openingEnvelopeC = JsonUtil.getString(jsonObject, "openingEnvelopeC");
					String adjudication = JsonUtil.getString(jsonObject, "adjudication");
					Date adjudicationDate = JsonUtil.getDate(jsonObject, "adjudicationDate", dateFormat);
					Date adjudicationPublishDate = JsonUtil.getDate(jsonObject, "adjudicationPublishDate", dateFormat);
					boolean adjudicationShowPublishDate = JsonUtil.getBoolean(jsonObject, "adjudicationShowPublishDate");
					String adjudicationPrice = JsonUtil.getString(jsonObject, "adjudicationPrice");
					String adjudicationIVA = JsonUtil.getString(jsonObject, "adjudicationIVA");
					Date adjudicationPublishBOE = JsonUtil.getDate(jsonObject, "adjudicationPublishBOE", dateFormat);
					Date adjudicationDocumentsRank = JsonUtil.getDate(jsonObject, "adjudicationDocumentsRank", dateFormat);
					String contractCPV = JsonUtil.getString(jsonObject, "contractCPV");
					String contractNewMediaAnnouncement = JsonUtil.getString(jsonObject, "contractNewMediaAnnouncement");
					String contractPurchaser = JsonUtil.getString(jsonObject, "contractPurchaser");
					Date contractFormalizationDate = JsonUtil.getDate(jsonObject, "contractFormalizationDate", dateFormat);
					Date contractPublishDate = JsonUtil.getDate(jsonObject, "contractPublishDate", dateFormat);
					String contractEstimatedValue = JsonUtil.getString(jsonObject, "contractEstimatedValue");
					String contractAmountNet = JsonUtil.getString(jsonObject, "contractAmountNet");
					String contractAmountTotal = JsonUtil.getString(jsonObject, "contractAmountTotal");
					String contractCriteria = JsonUtil.getString(jsonObject, "contractCriteria");
					String contract = JsonUtil.getString(jsonObject, "contract");
					boolean contractPublish = JsonUtil.getBoolean(jsonObject, "contractPublish");
					boolean contractDelete = JsonUtil.getBoolean(jsonObject, "contractDelete");
					Date desistedDate = JsonUtil.getDate(jsonObject, "desistedDate", dateFormat);
					String desistedReason = JsonUtil.getString(jsonObject, "desistedReason");
					String desistedDocument = JsonUtil.getString(jsonObject, "desistedDocument");
					// The source folder id is resolved to a new folder through getFolder when the
					// field map is built.
					folderId = JsonUtil.getLong(jsonObject, "folderId");

					Date createDate = JsonUtil.getDate(jsonObject, "CREATEDATE", dateFormat);
					Date modifiedDate = JsonUtil.getDate(jsonObject, "MODIFIEDDATE", dateFormat);

					// Rows flagged contractDelete are skipped entirely: no article is created, an
					// existing one is not changed, and the counter does not move.
					if (!contractDelete) {
						Map<Locale, String> titleMap = LocalizationUtil.getLocalizationMap(title);
						Map<Locale, String> descriptionMap = LocalizationUtil.getLocalizationMap(description);
						// Every date field is written into the article as yyyy-MM-dd, for example
						// 2 March gives "...-03-02", and dateToFormat gives "" for a missing date.
						DateFormat dateFormatArticle = DateFormatFactoryUtil.getSimpleDateFormat("yyyy-MM-dd");

						// se truncan los titulos a 400 caracteres
						for (Map.Entry<Locale, String> entry : titleMap.entrySet()) {
							// Replaces each locale's title with a shortened version capped at 400
							// characters. A 450-character title is cut, while a 120-character one
							// stays the same.
							titleMap.put(entry.getKey(), StringUtil.shorten(entry.getValue(), 400));
						}

						String journalImage = "";

						// Each key is a field name handed with the structure to getContent.
						// Renaming a key here without matching the structure leaves that field
						// unmapped.
						Map<String, String> fields = new HashMap<String, String>();
						// The title field uses only the default-locale title after truncation,
						// while the article title below uses the full locale map.
						fields.put("title", titleMap.get(LocaleUtil.getDefault()));
						fields.put("expedient", expedient);
						fields.put("classification", LocalizationUtil.getLocalization(classification, requestedLanguageId));
						fields.put("description", LocalizationUtil.getLocalization(description, requestedLanguageId));
						fields.put("notices", LocalizationUtil.getLocalization(notices, requestedLanguageId));
						fields.put("formOfAdjudication", LocalizationUtil.getLocalization(formOfAdjudication, requestedLanguageId));
						fields.put("newMediaAnnouncement", LocalizationUtil.getLocalization(newMediaAnnouncement, requestedLanguageId));
						fields.put("guaranteeLodged", LocalizationUtil.getLocalization(guaranteeLodged, requestedLanguageId));
						fields.put("iva", iva);
						fields.put("typeOfBidding", LocalizationUtil.getLocalization(typeOfBidding, requestedLanguageId));
						fields.put("timeOfExecution", LocalizationUtil.getLocalization(timeOfExecution, requestedLanguageId));
						fields.put("remissionDoueDate", dateToFormat(dateFormatArticle, remissionDoueDate));
						fields.put("publishDoueDate", dateToFormat(dateFormatArticle, publishDoueDate));
						fields.put("publishBoeDate", dateToFormat(dateFormatArticle, publishBoeDate));
						fields.put("publishBopDate", dateToFormat(dateFormatArticle, publishBopDate));
						fields.put("publishBoaDate", dateToFormat(dateFormatArticle, publishBoaDate));
						fields.put("startOffersDate", dateToFormat(dateFormatArticle, startOffersDate));
						fields.put("endOffersDate", dateToFormat(dateFormatArticle, endOffersDate));
						fields.put("openingOffersDate", dateToFormat(dateFormatArticle, openingOffersDate));
						fields.put("openingOffersPlace", LocalizationUtil.getLocalization(openingOffersPlace, requestedLanguageId));
						fields.put("publishWebDate", dateToFormat(dateFormatArticle, publishWebDate));
						fields.put("publishWebDateOrig", dateToFormat(dateFormatArticle, publishWebDateOrig));
						fields.put("publishWeb", String.valueOf(publishWeb));
						// Document fields hold the JSON that getDocument builds for the referenced
						// file, or "" when the reference is empty or the file cannot be resolved.
						fields.put("project", getDocument(scopeGroupId, project));
						fields.put("specificationTechnical", getDocument(scopeGroupId, specificationTechnical));
						fields.put("specificationAdministrative", getDocument(scopeGroupId, specificationAdministrative));
						fields.put("openingEnvelopeB", getDocument(scopeGroupId, openingEnvelopeB));
						fields.put("openingEnvelopeC", getDocument(scopeGroupId, openingEnvelopeC));
						fields.put("adjudication", getDocument(scopeGroupId, adjudication));
						fields.put("adjudicationDate", dateToFormat(dateFormatArticle, adjudicationDate));
						fields.put("adjudicationPublishDate", dateToFormat(dateFormatArticle, adjudicationPublishDate));
						fields.put("adjudicationShowPublishDate", String.valueOf(adjudicationShowPublishDate));
						fields.put("adjudicationPrice", adjudicationPrice);
						fields.put("adjudicationIVA", adjudicationIVA);
						fields.put("adjudicationPublishBOE", dateToFormat(dateFormatArticle, adjudicationPublishBOE));
						fields.put("adjudicationDocumentsRank", dateToFormat(dateFormatArticle, adjudicationDocumentsRank));
						fields.put("contractCPV", contractCPV);
						fields.put("contractNewMediaAnnouncement", contractNewMediaAnnouncement);
						fields.put("contractPurchaser", contractPurchaser);
						fields.put("contractFormalizationDate", dateToFormat(dateFormatArticle, contractFormalizationDate));
						fields.put("contractPublishDate", dateToFormat(dateFormatArticle, contractPublishDate));
						fields.put("contractEstimatedValue", contractEstimatedValue);
						fields.put("contractAmountNet", contractAmountNet);
						fields.put("contractAmountTotal", contractAmountTotal);
						fields.put("contractCriteria", LocalizationUtil.getLocalization(contractCriteria, requestedLanguageId));
						fields.put("contract", getDocument(scopeGroupId, contract));
						fields.put("contractPublish", String.valueOf(contractPublish));
						fields.put("desistedDate", dateToFormat(dateFormatArticle, desistedDate));
						fields.put("desistedReason", LocalizationUtil.getLocalization(desistedReason, requestedLanguageId));
						fields.put("desistedDocument", getDocument(scopeGroupId, desistedDocument));
						// The folder field gets the new folder id as a string, or "" when the
						// source id is 0 or unregistered.
						fields.put("folderId", getFolder(groupIds, folderId));

						String content = journalContentUtil.getContent(ddmStructure, fields);

						// order becomes the asset priority, and visibility decides guest
						// permissions for this article. The create and modified dates come from
						// the row.
						serviceContext.setAssetPriority(order);
						serviceContext.setAddGuestPermissions(visibility);
						serviceContext.setCreateDate(createDate);
						serviceContext.setModifiedDate(modifiedDate);

						// Collects up to three category ids. For example, authority 3 mapped to
						// category 101, type 0 and procedure 5 mapped to category 205 give [101,
						// 205], because 0 and unregistered ids add nothing.
						long[] assetCategoryIds = new long[0];

						if (Validator.isNotNull(contractingAuthorityId)) {
							System.out.println("intento importar " + contractingAuthorityId);

							AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil
									.getEntityByRegistryEntryOldId(groupIds, String.valueOf(contractingAuthorityId),
											contractingAuthorityClassName, AssetCategory.class.getName());
							if (Validator.isNotNull(assetCategory)) {
								System.out.println("assetCat "+ assetCategory.getTitle());
								assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
							}
						}
						if (Validator.isNotNull(contractingTypeId)) {
							AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil
									.getEntityByRegistryEntryOldId(groupIds, String.valueOf(contractingTypeId),
											contractingTypeClassName, AssetCategory.class.getName());
							if (Validator.isNotNull(assetCategory)) {
								assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
							}
						}
						if (Validator.isNotNull(contractingProcedureId)) {
							AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil
									.getEntityByRegistryEntryOldId(groupIds, String.valueOf(contractingProcedureId),
											contractingProcedureClassName, AssetCategory.class.getName());
							if (Validator.isNotNull(assetCategory)) {
								assetCategoryIds = ArrayUtil.append(assetCategoryIds, assetCategory.getCategoryId());
							}
						}
						// Stored on the shared context so addArticle tags a new article. The
						// update branch re-reads them from the context for updateAsset.
						serviceContext.setAssetCategoryIds(assetCategoryIds);

						// The lookup is on the site group only, by the contractingContractId
						// setting written below on creation.
						JournalArticle journalArticle = (JournalArticle) RegistryEntryUtil.getEntityByTypeSettingKey(
								new long[] { scopeGroupId }, "contractingContractId", String.valueOf(contractingContractId),
								JournalArticle.class.getName());

						if (Validator.isNull(journalArticle)) {
							_log.debug("Importando contrato [NEW]: {contractingContractId: " + contractingContractId
									+ ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + (count++) + " de " + total
									+ ")");
							// The new article goes to folder 0 with the structure's id. The
							// template key comes from the structure's first template, so a
							// structure without templates makes this row fail into the catch.
							journalArticle = JournalArticleLocalServiceUtil.addArticle("", userId, scopeGroupId, 0,
									titleMap, descriptionMap, content, ddmStructure.getStructureId(),
									ddmStructure.getTemplates().get(0).getTemplateKey(), serviceContext);
							
							// The display date is set only when publishWebDate is present, and it
							// is persisted by the updateJournalArticle call that follows.
							if(Validator.isNotNull(publishWebDate)) {
								journalArticle.setDisplayDate(publishWebDate);
							}

							JournalArticleLocalServiceUtil.updateJournalArticle(journalArticle);
							// Reindexing after the extra save keeps the search index in line with
							// the stored display date.
							Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
							indexer.reindex(journalArticle);

							// contractingContractId is the setting that importDocuments and later
							// runs of this method match to find the article.
							UnicodeProperties typeSettings = new UnicodeProperties();
							typeSettings.put("contractingContractId", String.valueOf(contractingContractId));
							typeSettings.put("structureId", String.valueOf(contractingContractId));
							typeSettings.put("import", "perfilcontratante");

							// The old id is the contract id with a "perfil_" prefix, and the
							// article's articleId and primary key are recorded with it.
							RegistryEntryLocalServiceUtil.addRegistryEntry(scopeGroupId,
									"perfil_" + String.valueOf(contractingContractId), journalArticle.getArticleId(),
									journalArticle.getId(), "", JournalArticle.class.getName(), typeSettings.toString(),
									serviceContext);
						} else {
							if (update) {
								_log.debug("Importando contrato [UPDATE]: {contractingContractId: " + contractingContractId
										+ ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + (count++) + " de "
										+ total + ")");
								// The article is updated in place at its current version with the
								// freshly built content.
								journalArticle = JournalArticleLocalServiceUtil.updateArticle(journalArticle.getUserId(),
										journalArticle.getGroupId(), journalArticle.getFolderId(),
										journalArticle.getArticleId(), journalArticle.getVersion(), content,
										serviceContext);
								// Sets the article's asset categories to the ids gathered above,
								// with empty tag names and links, and then reindexes the article.
								JournalArticleLocalServiceUtil.updateAsset(userId, journalArticle,
										serviceContext.getAssetCategoryIds(), new String[0], new long[0], null);
								Indexer<JournalArticle> indexer = IndexerRegistryUtil.getIndexer(JournalArticle.class);
								indexer.reindex(journalArticle);
							} else {
									_log.debug("Importando contrato [-]: {contractingContractId: " + contractingContractId
										+ ", name: " + titleMap.get(LocaleUtil.getDefault()) + "} (" + (count++) + " de "
										+ total + ")");
							}
						}
					}
				} catch (Exception e) {
					// Records the contract id and title read so far along with the merged stack
					// trace, and continues with the next row.
					String message = "{contractingContractId: " + contractingContractId + ", title: " + title + "}";
					ImportError importError = new ImportError(ImportError.ERROR, JournalArticle.class.getName(), message,
							"", "", StringUtil.merge(e.getStackTrace()));
					ImportsUtil.importErrors.add(importError);
					_log.error(importError);
				}
			}
		} catch (Exception e) {
			_log.error(e);
		}
	}

	/**
	 * Maps a source folder id to the new folder id through the registry, searching the given
	 * groups in turn. A value of 0 or an unregistered id returns "", which importContracts stores
	 * as the folder field.
	 */
	public static String getFolder(long[] groupIds, long value) {
		String folderId = "";

		if (Validator.isNotNull(value)) {
			DLFolder dlFolder = (DLFolder) RegistryEntryUtil.getEntityByRegistryEntryOldId(groupIds,
					String.valueOf(value), DLFolder.class.getName());
			if (Validator.isNotNull(dlFolder)) {
				folderId = String.valueOf(dlFolder.getFolderId());
			}
		}
		return folderId;
	}

	/**
	 * Turns a source document reference into the JSON document value from DLFileEntryUtil. An
	 * empty reference, a missing file or a portal error yields "", so one bad file does not fail
	 * the whole contract.
	 */
	public static String getDocument(long groupId, String value) {

		String json = "";

		if (Validator.isNotNull(value)) {
			String info = "impotContract";
			try {
				json = DLFileEntryUtil.getDLFileEntryPath(groupId, value, "json", "", info);
			} catch (FileNotFoundException | PortalException e) {
			}
		}

		return json;

	}

	/**
	 * Formats a date with the given format and returns "" for null, so every missing date field
	 * ends up as an empty string in the article.
	 */
	public static String dateToFormat(DateFormat dateFormat, Date date) {
		String value = "";
		if (Validator.isNotNull(date)) {
			value = dateFormat.format(date);
		}
		return value;
	}

}
