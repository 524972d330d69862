/*
 * Registered through OSGi declarative services as a Liferay ModelListener, it is called before an
 * asset category is deleted and removes the import registry row that points at it. The row is
 * found by the category's group ID, its category ID as a string and the AssetCategory class name.
 * The registry service is bound through the setter's static reference, which is in place before
 * the component is activated.
 */
package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Deletes the import registry entry of an asset category before the category is removed.
 */
@Component(
		immediate = true,
		service = ModelListener.class
)
public class AssetCategoryListener extends BaseModelListener<AssetCategory> {
    
	private RegistryEntryLocalService _registryEntryLocalService;
	
    @Override
    public void onBeforeRemove(AssetCategory model) throws ModelListenerException {
    	long groupId = model.getGroupId();
    	long categoryId = model.getCategoryId();
    	String className = AssetCategory.class.getName();
    	if (_log.isTraceEnabled()) {
    		_log.trace("Remove AssetCategory: " + model.getName());
    		_log.trace("categoryId: " + categoryId);
    		_log.trace("groupId: " + groupId);
    		_log.trace("className: " + className);
    	}
    	// The new-ID column is matched as text, so category ID 4021 is looked up as "4021",
    	// together with the group ID and class name.
    	RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(categoryId), className);
    	// A null result skips the delete, so a category with no registry row is removed as usual.
    	if (Validator.isNotNull(registry)) {
    		_registryEntryLocalService.deleteRegistryEntry(registry);
    	}
        super.onAfterRemove(model);
    }
    
	/**
	 * Sets the registry entry local service.
	 *
	 * @param registryEntryLocalService the new registry entry local service
	 */
	@Reference(
			unbind = "-"
	)
    public void setRegistryEntryLocalService(RegistryEntryLocalService registryEntryLocalService) {
        _registryEntryLocalService = registryEntryLocalService;
    }
	
    private static Log _log = LogFactoryUtil.getLog(AssetCategoryListener.class);
}
