/*
 * Rewrites bracketed shortcode markup, such as [lsvr_image ...] or [vc_video ...], into HTML for
 * Liferay web content. transformContent is the entry point and threads one string through a fixed
 * chain of private transforms. Each transform finds its tag with a regular expression and rebuilds
 * the text with the Matcher appendReplacement/appendTail loop. Each transform reads quoted
 * attribute values through _extractAttr. The transforms share no state beyond the static logger.
 * Only the documents step reads stored data, looking up asset categories for the given groupId
 * through RegistryEntryUtil.
 */
package as.asac.imports.web.util.wordpress.plugins;

import as.asac.imports.web.util.RegistryEntryUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.HtmlUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds only static methods and a static logger, so nothing is kept between calls and no instance
 * is needed.
 */
public class WordpressLSVRThemesParser {

	/**
	 * Runs the transforms in a fixed order and returns the final HTML. groupId is used only for
	 * category lookups, and locale only for the image, button and documents steps.
	 */
	public static String transformContent(long groupId, Locale locale, String content) {
		if (_log.isDebugEnabled()) {
			_log.debug("transformContent");
			_log.debug(content);
		}
		
		// Each step scans the whole current string. A shortcode left as plain text inside an
		// earlier step's output, such as a feature inside an accordion item body, is still
		// converted by the later step that handles it.
		String html = content;
		html = _transformImage(locale, html);
		html = _transformIcon(html);
		html = _transformSeparator(html);
		html = _transformTeamMember(html);
		html = _transformDocuments(groupId, locale, html);
		html = _transformAccordion(html);
		html = _transformButton(locale, html);
		html = _transformFeature(html);
		html = _transformGMap(html);
		html = _transformDirectory(html);
		html = _transformArticles(html);
		html = _transformGallery(html);
		html = _transformContentBox(html);
		html = _transformAlertMessage(html);
		html = _transformSection(html);
		html = _transformVideo(html);
		// Logs the converted result at debug level, to pair with the raw input logged above.
		_log.debug(html);
		return html;
	}
	
