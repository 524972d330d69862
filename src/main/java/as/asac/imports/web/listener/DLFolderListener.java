package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import java.util.List;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * Clears import registry rows for a document folder and the file entries it holds when the folder
 * is deleted.
 */
@Component(
	immediate = true, service = ModelListener.class
)
public class DLFolderListener extends BaseModelListener<DLFolder> {
	
	@Override
	public void onBeforeRemove(DLFolder model) throws ModelListenerException {
		long groupId = model.getGroupId();
		long folderId = model.getFolderId();
		String className = DLFolder.class.getName();
		
		if( _log.isTraceEnabled() ) {
			_log.trace("Remove DLFolder: " + model.getName());
			_log.trace("folderId: " + folderId);
			_log.trace("groupId: " + groupId);
			_log.trace("className: " + className);
		}
		
		// Only file entries directly in this folder are looked up; entries in subfolders are not
		// visited here.
		List<DLFileEntry> dlFileEntries = DLFileEntryLocalServiceUtil.getFileEntries(groupId, folderId);
		for (DLFileEntry dlFileEntry : dlFileEntries) {
			// File entries are matched by their id as class PK under the DLFileEntry class name,
			// so their registry rows go before the folder itself is removed.
			RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdClassPKClassName(groupId, 
					dlFileEntry.getFileEntryId(), DLFileEntry.class.getName());
			
			if( Validator.isNotNull(registry) ) {	
				_registryEntryLocalService.deleteRegistryEntry(registry);
			}
		}		
		
		// Imports keep the source's new id and store the folder id as class PK, so the folder's own
		// row is found by class PK.
		RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdClassPKClassName(groupId, 
				folderId, className);
		if( Validator.isNotNull(registry) ) {	
			_registryEntryLocalService.deleteRegistryEntry(registry);
		}
		
		// This calls the after-remove hook of the base class from the before-remove hook; the base
		// implementation is what runs here.
		super.onAfterRemove(model);
	}
	
	@Reference(unbind="-")
	public void setRegistryEntryLocalService(
		RegistryEntryLocalService registryEntryLocalService) {

		_registryEntryLocalService = registryEntryLocalService;
	}
	
	private RegistryEntryLocalService _registryEntryLocalService;
	private static Log _log = LogFactoryUtil.getLog(DLFolderListener.class);
	
}
