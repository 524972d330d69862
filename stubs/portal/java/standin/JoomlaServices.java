// Stand-in for the portal, used only to run the module outside Liferay: what the Joomla import (issue 9) alone calls,
// chained over those installed before (Services.current): DDM's fields of form values, the HTML parser and the pages'
// SEO entries; the shared services (structures, articles, documents, pages, preferences) are in CommonServices.
package standin;

import com.liferay.dynamic.data.mapping.storage.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.storage.DDMFormValues;
import com.liferay.dynamic.data.mapping.storage.Field;
import com.liferay.dynamic.data.mapping.storage.Fields;
import com.liferay.dynamic.data.mapping.util.DDM;
import com.liferay.layout.seo.model.LayoutSEOEntry;
import com.liferay.layout.seo.service.LayoutSEOEntryLocalService;
import com.liferay.layout.seo.service.LayoutSEOEntryLocalServiceWrapper;
import com.liferay.portal.kernel.util.*;
import com.liferay.portal.kernel.uuid.PortalUUIDUtil;

import java.io.Serializable;
import java.util.*;

class JoomlaServices {

	static void install() {
		Osgi.register(DDM.class, (DDM)Web.proxy("DDM", (n, a, m) -> n.equals("getFields") && a.length == 2 && a[1] instanceof DDMFormValues
			? fields((Long)a[0], (DDMFormValues)a[1]) : Web.NO, DDM.class));
		Osgi.register(HtmlParser.class, (HtmlParser)Web.proxy("HtmlParser", (n, a, m) ->
			n.equals("extractText") ? org.jsoup.Jsoup.parse((String)a[0]).text() : Web.NO, HtmlParser.class));
		Services.install(LayoutSEOEntryLocalService.class, new LayoutSEOEntryLocalServiceWrapper(Services.current(LayoutSEOEntryLocalService.class, LayoutSEOEntry.class)) {
			@Override public LayoutSEOEntry addLayoutSEOEntry(LayoutSEOEntry e) {
				if (Validator.isNull(e.getUuid())) e.setUuid(PortalUUIDUtil.generate());
				return super.addLayoutSEOEntry(e);
			}
			@Override public LayoutSEOEntry fetchLayoutSEOEntry(long groupId, boolean privateLayout, long layoutId) {
				return Store.first(LayoutSEOEntry.class, "groupId", groupId, "privateLayout", privateLayout, "layoutId", layoutId);
			}
		});
	}

	/** DDM's fields of the form values: one field per name with its values by locale, and _fieldsDisplay. */
	static Fields fields(long structureId, DDMFormValues values) {
		Fields r = new Fields();
		List<String> display = new ArrayList<>();
		for (DDMFormFieldValue v : values.getDDMFormFieldValues()) {
			Field f = r.get(v.getName());
			if (f == null) r.put(f = new Field(structureId, v.getName(), new HashMap<Locale, List<Serializable>>(), values.getDefaultLocale()));
			if (v.getValue() != null) for (Locale l : v.getValue().getAvailableLocales()) f.addValue(l, v.getValue().getString(l));
			display.add(v.getName() + "_INSTANCE_" + v.getInstanceId());
		}
		r.put(new Field(structureId, "_fieldsDisplay", String.join(",", display)));
		return r;
	}

}
