// Stand-in for the portal, used only to run the module outside Liferay: the services that the spreadsheet, CSV, JSON and ZIP imports
// alone call, chained over those installed before (Services.current): page templates and prototypes, documents' metadata; the shared
// ones are in CommonServices.
package standin;

import static standin.CommonServices.field;
import static standin.CommonServices.form;

import com.liferay.document.library.kernel.model.*;
import com.liferay.document.library.kernel.service.*;
import com.liferay.dynamic.data.mapping.kernel.LocalizedValue;
import com.liferay.dynamic.data.mapping.kernel.UnlocalizedValue;
import com.liferay.dynamic.data.mapping.kernel.Value;
import com.liferay.dynamic.data.mapping.model.*;
import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalService;
import com.liferay.portal.kernel.model.*;
import com.liferay.portal.kernel.service.*;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.util.*;
import java.util.stream.Collectors;

class SpreadsheetServices {

	static void install() {
		Services.install(LayoutPageTemplateEntryLocalService.class, Services.current(LayoutPageTemplateEntryLocalService.class, LayoutPageTemplateEntry.class));
		Services.install(LayoutPrototypeLocalService.class, Services.current(LayoutPrototypeLocalService.class, LayoutPrototype.class));
		metadata();
	}

	/** Document types and their metadata: a type's structure is its data definition; each version's values, per structure, are kept as Liferay serializes DDMFormValues in its DLFileEntryMetadata. */
	static void metadata() {
		Class<?> k = com.liferay.dynamic.data.mapping.kernel.DDMStructure.class;
		Models.hook(DLFileEntryType.class, "getDDMStructures", (t, a) -> java.util.stream.Stream.ofNullable(Store.get(DDMStructure.class, t.get("dataDefinitionId")))
			.map(s -> new Models.Model(k, Models.of(s).map).proxy).collect(Collectors.toList()));
		Models.hook(k, "getDDMForm", (s, a) -> kernel(form(s)));
		Models.hook(k, "getFieldNames", (s, a) -> new LinkedHashSet<>(form(s).getDDMFormFieldsMap(true).keySet()));
		Models.hook(k, "getFieldType", (s, a) -> field(s, a[0]).getType());
		Models.hook(k, "getFieldDataType", (s, a) -> field(s, a[0]).getDataType());
		Models.hook(k, "getFieldProperty", (s, a) -> field(s, a[0]).getProperty((String)a[1]));
		Models.hook(DLFileEntry.class, "getDDMFormValuesMap", (e, a) -> {
			Map<String, com.liferay.dynamic.data.mapping.kernel.DDMFormValues> m = new HashMap<>();
			for (DLFileEntryMetadata md : Store.find(DLFileEntryMetadata.class, "fileVersionId", a[0])) {
				Models.Model s = Models.of(Store.get(DDMStructure.class, md.getDDMStructureId()));
				m.put((String)s.get("structureKey"), values(kernel(form(s)), new org.json.JSONObject((String)Models.of(md).get("data"))));
			}
			return m;
		});
		Services.install(DLFileEntryMetadataLocalService.class, new DLFileEntryMetadataLocalServiceWrapper(Services.current(DLFileEntryMetadataLocalService.class, DLFileEntryMetadata.class, "FileEntryMetadata")) {
			// The ServiceContext argument is ignored, and the values are stored as JSON in the
			// metadata's own data field rather than passed to DDM storage as Liferay does.
			@Override public void updateFileEntryMetadata(long fileEntryTypeId, long fileEntryId, long fileVersionId, Map<String, com.liferay.dynamic.data.mapping.kernel.DDMFormValues> map, ServiceContext sc) {
				for (com.liferay.dynamic.data.mapping.kernel.DDMStructure s : Store.get(DLFileEntryType.class, fileEntryTypeId).getDDMStructures()) {
					if (!map.containsKey(s.getStructureKey())) continue;
					DLFileEntryMetadata md = Store.first(DLFileEntryMetadata.class, "fileVersionId", fileVersionId, "DDMStructureId", s.getStructureId());
					if (md == null) md = Models.create(DLFileEntryMetadata.class, "fileEntryMetadataId", Store.id(), "uuid", PortalUUIDUtil.generate(), "companyId", Portal.company.getCompanyId(),
						"fileEntryId", fileEntryId, "fileVersionId", fileVersionId, "DDMStructureId", s.getStructureId(), "DDMStorageId", Store.id());
					Models.of(md).map.put("data", json(map.get(s.getStructureKey())));
					Store.update(md);
				}
			}
		});
	}

