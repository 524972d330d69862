/*
 * Deletes the import registry row recorded for a page (layout) before that page is removed. With
 * the registry service bound by the setter, onBeforeRemove looks up the row by group id, plid and
 * the Layout class name. It removes the row when one is present, and pages with no row pass
 * through unchanged.
 */
package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
	immediate = true, service = ModelListener.class
)
public class LayoutListener extends BaseModelListener<Layout> {
	
	@Override
	public void onBeforeRemove(Layout model) throws ModelListenerException {
		long groupId = model.getGroupId();
		long plid = model.getPlid();
		String className = Layout.class.getName();
		
		// The page name is logged alongside the ids to tell removals apart. All these lines are
		// built only when trace is enabled.
		if( _log.isTraceEnabled() ) {
			_log.trace("Remove Layout: " + model.getName());
			_log.trace("plid: " + plid);
			_log.trace("groupId: " + groupId);
			_log.trace("className: " + className);
		}
		
		// Layouts are matched by plid as class PK under the Layout class name (the new id is the layoutId).
		RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdClassPKClassName(groupId, 
				plid, className);
		// No row means the page was not created by an import, so there is nothing to delete.
		if( Validator.isNotNull(registry) ) {
			
			_registryEntryLocalService.deleteRegistryEntry(registry);
			
		}
		
		super.onAfterRemove(model);
	}
	
	/**
	 * This is setter injection with unbind "-". The service stays bound for the component's
	 * lifetime, so the field is set before any removal event arrives.
	 */
	@Reference(unbind="-")
	public void setRegistryEntryLocalService(
		RegistryEntryLocalService registryEntryLocalService) {

		_registryEntryLocalService = registryEntryLocalService;
	}
	
	private RegistryEntryLocalService _registryEntryLocalService;
	private static Log _log = LogFactoryUtil.getLog(LayoutListener.class);

}
