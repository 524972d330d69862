/*
 * Turns WPBakery Page Builder shortcodes in imported content into Bootstrap-style HTML through
 * regex substitution. transformContent is the only public entry and runs the private transforms in
 * a fixed order, each taking the string the previous one returned: inner rows and columns, column
 * text, outer rows and columns, empty spaces, single images, then custom headings. Column widths
 * come from a fraction-to-class map repeated in both grid transforms, and heading and image
 * attributes are read with the shared _extractAttr helper. No state is kept between calls apart
 * from the logger.
 */
package as.asac.imports.web.util.wordpress.plugins;

import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.StringUtil;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * WordpressBakeryPageBuilderParser
 *
 * This class provides utility methods to convert WPBakery Page Builder (js_composer)
 * shortcodes into standard HTML structures using the Bootstrap grid system.
 *
 * It transforms WPBakery rows, columns, column texts, empty spaces, single images
 * and custom headings into equivalent HTML tags for Liferay/Bootstrap compatibility.
 *
 */
public class WordpressBakeryPageBuilderParser {
    private static Log _log = LogFactoryUtil.getLog(WordpressBakeryPageBuilderParser.class);


    /**
     * The order matters: inner rows must be converted before _transformGrid, because its row
     * pattern has no boundary after "vc_row" and would also turn "[vc_row_inner]" into a plain row
     * while leaving "[/vc_row_inner]" unmatched.
     */
    public static String transformContent (long groupId, Locale locale, String content){
    	
    	_log.debug("transformContent");
    	_log.debug(content);
    	
    	String html = content;
    	
    	html = _transformColumnInner(html);
    	
    	html = _transformColumnText(html);
    	
        // Process WPBakery grid shortcodes (vc_row / vc_column)
        html = _transformGrid(html);
        
        html = _transformEmptySpace(html);
        
        // Process Single Image shortcode
        html = _transformSingleImage(locale, html);

        // Process Custom Heading shortcode
        html = _transformCustomHeading(locale, html);
        
    	_log.debug(html);
       
        return html;
    	
    }
    
    /**
     * Converts nested rows and columns, mapping each column's width fraction to a class in the
     * same way as _transformGrid.
     */
    private static String _transformColumnInner(String html) {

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

        // ---- Rows ----
        html = html.replaceAll("\\[vc_row_inner[^\\]]*\\]", "<div class='row'>");
        html = html.replaceAll("\\[/vc_row_inner\\]", "</div>");

        // ---- Columns inner ----
        Pattern pattern = Pattern.compile("\\[vc_column_inner(?=\\s|\\]|$)[^\\]]*\\]");
        Matcher matcher = pattern.matcher(html);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String tag = matcher.group();

            Pattern widthPattern = Pattern.compile("width=\"(.*?)\"");
            Matcher wm = widthPattern.matcher(tag);

            String width = wm.find() ? wm.group(1) : null;
            // Width falls back to col-12 when the attribute is missing or its fraction is not in
            // the map, e.g. width="1/2" gives col-6 but width="2/7" gives col-12.
            String bootstrap = (width != null) ? columnMap.getOrDefault(width, "col-12") : "col-12";

            matcher.appendReplacement(sb, Matcher.quoteReplacement("<div class='" + bootstrap + "'>"));
        }
        matcher.appendTail(sb);
        html = sb.toString();

        html = html.replaceAll("\\[/vc_column_inner\\]", "</div>");

