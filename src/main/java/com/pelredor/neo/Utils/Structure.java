/*
 * Parses text marked with runs of "!" into a JSON tree, where a run of n marks opens a heading at
 * depth n. Its children are the deeper headings up to the next heading at that depth.
 * structurelizeData normalises the text, resets the static state and calls findNext, which
 * recurses one level per call and slices the shared oriStr by absolute offsets. getFirstLevel
 * reads the static result of the last parse, so it must follow structurelizeData. The remaining
 * methods are standalone string and date helpers.
 */
package com.pelredor.neo.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Structure {

    private static final String MARKER = "\n";
    /**
     * Holds the normalised input of the latest parse; every node's "start" is an offset into this
     * string.
     */
    private static String oriStr;
    private static JSONArray resultArr = new JSONArray();
    private static JSONObject resultjson = new JSONObject();
    public static final int[] decoColors = {0xFF4E7082, 0xFF466150, 0xFF735D54, 0xFF1C421D};

    public static JSONObject structurelizeData(String str) {
        oriStr = initData(str);
        oriStr += MARKER;
        resultjson = new JSONObject();
        resultArr = new JSONArray();
        try {
            resultjson.put("start", 0);
            resultjson.put("name", "");
            //child existed as another jsonarray
            resultjson.put("child", resultArr);
            findNext(oriStr, 1, resultjson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultjson;
    }

    public static String initData(String str) {
        // Full-width exclamation marks become ASCII ones first.
        String str1 = str.trim().replaceAll("！", "!");
        if (str1.indexOf(MARKER) == -1) {
            //single-line text: put every "!" marker on its own line
            str1 = str1.replaceAll("(?<!!)!", MARKER + "!");
        }

        return str1;
    }

    private static void findNext(String str, int level, JSONObject jo) throws JSONException {
        JSONArray parent = jo.getJSONArray("child");

        // Matches exactly level marks not preceded by another mark, then text up to a newline, so
        // deeper runs are skipped; the match, marks included, becomes the node name.
        String rex = "(?<!!)(!{" + level + "})[^!]+(?=\n)";
        Pattern ptn = Pattern.compile(rex);
        //some time users may type unexpected "!" at end of string.
        if (str.substring(str.length() -1).equals("!")) {
            str += getEndStr(level);
        }
        Matcher m = ptn.matcher(str);
        JSONObject json;
        int pos;
        int parentstart = jo.getInt("start");
        while(m.find()) {
            String findStr = m.group();
            json = new JSONObject();
            json.put("name", findStr);
            // Adding the parent's start turns the slice-relative end into an absolute offset in
            // oriStr: for "\n!a\n!!b\n!c\n" the root finds "!a" at 3 and "!c" at 10.
            pos = parentstart + m.end();
            json.put("start", "" + pos);
            parent.put(json);
        }

        int len = parent.length();
        for (int i = 0; i < len; i++) {
            json = parent.getJSONObject(i);

            int start = json.getInt("start");
            int end = str.length() + parentstart;
            if (i != len - 1) {
                // A child's text ends where the next sibling's name begins: for "!a" that is 10
                // minus 2, so it recurses on offsets 3 to 8, "\n!!b\n", and finds "!!b" at 7.
                end = parent.getJSONObject(i + 1).getInt("start") - parent.getJSONObject(i + 1).getString("name").length();
            }

            if (end > oriStr.length()) {
                end = oriStr.length();
            }

            String betweenStr = oriStr.substring(start, end);
            json.put("child", new JSONArray());
            findNext(betweenStr, level + 1, json);
        }
    }

    //Ending string is needed for parsing the last element in string.
    private static String getEndStr(int level) {
        String str = MARKER;
        for (int i = 0; i < level; i++) {
            str += "!";
        }
        return str;
    }

    public static String getFirstLevel() throws JSONException {
        // Names keep their leading marks, so the example above yields "!a,!c".
        int len = resultArr.length();
        String result = "";
        for (int i = 0; i < len; i++) {
            if (i == 0) {
                result = resultArr.getJSONObject(i).getString("name");
            } else {
                result += "," + resultArr.getJSONObject(i).getString("name");
            }
        }
        return result;
    }

    public static String genDateStr() {
        // The kk pattern gives hours 1 to 24, so midnight prints as 24.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
        return sdf.format(new Date());
    }

    //returns the input unchanged
    public static String removeAnnotation(String str) {
        return str;
    }


    public static String wrapString(String str, int count) {
        if (count == 0 || str.length() <= count) {
            return str;
        } else {
            // The chunk count is rounded up, so 6 chars at count 3 give "abc\ndef".
            int len = (str.length() + count - 1) / count;
            String [] temp = new String[len];
            for (int i = 0; i < len; i++) {
                int end = count * (i + 1);
                if (end > str.length()) {
                    end = str.length();
                }
                temp[i] = str.substring(i * count, end);
            }
            str = "";
            for (int j = 0; j < len; j++) {
                if (j != 0) {
                    str += "\n" + temp[j];
                } else {
                    str = temp[j];
                }
            }
            return str;
        }
    }

}
