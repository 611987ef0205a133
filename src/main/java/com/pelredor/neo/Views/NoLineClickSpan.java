package com.pelredor.neo.Views;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A clickable span drawn without the link underline. A click hands the word that the span was
 * built with to the listener. The newer screens listen through OnTextClicked, the older ones
 * (which spelled the class com.pelredor.neo.view.NoLineClickSpan) through Callback.
 * The TextView holding the span needs LinkMovementMethod for clicks to arrive.
 */
public class NoLineClickSpan extends ClickableSpan {

    private String text;
    private OnTextClicked on_text_clicked;
    private Callback callback;

    public NoLineClickSpan(String text, OnTextClicked on_text_clicked) {
        this.text = text;
        this.on_text_clicked = on_text_clicked;
    }

    public NoLineClickSpan(String text, Callback callback) {
        this.text = text;
        this.callback = callback;
    }

    public interface OnTextClicked {
        void onTextClicked(String s);
    }

    public interface Callback {
        void GetClickedWord(String s);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // Keeps the link colour of the text view, only the underline is dropped.
        ds.setColor(ds.linkColor);
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        if (on_text_clicked != null) {
            on_text_clicked.onTextClicked(text);
        }
        if (callback != null) {
            callback.GetClickedWord(text);
        }
    }
}
