/*
 * Cleans post HTML before upload. It parses the HTML with jsoup, drops input, script, textarea and
 * link elements, removes event-handler and script-URL attributes, and returns the whole document
 * as HTML.
 */
package com.pelredor.neo.Utils;

import android.text.TextUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HtmlSanitizer {
    private static HtmlSanitizer html_sanitizer;

    public HtmlSanitizer(){
        init();
    }

    private void init(){}

    public String sanitize(String html){
        // Null or empty input yields an empty string rather than an empty document.
        if(TextUtils.isEmpty(html))
            return "";
        Document document = Jsoup.parse(html);

        Elements inputs = document.select("input");
        inputs.remove();

        Elements scripts = document.select("script");
        Elements textareas = document.select("textarea");
        Elements links = document.select("link");
        scripts.remove();
        textareas.remove();
        links.remove();

        removeScriptAttributes(document);

        return document.html();
    }

    private void removeScriptAttributes(Document document){
        for (Element element : document.getAllElements()) {
            List<String> keys = new ArrayList<String>();
            for (Attribute attribute : element.attributes()) {
                String key = attribute.getKey().toLowerCase(Locale.ROOT);
                // Values lose all control characters and spaces before the check, so " Java
                // Script:x" still counts as javascript:x.
                String value = attribute.getValue() == null ? "" : attribute.getValue().replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
                if (key.startsWith("on") || value.startsWith("javascript:") || value.startsWith("vbscript:"))
                    keys.add(attribute.getKey());
            }
            // Keys are removed after the scan rather than while the attributes are being iterated.
            for (String key : keys)
                element.removeAttr(key);
        }
    }

    /**
     * Created on the first call and then shared.
     */
    public static HtmlSanitizer getInstance(){
        if(html_sanitizer == null)
            html_sanitizer = new HtmlSanitizer();
        return html_sanitizer;
    }

}
