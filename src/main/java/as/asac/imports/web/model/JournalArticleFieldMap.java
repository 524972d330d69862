package as.asac.imports.web.model;

import java.util.Locale;
import java.util.Map;

/**
 * What was taken from an article's structured fields: small image URL, localized title and
 * description, the rewritten content and the category ids. The no-argument constructor leaves
 * every value null.
 */
public class JournalArticleFieldMap {

	private String image;
	private Map<Locale, String> title;
	private Map<Locale, String> description;
	private String content;
	private long[] categories;

	/**
	 * Every value stays null, so callers must check before use.
	 */
	public JournalArticleFieldMap() {
		super();
	}

	public JournalArticleFieldMap(String image, Map<Locale, String> title, Map<Locale, String> description, String content, long[] categories) {
		this.image = image;
		this.title = title;
		this.description = description;
		this.content = content;
		this.categories = categories;
	}

	public String getImage() {
		return image;
	}

	public Map<Locale, String> getTitle() {
		return title;
	}

	public Map<Locale, String> getDescription() {
		return description;
	}

	public String getContent() {
		return content;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to it are seen here.
	 */
	public long[] getCategories() {
		return categories;
	}

}
