/*
 * As a Liferay ModelListener published through OSGi, it runs just before any DDM template is
 * deleted and drops that template's entry from the import registry. It finds the entry from the
 * group ID, the template ID rendered as a string and the DDMTemplate class name. The registry
 * service arrives through the setter's static reference ahead of activation.
 */
package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Deletes the import registry entry of a DDM template before the template is removed.
 */
@Component(
		immediate = true,
		service = ModelListener.class
)
public class DDMTemplateListener extends BaseModelListener<DDMTemplate> {
    
	private RegistryEntryLocalService _registryEntryLocalService;
	
    @Override
    public void onBeforeRemove(DDMTemplate model) throws ModelListenerException {
    	long groupId = model.getGroupId();
    	long templateId = model.getTemplateId();
    	String className = DDMTemplate.class.getName();
    	if (_log.isTraceEnabled()) {
    		_log.trace("Remove DDMTemplate: " + model.getName());
    		_log.trace("templateId: " + templateId);
    		_log.trace("groupId: " + groupId);
    		_log.trace("className: " + className);
    	}
    	// The new-ID argument is the template ID as a string, so template 9044 is looked up as
    	// "9044".
    	RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(templateId), className);
    	// Templates with no registry entry yield null and skip the deletion.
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
	
    private static Log _log = LogFactoryUtil.getLog(DDMTemplateListener.class);
}
