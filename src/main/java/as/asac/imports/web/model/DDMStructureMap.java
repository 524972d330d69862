package as.asac.imports.web.model;

/**
 * Renaming of a repeated structure field: the field name, the name of its parent field and the
 * new name the field gets in the imported structure and its templates.
 */
public class DDMStructureMap {

	/**
	 * The parent name tells apart fields with the same name under different parents.
	 */
	private String fieldNameParent;
	private String fieldName;
	private String fieldNameNew;

	/**
	 * All three values are fixed here, since the class has no setters.
	 */
	public DDMStructureMap(String fieldNameParent, String fieldName, String fieldNameNew) {
		this.fieldNameParent = fieldNameParent;
		this.fieldName = fieldName;
		this.fieldNameNew = fieldNameNew;
	}

	public String getFieldNameParent() {
		return fieldNameParent;
	}

	public String getFieldName() {
		return fieldName;
	}

	public String getFieldNameNew() {
		return fieldNameNew;
	}

}
