/*
 * Resets a Liferay ServiceContext to import defaults, then overrides those defaults from a
 * backed-up asset entry stored as JSON. The array-based method finds the entry object keyed by
 * classPK, wraps its entryId and classUuid in an AssetEntryBackup, and passes the object to the
 * object-based overload. That overload reads the scope group id already held by the context when
 * it resolves category and link ids, so the scope group must be set before it runs. The supplied
 * context is changed in place, and both methods return nothing else about it.
 */
package as.asac.imports.web.util;

import as.asac.imports.web.model.AssetEntryBackup;

import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.service.ServiceContext;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

/**
 * Servicecontext utility class
 * 
 *
 */
public class ServiceContextUtil {

	private static Log _log = LogFactoryUtil.getLog(ServiceContextUtil.class);

	/**
	 * Search a classPK into a JSONArray
	 * 
	 * @param jsonArray
	 *            JSONArray
	 * @param classPK
	 *            key to search
	 * @return JSONObject
	 */
	private static JSONObject searchJSONArray(JSONArray jsonArray, String classPK) {

		_log.trace("Assets size: " + jsonArray.length());

		JSONObject jsonObject = null;

		// Each array element is an object keyed by classPK, and the first element with that key
		// wins. For example, with [{"101":{…}},{"202":{…}}] and classPK "202", the inner object of
		// the second element is returned. If no element has the key, null is returned.
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObjectIndex = jsonArray.getJSONObject(i);
			if (jsonObjectIndex.has(classPK)) {
				jsonObject = jsonObjectIndex.getJSONObject(classPK);

				break;
			}
		}

		return jsonObject;
	}

	/**
	 * Build a service context
	 * 
	 * @param assetentries
	 *            JSONArray
	 * @param classPK
	 *            key to search
	 * @param groupId
	 *            group id to search
	 * @param companyGroupId
	 *            company group id
	 * @param serviceContext
	 *            a working service context
	 * @return AssetEntryBackup
	 */
	public static AssetEntryBackup buildServiceContext(JSONArray assetentries, String classPK, long groupId, long companyGroupId,
			ServiceContext serviceContext) {
		// Null is returned when no entry matches, but the context still holds the defaults set
		// below.
		AssetEntryBackup assetEntryBackup = null;
		long[] assetCategoryIds = new long[0];
		String[] assetTagNames = new String[0];
		long[] assetLinkEntryIds = new long[0];
		// POR DEFECTO
		serviceContext.setScopeGroupId(groupId);
		// The defaults are set before the lookup so that a context reused across items is fully
		// reset even when no entry matches. The scope group set just above is what the overload
		// later reads.
		serviceContext.setAddGroupPermissions(true);
		serviceContext.setAddGuestPermissions(true);
		serviceContext.setAssetPriority(0.0);
		serviceContext.setAssetCategoryIds(assetCategoryIds);
		serviceContext.setAssetTagNames(assetTagNames);
		serviceContext.setAssetLinkEntryIds(assetLinkEntryIds);
		serviceContext.setAssetEntryVisible(true);

		// A null array takes the not-found branch and leaves the defaults in place.
		if (Validator.isNotNull(assetentries)) { // Hay asset entries

			JSONObject jsonObject = searchJSONArray(assetentries, classPK);
			if (Validator.isNotNull(jsonObject)) {
				_log.trace("Asseentry FOUND {classPK: " + classPK + "}");
				long entryId = jsonObject.getLong("entryId");
				String classUuid = jsonObject.getString("classUuid");
				// Coincide el assetentry asociado al classPK, se construye el
				// servicecontext
				assetEntryBackup = new AssetEntryBackup(entryId, classUuid);
				
				buildServiceContext(jsonObject, companyGroupId, serviceContext);
				
			} else {
				_log.trace("Asseentry NOT FOUND {classPK: " + classPK + "}");
			}

		} else {
			_log.trace("Asseentry NOT FOUND {classPK: " + classPK + "}");
		}
		return assetEntryBackup;
	}

	/**
	 * Build a service context
	 * 
	 * @param jsonObject
	 *            JSONObject with service context data reference
	 * @param companyGroupId
	 *            company group id
	 * @param serviceContext
	 *            a working service context
	 */
	public static void buildServiceContext(JSONObject jsonObject, long companyGroupId, ServiceContext serviceContext) {

		// These locals start empty only so the trace output has something to print. A key that is
		// absent from the JSON never touches the context, which keeps its earlier values.
		long[] assetCategoryIds = new long[0];
		String[] assetTagNames = new String[0];
		long[] assetLinkEntryIds = new long[0];

		// Only keys present in the JSON override the context. A missing key keeps the default or
		// earlier value.
		if (jsonObject.has("permissionViewGuest")) {
			serviceContext.setAddGuestPermissions(jsonObject.getBoolean("permissionViewGuest"));
		}
		if (jsonObject.has("priority")) {
			serviceContext.setAssetPriority(jsonObject.getDouble("priority"));
		}
		// The key must be present and non-null. Its ids are mapped through AssetUtil using the
		// context's scope group and the company group.
		if (jsonObject.has("categoryIds") && Validator.isNotNull(jsonObject.get("categoryIds"))) {
			assetCategoryIds = AssetUtil.getAssetCategoryIds(serviceContext.getScopeGroupId(), companyGroupId, jsonObject);
			serviceContext.setAssetCategoryIds(assetCategoryIds);
		}

		if (jsonObject.has("tagNames") && Validator.isNotNull(jsonObject.get("tagNames"))) {
			assetTagNames = AssetUtil.getAssetTagNames(jsonObject);
			serviceContext.setAssetTagNames(assetTagNames);
		}
		if (jsonObject.has("visible")) {
			serviceContext.setAssetEntryVisible(jsonObject.getBoolean("visible"));
		}
		if (jsonObject.has("assetLinkEntryIds") && Validator.isNotNull(jsonObject.get("assetLinkEntryIds"))) {
			// The link ids come in as a delimited string, split by StringUtil.split. For example,
			// "12,34" becomes [12, 34] before AssetUtil maps them within the scope and company
			// groups.
			long[] entryIds = GetterUtil.getLongValues(StringUtil.split(jsonObject.getString("assetLinkEntryIds")));
			assetLinkEntryIds = AssetUtil.getAssetLinkEntryIds(serviceContext.getScopeGroupId(), companyGroupId, entryIds);
			serviceContext.setAssetLinkEntryIds(assetLinkEntryIds);
		}

		// This guard skips building the JSON string when trace logging is off. Link entry ids are
		// not logged here.
		if (_log.isTraceEnabled()) {
			_log.trace("jsonObject: " + jsonObject.toJSONString());

			if (jsonObject.has("title")) {
				_log.trace("title: " + jsonObject.getString("title"));
			}
			if (jsonObject.has("className")) {
				_log.trace("className: " + jsonObject.getString("className"));
			}

			_log.trace("permissionViewGuest: " + serviceContext.isAddGuestPermissions());

			_log.trace("priority: " + serviceContext.getAssetPriority());

			_log.trace("assetCategoryIds: " + StringUtil.merge(assetCategoryIds));

			_log.trace("assetTagNames: " + StringUtil.merge(assetTagNames));

			_log.trace("visible: " + serviceContext.isAssetEntryVisible());
		}
	}
}
