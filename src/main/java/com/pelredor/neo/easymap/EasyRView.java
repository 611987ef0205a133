package com.pelredor.neo.easymap;

/**
 * The radiation map view of the easy map. Only its text wrapping is here so far, which TreeView
 * shares; the view itself (FragmentRadiationMap's EasyRView) is not written yet.
 */
public class EasyRView {

	/**
	 * Breaks a node's text into lines of at most maxCharInLine characters, joined by "\n"; a
	 * maxCharInLine below 1 leaves the text on one line.
	 */
	public static String wrapNodeStr(String str, int maxCharInLine) {
		if (str == null || maxCharInLine < 1 || str.length() <= maxCharInLine)
			return str;
		StringBuilder sb = new StringBuilder(str.length() + str.length() / maxCharInLine);
		for (int i = 0; i < str.length(); i += maxCharInLine) {
			if (i > 0)
				sb.append('\n');
			sb.append(str, i, Math.min(str.length(), i + maxCharInLine));
		}
		return sb.toString();
	}
}
