/*
 * Describes one problem met during an import: a type, the fully qualified class name of the entity
 * involved, and optional message, text, info and stack trace. Each wider constructor fills one
 * more field and leaves the rest null. Both string forms turn the class name into a short label
 * through the entities map and append only the details that are not empty. toStringFull differs
 * only by also appending the stack trace.
 */
package as.asac.imports.web.model;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.model.DDMTemplate;
import com.liferay.journal.model.JournalArticle;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.Map;

public class ImportError {

	/**
	 * Values for type. The string forms upper-case them, so NOT_FOUND prints as [NOT-FOUND].
	 */
	public static String ERROR = "error";
	public static String NOT_FOUND = "not-found";
	public static String DELETE = "delete";
	
	public String type;
	/**
	 * Holds a fully qualified class name used as the key into entities. A class name not in the
	 * map prints as null.
	 */
	public String entity;
	public String message;
	public String text;
	public String info;
	public String stackTrace;
	
	/**
	 * Built for each instance by an instance initializer. Maps each supported class name to the
	 * short label printed first.
	 */
	Map<String, String> entities = new HashMap<String, String>() {{
		put(DLFolder.class.getName(), "DLFolder");
		put(DLFileEntry.class.getName(), "DLFileEntry");
		put(AssetVocabulary.class.getName(), "AssetVocabulary");
		put(AssetCategory.class.getName(), "AssetCategory");
		put(AssetTag.class.getName(), "AssetTag");
		put(JournalArticle.class.getName(), "JournalArticle");
		put(DDMStructure.class.getName(), "DDMStructure");
		put(DDMTemplate.class.getName(), "DDMTemplate");
		put(Layout.class.getName(), "Layout");
		put(PortletPreferences.class.getName(), "PortletPreferences");
	}};

	public ImportError(String type, String entity, String message) {
		this.type = type;
		this.entity = entity;
		this.message = message;
	}
	
	public ImportError(String type, String entity, String message, String text) {
		this.type = type;
		this.entity = entity;
		this.message = message;
		this.text = text;
	}
	
	public ImportError(String type, String entity, String message, String text, String info) {
		this.type = type;
		this.entity = entity;
		this.message = message;
		this.text = text;
		this.info = info;
	}
	
	public ImportError(String type, String entity, String message, String text, String info, String stackTrace) {
		this.type = type;
		this.entity = entity;
		this.message = message;
		this.text = text;
		this.info = info;
		this.stackTrace = stackTrace;
	}
	
	@Override
	public String toString() {
		StringBuffer string = new StringBuffer();
		// Worked example: with entity set to the JournalArticle class name, type "error" and
		// message "x", the result is "JournalArticle [ERROR] (message: x)".
		string.append(entities.get(entity));
		string.append(" [" + StringUtil.upperCase(type) + "] ");
		string.append("(");
		if( Validator.isNotNull(message) ) {
			string.append("message: " + message );
		}
		if( Validator.isNotNull(text) ) {
			string.append(", text: " + text );
		}
		if( Validator.isNotNull(info) ) {
			string.append(", info: " + info );
		}
		string.append(")");
		return string.toString();
	}
	
	public String toStringFull() {
		StringBuffer string = new StringBuffer();
		string.append(entities.get(entity));
		string.append(" [" + StringUtil.upperCase(type) + "] ");
		string.append("(");
		if( Validator.isNotNull(message) ) {
			string.append("message: " + message );
		}
		if( Validator.isNotNull(text) ) {
			string.append(", text: " + text );
		}
		if( Validator.isNotNull(info) ) {
			string.append(", info: " + info );
		}
		// The stack trace is the only part that toString leaves out.
		if( Validator.isNotNull(stackTrace) ) {
			string.append(", stackTrace: " + stackTrace );
		}
		string.append(")");
		return string.toString();
	}
}
