/*
 * Runs as an OSGi-registered Liferay ModelListener each time an asset tag is about to be deleted,
 * and removes the import registry row kept for that tag. The lookup key is the tag's group ID, its
 * tag ID turned into a string, and the AssetTag class name. The registry service is bound through
 * the setter before the component is activated.
 */
package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Deletes the import registry entry of an asset tag before the tag is removed.
 */
@Component(
		immediate = true,
		service = ModelListener.class
)
public class AssetTagListener extends BaseModelListener<AssetTag> {
    
	private RegistryEntryLocalService _registryEntryLocalService;
	
    @Override
    public void onBeforeRemove(AssetTag model) throws ModelListenerException {
    	long groupId = model.getGroupId();
    	long tagId = model.getTagId();
    	String className = AssetTag.class.getName();
    	if (_log.isTraceEnabled()) {
    		_log.trace("Remove AssetTag: " + model.getName());
    		_log.trace("categoryId: " + tagId);
    		_log.trace("groupId: " + groupId);
    		_log.trace("className: " + className);
    	}
    	// Converting the tag ID with String.valueOf means tag 730 is searched for as "730" in the
    	// new-ID column.
    	RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(tagId), className);
    	// When no registry row is found, nothing is deleted and the tag removal proceeds.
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
	
    private static Log _log = LogFactoryUtil.getLog(AssetTagListener.class);
}
