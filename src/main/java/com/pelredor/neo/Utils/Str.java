package com.pelredor.neo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * String helpers of the older screens: input checks, HTML clean-up and markup, and display
 * formats.
 */
public class Str {

	/** Letters, digits, "_" and Chinese characters, 2 to 12 of them: what an "@nick" can name. */
	static final String NICK = "[\u4e00-\u9fa5A-Za-z0-9_]{2,12}";
	private static final Pattern URL = Pattern.compile("(https?|ftp)://[A-Za-z0-9\\-._~:/?#\\[\\]@!$&'()*+,;=%]+");

	public static boolean validateEmail(String s) {
		return s != null && s.matches("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
	}

	/** 6 to 16 characters without blanks. */
	public static boolean validatePw(String s) {
		return s != null && s.matches("\\S{6,16}");
	}

	public static boolean validateNickName(String s) {
		return s != null && s.matches(NICK);
	}

	/** An 11-digit mobile number starting with 1. */
	public static boolean validateMobile(String s) {
		return s != null && s.matches("1\\d{10}");
	}

	/** A sign-in name that is not an e-mail address: a mobile number or a nickname. */
	public static boolean validateAccount(String s) {
		return validateMobile(s) || validateNickName(s);
	}

	/** The MD5 digest of s as 32 lower-case hex digits. */
	public static String makeMD5(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | java.io.UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}

	/** The text of an HTML string: tags dropped, the common entities decoded. */
	public static String removeHtml(String s) {
		if (s == null)
			return "";
		return s.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&#160;", " ").replace("&lt;", "<")
				.replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'")
				.replace("&amp;", "&");
	}

	/** s with the characters that HTML gives a meaning to written as entities. */
	public static String escapeChar(String s) {
		return s == null ? "" : TextUtils.htmlEncode(s);
	}

	/** s with each web address made a link: "see http://a.b" gives "see <a href=...>http://a.b</a>". */
	public static String convert2link(String s) {
		if (s == null)
			return "";
		Matcher m = URL.matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String url = m.group();
			m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + url + "\">" + url + "</a>"));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** A count in short form: 999 stays, 1234 gives "1.2k", 15000 "15k", 2300000 "2.3m". */
	public static String shrinkSum(String sum) {
		long n;
		try {
			n = Long.parseLong(sum.trim());
		} catch (Exception e) {
			return sum;
		}
		if (n < 1000)
			return String.valueOf(n);
		if (n < 1000000)
			return shortNumber(n / 100) + "k";
		return shortNumber(n / 100000) + "m";
	}

	/** tenths as a number with one decimal, the decimal dropped at 10 and above or when 0. */
	private static String shortNumber(long tenths) {
		if (tenths >= 100 || tenths % 10 == 0)
			return String.valueOf(tenths / 10);
		return (tenths / 10) + "." + (tenths % 10);
	}

	/** The index of the n-th (from 1) occurrence of sub in s, or -1. */
	public static int getCharacterPosition(String s, String sub, int n) {
		int index = -1;
		for (int i = 0; i < n; i++) {
			index = s.indexOf(sub, index + 1);
			if (index == -1)
				return -1;
		}
		return index;
	}

	/** The items of an array joined with ",": ["a","b"] gives "a,b". */
	public static String jsonarry2str(JSONArray arr) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arr.length(); i++) {
			if (i > 0)
				sb.append(",");
			sb.append(arr.optString(i));
		}
		return sb.toString();
	}

	/** Marks the words (comma-separated) in an HTML string in the reason colour. */
	public static String emWords(String s, String words, Context ctx) {
		return markWords(s, words, ctx, null);
	}

	/** Marks the words (comma-separated) in the reason colour on a background (hex "rrggbb"). */
	public static String emWords(String s, String words, Context ctx, String bgColor) {
		return markWords(s, words, ctx, bgColor);
	}

	private static String markWords(String s, String words, Context ctx, String bgColor) {
		if (s == null || words == null)
			return s;
		List<String> list = new ArrayList<String>();
		for (String w : Util.str2Arr(words))
			list.add(Pattern.quote(w));
		if (list.isEmpty())
			return s;
		// Longer words first, so that "ab" wins over "a" where both match.
		Collections.sort(list, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
		StringBuilder alt = new StringBuilder();
		for (String w : list) {
			if (alt.length() > 0)
				alt.append("|");
			alt.append(w);
		}
		String color = String.format("#%06X", ctx.getResources().getColor(R.color.rsnColor) & 0xFFFFFF);
		String open = "<font color=\"" + color + "\">"
				+ (bgColor == null ? "" : "<span style=\"background-color:#" + bgColor + "\">") + "<b>";
		String close = "</b>" + (bgColor == null ? "" : "</span>") + "</font>";
		// Tags are matched first and kept as they are, so only the text is marked.
		Matcher m = Pattern.compile("(<[^>]*>)|(" + alt + ")", Pattern.CASE_INSENSITIVE).matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String r = m.group(1) != null ? m.group(1) : open + m.group(2) + close;
			m.appendReplacement(sb, Matcher.quoteReplacement(r));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * The distance from the user's position (key_user_latlng, "lat,lng") to lat/lng, as "850 m"
	 * or "3.2 km"; "" when either position is unknown.
	 */
	public static String calDist(Context ctx, String lat, String lng) {
		AppContext app = (AppContext) ctx.getApplicationContext();
		String[] mine = app.getSpString(R.string.key_user_latlng).split(",");
		double lat1, lng1, lat2, lng2;
		try {
			lat1 = Double.parseDouble(mine[0]);
			lng1 = Double.parseDouble(mine[1]);
			lat2 = Double.parseDouble(lat);
			lng2 = Double.parseDouble(lng);
		} catch (Exception e) {
			return "";
		}
		if (lat1 == -1 || lng1 == -1 || lat2 == -1 || lng2 == -1)
			return "";
		double r = 6371000;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		double meters = 2 * r * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		if (meters < 1000)
			return ctx.getString(R.string.str_dist_m, (int) Math.round(meters));
		return ctx.getString(R.string.str_dist_km, meters / 1000);
	}
}
