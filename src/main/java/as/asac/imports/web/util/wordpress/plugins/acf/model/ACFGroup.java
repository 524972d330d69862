package as.asac.imports.web.util.wordpress.plugins.acf.model;

import com.liferay.portal.kernel.json.JSONArray;

import java.util.Objects;

/**
 * An Advanced Custom Fields group read from the ACF export: id, title, key (name) and its fields
 * as a JSON array. Two groups are equal when id, title and name match, whatever their content.
 */
public class ACFGroup {

	/**
	 * Values of the export's group_type column, the WordPress post type of the field's parent:
	 * a field group, or a field (repeater or group) holding sub-fields.
	 */
	public static final String TYPE_GROUP = "acf-field-group";
	public static final String TYPE_FIELD = "acf-field";

	private long id;
	private String title;
	private String name;
	private JSONArray content;

	/**
	 * Content is not set here, so getContent returns null until setContent is called.
	 */
	public ACFGroup(long id, String title, String name) {
		this.id = id;
		this.title = title;
		this.name = name;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getName() {
		return name;
	}

	public JSONArray getContent() {
		return content;
	}

	/**
	 * Content takes no part in equals or hashCode, so filling it in later leaves the hash
	 * unchanged, even when the group is already a key in a map or set.
	 */
	public void setContent(JSONArray content) {
		this.content = content;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ACFGroup)) {
			return false;
		}
		ACFGroup acfGroup = (ACFGroup) obj;
		return id == acfGroup.id && Objects.equals(title, acfGroup.title) && Objects.equals(name, acfGroup.name);
	}

	@Override
	public int hashCode() {
		return Objects.hash(id, title, name);
	}

}
