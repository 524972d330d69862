package as.asac.imports.web.portlet;
import as.asac.imports.web.util.DDMFormUtil;
import as.asac.imports.web.util.DLFileEntryUtil;
import as.asac.imports.web.util.DLUtil;
import as.asac.imports.web.util.ToolsUtil;
import as.asac.imports.web.util.excel.WorkbookUtil;
import as.asac.imports.web.util.joomla.JoomlaUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFileEntryType;
import com.liferay.document.library.kernel.service.DLFileEntryLocalService;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryMetadataLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryTypeLocalService;
import com.liferay.dynamic.data.mapping.kernel.DDMForm;
import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.dynamic.data.mapping.kernel.DDMStructure;
import com.liferay.dynamic.data.mapping.kernel.Value;
import com.liferay.exportimport.kernel.lar.ExportImportThreadLocal;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.ResourcePermission;
import com.liferay.portal.kernel.portlet.bridges.mvc.MVCPortlet;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.servlet.SessionErrors;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.upload.UploadPortletRequest;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.FileUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletPreferences;
import javax.portlet.ProcessAction;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(configurationPid = "as.asac.imports.web.sitesettings.configuration.ImportsSiteConfiguration", immediate = true, property = { "com.liferay.portlet.add-default-resource=true",
        "com.liferay.portlet.display-category=category.hidden", "com.liferay.portlet.header-portlet-css=/css/main.css",
        "com.liferay.portlet.instanceable=false", "com.liferay.portlet.preferences-owned-by-group=true",
        "com.liferay.portlet.preferences-unique-per-layout=false", "javax.portlet.display-name=ImportsWeb",
        "javax.portlet.init-param.template-path=/", "javax.portlet.init-param.view-template=/view.jsp",
        "javax.portlet.init-param.config-template=/config.jsp",
        "javax.portlet.name=as_asac_imports_web_ImportsWebPortlet", "javax.portlet.resource-bundle=content.Language",
        "javax.portlet.security-role-ref=power-user,user" }, service = Portlet.class)
public class ImportsWebPortlet extends MVCPortlet {

    private static Log _log = LogFactoryUtil.getLog(ImportsWebPortlet.class);

