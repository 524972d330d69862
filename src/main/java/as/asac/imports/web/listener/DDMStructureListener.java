/*
 * Hooked into Liferay as an OSGi ModelListener, it runs before each DDM structure is deleted and
 * clears the matching row from the import registry. The row is keyed by the structure's group ID,
 * its structure ID in string form and the DDMStructure class name. The registry service is
 * supplied through the setter, whose static reference is bound before activation.
 */
package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Deletes the import registry entry of a DDM structure before the structure is removed.
 */
@Component(
		immediate = true,
		service = ModelListener.class
)
public class DDMStructureListener extends BaseModelListener<DDMStructure> {
    
	private RegistryEntryLocalService _registryEntryLocalService;
	
    @Override
    public void onBeforeRemove(DDMStructure model) throws ModelListenerException {
    	long groupId = model.getGroupId();
    	long structureId = model.getStructureId();
    	String className = DDMStructure.class.getName();
    	if (_log.isTraceEnabled()) {
    		_log.trace("Remove DDMStructure: " + model.getName());
    		_log.trace("structureId: " + structureId);
    		_log.trace("groupId: " + groupId);
    		_log.trace("className: " + className);
    	}
    	// The structure ID is passed as text, so structure 58201 is matched against the new-ID
    	// value "58201".
    	RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(structureId), className);
    	// Structures that were never registered give a null result, and the delete is skipped.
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
	
    private static Log _log = LogFactoryUtil.getLog(DDMStructureListener.class);
}
