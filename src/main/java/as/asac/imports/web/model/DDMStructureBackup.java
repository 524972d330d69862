package as.asac.imports.web.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A structure found in a backup: its old id and name, the names of its fields and the templates
 * of the backup that belong to it.
 */
public class DDMStructureBackup {

	private String structureId;
	private String name;
	/**
	 * Both lists start empty. The getters return the live lists, so callers add to them directly.
	 */
	private List<String> fields = new ArrayList<>();
	private List<DDMTemplateBackup> templates = new ArrayList<>();

	public DDMStructureBackup(String structureId, String name) {
		this.structureId = structureId;
		this.name = name;
	}

	public String getStructureId() {
		return structureId;
	}

	public String getName() {
		return name;
	}

	public List<String> getFields() {
		return fields;
	}

	/**
	 * Replaces the list. Later changes through the old reference are no longer seen.
	 */
	public void setFields(List<String> fields) {
		this.fields = fields;
	}

	public List<DDMTemplateBackup> getTemplates() {
		return templates;
	}

	public void setTemplates(List<DDMTemplateBackup> templates) {
		this.templates = templates;
	}

}
