/*
 * Creates, for the current site's web content structures, the article that carries each
 * structure's default field values, unless one already exists. The request supplies the scope
 * group, an optional structure filter and the update flag. Each structure is checked for an
 * existing article, then its content is built from predefined values through
 * DefaultJournalContentUtil and added through the journal service. Every structure is logged with
 * a tag: [-] when it already has an article, [TEST] in a dry run, [NEW] when created. The response
 * always returns to the tools view.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.constants.ImportsWebPortletKeys;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.service.ServiceContextFactory;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

/**
 * Tool: gives the web content structures of the site their default values, the article Liferay
 * keeps per structure (classNameId DDMStructure, classPK structureId) to fill new web contents.
 * Its content holds the predefined value of every field. Structures that already have one are left
 * alone.
 */
public class DefaultContentUtil {

	private static Log _log = LogFactoryUtil.getLog(DefaultContentUtil.class);

	/**
	 * Parameters: structureId (0: every web content structure of the site) and update (false: only
	 * logs what would be created).
	 */
	public static void generateDefaultContents(ActionRequest actionRequest, ActionResponse actionResponse) {
		ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);

		long groupId = themeDisplay.getScopeGroupId();
		long structureId = ParamUtil.getLong(actionRequest, "structureId");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");

		try {
			ServiceContext serviceContext = ServiceContextFactory.getInstance(
				JournalArticle.class.getName(), actionRequest);

			// Class name of DDMStructure, paired with the structure id as class PK. The existence
			// check and the new article both use it, so a later run finds what this run creates.
			long classNameId = ClassNameLocalServiceUtil.getClassNameId(ImportsWebPortletKeys.CLASSNAME_DDM_STRUCTURE);

			// Only structures of the JournalArticle class that belong to the scope group itself
			// are walked.
			List<DDMStructure> ddmStructures = DDMStructureLocalServiceUtil.getStructures(
				groupId, ClassNameLocalServiceUtil.getClassNameId(ImportsWebPortletKeys.CLASSNAME_JOURNAL_ARTICLE));

			// Taken once, in the user's time zone, so every article created in one run gets the
			// same display date.
			Calendar now = Calendar.getInstance(themeDisplay.getTimeZone());

			// Counts only the structures that pass the filter. Filtering one structure out of 10
			// logs "(1 de 10)".
			int count = 0;

			for (DDMStructure ddmStructure : ddmStructures) {
				// A structureId of 0, or a missing one, keeps every structure.
				if ((structureId > 0) && (structureId != ddmStructure.getStructureId())) {
					continue;
				}

				String info = "DefaultContent {structureId: " + ddmStructure.getStructureId() + ", name: " +
					ddmStructure.getName(themeDisplay.getLocale()) + "} (" + ++count + " de " + ddmStructures.size() +
						")";

				// Fetching at most one article (start 0, end 1) of any workflow status is enough
				// to know whether one exists. Drafts count as existing.
				if (!JournalArticleLocalServiceUtil.getArticlesByStructureId(
						groupId, classNameId, ddmStructure.getStructureId(), WorkflowConstants.STATUS_ANY, 0, 1,
						null).isEmpty()) {

					_log.info(info + " [-]");

					continue;
				}

				// Checked after the existence test, so a dry run lists only the structures a real
				// run would create.
				if (!update) {
					_log.info(info + " [TEST]");

					continue;
				}

				// An empty value map gives every field its predefined value. No date format is
				// needed because no values are parsed.
				String content = new DefaultJournalContentUtil(themeDisplay.getLanguageId(), null).getContent(
					ddmStructure, new HashMap<>());

				// The empty article id, together with the auto-id flag, lets the portal assign the
				// id. The structure's name and description maps become the article's title and
				// description.
				JournalArticleLocalServiceUtil.addArticle(
					"", themeDisplay.getUserId(), groupId, 0, classNameId, ddmStructure.getStructureId(), "", true, 1.0,
					ddmStructure.getNameMap(), ddmStructure.getDescriptionMap(), new HashMap<>(), content,
					ddmStructure.getStructureId(), "", null, now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
					now.get(Calendar.YEAR), now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), 0, 0, 0, 0, 0,
					true, 0, 0, 0, 0, 0, true, false, false, 0, 0, null, null, null, null, serviceContext);

				_log.info(info + " [NEW]");
			}
		} catch (PortalException e) {
			// A portal failure ends the loop. Structures not yet reached are left for another run,
			// which skips those already created.
			_log.error(e);
		}

		actionResponse.setRenderParameter("navigation", "tools");
	}

}
