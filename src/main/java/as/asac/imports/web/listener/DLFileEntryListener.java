package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Deletes the import registry entry of a document library file entry before the entry is removed.
 */
@Component(
		immediate = true,
		service = ModelListener.class
)
public class DLFileEntryListener extends BaseModelListener<DLFileEntry> {
    
	/**
	 * Injected by OSGi through the setter below. It is null until the component is activated.
	 */
	private RegistryEntryLocalService _registryEntryLocalService;
	
    @Override
    public void onBeforeRemove(DLFileEntry model) throws ModelListenerException {
    	long groupId = model.getGroupId();
    	long fileEntryId = model.getFileEntryId();
    	String className = DLFileEntry.class.getName();
    	if (_log.isTraceEnabled()) {
    		_log.trace("Remove DLFileEntry: " + model.getTitle());
    		_log.trace("fileEntryId: " + fileEntryId);
    		_log.trace("groupId: " + groupId);
    		_log.trace("className: " + className);
    	}
    	// Imports store the uuid as new id and the file entry id as class PK, so the row is found by class PK.
    	RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdClassPKClassName(groupId, fileEntryId, className);
    	// Files that were never imported have no registry entry, so a null result is skipped.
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
	
    private static Log _log = LogFactoryUtil.getLog(DLFileEntryListener.class);
}
