/*
 * Called by Liferay before an asset vocabulary is deleted, it first deletes the import registry
 * rows of every category returned for the vocabulary, then the vocabulary's own row. Each row is
 * found by group ID, the entity's ID as a string and the entity's class name, and the vocabulary's
 * group ID is used for the categories too. The registry service comes in through the setter's
 * static OSGi reference.
 */
package as.asac.imports.web.listener;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalService;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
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
 * Deletes the import registry entries of an asset vocabulary and of its
 * categories before the vocabulary is removed.
 */
@Component(
		immediate = true,
		service = ModelListener.class
)
public class AssetVocabularyListener extends BaseModelListener<AssetVocabulary> {

	private RegistryEntryLocalService _registryEntryLocalService;

    @Override
    public void onBeforeRemove(AssetVocabulary model) throws ModelListenerException {
    	long groupId = model.getGroupId();
    	long vocabularyId = model.getVocabularyId();
    	String className = AssetVocabulary.class.getName();
    	if (_log.isTraceEnabled()) {
    		_log.trace("Remove AssetVocabulary: " + model.getName());
    		_log.trace("vocabularyId: " + vocabularyId);
    		_log.trace("groupId: " + groupId);
    		_log.trace("className: " + className);
    	}

    	// List of categories of the Vocabulary
        List<AssetCategory> assetCategories = AssetCategoryLocalServiceUtil.getVocabularyCategories(vocabularyId, -1, -1, null);

        for (AssetCategory assetCategory : assetCategories) {
        	// Category rows are looked up under the AssetCategory class name, not the
        	// vocabulary's. For a vocabulary with categories 11 and 12, the lookups for "11" and
        	// "12" happen before the vocabulary's own lookup.
        	RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(assetCategory.getCategoryId()), AssetCategory.class.getName());
        	if (Validator.isNotNull(registry)) {
        		_registryEntryLocalService.deleteRegistryEntry(registry);
        	}
        }
    	// A lookup that returns null is skipped, both here and inside the loop.
    	RegistryEntry registry = _registryEntryLocalService.fechRegistryEntryByGroupIdNewIdClassName(groupId, String.valueOf(vocabularyId), className);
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

    private static Log _log = LogFactoryUtil.getLog(AssetVocabularyListener.class);
}