    @Reference
    private DLFileEntryLocalService _dlFileEntryLocalService;
    @Reference
    private DLFileEntryTypeLocalService _dlFileEntryTypeLocalService;
    /**
     * Importa fechas, categorías, etiquetas y metadatos de los DLFileEntry
     * existentes a partir de un fichero XLSX, buscándolos por su nombre.
     *
     * @param actionRequest
     * @param actionResponse
     * @throws PortalException
     */
    public void importFilesData(ActionRequest actionRequest, ActionResponse actionResponse) throws PortalException {
        _log.info("importFileDataAction");

        // Inicialización de Themedisplay y variables principales
        ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
        long companyId = themeDisplay.getCompanyId();
        long userId = themeDisplay.getUserId();
        long companyGroupId = themeDisplay.getCompanyGroupId();
        long siteGroupId = themeDisplay.getScopeGroupId();
        TimeZone timeZone = themeDisplay.getTimeZone();
        Locale locale = themeDisplay.getLocale();

        /**
         * Idioma por defecto del sitio
         */
        Locale siteDefaultLocale = PortalUtil.getSiteDefaultLocale(siteGroupId);
        UploadPortletRequest uploadPortletRequest = PortalUtil.getUploadPortletRequest(actionRequest);

        // Locale key disponibles en el grupo
        Set<Locale> groupAvailableLocales = new HashSet<Locale>();
        // Every language the scope group offers becomes a locale here. These are used as the
        // available locales of newly created metadata values.
        for (String groupDefaultLanguageId : themeDisplay.getScopeGroup().getAvailableLanguageIds()) {
            Locale localeFormLanguageId = LocaleUtil.fromLanguageId(groupDefaultLanguageId);
            groupAvailableLocales.add(localeFormLanguageId);
            if (groupDefaultLanguageId.equalsIgnoreCase(themeDisplay.getScopeGroup().getDefaultLanguageId())) {
            }
        }

        // Parámetros de la importación
        long[] folderIds = ParamUtil.getLongValues(uploadPortletRequest, "folderIds");
        File file = uploadPortletRequest.getFile("file");
        long fileEntryTypeId = ParamUtil.getLong(uploadPortletRequest, "fileEntryTypeId");
        String localeCode = ParamUtil.getString(uploadPortletRequest, "localeCode");
        String searchInVocabularyIds = StringUtil
                .merge(ParamUtil.getStringValues(uploadPortletRequest, "searchInVocabularyIds"));
        String searchInCategoryIds = ParamUtil.getString(uploadPortletRequest, "searchInCategoryIds");
        String assetCategoryIds = ParamUtil.getString(uploadPortletRequest, "assetCategoryIds");
        String assetTagNames = ParamUtil.getString(uploadPortletRequest, "assetTagNames");

        /**
         * Preferencias de importación del portlet
         */
        PortletPreferences preferences = actionRequest.getPreferences();
        boolean importContentsGenerateVocabularies = GetterUtil
                .getBoolean(preferences.getValue("importContentsGenerateVocabularies", "false"));
        String importContentsGenerateVocabulariesScope = preferences.getValue("importContentsGenerateVocabulariesScope",
                "Current");
        String importContentsGeolocationFormat = preferences.getValue("importContentsGeolocationFormat", "Current");
        String importContentsGeolocationUTMZone = preferences.getValue("importContentsGeolocationUTMZone", "Current");
        // Pattern used to parse the CreateDate and ModifiedDate cells. With no preference saved,
        // cells must follow "yyyy-MM-dd HH:mm:ss".
        String importContentsDateFormat = preferences.getValue("importContentsDateFormat", "yyyy-MM-dd HH:mm:ss");

        // Getting folder and subfolders
        folderIds = DLUtil.getSubFoldersIds(siteGroupId, folderIds);

        // dialect of incoming data
        Locale importLocale = LocaleUtil.fromLanguageId(localeCode);

        Date createDate;
        Date modifiedDate;

        // Variables auxiliares para el filtrado de categorías
        long classNameId = ClassNameLocalServiceUtil.getClassNameId(DLFileEntry.class);
        // Zero is passed as the class type to the category filter for every row.
        long classTypePK = 0;

        if (_log.isDebugEnabled()) {
            _log.debug("folderIds: " + StringUtil.merge(folderIds));
            _log.debug("file: " + file);
            _log.debug("fileEntryTypeId: " + fileEntryTypeId);
            _log.debug("dateFormat: " + importContentsDateFormat);
        }

        // Importación en curso
        ExportImportThreadLocal.setPortletImportInProcess(true);

        try {
            // A missing or zero-length upload stops the run before any entry is touched. The
            // exception is caught below and shown as a session error.
            if (Validator.isNull(file) || file.length() <= 0) {
                throw new PortalException("Seleccione un fichero");
            }

            List<Map<String, List<String>>> dlDFileEntryFieldsMapList = new ArrayList<>();

            String fileContent = new String(FileUtil.getBytes(file));
            final String fileExtension = FileUtil.getExtension(file.getName());

            switch (StringUtil.upperCase(fileExtension)) {
            case "CSV":
                // ToDo: Implemetar.
                break;
            case "JSON":
                // ToDo: Implemetar.
                break;
            case "XLSX":
                dlDFileEntryFieldsMapList = WorkbookUtil.buildMap(file);

                // Only the first row's map is checked. The required key is exactly "Name", the
                // same key read for every row below.
                Map<String, List<String>> dlDFileEntryFieldsMap = dlDFileEntryFieldsMapList.get(0);

                if (!dlDFileEntryFieldsMap.containsKey("Name")) {
                    throw new Exception("Por favor, incluya una columna 'NAME' en el fichero Excel");
                }
                break;
            }

            ServiceContext serviceContext = ServiceContextFactory.getInstance(actionRequest);
            serviceContext.setAddGroupPermissions(true);
            serviceContext.setAddGuestPermissions(true);

            Map<String, String[]> modelAndComponentPermissions = new HashMap<>();
            List<ResourcePermission> addResourcePermission = new ArrayList<>();

            final int dlDFileEntryFieldsMapSize = dlDFileEntryFieldsMapList.size();
            // One-based row counter, used only in the progress log as "i de total".
            int i = 1;
            // Asignar Categorías-Etiquetas y Metadatos

            for (Map<String, List<String>> dLFileEntryFieldsMap : dlDFileEntryFieldsMapList) {

                // Referencia Local para realacionar cabeceras con sus datos
                if (_log.isDebugEnabled()) {
                    _log.trace(dLFileEntryFieldsMap);
                }

                // Reading Content basic fields
                String name = (String) ToolsUtil.getValueFromMap("Name", "String", "", locale, timeZone, "",
                        dLFileEntryFieldsMap);
                String title = (String) ToolsUtil.getValueFromMap("Title", "String", "", locale, timeZone, "",
                        dLFileEntryFieldsMap);
                String description = (String) ToolsUtil.getValueFromMap("Description", "String", "", locale, timeZone,
                        "", dLFileEntryFieldsMap);
                // Column values are joined with "|" so they can be split again later. For example,
                // ["A","B"] becomes "A|B", and a missing column becomes "".
                String categories = (dLFileEntryFieldsMap.containsKey("Categories"))
                        ? StringUtil.merge(dLFileEntryFieldsMap.get("Categories"), "|")
                        : "";
                String tags = (dLFileEntryFieldsMap.containsKey("Tags"))
                        ? StringUtil.merge(dLFileEntryFieldsMap.get("Tags"), "|")
                        : "";

                if (_log.isDebugEnabled()) {
                    _log.debug("CREATEDATE Text: " + dLFileEntryFieldsMap.get("CreateDate") + ", Date: "
                            + (Date) ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone,
                                    importContentsDateFormat, dLFileEntryFieldsMap));
                }

                // A missing or unparsable cell leaves the date null, and a null date is never
                // written.
                createDate = (Date) ToolsUtil.getValueFromMap("CreateDate", "Date", null, locale, timeZone,
                        importContentsDateFormat, dLFileEntryFieldsMap);
                modifiedDate = (Date) ToolsUtil.getValueFromMap("ModifiedDate", "Date", null, locale, timeZone,
                        importContentsDateFormat, dLFileEntryFieldsMap);

                if (_log.isDebugEnabled()) {
                    _log.debug("DLFileEntry [-] {, name: " + name + ", title: " + title + ", description: " + description
                            + ", categories: " + categories + ", tags: " + tags + ", createDate: " + createDate
                            + ", modifiedDate: " + modifiedDate + "}");
                }
                /**
                 * Búsqueda de DlFileEntry por Nombre
                 */
                DLFileEntry dlFileEntry = DLFileEntryUtil.searchDLFileEntryByName(siteGroupId, name, folderIds);
                _log.info("Importando Datos de DLFileEntry : {name: " + name + "}, categories: " + categories + ", tags: "
                        + tags + "} (" + i + " de " + dlDFileEntryFieldsMapSize + ")");
                if (Validator.isNotNull(dlFileEntry)) {
                    _log.info("Procesando dlFileEntry: " + dlFileEntry.getTitle());

                    /*******************************************************************************************************/
                    /***
                     * Actualizar Tags
                     ******************************************************************************************************/
                    String[] contentAassetTagNames = (Validator.isNotNull(assetTagNames))
                            ? StringUtil.split(assetTagNames)
                            : new String[0];

                    contentAassetTagNames = (Validator.isNotNull(tags))
                            ? ArrayUtil.append(contentAassetTagNames, StringUtil.split(tags, "|"))
                            : contentAassetTagNames;

                    contentAassetTagNames = ToolsUtil.generateTags(userId, siteGroupId, contentAassetTagNames, serviceContext);

                    /*******************************************************************************************************/
                    /***
                     * Actualizar Categorías
                     ******************************************************************************************************/
                    if (importContentsGenerateVocabularies && Validator.isNotNull(categories)) {
                        ToolsUtil.buildVocabularyCategories(companyId, userId, StringUtil.split(categories, "|"),
                                searchInVocabularyIds, serviceContext);
                    }

                    // Category ids from the form come first, and the ids matched from this row's
                    // category names are appended after them.
                    long[] contentAssetCategoryIds = (Validator.isNotNull(assetCategoryIds))
                            ? ToolsUtil.getLongValues(StringUtil.split(assetCategoryIds))
                            : new long[0];

                    contentAssetCategoryIds = ArrayUtil.append(contentAssetCategoryIds,
                            ToolsUtil.filterCategories(companyId, siteGroupId, StringUtil.split(categories, "|"),
                                    searchInVocabularyIds, searchInCategoryIds, classNameId, classTypePK, importLocale));

                    // One ServiceContext is shared by every row. These setters overwrite the
                    // previous row's categories and tags, so each matched entry gets only its own
                    // row's values plus the form-wide ones.
                    serviceContext.setAssetCategoryIds(contentAssetCategoryIds);
                    serviceContext.setAssetTagNames(contentAassetTagNames);

                    /*************************************************************************************/
                    /** Actualizar Fechas */
                    /*************************************************************************************/

                    if (Validator.isNotNull(createDate)) {
                        dlFileEntry.setCreateDate(createDate);
                    }

                    if (Validator.isNotNull(modifiedDate)) {
                        dlFileEntry.setModifiedDate(modifiedDate);
                    }

                    // The entry and its asset entry are only saved here when the row gives at
                    // least one date. Without a date, the row's categories and tags reach the
                    // entry only through the ServiceContext used by the later update calls.
                    if (Validator.isNotNull(createDate) || Validator.isNotNull(modifiedDate)) {
                        dlFileEntry = _dlFileEntryLocalService.updateDLFileEntry(dlFileEntry);

                        // Uses the same merged category ids and tag names that were set on the
                        // ServiceContext, so both update paths apply identical asset data.
                        AssetEntryLocalServiceUtil.updateEntry(userId, dlFileEntry.getGroupId(),
                                DLFileEntry.class.getName(), dlFileEntry.getFileEntryId(), contentAssetCategoryIds,
                                contentAassetTagNames);

                    }

                    /*************************************************************************************/
                    /** Actualizar Metadatos */
                    /*************************************************************************************/

                    // Metadatos
                    // Aplicar el DLFileEntryType a FileEntry ( dlFileEntry )
                    dlFileEntry.setFileEntryTypeId(fileEntryTypeId);
                    // Every matched entry is switched to the type chosen in the form, whatever
                    // type it had before. This happens before its metadata is read and rewritten.
                    DLFileEntryLocalServiceUtil.updateFileEntryType(userId, dlFileEntry.getFileEntryId(), fileEntryTypeId,
                            serviceContext);

                    DLFileEntryType dlFileEntryType = _dlFileEntryTypeLocalService.fetchFileEntryType(fileEntryTypeId);
                    long dataDefinitionId = dlFileEntryType.getDataDefinitionId();

                    Set<String> fieldNames = Collections.emptySet();
                    String ddmStructureKey = "";
                    DDMForm ddmForm = null;

                    DDMStructure ddmStructureFileType = null;

                    List<DDMStructure> ddmStructures = dlFileEntryType.getDDMStructures();
                    for (DDMStructure ddmStructure : ddmStructures) {

                        long structureId = ddmStructure.getStructureId();
                        // Only the structure whose id equals the type's data definition id
                        // supplies the fields and key. If none matches, fieldNames stays empty and
                        // ddmStructureKey stays "", so no field is written.
                        if (structureId == dataDefinitionId) {

                            fieldNames = ddmStructure.getFieldNames();
                            ddmStructureKey = ddmStructure.getStructureKey();
                            ddmForm = ddmStructure.getDDMForm();
                            ddmStructureFileType = ddmStructure;
                            for (String fieldName : fieldNames) {

                                _log.debug("fieldName: " + fieldName + ", fielType:" + ddmStructure.getFieldType(fieldName)
                                        + ", fielDataType:" + ddmStructure.getFieldDataType(fieldName) + ", localizable:"
                                        + ddmStructure.getFieldProperty(fieldName, "localizable"));

                            }
                        }
                    }

                    _log.debug("fieldNames: " + fieldNames);
                    _log.debug("ddmStructureKey: " + ddmStructureKey);
                    _log.debug("ddmForm locales: " + ddmForm.getAvailableLocales());

                    Map<String, DDMFormValues> ddmFormValuesMap;
                    Map<String, List<DDMFormFieldValue>> ddmFormFieldValuesMapUpdated = null;

                    // Existing metadata is read from the entry's current file version. The same
                    // version id is used for the final metadata update, so reads and writes target
                    // one version.
                    ddmFormValuesMap = dlFileEntry.getDDMFormValuesMap(dlFileEntry.getFileVersion().getFileVersionId());

                    // tracing
                    if (_log.isTraceEnabled()) {
                        DDMFormUtil.traceDDFormValuesMap(ddmFormValuesMap);

                    }

                    _log.debug("ddmFormValuesMap or Size: "
                            + ((Validator.isNotNull(ddmFormValuesMap)) ? ddmFormValuesMap.size() : "null"));

                    // With no stored values, a new DDMFormValues is built from every structure
                    // field. Its locales come from the group's available languages and its default
                    // is the site's default locale.
                    if (ddmFormValuesMap.isEmpty()) {

                        // Sin valores previos: se crea un DDMFormValues con el DDMForm del tipo de documento

                        DDMFormValues ddmFormValues = new DDMFormValues(ddmForm);

                        ddmFormValues.setAvailableLocales(groupAvailableLocales);
                        ddmFormValues.setDefaultLocale(siteDefaultLocale);
                        Map<String, List<DDMFormFieldValue>> NewddmFormFieldValuesMapUpdated = ddmFormValues
                                .getDDMFormFieldValuesMap();

                        if (_log.isTraceEnabled()) {
                            DDMFormUtil.traceDDFormValuesMap(ddmFormValuesMap);
                        }

                        List<DDMFormFieldValue> ddmFormFieldValues = new ArrayList<DDMFormFieldValue>();

                        for (String fieldName : fieldNames) {

                            // A column missing from the row yields "", so every structure field
                            // gets a value, possibly empty.
                            String valueStr = (String) ToolsUtil.getValueFromMap(fieldName, "String", "", locale,
                                    timeZone, "", dLFileEntryFieldsMap);

                            DDMFormFieldValue ddmFormFieldValue = new DDMFormFieldValue();

                            ddmFormFieldValue.setName(fieldName);

                            Value value = DDMFormUtil.getValue(fieldName, valueStr, importLocale, siteDefaultLocale,
                                    ddmStructureFileType);

                            ddmFormFieldValue.setValue(value);

                            ddmFormFieldValues.add(ddmFormFieldValue);

                        }

                        ddmFormValues.setDDMFormFieldValues(ddmFormFieldValues);

                        ddmFormValuesMap.put(ddmStructureKey, ddmFormValues);

                        if (_log.isTraceEnabled()) {
                            DDMFormUtil.traceDDFormValuesMap(ddmFormValuesMap);
                        }

                    } else {
                        List<DDMFormFieldValue> formFieldValuesToAdd = new ArrayList<DDMFormFieldValue>();

                        for (Map.Entry<String, DDMFormValues> entry : ddmFormValuesMap.entrySet()) {

                            _log.debug("key:" + entry.getKey());

                            DDMFormValues ddmFormValues = entry.getValue();

                            // Each stored form-values object gets the site default locale. The
                            // import locale is added only when absent, so its locale set holds no
                            // duplicates.
                            ddmFormValues.setDefaultLocale(siteDefaultLocale);

                            if (!ddmFormValues.getAvailableLocales().contains(importLocale)) {
                                ddmFormValues.addAvailableLocale(importLocale);
                            }

                            _log.debug("ddmFormValues:" + ddmFormValues);

                            Map<String, List<DDMFormFieldValue>> ddmFormFieldValuesMap = ddmFormValues
                                    .getDDMFormFieldValuesMap();

                            _log.debug("ddmFormFieldValuesMap:" + ddmFormFieldValuesMap);

                            for (String fieldName : fieldNames) {

                                _log.debug("fieldName: " + fieldName);

                                String valueStr = (String) ToolsUtil.getValueFromMap(fieldName, "String", "", locale,
                                        timeZone, "", dLFileEntryFieldsMap);

                                // First we need to check if fieldName exists in the DDMFormFieldValues
                                List<DDMFormFieldValue> ddmFormFieldValues = ddmFormFieldValuesMap.get(fieldName);

                                _log.debug("ddmFormFieldValues:" + ddmFormFieldValues);

                                if (Validator.isNotNull(ddmFormFieldValues)) {
                                    _log.debug("Existe: " + ddmFormFieldValues);
                                    for (DDMFormFieldValue ddmFormFieldValue : ddmFormFieldValues) {

                                        // Field names are compared ignoring case. addString stores
                                        // the value under the import locale only, so values in
                                        // other locales are kept.
                                        if (ddmFormFieldValue.getName().equalsIgnoreCase(fieldName)) {
                                            ddmFormFieldValue.getValue().addString(importLocale, valueStr);
                                        }

                                    }

                                }

                                else {

                                    _log.debug("No Existe: " + ddmFormFieldValues);

                                    ddmFormFieldValuesMapUpdated = new HashMap<>();

                                    DDMFormFieldValue ddmFormFieldValue = new DDMFormFieldValue();

                                    ddmFormFieldValue.setName(fieldName);

                                    Value value = DDMFormUtil.getValue(fieldName, valueStr, importLocale,
                                            siteDefaultLocale, ddmStructureFileType);

                                    ddmFormFieldValue.setValue(value);

                                    ddmFormFieldValues = new ArrayList<DDMFormFieldValue>();

                                    ddmFormFieldValues.add(ddmFormFieldValue);

                                    // Fields with no stored value are collected here. They are
                                    // appended after all entries are processed, and only to the
                                    // values stored under the chosen structure key.
                                    formFieldValuesToAdd.add(ddmFormFieldValue);

                                }
                            }

                            _log.debug("ddmFormFieldValuesMap:" + ddmFormFieldValuesMap);

                            _log.debug("ddmFormFieldValuesMap:" + ddmFormValues.getDDMFormFieldValuesMap());

                        }

                        if (formFieldValuesToAdd.size() > 0) {
                            for (DDMFormFieldValue ddmFormFieldValue : formFieldValuesToAdd) {

                                // Each collected field is added once per entry that lacked it.
                                // With two stored entries both missing a field, that field is
                                // appended twice.
                                ddmFormValuesMap.get(ddmStructureKey).addDDMFormFieldValue(ddmFormFieldValue);
                            }
                        }

                    }
                    // tracing
                    if (_log.isTraceEnabled()) {
                        DDMFormUtil.traceDDFormValuesMap(ddmFormValuesMap);
                    }

                    // {Update Metadata}
                    DLFileEntryMetadataLocalServiceUtil.updateFileEntryMetadata(fileEntryTypeId,
                            dlFileEntry.getFileEntryId(), dlFileEntry.getFileVersion().getFileVersionId(), ddmFormValuesMap,
                            serviceContext);

                } else {
                    // Rows whose name matches no entry in the searched folders are only logged.
                    // The progress counter still advances for them.
                    _log.info("DlfileEntry no encontrado: " + name);

                }
                i++;
            }
        }