	static com.liferay.dynamic.data.mapping.kernel.DDMForm kernel(DDMForm f) {
		com.liferay.dynamic.data.mapping.kernel.DDMForm k = new com.liferay.dynamic.data.mapping.kernel.DDMForm();
		k.setAvailableLocales(new LinkedHashSet<>(f.getAvailableLocales()));
		k.setDefaultLocale(f.getDefaultLocale());
		f.getDDMFormFields().forEach(x -> k.addDDMFormField(kernel(x)));
		return k;
	}

	/**
	 * Only name, type, data type, field reference, localizable, repeatable and nested fields are
	 * copied. Liferay's conversion also carries labels, options and the other field properties, so
	 * these are unset here.
	 */
	static com.liferay.dynamic.data.mapping.kernel.DDMFormField kernel(DDMFormField f) {
		com.liferay.dynamic.data.mapping.kernel.DDMFormField k = new com.liferay.dynamic.data.mapping.kernel.DDMFormField(f.getName(), f.getType());
		k.setDataType(f.getDataType());
		k.setFieldReference(f.getFieldReference());
		k.setLocalizable(f.isLocalizable());
		k.setRepeatable(f.isRepeatable());
		f.getNestedDDMFormFields().forEach(x -> k.addNestedDDMFormField(kernel(x)));
		return k;
	}

	/** The form values as JSON: availableLanguageIds, defaultLanguageId, fieldValues of name and value (an object by language id if localized). */
	static String json(com.liferay.dynamic.data.mapping.kernel.DDMFormValues v) {
		List<Map<String, Object>> fields = new ArrayList<>();
		for (com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue f : v.getDDMFormFieldValues()) {
			Map<String, String> l = new TreeMap<>();
			f.getValue().getValues().forEach((x, s) -> l.put(LocaleUtil.toLanguageId(x), s));
			// Each field gets only a name and a value. Liferay's form-values JSON also writes each
			// field's instanceId and nestedFieldValues, so nested values do not survive here.
			fields.add(Map.of("name", f.getName(), "value", f.getValue().isLocalized() ? l : f.getValue().getString(v.getDefaultLocale())));
		}
		return new org.json.JSONObject().put("availableLanguageIds", Arrays.asList(LocaleUtil.toLanguageIds(v.getAvailableLocales())))
			.put("defaultLanguageId", LocaleUtil.toLanguageId(v.getDefaultLocale())).put("fieldValues", fields).toString();
	}

	static com.liferay.dynamic.data.mapping.kernel.DDMFormValues values(com.liferay.dynamic.data.mapping.kernel.DDMForm form, org.json.JSONObject d) {
		com.liferay.dynamic.data.mapping.kernel.DDMFormValues v = new com.liferay.dynamic.data.mapping.kernel.DDMFormValues(form);
		v.setDefaultLocale(LocaleUtil.fromLanguageId(d.getString("defaultLanguageId")));
		d.getJSONArray("availableLanguageIds").forEach(l -> v.addAvailableLocale(LocaleUtil.fromLanguageId((String)l)));
		for (Object o : d.getJSONArray("fieldValues")) {
			org.json.JSONObject j = (org.json.JSONObject)o, l = j.optJSONObject("value");
			com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue f = new com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue();
			Value x = l == null ? new UnlocalizedValue(j.getString("value")) : new LocalizedValue(v.getDefaultLocale());
			if (l != null) l.keySet().forEach(id -> x.addString(LocaleUtil.fromLanguageId(id), l.getString(id)));
			f.setName(j.getString("name"));
			f.setValue(x);
			v.addDDMFormFieldValue(f);
		}
		return v;
	}

}
