/*
 * Static helpers for strings with no shared state. They read typed JSON values with defaults,
 * convert between tag lists and comma strings or JSON arrays, strip or tidy HTML, format epoch
 * seconds, extract @mentions and filter tag lists. list2string joins tags with commas, and
 * string2list splits them back, also accepting full-width commas.
 */
package com.pelredor.neo.Utils;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;

import com.pelredor.neo.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringTools {

    public static String getValueFromJson(JSONObject json, String key, String default_value) throws JSONException{
        // A missing key or a JSON null gives the default. org.json's getString turns numbers and
        // booleans into text.
        if (!json.has(key) || json.isNull(key) || json.getString(key) == null) { return default_value;}
        return json.getString(key);
    }

    public static int getValueFromJson(JSONObject json, String key, int default_value) throws JSONException{
        if (!json.has(key) || json.isNull(key)) { return default_value;}
        // A value that can't be turned into an int makes getInt throw JSONException.
        return json.getInt(key);
    }

    public static boolean getValueFromJson(JSONObject json, String key, boolean default_value) throws JSONException{
        if (!json.has(key) || json.isNull(key)) { return default_value;}
        return json.getBoolean(key);
    }

    public static JSONArray getValueFromJson(JSONObject json, String key, JSONArray default_value) throws JSONException{
        if (!json.has(key) || json.isNull(key)) { return default_value;}
        return json.getJSONArray(key);
    }

    public static JSONObject getValueFromJson(JSONObject json, String key, JSONObject default_value) throws JSONException{
        if (!json.has(key) || json.isNull(key)) { return default_value;}
        return json.getJSONObject(key);
    }

    public static String removeHtml(String htmlStr) {
        String result;
        if (htmlStr != null && htmlStr != "") {
            String regEx_html = "<[^>]+>";
            // Removes every run from "<" to the next ">". Example: " <b>hi</b> " becomes "hi".
            result = htmlStr.replaceAll(regEx_html, "").trim();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Null or empty gives "", and ["a","b"] gives "a,b". An empty first element is dropped, so
     * ["","b"] gives "b".
     */
    public static String list2string(List<String> list){
        String result;

        if (list == null) {
            result = "";
        } else {
            result = "";
            for (String s : list) {
                if (result.equals("")){
                    result = s;
                }else{
                    result += "," + s;
                }
            }
        }
        return result;
    }

    public static JSONArray list2jsonarray(List<String> list) {
        JSONArray arr = new JSONArray();
        for (String s:list) {
            arr.put(s);
        }
        return arr;
    }

    /**
     * Full-width commas count as separators, so "a，b,c" gives [a, b, c]. split drops trailing
     * empty parts, so "a,," gives [a], while ",a" keeps a leading "".
     */
    public static ArrayList<String> string2list(String s){
        ArrayList<String> r = new ArrayList<>();
        if ( !TextUtils.isEmpty(s)){
            s = s.replaceAll("，", ",");
            String[] group = s.split(",");
            for(String str: group){
                r.add(str);
            }
        }
        return r;
    }

    public static String removeBlankChars(String str){
        String result;
        if (TextUtils.isEmpty(str)){
            result = "";
        } else {
            // Removes every CR, LF, tab and space, then any other whitespace left at the start.
            result = str.replaceAll("\r|\n|\t| ", "").replaceFirst("^\\s*", "");
        }
        return result;
    }

    public static ArrayList<String> convertJarrToList(JSONArray jarr) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i=0, len=jarr.length();i<len;i++){
            list.add(jarr.getString(i));
        }
        return list;
    }

    /**
     * Uses the device's default time zone. Calendar months start at 0, hence the +1. Example: 0
     * seconds in UTC gives "1970-01-01 00:00:00". The year is not padded.
     */
    public static String secondsToTimeStr(long seconds){
        Calendar c = Calendar.getInstance(TimeZone.getDefault());
        c.setTimeInMillis(seconds*1000);
        return c.get(Calendar.YEAR) + "-"
                + String.format("%02d",(c.get(Calendar.MONTH)+1)) + "-"
                + String.format("%02d",c.get(Calendar.DAY_OF_MONTH)) + " "
                + String.format("%02d",c.get(Calendar.HOUR_OF_DAY)) + ":"
                + String.format("%02d",c.get(Calendar.MINUTE)) + ":"
                + String.format("%02d",c.get(Calendar.SECOND));

    }

    public static ArrayList<String> extractAts(String str) {
        // The trailing space allows a final mention to match. A bare "@", or one followed by fewer
        // than 2 name chars, adds nothing to the list.
        str += " ";
        ArrayList<String> ats = new ArrayList<>();
        // Captures 2 to 12 name characters after each "@". A longer name keeps only its first 12,
        // so "@abcdefghijklmnop" adds "abcdefghijkl".
        Pattern pt = Pattern.compile("@([\u4e00-\u9fa5A-Za-z0-9_]{2,12})?[\\s]*");
        Matcher m = pt.matcher(str);
        while (m.find()) {
            if (m.group(1) != null) {
                ats.add(m.group(1));
            }
        }

        return ats;
    }

    /**
     * The result follows HashMap iteration order, not input order.
     */
    public static ArrayList<String> removeDuplicateString(ArrayList<String> arr){
        ArrayList<String> result = new ArrayList<>();
        HashMap<String, Void> hm = new HashMap<>();
        Iterator<String> it;

        for (String str: arr) {
            hm.put(str, null);
        }

        Set<String> set = hm.keySet();
        if (!set.isEmpty()){
            it = set.iterator();
            while(it.hasNext()){
                result.add(it.next());
            }
        }

        return result;
    }

    public static String decodeHtmlEscapedString(String s) {
        // Compact mode is used from API 24 on, where the one-argument form is deprecated.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT).toString();
        } else {
            return Html.fromHtml(s).toString();
        }
    }

    public static ArrayList<String> removeNonsenseTags(ArrayList<String> arr) {
        ArrayList<String> new_arr = new ArrayList<>();
        for(String s : arr) {
            // Drops a tag made only of 16 or more characters from the class in the pattern.
            if (!s.matches("^[a-zA-Z-_.&0-9]{16,}$")) {
                new_arr.add(s);
            }
        }

        return new_arr;
    }

    public static ArrayList<String> removeEscapedTags(ArrayList<String> arr, Context ctx) {
        // Drops tags equal to an entry of the escaped_tags array, compared exactly and
        // case-sensitively.
        String[] escaped_tags = ctx.getResources().getStringArray(R.array.escaped_tags);
        ArrayList<String> new_arr = new ArrayList<>();

        for(String s : arr) {
            boolean add = true;
            for (String tag : escaped_tags){
                if (s.equals(tag)){
                    add = false;
                }
            }
            if (add) {
                new_arr.add(s);
            }
        }

        return new_arr;
    }

    // Remove redundant BR tags.
    public static String removeExcessiveBlank(String string) {
        if (TextUtils.isEmpty(string)) { return ""; }

        // The steps run in order. Whitespace between two <br> goes, runs of <br> become one, a
        // <br> between a closing p, div or section and an opening p, div or section goes, and a
        // <br> right after an opening div, p, h1 or section goes. Example: "<p>a</p> <br><br>
        // <p>b</p>" becomes "<p>a</p><p>b</p>".
        return string.replaceAll("(?<=<br>)\\s+(?=<br>)", "")
                .replaceAll("(<br>)+", "<br>")
                .replaceAll("(?<=</p>)\\s*<br>\\s*(?=<(p|div|section))", "")
                .replaceAll("(?<=</div>)\\s*<br>\\s*(?=<(p|div|section))", "")
                .replaceAll("(?<=</section>)\\s*<br>\\s*(?=<(p|div|section))", "")
                .replaceAll("(?<=<(div|p|h1|section)>)\\s*<br>", "")
                ;
    }

    public static String removeHtmlHead(String content) {
        if (TextUtils.isEmpty(content)) {
            return "";
        }

        // The greedy group runs from the first body open tag to the last "</body>". Content with
        // no body tags is returned unchanged.
        Pattern pattern = Pattern.compile("<body[^>]*>((.|[\\n\\r])*)<\\/body>");
        Matcher m = pattern.matcher(content);
        while (m.find()) {
            content = m.group(1);
        }

        return content;
    }
}
