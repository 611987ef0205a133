package com.pelredor.neo.utils;

import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.pelredor.neo.activity.ConversationActivity;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Mentions ("@nick") in text: a nick is 2 to 12 letters, digits, "_" or Chinese characters, as
 * Str.validateNickName allows.
 */
public class At {

	private static final Pattern AT = Pattern.compile("@(" + Str.NICK + ")");

	/**
	 * Shows text (HTML) in tv with each "@nick" a link; a tap sends handler a message with what
	 * ConversationActivity.VISIT_PERSON and obj the "@nick" text.
	 */
	public static void addLinkToTextView(TextView tv, String text, final Handler handler) {
		SpannableString s = new SpannableString(Html.fromHtml(text == null ? "" : text));
		Matcher m = AT.matcher(s);
		while (m.find()) {
			final String at = m.group();
			s.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					handler.sendMessage(handler.obtainMessage(ConversationActivity.VISIT_PERSON, at));
				}
			}, m.start(), m.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(s);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * The nicks mentioned in s, each once, joined with "," (without "@"); "" when there is none,
	 * returned as the literal "" because ReplyActivity tests it with != "".
	 */
	public static String getAtUsers(String s) {
		ArrayList<String> nicks = new ArrayList<String>();
		if (s != null) {
			Matcher m = AT.matcher(s);
			while (m.find()) {
				if (!nicks.contains(m.group(1)))
					nicks.add(m.group(1));
			}
		}
		if (nicks.isEmpty())
			return "";
		StringBuilder sb = new StringBuilder();
		for (String nick : nicks) {
			if (sb.length() > 0)
				sb.append(",");
			sb.append(nick);
		}
		return sb.toString();
	}
}