        catch (Exception e) {
            // Any exception ends the whole run at the failing row. Rows processed before it keep
            // their updates, and the message is shown to the user as a session error.
            _log.error(e);
            SessionErrors.add(actionRequest, e.getMessage());
        } finally {
            // This reset must stay in finally so the import flag is cleared on both success and
            // failure.
            ExportImportThreadLocal.setPortletImportInProcess(false);
        }
        // Set after the try block, so the files tab is shown whether the import succeeded or
        // failed.
        actionResponse.setRenderParameter("navigation", "files");

    }
    /**
     * Lanza la importación de artículos o relaciones de Joomla según el parámetro cmd.
     */
    @ProcessAction(name = "importJoomla")
    public void importJoomla(ActionRequest request, ActionResponse response) throws Exception {
        // An empty or unknown cmd runs no import, but the response still switches navigation to
        // the Joomla tab.
        String cmd = ParamUtil.getString(request, "cmd", "");
        switch (cmd) {
        case "importJoomlaArticles":
            JoomlaUtil.importJoomlaArticles(request, response);
            // Each import type sets its own sub-navigation, so the view reopens on the tab that
            // was run.
            response.setRenderParameter("siteNavigation", "import-joomla-articles");
            break;
        case "importJoomlaRelationships":
            JoomlaUtil.importJoomlaRelationships(request, response);
            response.setRenderParameter("siteNavigation", "import-joomla-relationships");
            break;
        default:
            break;
        }
        response.setRenderParameter("navigation", "joomla");
    }

}
