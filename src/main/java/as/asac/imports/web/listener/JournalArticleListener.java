/*
 * Removes the import registry row tied to a journal article just before the article is deleted.
 * The registry service arrives through the setter. onBeforeRemove then looks up the row by the
 * article's group, primary key and the JournalArticle class name, and deletes it only when one is
 * found. Articles that an import never recorded are left untouched.
 */
package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.exception.ModelListenerException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.BaseModelListener;
import com.liferay.portal.kernel.model.ModelListener;
import com.liferay.portal.kernel.util.Validator;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

@Component(
	immediate = true, service = ModelListener.class
)
public class JournalArticleListener extends BaseModelListener<JournalArticle> {
	
	@Override
	public void onBeforeRemove(JournalArticle model) throws ModelListenerException {
		long groupId = model.getGroupId();
		long id = model.getId();
		String articleId = model.getArticleId();
		String uuid = model.getUuid();
		String className = JournalArticle.class.getName();
		
		// The string concatenations run only when trace logging is enabled, so ordinary removals
		// pay no logging cost.
		if( _log.isTraceEnabled() ) {
			_log.trace("Remove JournalArticle: " + model.getUrlTitle());
			_log.trace("id: " + id);
			_log.trace("articleId: " + articleId);
			_log.trace("uuid: " + uuid);
			_log.trace("groupId: " + groupId);
			_log.trace("className: " + className);
		}
		
		// Articles are matched by their primary key as class PK; the article id and uuid are only
		// traced.
		RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdClassPKClassName(groupId, 
				id, className);		
		// A missing row is expected for articles created outside an import, and in that case
		// nothing is deleted.
		if( Validator.isNotNull(registry) ) {			
			
			_registryEntryLocalService.deleteRegistryEntry(registry);
			
		}
		
		super.onAfterRemove(model);
	}
	
	/**
	 * With unbind "-" there is no unbind method. By the Declarative Services defaults the
	 * reference is static and mandatory, so the component activates only after the service is
	 * bound.
	 */
	@Reference(unbind="-")
	public void setRegistryEntryLocalService(
		RegistryEntryLocalService registryEntryLocalService) {
		
		_registryEntryLocalService = registryEntryLocalService;
	}
	
	private RegistryEntryLocalService _registryEntryLocalService;
	private static Log _log = LogFactoryUtil.getLog(JournalArticleListener.class);
		
}
