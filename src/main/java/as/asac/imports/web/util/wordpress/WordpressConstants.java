/*
 * Gathers the WordPress import's string constants in one interface: a root folder name, labels for
 * post, taxonomy and metadata values, path fragments for uploaded content, and the keys of ACF
 * group and field records. Every member is implicitly public, static and final.
 */
package as.asac.imports.web.util.wordpress;

public interface WordpressConstants {

	String WORDPRESS_ROOT_FOLDER_NAME = "Wordpress";
	
	String GUID = "Guid";
	String AUTHOR = "Author";
	String EXCERPT = "Excerpt";
	String MIMETYPE = "MimeType";
	
	String TYPE = "Type";
	String TAXONOMY = "Taxonomy";
	String TERM = "term";
	
	String META = "Meta";
	String POSTPARENT = "PostParent";
	String METACONTENT = "MetaContent";
	String METADATA = "MetaData";
	String FILENAME = "FileName";
	String TITLESEO = "TitleSEO";
	String DESCRIPTIONSEO = "DescriptionSEO";
	String COORDINATES_SERIALIZED = "CoordenadasSerialized";
	String METAS = "Metas";
	
	String SUFFIX_SERIALIZED_ARRAY ="SerializedArray";

	String MASTERCOLUMN_POST_PAGE = "";
	String MASTERCOLUMN_POST_PAGE_CONTENT = "";
	String MASTERCOLUMN_POST_ATTACHMENT = "";
	String MASTERCOLUMN_POST_POST = "";
	String MASTERCOLUMN_TAXONOMY = "";
	String MASTERCOLUMN_TERM = "";
	
	/**
	 * Starts with PATH_WPCONTENT, so a prefix test against that shorter path also accepts every
	 * uploads path. Test the longer one first when the two must be told apart.
	 */
	String PATH_WPCONTENT_UPLOADS = "/wp-content/uploads/";
	String PATH_WPCONTENT = "/wp-content/";
	
	String ACF_GROUP_ID ="group_id";
	String ACF_GROUP_NAME ="group_name";
	String ACF_GROUP_KEY ="group_key";
	String ACF_GROUP_TYPE ="group_type";
	String ACF_GROUP_CONTENT ="group_content";
	
	String ACF_FIELD_ID ="field_id";
	String ACF_FIELD_PARENT_ID ="field_parent_id";
	String ACF_FIELD_NAME ="field_name";
	String ACF_FIELD_KEY ="field_key";
	String ACF_FIELD_KEY_PARENT_KEY ="field_key_parent_key";
	String ACF_FIELD_TYPE ="field_type";
	String ACF_FIELD_CONTENT ="field_content";
	String ACF_FIELD_LIFERAY ="field_liferay";
	String ACF_FIELD_LNG ="lng";
	String ACF_FIELD_LAT ="lat";
	String ACF_TYPE="type";
	String ACF_REPEATER="repeater";
}
