/*
 * Portlet action helpers that remove registry entries, the records kept by the import, for the
 * current scope group. Each method reads the group from the request's ThemeDisplay and the
 * "update" request flag; deleteRecordsGroupId deletes only when that flag is true and otherwise
 * just logs each entry, and the other methods pass the flag on to RegistryEntryUtil. They differ
 * in which entries they select: duplicates of one class name, all entries of a class name, all
 * entries of the group, or a text search.
 */
package as.asac.imports.web.util;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ParamUtil;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;

import java.util.List;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;

public class RecordsUtil {
	
	private static Log _log = LogFactoryUtil.getLog(RecordsUtil.class);
	
	/**
	 * Does nothing but log when the "className" parameter is empty; otherwise
	 * RegistryEntryUtil.deleteDuplicateRegisters handles the group and class name.
	 */
	public static void deleteDuplicateRecordsClassNameAndAssetsGroupId(ActionRequest actionRequest, 
			ActionResponse actionResponse) {
		_log.info("deleteDuplicateRecordsClassNameAndAssetsGroupId START");
		final ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		String className = ParamUtil.getString(actionRequest, "className");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		if( Validator.isNotNull(className) ) {
			RegistryEntryUtil.deleteDuplicateRegisters(groupId, className, update);
		}
		_log.info("deleteDuplicateRecordsClassNameAndAssetsGroupId END");
	}
	
	/**
	 * Same inputs as the duplicate variant, but calls RegistryEntryUtil.deleteRegisters for the
	 * class name; an empty className leaves everything untouched.
	 */
	public static void deleteRecordsClassNameAndAssetsGroupId(ActionRequest actionRequest, 
			ActionResponse actionResponse) {
		_log.debug("deleteRecordsClassNameAndAssetsGroupId");
		final ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		String className = ParamUtil.getString(actionRequest, "className");
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
		
		if( Validator.isNotNull(className) ) {
			RegistryEntryUtil.deleteRegisters(groupId, className, update);
		}
	}	
	
	/**
	 * Walks every registry entry of the scope group, whatever its class name.
	 */
	public static void deleteRecordsGroupId (ActionRequest actionRequest, 
			ActionResponse actionResponse) {	
		
		_log.debug("deleteRecordsGroupId");
		final ThemeDisplay themeDisplay = (ThemeDisplay)actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
				
		List<RegistryEntry> registryEntries = RegistryEntryLocalServiceUtil.findByGroupId(groupId);
		
		for( RegistryEntry registryEntry : registryEntries ) {
			// When "update" is false this works as a dry run: each entry is logged with a "[-]"
			// marker and nothing is removed.
			if( update ) {
				_log.debug("registryEntry [DELETE] {registryEntryId: "+ registryEntry.getRegistryEntryId() + ", registryEntryClassName: "+ registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: "+ registryEntry.getRegistryEntryNewId() + "}");
				RegistryEntryLocalServiceUtil.deleteRegistryEntry(registryEntry);
			} else {
				_log.debug("registryEntry [-] {registryEntryId: "+ registryEntry.getRegistryEntryId() + ", registryEntryClassName: "+ registryEntry.getRegistryEntryClassName() + ", registryEntryOldId: "+ registryEntry.getRegistryEntryOldId() + ", registryEntryNewId: "+ registryEntry.getRegistryEntryNewId() + "}");
			}
		}
	}
	
	/**
	 * Needs both "className" and "text"; if either is empty nothing happens.
	 */
	public static void deleteRecordsSearch (ActionRequest actionRequest, 
			ActionResponse actionResponse) {	
		
		_log.debug("deleteRecordsSearch");
		final ThemeDisplay themeDisplay = (ThemeDisplay) actionRequest.getAttribute(WebKeys.THEME_DISPLAY);
		long groupId = themeDisplay.getScopeGroupId();
		String text = ParamUtil.getString(actionRequest, "text");
		String className = ParamUtil.getString(actionRequest, "className");
    	// ALL_POS for both bounds asks for the whole result list, with no paging.
    	int begin = QueryUtil.ALL_POS;
		int end = QueryUtil.ALL_POS;
		boolean update = ParamUtil.getBoolean(actionRequest, "update");
				
		if (Validator.isNotNull(className) && Validator.isNotNull(text)) {
			/** Indice de busqueda */
			List<RegistryEntry> registryEntries = RegistryEntryUtil.search(
					groupId, text, className, begin, end);
			
			for( RegistryEntry registryEntry : registryEntries ) {
				RegistryEntryUtil.deleteRegister(registryEntry, update);
			}
		}
	}
}
