package com.pelredor.neo.Views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The rich-text editor of the dblog screens: a WebView showing assets/editor/rich_editor.html,
 * a contenteditable block whose commands (document.execCommand) are called through RE.* in the
 * page. Commands given before the page has loaded wait and run, in order, once it has; then
 * AfterWebInitialLoadListener.onWebInitialLoad is called. The page reports every change of the
 * content through a JavaScript interface, so getHtml answers at once with the latest content (or
 * with what setHtml set, until the page has reported). An empty editor gives "".
 */
@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
public class RichEditor extends WebView {

    private static final String EDITOR_URL = "file:///android_asset/editor/rich_editor.html";
    private static final String BRIDGE_NAME = "RichEditorBridge";

    private boolean is_ready;
    private List<String> pending_scripts;
    private volatile String contents = "";
    private Handler main_handler;
    private OnTextChangeListener on_text_change_listener;
    private AfterWebInitialLoadListener after_web_initial_load_listener;

    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        pending_scripts = new ArrayList<>();
        main_handler = new Handler(Looper.getMainLooper());
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        // Inserted local images are file:// URLs.
        getSettings().setAllowFileAccess(true);
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        setWebChromeClient(new WebChromeClient());
        setWebViewClient(new EditorWebViewClient());
        loadUrl(EDITOR_URL);
    }

    public interface OnTextChangeListener {
        void onTextChange(String text);
    }

    public interface AfterWebInitialLoadListener {
        void onWebInitialLoad();
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.on_text_change_listener = listener;
    }

    public void setOnWebInitialLoadListener(AfterWebInitialLoadListener listener) {
        this.after_web_initial_load_listener = listener;
    }

    public void setHtml(String html) {
        contents = html == null ? "" : html;
        exec("RE.setHtml(" + quote(contents) + ");");
    }

    public String getHtml() {
        return contents;
    }

    public void setPlaceholder(String placeholder) {
        exec("RE.setPlaceholder(" + quote(placeholder) + ");");
    }

    /**
     * The least height of the editing area, in CSS pixels of the page.
     */
    public void setEditorHeight(int px) {
        exec("RE.setHeight('" + px + "px');");
    }

    public void setEditorFontSize(int px) {
        exec("RE.setFontSize('" + px + "px');");
    }

    public void setEditorFontColor(int color) {
        exec("RE.setFontColor('" + cssColor(color) + "');");
    }

    /**
     * The padding goes to the page, around the text: a WebView draws its page over its own
     * padding.
     */
    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        if (pending_scripts == null) {
            // Called while the WebView itself is being built.
            super.setPadding(left, top, right, bottom);
            return;
        }
        exec("RE.setPadding('" + left + "px','" + top + "px','" + right + "px','" + bottom + "px');");
    }

    public void setTextColor(int color) {
        exec("RE.setTextColor('" + cssColor(color) + "');");
    }

    public void setTextBackgroundColor(int color) {
        exec("RE.setTextBackgroundColor('" + cssColor(color) + "');");
    }

    public void setBold() {
        exec("RE.exec('bold');");
    }

    public void setItalic() {
        exec("RE.exec('italic');");
    }

    public void setUnderline() {
        exec("RE.exec('underline');");
    }

    /**
     * Makes the current line a heading h1..h6; the same level again makes it a plain line.
     */
    public void setHeading(int heading) {
        exec("RE.setHeading(" + heading + ");");
    }

    public void setBullets() {
        exec("RE.exec('insertUnorderedList');");
    }

    public void setNumbers() {
        exec("RE.exec('insertOrderedList');");
    }

    /**
     * Makes the current line a quotation; again makes it a plain line.
     */
    public void setBlockquote() {
        exec("RE.setBlockquote();");
    }

    /**
     * Inserts an image at the caret. A local path ("/storage/...") becomes a "file://" URL, the
     * form in which the upload code finds the local images of a dblog.
     */
    public void insertImage(String url, String alt) {
        if (url == null) return;
        String src = url.startsWith("/") ? "file://" + url : url;
        exec("RE.insertImage(" + quote(src) + "," + quote(alt) + ");");
    }

    /**
     * Inserts a dotted separator line at the caret.
     */
    public void insertDotLine() {
        exec("RE.insertDotLine();");
    }

    /**
     * Takes the focus out of the editing area (the caret position is kept for the next command).
     */
    public void clearFocusEditor() {
        exec("RE.blur();");
    }

    private void exec(String script) {
        if (is_ready) {
            run(script);
        } else {
            pending_scripts.add(script);
        }
    }

    private void run(String script) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            evaluateJavascript(script, null);
        } else {
            loadUrl("javascript:" + script);
        }
    }

    /**
     * A colour as CSS: "transparent", "#RRGGBB" or rgba(...).
     */
    private static String cssColor(int color) {
        int alpha = Color.alpha(color);
        if (alpha == 0) {
            return "transparent";
        }
        if (alpha == 255) {
            return String.format(Locale.US, "#%06X", 0xFFFFFF & color);
        }
        return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)",
                Color.red(color), Color.green(color), Color.blue(color), alpha / 255f);
    }

    /**
     * A JavaScript string literal holding s ("" for null).
     */
    private static String quote(String s) {
        if (s == null) return "\"\"";
        StringBuilder sb = new StringBuilder(s.length() + 16);
        sb.append('"');
        for (int i = 0, len = s.length(); i < len; i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                        sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        sb.append('"');
        return sb.toString();
    }

    private class EditorWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A tap on a link inside the text must not take the editor away from its page.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (is_ready) return;
            is_ready = true;
            for (String script : pending_scripts) {
                run(script);
            }
            pending_scripts.clear();
            if (after_web_initial_load_listener != null) {
                after_web_initial_load_listener.onWebInitialLoad();
            }
        }
    }

    /**
     * Called by the page on the WebView's JavaScript thread.
     */
    private class Bridge {
        @JavascriptInterface
        public void onTextChange(final String html) {
            contents = html == null ? "" : html;
            main_handler.post(new Runnable() {
                @Override
                public void run() {
                    if (on_text_change_listener != null) {
                        on_text_change_listener.onTextChange(html);
                    }
                }
            });
        }
    }
}
