package com.pelredor.neo.utils;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.util.regex.Matcher;

/**
 * The links that the user pastes or shares: finds the link in a text, and checks that its page
 * can be crawled, that is fetched as a web page with a title or some text.
 */
public class AsyncCrawl {

	/** The application context, for the network state; set before checkUrl is called. */
	public static Context ctx;

	/** checkUrl: the page can be crawled. */
	private static final int CRAWLABLE = 0;
	/** checkUrl: the text is no http(s) link. */
	private static final int NOT_A_LINK = 1;
	/** checkUrl: there is no network. */
	private static final int NO_NETWORK = 2;
	/** checkUrl: the page cannot be fetched, or it is no web page or is empty. */
	private static final int NOT_CRAWLABLE = 3;

	/**
	 * Fetches the page of a link (call it off the main thread) and tells whether it can be
	 * crawled: 0 when it is a web page with a title or text; 1 when the text is no link; 2 when
	 * there is no network; 3 when the page cannot be fetched or holds nothing.
	 */
	public static int checkUrl(String url) {
		if (url == null || !url.trim().matches("https?://\\S+"))
			return NOT_A_LINK;
		if (ctx != null) {
			ConnectivityManager cm = (ConnectivityManager) ctx
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
			if (info == null || !info.isConnected())
				return NO_NETWORK;
		}
		try {
			Connection.Response res = Jsoup.connect(url.trim().replaceAll("&amp;", "&"))
					.timeout(15000).followRedirects(true).execute();
			Document doc = res.parse();
			boolean hasText = doc.title().trim().length() > 0
					|| (doc.body() != null && doc.body().text().trim().length() > 0);
			return hasText ? CRAWLABLE : NOT_CRAWLABLE;
		} catch (Exception e) {
			// an error status, a time-out, or no html page
			e.printStackTrace();
			return NOT_CRAWLABLE;
		}
	}

	/**
	 * The first http(s) link in a text (the text may be a whole pasted paragraph), with escaped
	 * ampersands restored; "" when there is none. The activity's application context becomes
	 * ctx if none was set.
	 */
	public static String extractUrl(String text, Activity activity) {
		if (ctx == null && activity != null)
			ctx = activity.getApplicationContext();
		if (text == null)
			return "";
		Matcher m = Util.URL_PATTERN.matcher(text.replaceAll("&amp;", "&"));
		return m.find() ? m.group() : "";
	}
}