	/**
     * Convierte [vc_video link="..."] en un bloque <div class="vc-video"><iframe>...</iframe></div>
     */
    private static String _transformVideo(String html) {
        // Expresión regular: [vc_video link="..."]
        Pattern pattern = Pattern.compile("\\[vc_video([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();

        // Each [vc_video ...] tag is replaced by an embed for YouTube or Vimeo links, or by an
        // alert block for any other link or a missing one. The text between tags is copied
        // unchanged by appendReplacement and appendTail.
        while (matcher.find()) {
            String attrs = matcher.group(1);
            String link = _extractAttr(attrs, "link");
            String embedHtml;

            if (link != null && !link.isEmpty()) {
                // Detectar YouTube y Vimeo y embeberlos si es posible
                if (link.contains("youtu.be") || link.contains("youtube.com")) {
                    // Extraer ID de YouTube
                    String videoId = _extractYouTubeId(link);
                    embedHtml = "<div class=\"vc-video\"><iframe width=\"560\" height=\"315\" src=\"https://www.youtube.com/embed/" + HtmlUtil.escapeAttribute(videoId) + "\" frameborder=\"0\" allowfullscreen></iframe></div>";
                } else if (link.contains("vimeo.com")) {
                    // Extraer ID de Vimeo
                    String videoId = link.substring(link.lastIndexOf("/") + 1);
                    embedHtml = "<div class=\"vc-video\"><iframe src=\"https://player.vimeo.com/video/" + HtmlUtil.escapeAttribute(videoId) + "\" width=\"640\" height=\"360\" frameborder=\"0\" allowfullscreen></iframe></div>";
                } else {
                    // Otro tipo, aviso con el link
                    embedHtml = "<div class=\"portlet-msg-alert\"><strong class=\"lead\">TODO:</strong> Vídeo ("+ link +")</div>";
                }
            } else {
            	embedHtml = "<div class=\"portlet-msg-alert\"><strong class=\"lead\">TODO:</strong> Vídeo sin link</div>";
            }
            // quoteReplacement keeps any "$" or "\" in the generated HTML from being read as group
            // references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(embedHtml));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }

	private static String _transformSection(String html) {
		Pattern openPattern = Pattern.compile("\\[vc_section([^\\]]*)\\]");
		Matcher matcher = openPattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		// Only the opening tag is rewritten here. For example, [vc_section disable_element="yes"]
		// becomes <div class="vc-section hide">, and any other value or no attribute gives plain
		// "vc-section".
		while (matcher.find()) {
			String attrs = matcher.group(1);
			String cssClass = "vc-section";

			String disable = _extractAttr(attrs, "disable_element");
			if ("yes".equalsIgnoreCase(disable)) {
				cssClass += " hide";
			}

			String replacement = "<div class=\"" + cssClass + "\">";
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		html = sb.toString();

		// Cerrar la sección
		html = html.replaceAll("\\[/vc_section\\]", "</div>");

		return html;
	}
    
	private static String _transformAlertMessage(String html) {
		// [lsvr_alert_message type="info"]...[/lsvr_alert_message]
		Pattern pattern = Pattern.compile("\\[lsvr_alert_message([^\\]]*)\\](.*?)\\[/lsvr_alert_message\\]", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		// The body is matched lazily with DOTALL, so it may span lines and ends at the first
		// closing tag. A missing or empty type falls back to "info", which gives class
		// portlet-msg-info.
		while (matcher.find()) {
			String attrs = matcher.group(1);
			String innerContent = matcher.group(2);

			String type = _extractAttr(attrs, "type");
			if (type == null || type.isEmpty()) {
				type = "info";
			}

			String replacement = "<div class=\"portlet-msg-" + HtmlUtil.escapeAttribute(type) + "\">" + innerContent + "</div>";
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	private static String _transformContentBox(String html) {
		// Matches only the bare tag. An opening tag carrying attributes stays as text, while its
		// closing tag still becomes </div>.
		html = html.replaceAll("\\[lsvr_content_box\\]", "<div class=\"lsvr-content-box\">");
		html = html.replaceAll("\\[/lsvr_content_box\\]", "</div>");
		return html;
	}
	
	private static String _transformGallery(String html) {
		// [lsvr_gallery title="Nombre" images="/image/uuid1;/image/uuid2"][/lsvr_gallery]
        Pattern pattern = Pattern.compile("\\[lsvr_gallery([^\\]]*)\\](?:\\s*\\[/lsvr_gallery\\])?");
        Matcher matcher = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String attrs = matcher.group(1);
            String images = _extractAttr(attrs, "images");
            StringBuilder result = new StringBuilder();
            // Only the images attribute is carried into the alert text; title and any other
            // attribute are left out.
            result.append("<div class=\"portlet-msg-alert\"><strong class=\"lead\">TODO:</strong> Galeria de imagenes (Imagenes: " + images +")</div>");
            matcher.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
	}
	
	private static String _transformArticles(String html) {
        // [lsvr_articles data_source="post" category="12" exclude_category="15" amount="9" hide_image="no" title="Nombre de la estructura" display_mode="big_title"][/lsvr_articles]
        Pattern pattern = Pattern.compile("\\[lsvr_articles([^\\]]*)\\](?:\\s*\\[/lsvr_articles\\])?");
        Matcher matcher = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String attrs = matcher.group(1);
            String title = _extractAttr(attrs, "title");

            StringBuilder result = new StringBuilder();
            result.append("<div class=\"portlet-msg-alert\"><strong class=\"lead\">TODO:</strong> Publicador de contenidos (Estructura: " + title +")</div>");
            matcher.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
	
	private static String _transformDirectory(String html) {
		// [lsvr_directory menu="Principal" title="Minutas y Reglamentos" title-size="h3" show-padre="no" show-first="yes" map-child_in="1col" child_in="1col"][/lsvr_directory]
        Pattern pattern = Pattern.compile("\\[lsvr_directory([^\\]]*)\\](?:\\s*\\[/lsvr_directory\\])?");
        Matcher matcher = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {
            String attrs = matcher.group(1);
            String title = _extractAttr(attrs, "title");

            StringBuilder result = new StringBuilder();
            result.append("<div class=\"portlet-msg-alert\"><strong class=\"lead\">TODO:</strong> Menu de navegacion (" + title +")</div>");
            matcher.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
	
	private static String _transformGMap(String html) {
		// Solo agregamos Leaflet si aparece [lsvr_gmap]
        String leafletCss = "<link rel=\"stylesheet\" href=\"https://unpkg.com/leaflet/dist/leaflet.css\" />";
        String leafletJs = "<script src=\"https://unpkg.com/leaflet/dist/leaflet.js\"></script>";

        // Solo agrega si no están ya en el contenido (evitar repeticiones)
        if (html.contains("[lsvr_gmap") && !html.contains("leaflet.css") && !html.contains("leaflet.js")) {
            html = leafletCss + "\n" + leafletJs + "\n" + html;
        }
    	
        // Expresión regular para el shortcode
        Pattern pattern = Pattern.compile("\\[lsvr_gmap([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        boolean foundAnyMap = false;

        // foundAnyMap records whether any tag was replaced, so the init script is appended only
        // when at least one map div was written.
        while (matcher.find()) {
            foundAnyMap = true;
            String attrs = matcher.group(1);
            String lat = _extractAttr(attrs, "latitude");
            String lng = _extractAttr(attrs, "longitude");
            String zoom = _extractAttr(attrs, "zoom");
            String address = _extractAttr(attrs, "address");

            // A missing or empty zoom becomes "14", which matches the fallback that the script
            // applies when parseInt fails.
            if (zoom == null || zoom.isEmpty()) {
                zoom = "14";
            }

            // El <div> con data-attributes para JS
            String mapDiv = "<div class=\"lsvr-gmap\" "
                + "data-lat=\"" + (lat != null ? HtmlUtil.escapeAttribute(lat) : "") + "\" "
                + "data-lng=\"" + (lng != null ? HtmlUtil.escapeAttribute(lng) : "") + "\" "
                + "data-address=\"" + (address != null ? HtmlUtil.escapeAttribute(address) : "") + "\" "
                + "data-zoom=\"" + HtmlUtil.escapeAttribute(zoom) + "\" "
                + "style=\"height:400px;\"></div>";

            matcher.appendReplacement(sb, Matcher.quoteReplacement(mapDiv));
        }
        matcher.appendTail(sb);
        html = sb.toString();

        // Añadir el script solo si se encontró al menos 1 mapa
        if (foundAnyMap && !html.contains("initLsvrMaps()")) {
            // The script marks each .lsvr-gmap div as initialized and gives it an id built from
            // its index and the current time. It draws an OpenStreetMap tile layer with a marker.
            // Coordinates are used when both lat and lng are set; otherwise a non-empty address is
            // geocoded through Nominatim and the first result is used. It runs on Liferay's
            // allPortletsReady event.
            String script = 
            	"<!--script-->" +
                "<script>" +
                "function initLsvrMaps(){" +
                "document.querySelectorAll('.lsvr-gmap').forEach(function(div,index){" +
                "if(div.dataset.initialized)return;" +
                "div.dataset.initialized=true;" +
                "var zoom=parseInt(div.dataset.zoom)||14;" +
                "var lat=div.dataset.lat;" +
                "var lng=div.dataset.lng;" +
                "var address=div.dataset.address;" +
                "var id='lsvr-map-'+index+'-'+Date.now();" +
                "div.id=id;" +
                "function createMap(lat,lng){" +
                "var map=L.map(id).setView([lat,lng],zoom);" +
                "L.tileLayer('https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png',{attribution:'&copy; OpenStreetMap contributors'}).addTo(map);" +
                "L.marker([lat,lng]).addTo(map);" +
                "}" +
                "if(lat && lng){" +
                "createMap(parseFloat(lat),parseFloat(lng));" +
                "}else if(address){" +
                "fetch('https://nominatim.openstreetmap.org/search?format=json&q='+encodeURIComponent(address))" +
                ".then(r=>r.json()).then(d=>{if(d&&d[0])createMap(parseFloat(d[0].lat),parseFloat(d[0].lon));});" +
                "}" +
                "});" +
                "}" +
                "Liferay.on('allPortletsReady', initLsvrMaps);" +
                "</script>" +
                "<!--/script-->";
            html = html + script;
        }

        return html;
    }
	
	private static String _transformFeature(String html) {
		// [lsvr_feature icon="..." title="..." text="..." link="..."] ...contenido... [/lsvr_feature]
		Pattern pattern = Pattern.compile("\\[lsvr_feature([^\\]]*)\\](.*?)\\[/lsvr_feature\\]", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		// The body is matched lazily with DOTALL and kept after the generated icon, title and
		// text, in that order. Each of those three parts is left out when its attribute is missing
		// or empty.
		while (matcher.find()) {
			String attrs = matcher.group(1);
			String innerContent = matcher.group(2);

			String icon = _extractAttr(attrs, "icon");
			String title = _extractAttr(attrs, "title");
			String text = _extractAttr(attrs, "text");
			String link = _extractAttr(attrs, "link");

		 	// Icono (traducido a font awesome)
			String iconHtml = "";
			// The icon goes through _iconToFA, so "tp tp-telephone" becomes the class "fas
			// fa-phone feature-icon".
			if (icon != null && !icon.isEmpty()) {
				String faIcon = _iconToFA(icon);
				iconHtml = "<i class=\"" + HtmlUtil.escapeAttribute(faIcon) + " feature-icon\"></i>";
			}

			// Título
			String titleHtml = "";
			if (title != null && !title.isEmpty()) {
				// The title is wrapped in a link only when a non-empty link attribute is present;
				// the link is escaped for href use.
				if (link != null && !link.isEmpty()) {
					titleHtml = "<h3 class=\"feature-title\"><a href=\"" + HtmlUtil.escapeHREF(link) + "\">" + title + "</a></h3>";
				} else {
					titleHtml = "<h3 class=\"feature-title\">" + title + "</h3>";
				}
			}

			// Texto corto
			String textHtml = "";
			if (text != null && !text.isEmpty()) {
				textHtml = "<p class=\"feature-text\">" + text + "</p>";
			}

			// Bloque completo
			StringBuilder replacement = new StringBuilder();
			replacement.append("<div class=\"lsvr-feature\">")
				.append(iconHtml)
				.append(titleHtml)
				.append(textHtml)
				.append(innerContent) // el texto entre tags
				.append("</div>");

			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	private static String _transformButton(Locale locale, String html) {
		// [lsvr_button text="Ver Documentación" link="https://..." icon="fa-solid fa-file-invoice"]
		Pattern pattern = Pattern.compile("\\[lsvr_button([^\\]]*)\\]");
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		// Only the opening tag is matched; any closing [/lsvr_button] is left to the later steps
		// and stays as text.
		while (matcher.find()) {
			String attrs = matcher.group(1);

			String text = _extractAttr(attrs, "text");
			String link = _extractAttr(attrs, "link");
			String icon = _extractAttr(attrs, "icon");

			// An empty text falls back to the localized "view" label, and an empty link falls back
			// to "#".
			if (text == null || text.isEmpty()) {
				text = LanguageUtil.get(locale, "view");
			}
			if (link == null || link.isEmpty()) {
				link = "#";
			}

			// Si viene un icon en formato 'fa ...' lo traducimos si hace falta
			String iconHtml = "";
			if (icon != null && !icon.isEmpty()) {
				String faIcon = _iconToFA(icon);
				iconHtml = "<i class=\"" + HtmlUtil.escapeAttribute(faIcon) + "\"></i> ";
			}

			StringBuilder btn = new StringBuilder();
			btn.append("<a class=\"btn btn-primary\" href=\"")
				.append(HtmlUtil.escapeHREF(link))
				.append("\">")
				.append(iconHtml)
				.append(text)
				.append("</a>");

			matcher.appendReplacement(sb, Matcher.quoteReplacement(btn.toString()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	private static String _transformAccordion(String html) {
		// 1. Reemplaza los acordeones
		Pattern accPattern = Pattern.compile("\\[lsvr_accordion\\]([\\s\\S]*?)\\[/lsvr_accordion\\]");
		Matcher accMatcher = accPattern.matcher(html);
		StringBuffer sbAcc = new StringBuffer();

		// Text inside an accordion but outside its items is dropped, because only the generated
		// item HTML replaces the whole match.
		while (accMatcher.find()) {
			String inner = accMatcher.group(1);

			// Busca todos los items dentro de este accordion
			String accordionId = "accordion-" + UUID.randomUUID().toString().replace("-", "");
			Pattern itemPattern = Pattern.compile(
				"\\[lsvr_accordion_item([^\\]]*)\\]([\\s\\S]*?)\\[/lsvr_accordion_item\\]"
			);
			Matcher itemMatcher = itemPattern.matcher(inner);

			StringBuilder accordionHtml = new StringBuilder();
			// Items are numbered from 1. The second item of accordion X gets heading-X-2 and
			// collapse-X-2, and the toggle link's href and aria-controls point at that collapse
			// id.
			int index = 1;
			while (itemMatcher.find()) {
				String attrs = itemMatcher.group(1);
				String content = itemMatcher.group(2).trim();

				String title = _extractAttr(attrs, "title");
				if (title == null) {
					title = "";
				}
				// Only open="true", in any letter case, starts an item expanded. That value
				// removes the "collapsed" class, adds "show" and sets aria-expanded to true.
				boolean isOpen = "true".equalsIgnoreCase(_extractAttr(attrs, "open"));
				String headingId = "heading-" + accordionId + "-" + index;
				String collapseId = "collapse-" + accordionId + "-" + index;

				accordionHtml
					.append("<div class=\"lsvr-accordion card card-type-accordion\">")
				    .append("<div class=\"card-header\" id=\"").append(headingId).append("\">")
					.append("<a class=\"collapse-icon card-title")
					.append(isOpen ? "" : " collapsed").append("\" ")
					.append("data-toggle=\"collapse\" href=\"#").append(collapseId).append("\" ")
					.append("role=\"button\" aria-expanded=\"").append(isOpen).append("\" ")
					.append("aria-controls=\"").append(collapseId).append("\">")
					.append(title)
					.append("</a>")
					.append("</div>")
					.append("<div id=\"").append(collapseId).append("\" class=\"collapse")
					.append(isOpen ? " show" : "").append("\" aria-labelledby=\"").append(headingId).append("\">")
					.append("<div class=\"card-body\">")
					.append(content)
					.append("</div>")
					.append("</div>") // collapse
					.append("</div>"); // card
				index++;
			}
			accMatcher.appendReplacement(sbAcc, Matcher.quoteReplacement(accordionHtml.toString()));
		}
		accMatcher.appendTail(sbAcc);

		return sbAcc.toString();
	}
	
	private static String _transformDocuments(long groupId, Locale locale, String html) {
		// Expresión regular para detectar el shortcode
		Pattern pattern = Pattern.compile("\\[lsvr_documents([^\\]]*)\\](?:(?:(?!\\[lsvr_documents).)*?\\[/lsvr_documents\\])?", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String attrs = matcher.group(1);
			String category = _extractAttr(attrs, "category");
			StringBuilder result = new StringBuilder();
			
			// The category id is looked up as "term" plus the id, so category="12" is searched as
			// "term12" among asset categories of groupId. If found, the id is replaced by the
			// category's title in locale; otherwise the raw id is shown.
			if (Validator.isNotNull(category)) {
				String registryEntryOldId = "term" + category;
				AssetCategory assetCategory = (AssetCategory) RegistryEntryUtil.getEntityByRegistryEntryOldId(new long[] { groupId }, registryEntryOldId, AssetCategory.class.getName());
				if (Validator.isNotNull(assetCategory)) {
					category = assetCategory.getTitle(locale);
				}
			}
			
			result.append("<div class=\"portlet-msg-alert\"><strong class=\"lead\">TODO:</strong> Publicador de contenidos (Estructura: Documentos, Vocabulario: lsvrdocumentcat, Categoria: " + category +")</div>");
			matcher.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	private static String _transformTeamMember(String html) {
		// [lsvr_team_member name="..." role="..." image="..."] ... [/lsvr_team_member]
		Pattern pattern = Pattern.compile("\\[lsvr_team_member([^\\]]*)\\](.*?)\\[/lsvr_team_member\\]", Pattern.DOTALL);
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		// The body is matched lazily across lines and kept after the name heading and the role
		// heading. Each heading is written only when its attribute is non-empty.
		while (matcher.find()) {
			String attrs = matcher.group(1);
			String innerContent = matcher.group(2);

			String name = _extractAttr(attrs, "name");
			String role = _extractAttr(attrs, "role");

		 	StringBuilder replacement = new StringBuilder();
			replacement.append("<div class=\"lsvr-team-member\">");

			// Nombre
			if (name != null && !name.isEmpty()) {
				replacement.append("<h3 class=\"member-name\">").append(name).append("</h3>");
			}

			// Cargo
			if (role != null && !role.isEmpty()) {
				replacement.append("<h4 class=\"member-role\">").append(role).append("</h4>");
			}

			// Contenido extra (puede ser biografía, redes, etc.)
			replacement.append(innerContent);

			replacement.append("</div>");

			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement.toString()));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	private static String _transformSeparator(String html) {
		// [lsvr_separator type="solid"]
		Pattern pattern = Pattern.compile("\\[lsvr_separator([^\\]]*)\\]");
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		// For example, type="solid" gives <hr class="lsvr-separator separator-solid">, and no type
		// gives a bare <hr>.
		while (matcher.find()) {
			String attrs = matcher.group(1);
			String type = _extractAttr(attrs, "type");
			String hrHtml = "<hr";

			if (type != null && !type.isEmpty()) {
				hrHtml += " class=\"lsvr-separator separator-" + HtmlUtil.escapeAttribute(type) + "\"";
			}

			hrHtml += ">";

			matcher.appendReplacement(sb, Matcher.quoteReplacement(hrHtml));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}
	
	private static String _transformIcon(String html) {
		// [lsvr_icon icon="aspirante" scale=1 spin="no" hover="no" link="" target="_blank"]
		Pattern pattern = Pattern.compile("\\[lsvr_icon([^\\]]*)\\]");
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		// Unquoted attributes such as scale=1 are not read by _extractAttr, so only quoted values
		// affect the output.
		while (matcher.find()) {
			String attrs = matcher.group(1);

			String iconAttr = _extractAttr(attrs, "icon");
			String link = _extractAttr(attrs, "link");

			// The generated <i> is wrapped in a link when one is given, then in a span with class
			// lsvr-icon.
			if (iconAttr != null && !iconAttr.isEmpty()) {
				// El icono se traduce a Font Awesome y se envuelve en un span
				String faClass = _iconToFA(iconAttr);

				String iconHtml = "<i class=\"" + HtmlUtil.escapeAttribute(faClass) + "\"></i>";
				if (link != null && !link.isEmpty()) {
					iconHtml = "<a href=\"" + HtmlUtil.escapeHREF(link) + "\">" + iconHtml + "</a>";
				}
				iconHtml = "<span class=\"lsvr-icon\">" + iconHtml + "</span>";
				matcher.appendReplacement(sb, Matcher.quoteReplacement(iconHtml));
			} else {
				// Si no hay icono, vacía
				matcher.appendReplacement(sb, "");
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	private static String _transformImage(Locale locale, String html) {
		// [lsvr_image image="uuid" size="medium" link="url" target="_blank" class="clases"]
		Pattern pattern = Pattern.compile("\\[lsvr_image([^\\]]*)\\]");
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String attrs = matcher.group(1);

			String imageId = _extractAttr(attrs, "image");
			String link = _extractAttr(attrs, "link");

			// The image attribute is placed directly in src, escaped for URL use. The alt text is
			// the localized "image" label.
			if (imageId != null && !imageId.isEmpty()) {
				// El valor del atributo image se usa directamente como src
				String imgHtml = "<img src=\"" + HtmlUtil.escapeHREF(imageId) + "\" alt=\"" + LanguageUtil.get(locale, "image") + "\" />";
				if (link != null && !link.isEmpty()) {
					imgHtml = "<a href=\"" + HtmlUtil.escapeHREF(link) + "\">" + imgHtml + "</a>";
				}
				imgHtml = "<span class=\"lsvr-image\">" + imgHtml + "</span>";
				matcher.appendReplacement(sb, Matcher.quoteReplacement(imgHtml));
			} else {
				// Si no hay imagen, vacía
				matcher.appendReplacement(sb, "");
			}
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	// Elimina los shortcodes vc_empty_space
	private static String _transformEmptySpace(String html) {
		// Removes each [vc_empty_space ...] tag with all its attributes.
		Pattern pattern = Pattern.compile("\\[vc_empty_space[^\\]]*\\]");
		Matcher matcher = pattern.matcher(html);
		return matcher.replaceAll("");
	}

	// Envuelve el contenido de vc_column_text en un div con clase lsvr-column-text
	private static String _transformColumnText(String html) {
		// Attributes must follow a space, so only [vc_column_text] or [vc_column_text ...] match.
		// The body is trimmed before it is wrapped.
		Pattern pattern = Pattern.compile(
			"\\[vc_column_text(?: [^\\]]*)?\\](.*?)\\[/vc_column_text\\]", Pattern.DOTALL
		);
		Matcher matcher = pattern.matcher(html);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String inner = matcher.group(1).trim();
			String replacement = "<div class='lsvr-column-text'>" + inner + "</div>";
			matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
		}
		matcher.appendTail(sb);
		return sb.toString();
	}

	// Convierte filas y columnas vc_row/vc_column en la rejilla de Bootstrap
	private static String _transformGrid(String html) {
		// Maps fractional widths to Bootstrap column classes, so width="1/3" gives col-4,
		// width="3/5" gives "col-12 col-sm-6", and any unlisted width gives col-12.
		Map<String, String> columnMap = new HashMap<>();
		columnMap.put("1/1", "col-12");
		columnMap.put("1/2", "col-6");
		columnMap.put("1/3", "col-4");
		columnMap.put("2/3", "col-8");
		columnMap.put("1/4", "col-3");
		columnMap.put("3/4", "col-9");
		columnMap.put("1/5", "col-12 col-sm-2");
		columnMap.put("2/5", "col-12 col-sm-4");
		columnMap.put("3/5", "col-12 col-sm-6");
		columnMap.put("4/5", "col-12 col-sm-8");
		columnMap.put("1/6", "col-2");
		columnMap.put("5/6", "col-10");
		columnMap.put("1/12", "col-1");
		columnMap.put("5/12", "col-5");
		columnMap.put("7/12", "col-7");
		columnMap.put("11/12", "col-11");

		// Rows are replaced before columns. Every [vc_row...] opening, attributes included,
		// becomes a row div.
		html = html.replaceAll("\\[vc_row[^\\]]*\\]", "<div class='row'>");
		html = html.replaceAll("\\[/vc_row\\]", "</div>");

		// Requiring whitespace or "]" right after vc_column keeps tags such as [vc_column_text]
		// out of the column rewrite.
		Pattern colPatternWidth = Pattern.compile(
			"\\[vc_column(?:\\s|\\])[^\\]]*?width=\"(.*?)\"[^\\]]*?\\]"
		);
		Matcher matcher = colPatternWidth.matcher(html);
		StringBuffer sb = new StringBuffer();

		while (matcher.find()) {
			String width = matcher.group(1);
			String bootstrapCol = columnMap.getOrDefault(width, "col-12");
			// Map values hold no "$" or "\", so the replacement string needs no quoting.
			matcher.appendReplacement(sb, "<div class='" + bootstrapCol + "'>");
		}
		matcher.appendTail(sb);
		html = sb.toString();

		// Handles columns with no width attribute; the negative lookahead skips those rewritten in
		// the loop above.
		html = html.replaceAll(
			"\\[vc_column(?:\\s|\\])(?![^\\]]*width=)[^\\]]*\\]",
			"<div class='col-12'>"
		);
		// Matches only the exact closing tag, so [/vc_column_text] is left alone.
		html = html.replaceAll("\\[/vc_column\\]", "</div>");

		return html;
	}
	
	// Utilidad para obtener atributos del shortcode
	private static String _extractAttr(String attrs, String name) {
		// Matches only double-quoted values and returns the first match, or null when the name is
		// absent. The name is not anchored to a word start, so "link" would also match inside an
		// attribute such as data-link.
		Pattern p = Pattern.compile(name + "=\"(.*?)\"");
		Matcher m = p.matcher(attrs);
		if (m.find()) {
			return m.group(1);
		}
		return null;
	}
	
	private static String _iconToFA(String icon) { // Traduce iconos "tp tp-<nombre>" a clases Font Awesome; el resto se devuelve tal cual
		Map<String, String> iconsFontAwesome = new HashMap<>();
		iconsFontAwesome.put("telephone", "phone");

		String faClass = icon;
		if (icon.startsWith("tp tp-")) {
			// "tp tp-" is six characters long, so substring(6) yields the bare name. A listed name
			// is mapped and any other name is kept, so "tp tp-home" gives "fas fa-home".
			String iconFontAwesome = iconsFontAwesome.getOrDefault(icon.substring(6), icon.substring(6));
			faClass = "fas fa-" + iconFontAwesome;
		} else {
			faClass = icon;
		}
		
		return faClass;
	}
	
	private static String _extractYouTubeId(String url) {
		// Ejemplo: https://youtu.be/<id>
		if (url.contains("youtu.be/")) {
			return url.substring(url.lastIndexOf("/") + 1);
		}
		int idx = url.indexOf("v=");
		if (idx >= 0) {
			// Otherwise the id is the text after "v=" up to the first "&". For example,
			// "watch?v=abc&t=10" gives "abc", and a link with neither form gives "video".
			String id = url.substring(idx + 2);
			int amp = id.indexOf("&");
			return amp > 0 ? id.substring(0, amp) : id;
		}
		return "video";
	}
	
	/**
	 * Static logger shared by every call; transformContent writes its input and output to it at
	 * debug level.
	 */
	private static Log _log = LogFactoryUtil.getLog(WordpressLSVRThemesParser.class);
}
