/*
 * For each of the nine listened classes, creates two entities in one site, writes registry rows
 * for both, and writes rows for the first one in a second site as well. It then deletes the first
 * entity through its local service and checks that its rows in that site are gone, while the
 * second entity's rows and its rows in the other site remain. Vocabularies and folders bring a
 * child category or file whose rows must go with them. A last check deletes a category with no
 * rows and expects the row count to stay the same.
 */
package as.asac.imports.web;

import static org.junit.jupiter.api.Assertions.*;

import as.asac.imports.model.RegistryEntry;
import as.asac.imports.service.RegistryEntryLocalServiceUtil;

import com.liferay.asset.kernel.model.*;
import com.liferay.asset.kernel.service.*;
import com.liferay.document.library.kernel.model.*;
import com.liferay.document.library.kernel.service.*;
import com.liferay.dynamic.data.mapping.model.*;
import com.liferay.dynamic.data.mapping.service.*;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Models;
import standin.Store;

/** The nine model listeners: deleting an imported entity through its service removes its registry rows and no other. */
class ModelListenersTest extends JobTest {

	/**
	 * Lets each service's delete method that takes a primary key sit in the table below as a
	 * method reference.
	 */
	interface Delete { void pk(long pk) throws Exception; }

	/**
	 * Pairs each class with its delete method; the cast to Delete selects the overload that takes
	 * a long primary key.
	 */
	static final Object[][] LISTENED = {
		{AssetCategory.class, (Delete)AssetCategoryLocalServiceUtil::deleteAssetCategory},
		{AssetTag.class, (Delete)AssetTagLocalServiceUtil::deleteAssetTag},
		{AssetVocabulary.class, (Delete)AssetVocabularyLocalServiceUtil::deleteAssetVocabulary},
		{DDMStructure.class, (Delete)DDMStructureLocalServiceUtil::deleteDDMStructure},
		{DDMTemplate.class, (Delete)DDMTemplateLocalServiceUtil::deleteDDMTemplate},
		{DLFileEntry.class, (Delete)DLFileEntryLocalServiceUtil::deleteDLFileEntry},
		{DLFolder.class, (Delete)DLFolderLocalServiceUtil::deleteDLFolder},
		{JournalArticle.class, (Delete)JournalArticleLocalServiceUtil::deleteJournalArticle},
		{Layout.class, (Delete)LayoutLocalServiceUtil::deleteLayout}};

	/** An entity of the class in the site; a vocabulary gets a category, a folder a file. A second layout's layoutId is the first one's plid. */
	static Object make(Class<?> c, long groupId, Object first) {
		// A fresh id, used as the primary key and to make the uuid and articleId distinct from
		// those of other entities.
		long pk = Store.id();
		// The second entity's layoutId is the first's primary key, so two layouts in one site
		// never share layoutId 1.
		Object e = Store.add(Models.create(c, "groupId", groupId, "uuid", "u-" + pk, "articleId", "A" + pk,
			"layoutId", first == null ? 1L : Store.pk(first), "folderId", 0L, Models.pkName(c), pk));
		// The category's vocabularyId is the new vocabulary, so register() also writes a row for
		// it, and deleting the vocabulary must remove that row.
		if (c == AssetVocabulary.class) Store.add(Models.create(AssetCategory.class, "categoryId", Store.id(), "groupId", groupId, "vocabularyId", pk));
		// The file is made with folderId 0 and then moved into this folder by rewriting its
		// folderId, so register() finds it as a child.
		if (c == DLFolder.class) Models.of(make(DLFileEntry.class, groupId, null)).map.put("folderId", pk);
		return e;
	}

	/** The rows an import writes for the entity (and its category or file), in the given site; a folder's keeps its source's new id. */
	static List<RegistryEntry> register(long groupId, Object e) {
		List<RegistryEntry> r = new ArrayList<>();
		long pk = (Long)Store.pk(e);
		// The new id follows the class: a layout id for pages, a uuid for files, "source-" plus pk
		// for folders (pk 5 gives "source-5"), the article id for articles, and the pk for
		// anything else.
		String newId = e instanceof Layout ? String.valueOf(((Layout)e).getLayoutId()) : e instanceof DLFileEntry ? ((DLFileEntry)e).getUuid() : e instanceof DLFolder ? "source-" + pk
			: e instanceof JournalArticle ? ((JournalArticle)e).getArticleId() : String.valueOf(pk);
		r.add(row(groupId, "old-" + pk, newId, pk, "", Store.kind(e), ""));
		// Children's rows follow the parent's in the list, so the rows of a vocabulary's category
		// or a folder's file are expected to go as well.
		for (Object child : Store.find(AssetCategory.class, "vocabularyId", pk)) r.addAll(register(groupId, child));
		for (Object child : Store.find(DLFileEntry.class, "folderId", pk)) r.addAll(register(groupId, child));
		return r;
	}

	@Test
	void deletingAnImportedEntityRemovesItsRowsOnly() throws Exception {
		long site = group("Listener site"), other = group("Listener other");
		for (Object[] l : LISTENED) {
			Class<?> c = (Class<?>)l[0];
			// kept is passed gone as first, which gives a second layout a distinct layoutId.
			Object gone = make(c, site, null), kept = make(c, site, gone);
			List<RegistryEntry> goneRows = register(site, gone), keptRows = register(site, kept);
			// gone's rows in the other site are expected to stay, since deletion removes only the
			// rows of the entity's own site.
			keptRows.addAll(register(other, gone));

			((Delete)l[1]).pk((Long)Store.pk(gone));

			assertNull(Store.get(c, Store.pk(gone)));
			for (RegistryEntry r : goneRows) assertNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(r.getRegistryEntryId()), c.getSimpleName() + ": its row goes " + r);
			for (RegistryEntry r : keptRows) assertNotNull(RegistryEntryLocalServiceUtil.fetchRegistryEntry(r.getRegistryEntryId()), c.getSimpleName() + ": another row stays " + r);
		}
		int rows = RegistryEntryLocalServiceUtil.findByGroupId(site).size();
		AssetCategoryLocalServiceUtil.deleteAssetCategory(DeleteRegistryEntryTest.category(site, "never imported"));
		assertEquals(rows, RegistryEntryLocalServiceUtil.findByGroupId(site).size(), "an entity with no row changes no row");
	}

}
