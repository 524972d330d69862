/*
 * Converts WordPress Divi page-builder shortcodes in a content string into HTML, mostly
 * Bootstrap-style markup, through a fixed chain of static regex rewrites. transformContent passes
 * the string through each _transform method in turn. Each method returns a new string that the
 * next one scans, so later steps see the HTML that earlier ones produced. Layout tags (section,
 * divider, row and column, text, code) are rewritten first, then the content modules. Search,
 * contact form, gallery and accordion become alert placeholders. Attribute values are read with
 * getAttr or inline patterns and copied unchanged into the output; tab and toggle id counters live
 * only within one call.
 */
package as.asac.imports.web.util.wordpress.plugins;

import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordpressDiviParser {

	private static Log _log = LogFactoryUtil.getLog(WordpressDiviParser.class);

	// -----------------------------------------------------
	// Método principal que orquesta todas las transformaciones
	// -----------------------------------------------------

	public static String transformContent(String content) {
		// A null content throws NullPointerException at the first replaceAll in _transformSection,
		// and an empty string passes through every step unchanged.
		String html = content;

		// Order matters: et_pb_text becomes <p> before toggles, blurbs and tabs are built, so text
		// modules nested in them arrive already converted. Because _transformToggle runs before
		// _transformTabs, toggles inside a tab panel are already HTML when the tab content is
		// copied.
		html = _transformSection(html);
		html = _transformDivider(html);
		html = _transformGrid(html);
		html = _transformText(html);
		html = _transformCode(html);
		html = _transformImage(html);
		html = _transformSearch(html);
		html = _transformContact(html);
		html = _transformToggle(html);
		html = _transformBlurb(html);
		html = _transformTabs(html);
		html = _transformVideo(html);
		html = _transformButton(html);

		// Gallery and accordion run last, so when their closing tag is present the whole span up
		// to it, including any markup already produced inside, is dropped for the placeholder.
		html = _transformGallery(html);
		html = _transformAccordion(html);

		return html;
	}

	// -----------------------------------------------------
	// Métodos Transform...
	// -----------------------------------------------------

	/**
	 * 1) et_pb_button → <a class="btn btn-primary"> con atributos
	 * button_text, button_url, url_new_window…
	 */
	private static String _transformButton(String html) {

		// Fragmentos tipo: [et_pb_button button_text="Ir a Inicio" button_url="/" url_new_window="on" ...]
		// (solo etiqueta self-closing => [et_pb_button .../])
		Pattern pattern = Pattern.compile("\\[et_pb_button([^\\]]*)/\\]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(html);

		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			// Group 1 holds everything between the tag name and "/]", e.g. ' button_url="/"
			// url_new_window="on"'. A button written with a separate closing tag does not match,
			// because [^\]]* cannot pass its "]", and it stays as shortcode text.
			String attributes = matcher.group(1);

			// Sacar button_text
			Pattern textPattern = Pattern.compile("button_text\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
			Matcher textMatcher = textPattern.matcher(attributes);
			String buttonText = "BotÃ³n";
			if (textMatcher.find()) {
				buttonText = textMatcher.group(1);
			}

			// Sacar button_url
			Pattern urlPattern = Pattern.compile("button_url\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
			Matcher urlMatcher = urlPattern.matcher(attributes);
			// Without a button_url attribute the link points to "#". With button_url="" the inline
			// pattern still matches and the href is empty, since [^"]* here allows an empty value,
			// unlike getAttr.
			String buttonUrl = "#";
			if (urlMatcher.find()) {
				buttonUrl = urlMatcher.group(1);
			}

			// url_new_window -> target="_blank" si detectas "url_new_window=\"on\""
			boolean newWindow = attributes.toLowerCase().contains("url_new_window=\"on\"");
			String targetAttr = newWindow ? " target=\"_blank\"" : "";

			// Armamos el <a>
			String replacement =
					"<a href=\"" + buttonUrl + "\"" + targetAttr + " class=\"btn btn-primary\">" +
							buttonText + "</a>";

			// quoteReplacement stops any $ or \ in the URL or text from being read as group
			// references by appendReplacement. appendTail then adds the text after the last match.
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	/**
	 * 2) et_pb_video → <video> o <iframe> según src, etc.
	 */
	private static String _transformVideo(String html) {

		// Fragmentos tipo: [et_pb_video src="https://youtu.be/xxxx" image_src="..."/]
		Pattern pattern = Pattern.compile("\\[et_pb_video([^\\]]*)/\\]", Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(html);

		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String attributes = matcher.group(1);

			// Obtener src="..."
			Pattern srcPattern = Pattern.compile("src\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
			Matcher srcMatcher = srcPattern.matcher(attributes);
			// With no src the value stays "#", which matches neither host, so the result is a
			// generic <video src="#">.
			String videoSrc = "#";
			if (srcMatcher.find()) {
				videoSrc = srcMatcher.group(1);
			}

			// Obtener image_src="..."
			Pattern posterPattern = Pattern.compile("image_src\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE);
			Matcher posterMatcher = posterPattern.matcher(attributes);
			// The poster is only used by the generic <video> branch; the YouTube and Vimeo iframes
			// ignore image_src.
			String posterSrc = "";
			if (posterMatcher.find()) {
				posterSrc = posterMatcher.group(1);
			}

			// Decidir si es YouTube/Vimeo => iframe o si es otro => <video>
			String replacement;
			if (videoSrc.contains("youtube.com") || videoSrc.contains("youtu.be")) {
				// Convertir a embed
				String videoId;
				if (videoSrc.contains("youtu.be")) {
					videoId = videoSrc.substring(videoSrc.lastIndexOf("/") + 1);
				} else {
					// Everything after the first "v=" up to the next "&" is taken as the id. If
					// "v=" is missing, indexOf returns -1 and the substring starts at index 1.
					videoId = videoSrc.substring(videoSrc.indexOf("v=") + 2);
					if (videoId.indexOf('&') >= 0) {
						videoId = videoId.substring(0, videoId.indexOf('&'));
					}
				}
				String embedUrl = "https://www.youtube.com/embed/" + videoId;
				replacement =
						"<iframe width=\"100%\" height=\"315\" src=\"" + embedUrl +
								"\" title=\"YouTube video\" frameborder=\"0\" allow=\"accelerometer; autoplay; clipboard-write; encrypted-media; gyroscope; picture-in-picture\" allowfullscreen></iframe>";
			} else if (videoSrc.contains("vimeo.com")) {
				// Lógica similar para Vimeo
				// Ejemplo muy simplificado
				String videoId = videoSrc.substring(videoSrc.lastIndexOf("/") + 1);
				String embedUrl = "https://player.vimeo.com/video/" + videoId;
				replacement =
						"<iframe width=\"100%\" height=\"315\" src=\"" + embedUrl +
								"\" title=\"Vimeo video\" frameborder=\"0\" allow=\"autoplay; fullscreen; picture-in-picture\" allowfullscreen></iframe>";
			} else {
				// Caso genérico <video>
				replacement =
						"<video controls width=\"100%\" src=\"" + videoSrc + "\""
								+ (posterSrc.isEmpty() ? "" : " poster=\"" + posterSrc + "\"")
								+ "></video>";
			}

			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);

		return sb.toString();
	}

	// 1) Sección
	private static String _transformSection(String html) {
		// Every opening tag becomes a bare <section> and its attributes are discarded. Opening and
		// closing tags are replaced in separate passes, independently of each other.
		html = html.replaceAll("\\[et_pb_section[^\\]]*\\]", "<section>");
		html = html.replaceAll("\\[/et_pb_section\\]", "</section>");
		return html;
	}

	// 2) Divider
	private static String _transformDivider(String html) {
		// A self-closing [et_pb_divider .../] also matches this pattern, because its slash falls
		// inside [^\]]*.
		html = html.replaceAll(
				"\\[et_pb_divider[^\\]]*\\]",
				"<div class=\"separator\" style=\"border-top: 1px solid #cdced9;\">");
		// Cierre:
		html = html.replaceAll("\\[/et_pb_divider\\]", "</div>");
		return html;
	}

	// 3) et_pb_text
	private static String _transformText(String html) {
		// The pattern also matches any tag name that begins with et_pb_text, because [^\]]* takes
		// the rest of the name along with the attributes.
		html = html.replaceAll("\\[et_pb_text[^\\]]*\\]", "<p>");
		html = html.replaceAll("\\[/et_pb_text\\]", "</p>");
		return html;
	}

	// 4) et_pb_code
	private static String _transformCode(String html) {
		// Only the tags are replaced; the code between them stays in place, so any shortcodes
		// inside it are still rewritten by later steps.
		html = html.replaceAll("\\[et_pb_code[^\\]]*\\]", "<div class=\"code\">");
		html = html.replaceAll("\\[/et_pb_code\\]", "</div>");
		return html;
	}

	// 5) et_pb_row / et_pb_column
	private static String _transformGrid(String html) {
		// Keys are Divi column fractions and values are Bootstrap 12-grid classes of the same
		// width, e.g. "1_3" → 12/3 = 4 → "col-4". Unknown types such as "1_5" fall back to plain
		// "col" through getOrDefault.
		Map<String, String> columnMap = new HashMap<>();
		columnMap.put("4_4", "col-12");
		columnMap.put("1_2", "col-6");
		columnMap.put("1_3", "col-4");
		columnMap.put("2_3", "col-8");
		columnMap.put("1_4", "col-3");
		columnMap.put("3_4", "col-9");

		// row
		html = html.replaceAll("\\[et_pb_row[^\\]]*\\]", "<div class='row'>");
		// The opening pattern above also matches [et_pb_row_inner ...], since the suffix falls
		// into [^\]]*. The closing pattern accepts both [/et_pb_row] and [/et_pb_row_inner], so
		// nested rows become nested divs.
		html = html.replaceAll("\\[/et_pb_row(?:_inner)?\\]", "</div>");

		// column
		Pattern colPattern = Pattern.compile("\\[et_pb_column[^\\]]*type=\"(.*?)\"[^\\]]*\\]");
		// Only column tags that carry a type="..." attribute are rewritten, and a column tag
		// without type stays as shortcode text. The lazy group takes the value up to the next
		// quote, e.g. type="1_2" gives "1_2".
		Matcher colMatcher = colPattern.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (colMatcher.find()) {
			String type = colMatcher.group(1);
			String bootstrapCol = columnMap.getOrDefault(type, "col");
			// The replacement is built only from map values or "col", which contain no $ or \, so
			// appendReplacement receives it unquoted.
			colMatcher.appendReplacement(sb, "<div class='" + bootstrapCol + "'>");
		}
		colMatcher.appendTail(sb);
		html = sb.length() > 0 ? sb.toString() : html;

		// Closing column tags, inner or not, become </div> once the openings are in place.
		html = html.replaceAll("\\[/et_pb_column(?:_inner)?\\]", "</div>");
		return html;
	}

	// 6) et_pb_image
	private static String _transformImage(String html) {

		// Pattern that admits both [et_pb_image attr="…" : …] y [et_pb_image attr="…" : …][/et_pb_image]
		Pattern imgPattern = Pattern.compile(
				"\\[et_pb_image([^\\]]*)\\](?:\\[/et_pb_image\\])?");

		// The closing [/et_pb_image] is consumed only when it directly follows the opening tag;
		// anything between them leaves that closing tag in the text.
		Matcher imgMatcher = imgPattern.matcher(html);
		StringBuffer sb = new StringBuffer();
		boolean foundImg = false;

		while (imgMatcher.find()) {
			foundImg = true;
			String attrs  = imgMatcher.group(1);
			// getAttr returns the first non-empty src="..." value. When both src and class are
			// missing the module becomes a bare <img />, and no alt is ever written.
			String src    = getAttr(attrs, "src");
			String cssClass = getAttr(attrs, "class");

			StringBuilder imgTag = new StringBuilder("<img");
			if (src != null) {
				imgTag.append(" src=\"").append(src).append("\"");
			}
			if (cssClass != null) {
				imgTag.append(" class=\"").append(cssClass).append("\"");
			}
			imgTag.append(" />");

			imgMatcher.appendReplacement(sb,
					Matcher.quoteReplacement(imgTag.toString()));
		}
		imgMatcher.appendTail(sb);

		if (foundImg) {
			html = sb.toString();
		}
		return html;
	}


	// 7) et_pb_accordion
	private static String _transformAccordion(String html) {

		// 1. Detecta cualquier variante con cierre opcional
		//    [et_pb_accordion …]  ó  [et_pb_accordion …][/et_pb_accordion]
		Pattern pattern = Pattern.compile(
				"\\[et_pb_accordion[^\\]]*\\](?:.*?\\[/et_pb_accordion\\])?",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// 2. Mensaje que se muestra en su lugar
		String replacement = "<div class=\"portlet-msg-alert\">Acordeon</div>";

		// 3. Sustitución
		return pattern.matcher(html).replaceAll(replacement);
	}


	// 8) et_pb_gallery
	private static String _transformGallery(String html) {

		// Detecta [et_pb_gallery …] con posible cierre [/et_pb_gallery]
		Pattern pattern = Pattern.compile(
				"\\[et_pb_gallery[^\\]]*\\](?:.*?\\[/et_pb_gallery\\])?",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// The optional closing group is tried first, and .*? with DOTALL crosses lines, so the
		// placeholder replaces everything from the opening tag to the nearest following
		// [/et_pb_gallery]. With no closing tag later in the content, only the opening tag is
		// replaced. The accordion and search steps use the same pattern shape.
		String placeholder =
				"<div class=\"portlet-msg-alert\">Portlet Galeria Multimedia</div>";

		// Matcher.replaceAll treats $ and \ in the replacement as special; this placeholder
		// contains neither.
		return pattern.matcher(html).replaceAll(placeholder);
	}

	// 9) et_pb_search
	private static String _transformSearch(String html) {
		// Detecta: [et_pb_search …] con o sin [/et_pb_search]
		Pattern pattern = Pattern.compile(
				"\\[et_pb_search[^\\]]*\\](?:.*?\\[/et_pb_search\\])?",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// The contact-form step below requires [/et_pb_contact_form] and leaves an unclosed form
		// untouched, whereas this pattern also replaces a lone opening tag.
		String replacement =
				"<div class=\"portlet-msg-alert\">Portlet Buscador de Contenidos</div>";

		return pattern.matcher(html).replaceAll(replacement);
	}

	// 10) et_pb_contact_form
	private static String _transformContact(String html) {
		// Sustituye el bloque completo del formulario por un alert
		return html.replaceAll(
				"\\[et_pb_contact_form[^\\]]*\\][\\s\\S]*?\\[/et_pb_contact_form\\]",
				"<div class='portlet-msg-alert'>Portlet Formulario de Contacto</div>");
	}


	// 11) et_pb_tabs / et_pb_tab
	private static String _transformTabs(String html) {
		// tabCounter runs across every et_pb_tabs block in the content, so pane ids stay distinct.
		// innerCounter restarts per block, so the first tab of each block is active. For blocks of
		// 2 and 3 tabs the ids are tab1–tab2 and tab3–tab5, with tab1 and tab3 active.
		int tabCounter = 0;
		// Captura cada bloque et_pb_tabs
		Pattern tabsPattern = Pattern.compile("\\[et_pb_tabs[^\\]]*\\](.*?)\\[/et_pb_tabs\\]",
				Pattern.DOTALL);
		// A tabs block with no [/et_pb_tabs] is not matched and stays as shortcode text. A matched
		// block ends at the first closing tag after its opening.
		Matcher tabsMatcher = tabsPattern.matcher(html);
		StringBuffer sbTabs = new StringBuffer();
		while (tabsMatcher.find()) {
			String tabsContent = tabsMatcher.group(1);
			// Only the text inside [et_pb_tab]...[/et_pb_tab] pairs is kept; anything in the block
			// between tabs is discarded along with the rest of the match.
			Pattern tabPattern = Pattern.compile("\\[et_pb_tab([^\\]]*)\\](.*?)\\[/et_pb_tab\\]",
					Pattern.DOTALL);
			Matcher tabMatcher = tabPattern.matcher(tabsContent);
			StringBuilder navTabs = new StringBuilder("<ul class='nav nav-tabs' role='tablist'>");
			StringBuilder tabContentDivs = new StringBuilder("<div class='tab-content'>");
			int innerCounter = 0;
			while (tabMatcher.find()) {
				innerCounter++;
				tabCounter++;
				String attrs = tabMatcher.group(1);
				String content = tabMatcher.group(2).trim();
				// A missing or empty title gives "Tab n", numbered within the block, so the second
				// untitled tab is "Tab 2".
				String title = getAttr(attrs, "title");
				if (title == null) {
					title = "Tab " + innerCounter;
				}
				String tabId = "tab" + tabCounter;
				// Link and pane are tied by a shared id: href "#tab3" and aria-controls name pane
				// "tab3", and the pane's aria-labelledby names link "tab3-tab". data-toggle='tab'
				// is the Bootstrap attribute that switches panes.
				navTabs.append("<li class='nav-item'>")
						.append("<a class='nav-link").append(innerCounter == 1 ? " active" : "").append("' ")
						.append("id='").append(tabId).append("-tab' ")
						.append("data-toggle='tab' href='#").append(tabId).append("' ")
						.append("role='tab' aria-controls='").append(tabId).append("' ")
						.append("aria-selected='").append(innerCounter == 1 ? "true" : "false").append("'>")
						.append(title)
						.append("</a></li>");

				tabContentDivs.append("<div class='tab-pane fade").append(innerCounter == 1 ? " show active" : "").append("' ")
						.append("id='").append(tabId).append("' ")
						.append("role='tabpanel' aria-labelledby='").append(tabId).append("-tab'>")
						.append(content)
						.append("</div>");
			}
			// A block with no tab pairs still yields an empty <ul> and an empty tab-content div.
			navTabs.append("</ul>");
			tabContentDivs.append("</div>");
			String replacement = navTabs.toString() + tabContentDivs.toString();
			// Tab content is copied verbatim and may contain $ or \, hence the quoting.
			tabsMatcher.appendReplacement(sbTabs, Matcher.quoteReplacement(replacement));
		}
		tabsMatcher.appendTail(sbTabs);
		return sbTabs.toString();
	}





	// 12) et_pb_blurb
	private static String _transformBlurb(String html) {
		// Expresión regular para capturar ambos formatos (self-closing y con cierre)
		Pattern blurbPattern = Pattern.compile(
				"\\[et_pb_blurb([^\\]]*?)\\s*(?:/\\]|\\](.*?)\\[/et_pb_blurb\\])",
				Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

		// Matches either a self-closing [et_pb_blurb .../], which leaves group 2 null, or an
		// opening tag with content up to the first [/et_pb_blurb]. The lazy group 1 followed by
		// \s* keeps trailing spaces before "/]" out of the attributes.
		Matcher matcher = blurbPattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String attrs = matcher.group(1);  // Atributos del shortcode
			String innerHtml = matcher.group(2); // Contenido interno (null en el caso self-closing)

			if (innerHtml == null) {
				innerHtml = ""; // Para el caso self-closing
			}

			// Capturar atributos básicos
			String title = getAttr(attrs, "title");
			// An empty title omits the heading entirely, and then url is never used.
			if (title == null) title = "";

			String url = getAttr(attrs, "url");
			if (url == null) url = "";

			String icon = getAttr(attrs, "icon");
			String imageUrl = getAttr(attrs, "image");
			String alignment = getAttr(attrs, "module_alignment");
			// The alignment defaults to "center" and becomes the card's text-align.
			if (alignment == null) alignment = "center";

			String bgColor = getAttr(attrs, "background_color");

			// Construir tarjeta HTML
			StringBuilder replacement = new StringBuilder();
			replacement.append("<div class='card' ")
					.append(bgColor != null ? "style='background-color:" + bgColor + ";'" : "")
					.append(" style='width:18rem; text-align:" + alignment + ";'>\n");

			// Contenido superior (imagen o icono)
			if (Validator.isNotNull(imageUrl)) {
				// An image takes precedence over an icon, and the title is reused as its alt text.
				// With neither, the card begins directly with its body.
				replacement.append("  <img src='").append(imageUrl)
						.append("' class='card-img-top' alt='").append(title).append("'>\n");
			} else if (Validator.isNotNull(icon)) {
				// The icon attribute value is used as the class of an <i> element.
				replacement.append("  <div class='card-img-top'><i class='").append(icon).append("'></i></div>\n");
			}

			// Contenido principal de la tarjeta
			replacement.append("  <div class='card-body'>\n");

			if (!title.isEmpty()) {
				replacement.append("    <h5 class='card-title'>");
				if (url != null && !url.isEmpty()) {
					replacement.append("<a href='").append(url).append("'>").append(title).append("</a>");
				} else {
					replacement.append(title);
				}
				replacement.append("</h5>\n");
			}

			// The content is trimmed and wrapped only when something non-blank remains, so a
			// self-closing blurb has no card-text.
			if (!innerHtml.trim().isEmpty()) {
				replacement.append("    <div class='card-text'>").append(innerHtml.trim()).append("</div>\n");
			}

			replacement.append("  </div>\n</div>");

			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
		}
		matcher.appendTail(sb);

		return sb.length() > 0 ? sb.toString() : html;
	}





	// 13) et_pb_toggle
	private static String _transformToggle(String html) {
		// Numbers the toggles within one call, so the third toggle gets collapseToggle3 and
		// headingToggle3. The header link and the panel reference each other through these ids.
		int toggleCounter = 0;
		Pattern togglePattern = Pattern.compile("\\[et_pb_toggle([^\\]]*)\\](.*?)\\[/et_pb_toggle\\]",
				Pattern.DOTALL);
		// Only toggles with a closing [/et_pb_toggle] match, and the content runs lazily to the
		// first such tag.
		Matcher matcher = togglePattern.matcher(html);
		StringBuffer sb = new StringBuffer();
		while (matcher.find()) {
			String attrs = matcher.group(1);
			String content = matcher.group(2).trim();
			String title = getAttr(attrs, "title");
			if (title == null) title = "Toggle";
			String open = getAttr(attrs, "open");
			// open="on", in any case, starts the panel expanded: the link lacks "collapsed",
			// aria-expanded is true and the panel gets "show". Any other or missing value leaves
			// it collapsed.
			boolean isOpen = "on".equalsIgnoreCase(open);
			toggleCounter++;
			String collapseId = "collapseToggle" + toggleCounter;
			String headingId = "headingToggle" + toggleCounter;
			StringBuilder replacement = new StringBuilder();
			replacement.append("<div class=\"card card-type-accordion\">")
					.append("<div class=\"card-header\" id=\"").append(headingId).append("\">")
					.append("<a class=\"collapse-icon card-title")
					.append(isOpen ? "" : " collapsed").append("\" ")
					.append("data-toggle=\"collapse\" href=\"#").append(collapseId).append("\" ")
					.append("role=\"button\" ")
					.append("aria-expanded=\"").append(isOpen).append("\" ")
					.append("aria-controls=\"").append(collapseId).append("\">")
					.append(title)
					.append("</a>")
					.append("</div>")
					.append("<div id=\"").append(collapseId).append("\" class=\"collapse").append(isOpen ? " show" : "")
					.append("\" aria-labelledby=\"").append(headingId).append("\">")
					.append("<div class=\"card-body\">")
					.append(content)
					.append("</div></div></div>");
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
		}
		matcher.appendTail(sb);
		return sb.length() > 0 ? sb.toString() : html;
	}

	// Devuelve el valor del atributo o null si no está presente
	private static String getAttr(String attrs, String name) {
		// The name goes into the regex as given. The value must be non-empty, in double quotes,
		// with no spaces around "=", and matching is case-sensitive. Only the first occurrence
		// counts, so getAttr(' title="A" url=""', "url") is null.
		Pattern p = Pattern.compile(name + "=\"([^\"]+)\"");
		Matcher m = p.matcher(attrs);
		return m.find() ? m.group(1) : null;
	}


}