        return html;
    }
    
    /**
     * Builds one heading element per tag from its text, font_container and link attributes; a
     * heading with no text attribute still produces an empty heading element.
     */
    private static String _transformCustomHeading(Locale locale, String html) {

        Pattern pattern = Pattern.compile("\\[vc_custom_heading([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(html);

        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {

            String attrs = matcher.group(1);

            String text = _extractAttr(attrs, "text");
            if (text == null) {
            	text = "";
            }
            
            String fontContainer = _extractAttr(attrs, "font_container");
            String link = _extractAttr(attrs, "link");

            String tag = "h2"; // default

            if (fontContainer != null) {
                // Reads the element name from a font_container such as "tag:h3|text_align:left",
                // which yields h3; without a tag entry the h2 default stays.
                Pattern tagPattern = Pattern.compile("tag:([^|]+)");
                Matcher tm = tagPattern.matcher(fontContainer);
                if (tm.find()) {
                    tag = tm.group(1).trim();
                }
            }

            String headingContent = text;

            if (link != null && !link.isEmpty()) {
            	// The raw WPBakery link is decoded before use, and the same text fills both the
            	// link title and its body.
            	link = _normalizeWpBakeryLink(link);
                headingContent = "<a href=\"" + link + "\" title=\"" + LanguageUtil.format(locale, "go-to-x", headingContent) + "\">" + headingContent + "</a>";
            }
            
            String headingHtml =
                    "<" + tag + " class=\"wpb-custom-heading\">" + headingContent + "</" + tag + ">";

            matcher.appendReplacement(sb, Matcher.quoteReplacement(headingHtml));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * The image attribute value is written into src exactly as found, and a tag with no image
     * value is removed from the output entirely.
     */
    private static String _transformSingleImage(Locale locale, String html) {

        Pattern pattern = Pattern.compile("\\[vc_single_image([^\\]]*)\\]");
        Matcher matcher = pattern.matcher(html);

        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {

            String attrs = matcher.group(1);

            String imageId = _extractAttr(attrs, "image");
            String link = _extractAttr(attrs, "link");

            if (imageId == null || imageId.isEmpty()) {
                matcher.appendReplacement(sb, "");
                continue;
            }

            String imgHtml =
            		"<div class=\"wpb-single-image\">" +
            		    "<img src=\"" + imageId + "\" alt=\"" + LanguageUtil.get(locale, "image") + "\" />" +
            		"</div>";

            if (link != null && !link.isEmpty()) {
            	
                // With a link, the already wrapped image is placed inside an anchor and a second
                // wrapper div, so linked images end up with two nested wrapper divs.
                imgHtml = "<div class=\"wpb-single-image\"><a href=\"" + link + "\" title=\"" +
                		LanguageUtil.get(locale, "image") + "\">" + imgHtml + "</a></div>";
            }

            matcher.appendReplacement(sb, Matcher.quoteReplacement(imgHtml));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }
    
    /**
     * Spacer tags are dropped with nothing put in their place.
     */
    private static String _transformEmptySpace(String html) {

        Pattern pattern = Pattern.compile("\\[vc_empty_space[^\\]]*\\]");
        Matcher matcher = pattern.matcher(html);

        return matcher.replaceAll("");
    }
    
    /**
     * Wraps each column-text block's trimmed content in a div.
     */
    private static String _transformColumnText(String html) {

    	// Empty blocks are removed first as literal text, so they leave nothing behind instead of
    	// an empty wrapper.
    	html = StringUtil.replace(html, "[vc_column_text][/vc_column_text]", "");
        // Regex para config column_text y su contenido
        Pattern pattern = Pattern.compile (
            "\\[vc_column_text(?: [^\\]]*)?\\](.*?)\\[/vc_column_text\\]",
            Pattern.DOTALL
        );

        // DOTALL lets the content span several lines, and the lazy group pairs each opening tag
        // with the nearest closing tag, so nested column-text blocks would not pair correctly.
        Matcher matcher = pattern.matcher(html);
        StringBuffer sb = new StringBuffer();

        while (matcher.find()) {

            String inner = matcher.group(1).trim();

            // Construcción del bloque de salida
            String replacement =
                    "<div class='wpb-column-text'>" + inner + "</div>";

            // Reemplazar en stream
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(sb);
        return sb.toString();
    }

    /**
     * Converts outer rows and columns to divs; it must run after _transformColumnInner for the
     * reason given above transformContent.
     */
    private static String _transformGrid (String html) {
    	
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

        // ---- Rows ----
        // [vc_row ... disable_element="yes" ...] → "row hide", cualquier otro [vc_row ...] → "row"
        html = html.replaceAll("\\[vc_row[^\\]]*disable_element=\"yes\"[^\\]]*\\]", "<div class='row hide'>");
        html = html.replaceAll("\\[vc_row[^\\]]*\\]", "<div class='row'>");
        html = html.replaceAll("\\[/vc_row\\]", "</div>");

        // ---- Columns ----
        Pattern pattern = Pattern.compile("\\[vc_column(?=\\s|\\]|$)[^\\]]*\\]", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(html);

        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            String tag = matcher.group();

            Pattern widthPattern = Pattern.compile("width=\"(.*?)\"");
            Matcher wm = widthPattern.matcher(tag);

            String width = wm.find() ? wm.group(1) : null;
            String bootstrap = (width != null) ? columnMap.getOrDefault(width, "col-12") : "col-12";

            matcher.appendReplacement(sb, Matcher.quoteReplacement("<div class='" + bootstrap + "'>"));
        }
        matcher.appendTail(sb);
        html = sb.toString();

        // Closing tags are replaced separately from opening tags, so a missing or extra closing
        // tag in the input becomes an unbalanced div rather than being corrected.
        html = html.replaceAll("\\[/vc_column\\]", "</div>");

        return html;
    }

 // ============================================
    // Helper methods
    // ============================================

    private static String _extractAttr(String attrs, String name) {

        // The attribute name is inserted into the regex unescaped, and only the first quoted value
        // found is returned; the method returns null when none is present.
        Pattern p = Pattern.compile(name + "=\"(.*?)\"");
        Matcher m = p.matcher(attrs);

        if (m.find()) {
            return m.group(1);
        }

        return null;
    }

    /**
     * Returns null for null or empty input. For example, "url:%2Fabout|target:_blank" loses its
     * prefix, then everything from the first pipe, and decodes to "/about".
     */
    private static String _normalizeWpBakeryLink(String rawLink) {

        if (rawLink == null || rawLink.isEmpty()) {
            return null;
        }

        String link = rawLink;

        // Quita prefijo url:
        if (link.startsWith("url:")) {
            link = link.substring(4);
        }

        // Quita lo que sigue al primer pipe (title:, target:, rel:)
        link = link.replaceAll("\\|.*$", "");

        // Decode %3A %2F etc
        try {
            // If decoding throws, the value that was stripped but not decoded is kept.
            link = URLDecoder.decode(link, "UTF-8");
        } catch (Exception e) {
            // deja el link tal cual si falla
        }

        return link.trim();
    }

}
