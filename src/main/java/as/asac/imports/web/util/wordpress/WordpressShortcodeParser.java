/*
 * Rewrites WordPress shortcodes in post content into HTML by passing the whole string through a
 * fixed chain of regex-based rewriters, each returning the text with its own shortcodes replaced.
 * Media and embed shortcodes become iframe, icon, caption, gallery, audio and video markup built
 * from their double-quoted attributes. Plugin shortcodes for forms, sitemaps, calendars, sliders
 * and tickets become an alert div that names the plugin. The class holds no state, and the call
 * order in transformShortcodes decides which pattern sees a shortcode first.
 */
package as.asac.imports.web.util.wordpress;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordpressShortcodeParser {

    /**
     * Transforma shortcodes de WordPress a HTML estándar.
     */
    public static String transformShortcodes(String input) {
        // Each step receives the previous step's output; a null input fails in the first matcher
        // call.
        String html = input;
        html = transformIframe(html);
        html = transformIcon(html);
        html = transformCaption(html);
        html = transformGallery(html);
        html = transformAudio(html);
        html = transformVideo(html);
        html = transformGravityForm(html);
        html = transformSitemapPage(html);
        html = transformSitemapPageForm(html);
        html = transformMiniCalendar(html);
        html = transformMiniCalendar(html);
        // contact-form-7 must run before contact-form, because the contact-form opening pattern
        // also matches [contact-form-7 ...] (capturing -7 and the attributes) and would pair it
        // with a later [/contact-form] closing tag.
        html = transformContactForm7(html);
        html = transformContactForm(html);
        html = _transformRevSlider(html);
        html = _transformEventsCalendarTickets(html);
        return html;
    }
    
    private static String _transformEventsCalendarTickets(String html) {
    	String tagNames = "tec_tickets_success|tec_tickets_checkout|tec_tickets_pending";
        // Group 1 is the tag name; the optional tail matches a body up to the closing tag of the
        // same name through the back-reference \1. If no such closing tag follows, only the
        // opening tag is replaced. Example: [tec_tickets_checkout] becomes the alert naming
        // tec_tickets_checkout.
        Pattern pattern = Pattern.compile("\\[(" + tagNames + ")([^\\]]*)(?:/)?\\](?:([\\s\\S]*?)\\[/\\1\\])?", Pattern.DOTALL);
        
        Matcher matcher = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String tag = matcher.group(1);
            String replacement = "<div class=\"portlet-msg-alert\">" +
					 			 "<strong class=\"lead\">TODO:</strong>" +
					 			 " Plugin The Events Calendar (" +  tag + ")</div>";
            // quoteReplacement keeps $ and backslash in the replacement literal; appendReplacement
            // would otherwise read them as group references and escapes.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
    
    
    private static String transformSitemapPage(String html) {
        // The lookahead (?![\w-]) stops the name from matching a longer tag such as
        // [wp_sitemap_page-form ...], which transformSitemapPageForm handles, or
        // [wp_sitemap_pages]. Attributes and any body up to [/wp_sitemap_page] are discarded.
        Pattern pattern = Pattern.compile("\\[wp_sitemap_page(?![\\w-])([^\\]]*?)(?:/)?\\](?:([\\s\\S]*?)\\[/wp_sitemap_page\\])?", Pattern.DOTALL);
        
        Matcher m = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            StringBuilder result = new StringBuilder();
            result.append("<div class=\"portlet-msg-alert\">")
	              .append("<strong class=\"lead\">TODO:</strong>")
	              .append(" Mapa del Sitio</div>");
            m.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
        }
        m.appendTail(sb);

        return sb.toString();
    }
    
    private static String _transformRevSlider(String html) {
        // rev_slider is tried first, so for [rev_slider_vc alias="home"] group 1 is rev_slider and
        // group 2 starts with _vc. getAttr still finds the alias in group 2, so both names give
        // the same output.
        Pattern p = Pattern.compile("\\[(rev_slider|rev_slider_vc)([^\\]]*)\\]");
        Matcher m = p.matcher(html);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            String attrs = m.group(2); // Captura el contenido entre los corchetes (atributos)
            
            // Extraemos el alias de los atributos
            String alias = getAttr(attrs, "alias");
            
            // Fallback si no hay alias
            if (alias == null || alias.isEmpty()) {
                // getAttr yields null both when alias is absent and when it is not written as
                // alias="..."; either way the label falls back to slider.
                alias = "slider";
            }
            
            String replacement = "<div class='portlet-msg-alert'>" +
                                 "<span class=\"lead\">TODO:</span>" +
                                 " Slide (" + alias + ")" +
                                 "</div>";
            
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        
        return sb.toString();
    }
    
    private static String transformSitemapPageForm(String html) {
        // Needs a closing [/wp_sitemap_page-form]; an opening tag without one is left as it is.
        // The lazy body with DOTALL stops at the first closing tag, even across lines.
        Pattern pattern = Pattern.compile("\\[wp_sitemap_page-form([^\\]]*)\\](.*?)\\[/wp_sitemap_page-form\\]", Pattern.DOTALL);
         
        Matcher m = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            StringBuilder result = new StringBuilder();
            
            result.append("<div class=\"portlet-msg-alert\">")
	              .append("<strong class=\"lead\">TODO:</strong>")
	              .append(" Mapa del Sitio</div>");
            
            m.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
        }
        m.appendTail(sb);

        return sb.toString();
    }
    
    private static String transformContactForm(String html) {
        // Replaces only complete [contact-form ...]...[/contact-form] pairs; the body, matched
        // lazily across lines, is dropped along with the attributes.
        Pattern pattern = Pattern.compile("\\[contact-form([^\\]]*)\\](.*?)\\[/contact-form\\]", Pattern.DOTALL);
        
        Matcher m = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            StringBuilder result = new StringBuilder();
            result.append("<div class=\"portlet-msg-alert\">")
	              .append("<strong class=\"lead\">TODO:</strong>")
	              .append(" Formulario de contacto</div>");
            m.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
        }
        m.appendTail(sb);

        return sb.toString();
    }
    
    private static String transformContactForm7(String html) {
        // The closing [/contact-form-7] is optional and may be separated from the opening tag only
        // by whitespace; any other text between them keeps the closing tag in the output.
        Pattern pattern = Pattern.compile("\\[contact-form-7([^\\]]*)\\](?:\\s*\\[/contact-form-7\\])?");
        
        Matcher m = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            String id = m.group(1);
            
            StringBuilder result = new StringBuilder();
            result.append("<div class=\"portlet-msg-alert\">")
	              .append("<strong class=\"lead\">TODO:</strong>")
	              .append(" Formulario de contacto</div>");
            
            m.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
        }
        m.appendTail(sb);

        return sb.toString();
    }
    
    private static String transformMiniCalendar(String html) {
        // Same shape as the contact-form-7 pattern: an opening tag, optionally followed by
        // whitespace and its closing tag, is replaced as one unit.
        Pattern pattern = Pattern.compile("\\[tribe_mini_calendar([^\\]]*)\\](?:\\s*\\[/tribe_mini_calendar\\])?");
        
        Matcher m = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();
        
        while (m.find()) {
            String id = m.group(1);
            
            StringBuilder result = new StringBuilder();
            result.append("<div class=\"portlet-msg-alert\">") 
                  .append("<strong class=\"lead\">TODO:</strong>")
                  .append(" Calendar Suite</div>");
            
            m.appendReplacement(sb, Matcher.quoteReplacement(result.toString()));
        }
        m.appendTail(sb);

        return sb.toString();
    }
    
    private static String transformGravityForm(String html) {
        // Matches any bracketed tag whose name begins with gravityform, in any letter case,
        // attributes included; a closing tag starts with [/ and is not matched. replaceAll takes
        // the fixed text directly, since it holds no $ or backslash.
        Pattern pattern = Pattern.compile("\\[gravityform[^\\]]*\\]", Pattern.CASE_INSENSITIVE);
        
        String replacement = "<div class=\"portlet-msg-alert\">" + 
			                 "<strong class=\"lead\">TODO:</strong>" + 
			                 " Portlet Formularios</div>";
        
        return pattern.matcher(html).replaceAll(replacement);
    }

    private static String transformIframe(String html) {
        Pattern p = Pattern.compile("\\[iframe([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);

        StringBuffer sb = new StringBuffer();
        boolean found = false;

        while (m.find()) {
            found = true;

            // Each attribute is read only in double-quoted form with a non-empty value. A missing
            // one stays empty and is left off the tag, except src, which is always written.
            // Example: [iframe src="/a.html" width="600"] becomes <iframe src="/a.html"
            // width="600"></iframe>.
            String attrs = m.group(1).trim();

            String src = "";
            String width = "";
            String height = "";
            String frameborder = "";

            Matcher srcMatcher = Pattern.compile("src\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE)
                    .matcher(attrs);
            if (srcMatcher.find())
                src = srcMatcher.group(1).trim();

            Matcher widthMatcher = Pattern.compile("width\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE)
                    .matcher(attrs);
            if (widthMatcher.find())
                width = widthMatcher.group(1).trim();

            Matcher heightMatcher = Pattern.compile("height\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE)
                    .matcher(attrs);
            if (heightMatcher.find())
                height = heightMatcher.group(1).trim();

            Matcher fbMatcher = Pattern.compile("frameborder\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE)
                    .matcher(attrs);
            if (fbMatcher.find())
                frameborder = fbMatcher.group(1).trim();

            StringBuilder iframe = new StringBuilder();
            iframe.append("<iframe src=\"").append(src).append("\"");
            if (!width.isEmpty())
                iframe.append(" width=\"").append(width).append("\"");
            if (!height.isEmpty())
                iframe.append(" height=\"").append(height).append("\"");
            if (!frameborder.isEmpty())
                iframe.append(" frameborder=\"").append(frameborder).append("\"");
            iframe.append("></iframe>");

            m.appendReplacement(sb, Matcher.quoteReplacement(iframe.toString()));
        }

        m.appendTail(sb);

        // When nothing matched, the input itself is returned rather than the rebuilt buffer, which
        // would hold the same text.
        return found ? sb.toString() : html;
    }

    public static String transformIcon(String html) {
        Pattern p = Pattern.compile("\\[icon([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);

        StringBuffer sb = new StringBuffer();
        boolean found = false;

        while (m.find()) {
            found = true;

            String attrs = m.group(1).trim();

            String name = "";
            Matcher nameMatcher = Pattern.compile("name\\s*=\\s*\"([^\"]+)\"", Pattern.CASE_INSENSITIVE)
                    .matcher(attrs);
            if (nameMatcher.find())
                name = nameMatcher.group(1).trim();

            String customClass = "";
            Matcher classMatcher = Pattern.compile("class\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE)
                    .matcher(attrs);
            if (classMatcher.find())
                customClass = classMatcher.group(1).trim();

            // Example: name="star" class="big" gives <i class="fa fa-star big"></i>; without a
            // name, the class is just fa fa-. The class value may be empty, unlike name, and an
            // empty one adds nothing.
            String finalClass = "fa fa-" + name;
            if (!customClass.isEmpty())
                finalClass += " " + customClass;

            String replacement = "<i class=\"" + finalClass + "\"></i>";

            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }

        m.appendTail(sb);

        return found ? sb.toString() : html;
    }

    private static String transformCaption(String html) {
        // Only captions with a closing [/caption] are handled, and the lazy body, matched across
        // lines, ends at the first closing tag. Running before gallery, audio and video leaves
        // those shortcodes inside the caption text, where the later steps rewrite them.
        Pattern p = Pattern.compile("\\[caption([^\\]]*)\\](.*?)\\[/caption\\]",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = p.matcher(html);

        StringBuffer sb = new StringBuffer();
        boolean found = false;

        while (m.find()) {
            found = true;

            String attrs = m.group(1).trim();
            String content = m.group(2).trim();

            m.appendReplacement(sb, Matcher.quoteReplacement(handleCaption(attrs, content)));
        }

        m.appendTail(sb);
        return found ? sb.toString() : html;
    }

    private static String transformGallery(String html) {
        Pattern p = Pattern.compile("\\[gallery([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);

        StringBuffer sb = new StringBuffer();
        boolean found = false;

        while (m.find()) {
            found = true;

            String attrs = m.group(1).trim();

            m.appendReplacement(sb, Matcher.quoteReplacement(handleGallery(attrs)));
        }

        m.appendTail(sb);
        return found ? sb.toString() : html;
    }

    private static String transformAudio(String html) {
        Pattern p = Pattern.compile("\\[audio([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);

        StringBuffer sb = new StringBuffer();
        boolean found = false;

        while (m.find()) {
            found = true;

            String attrs = m.group(1).trim();

            m.appendReplacement(sb, Matcher.quoteReplacement(handleAudio(attrs)));
        }

        m.appendTail(sb);
        return found ? sb.toString() : html;
    }

    private static String transformVideo(String html) {
        Pattern p = Pattern.compile("\\[video([^\\]]*)\\]", Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(html);

        StringBuffer sb = new StringBuffer();
        boolean found = false;

        while (m.find()) {
            found = true;

            String attrs = m.group(1).trim();

            m.appendReplacement(sb, Matcher.quoteReplacement(handleVideo(attrs)));
        }

        m.appendTail(sb);
        return found ? sb.toString() : html;
    }

    private static String handleCaption(String attrs, String content) {
        String width = getAttr(attrs, "width");
        int widthInt = 0;
        try {
            widthInt = width != null ? Integer.parseInt(width.trim()) : 0;
        } catch (NumberFormatException e) {
            widthInt = 0;
        }
        // Adds 10 px to a positive width: width="300" gives style width:310px. A missing,
        // non-numeric or non-positive width yields 0 and no style attribute.
        int totalWidth = widthInt > 0 ? widthInt + 10 : 0;

        String align = getAttr(attrs, "align");
        if (align == null) {
            // An absent align leaves the class as wp-caption followed by a space.
            align = "";
        }

        String imgRegex = "(<img[^>]+>)";
        Pattern imgPattern = Pattern.compile(imgRegex, Pattern.CASE_INSENSITIVE);
        Matcher imgMatcher = imgPattern.matcher(content);

        String imgTag = "";
        String captionText = content;

        if (imgMatcher.find()) {
            imgTag = imgMatcher.group(1);
            // Only the first <img> tag is taken. String.replace removes every identical copy of
            // it, and other markup, such as a surrounding link, stays in the caption text.
            captionText = content.replace(imgTag, "").trim();
        }

        StringBuilder html = new StringBuilder();
        html.append("<div class=\"wp-caption ").append(align).append("\"");
        if (totalWidth > 0) {
            html.append(" style=\"width:").append(totalWidth).append("px\"");
        }
        html.append(">\n");
        html.append("  ").append(imgTag).append("\n");
        if (!captionText.isEmpty()) {
            html.append("  <p class=\"wp-caption-text\">").append(captionText).append("</p>\n");
        }
        html.append("</div>");

        return html.toString();
    }


    private static String handleGallery(String attrs) {
        String ids = getAttr(attrs, "ids");
        String columns = getAttr(attrs, "columns");
        if (columns == null) {
            // Without columns, the class is columns-3. Example: ids="4, 7" gives two images,
            // /media/4.jpg and /media/7.jpg, each id trimmed; without ids the div is empty.
            columns = "3";
        }

        StringBuilder html = new StringBuilder();
        html.append("<div class=\"wp-gallery columns-").append(columns).append("\">\n");

        if (ids != null) {
            for (String id : ids.split(",")) {
                html.append("  <img src=\"/media/").append(id.trim()).append(".jpg\" alt=\"\" />\n");
            }
        }

        html.append("</div>");
        return html.toString();
    }

    private static String handleAudio(String attrs) {
        String src = getAttr(attrs, "src");
        if (src == null) {
            // Without a double-quoted src, the shortcode is replaced by an empty string, which
            // removes it from the output.
            return "";
        }
        return "<audio controls src=\"" + src + "\"></audio>";
    }

    private static String handleVideo(String attrs) {
        String src = getAttr(attrs, "src");
        String width = getAttr(attrs, "width");
        String height = getAttr(attrs, "height");

        if (src == null) {
            return "";
        }

        // width and height are written only when present; src is required, as in handleAudio.
        return "<video controls " + (width != null ? "width=\"" + width + "\" " : "") +
               (height != null ? "height=\"" + height + "\" " : "") +
               "src=\"" + src + "\"></video>";
    }

    private static String getAttr(String attrs, String name) {
        // name goes into the regex unescaped, so it must be a plain word. The match is
        // case-sensitive and needs name="value" with no spaces around = and a non-empty value;
        // single-quoted, unquoted or empty values give null. The first occurrence wins.
        Pattern p = Pattern.compile(name + "=\"([^\"]+)\"");
        Matcher m = p.matcher(attrs);
        return m.find() ? m.group(1) : null;
    }
}
