/*
 * Loads a JSON file from the app's assets into nested beans, then answers lookups against them.
 * The beans hold overlay messages for web requests, input validation rules and one newbie entry.
 * createInfoModel must run first, because it builds message_group and every getter reads it; a
 * getter called earlier throws a NullPointerException. To find a web entry, a getter turns each
 * entry's request_id string into an int through the public fields of request_id_keeper, compares
 * it with the int it was given, and returns the cn text of the chosen message.
 */
package com.pelredor.neo.Models;

import android.content.Context;

import com.pelredor.neo.utils.Utils;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one parsed file at a time; a later createInfoModel call replaces the whole
 * group instead of merging into it.
 */
public class OverlayMessage {
    /**
     * Used only to open the assets file inside createInfoModel.
     */
    private Context context;
    /**
     * Null until createInfoModel runs; afterwards each of its parts may still be null, depending
     * on which keys the file had.
     */
    private MessageGroup message_group;
    /**
     * Read only by reflection in getRequestId, so its runtime class, not its declared type,
     * decides which field names can be resolved.
     */
    private Object request_id_keeper;

    /**
     * newbie, webs_group and inputs_validates_group each stay null when the file lacks the
     * matching key, holds JSON null there, or has an empty array; webs_group keeps the order of
     * the "web" array.
     */
    public static class MessageGroup {
        public NewbieBean newbie;
        public ArrayList<WebBean> webs_group;
        public ArrayList<InputBean> inputs_validates_group;
    }

    /**
     * Filled from the "newbie" object; layout_id defaults to 0 and mark_key to null when their
     * keys are absent.
     */
    public static class NewbieBean {
        public int layout_id;
        public String mark_key;
        /**
         * Null unless "svg_id" holds an object.
         */
        public SvgIdBean svg_id_bean;
    }

    /**
     * Both ids are read with getInt, and a missing language key leaves that id at 0.
     */
    public static class SvgIdBean {
        public int cn;
        public int en;
    }

    /**
     * One element of the "web" array; each message bean stays null unless its key holds an object,
     * which is what the getters test before reading cn.
     */
    public static class WebBean {
        public String request_id;
        public String icon_key;
        /**
         * False when the key is absent from the entry.
         */
        public boolean hide_overlay_on_success;
        public StartingMessageBean starting_message_bean;
        public LoadingMessageBean loading_message_bean;
        public SuccessMessageBean success_message_bean;
        public ErrorMessageBean error_message_bean;
        public NoMoreMessageBean no_more_message_bean;
        public EmptyMessageBean empty_message_bean;
        public DuplicateMessageBean duplicate_message_bean;
        public NoRightMessageBean no_right_message_bean;
        public NotExistMessageBean not_exist_message_bean;
        /**
         * 0 when the entry has no layout_id.
         */
        public int layout_id;
    }

    /**
     * These subclasses add no fields; they only give each message kind its own type.
     */
    public static class StartingMessageBean extends MessageBean {
    }

    public static class LoadingMessageBean extends MessageBean {
    }

    public static class SuccessMessageBean extends MessageBean {
    }

    public static class ErrorMessageBean extends MessageBean {
    }

    public static class NoMoreMessageBean extends MessageBean {
    }

    public static class DuplicateMessageBean extends MessageBean {
    }

    /**
     * Unlike the other kinds this does not extend MessageBean, so its text sits one level down in
     * message_bean and can be null on its own.
     */
    public static class EmptyMessageBean {
        public SvgIdBean svg_id_bean;
        public MessageBean message_bean;
        public int layout_id;
    }

    public static class NoRightMessageBean extends MessageBean {
    }

    public static class NotExistMessageBean extends MessageBean {
    }

    /**
     * One element of "input_validates"; getInputBeans hands these to callers as they are, and
     * nothing in this class matches regexp against input.
     */
    public static class InputBean {
        public String view_tag;
        public String regexp;
        public MessageBean message_bean;
    }

    /**
     * Only cn is returned by the getters here; en is parsed and stored but no method in this class
     * reads it.
     */
    public static class MessageBean {
        public String cn;
        public String en;
    }


    // request_id_keeper holds public int fields whose names are the request ids used in the assets file
    public OverlayMessage(Context context, Object request_id_keeper){
        this.request_id_keeper = request_id_keeper;
        this.context = context;
    }

    /**
     * Reads the file and fills a new group in the order web, input_validates, newbie. A
     * JSONException is only printed, so the group can be left partly built: if the third "web"
     * element is not an object, webs_group keeps the first two entries, and inputs_validates_group
     * and newbie stay null.
     */
    public void createInfoModel(String file_path){
        // Replaced before parsing, so a failed second call still drops the data of the first.
        message_group = new MessageGroup();
        String raw = Utils.getFromAssets(file_path, context);
        try {
            JSONObject root = new JSONObject(raw);

            // has alone is not enough, because a key set to JSON null passes has and getJSONArray
            // on it would throw.
            if (root.has("web") && !root.isNull("web")) {
                JSONArray jarr = root.getJSONArray("web");
                // An empty array leaves webs_group null rather than an empty list, which
                // findWebBean relies on to return null early.
                if (jarr.length() > 0) {
                    message_group.webs_group = new ArrayList<>();
                    // The list is attached to the group before it is filled, so entries added
                    // before a failure remain visible.
                    setWebBeans(jarr, message_group.webs_group);
                }
            }

            if (root.has("input_validates") && !root.isNull("input_validates")) {
                JSONArray jarr = root.getJSONArray("input_validates");
                // Same rule as for "web": getInputBeans returns null, not an empty list, when this
                // array is missing, null or empty.
                if (jarr.length() > 0) {
                    message_group.inputs_validates_group = new ArrayList<>();
                    setInputBeans(jarr, message_group.inputs_validates_group);
                }
            }

            // The bean is built even when every key inside is absent, so newbie is non-null
            // whenever "newbie" holds an object.
            if (root.has("newbie") && !root.isNull("newbie")){

                JSONObject json = root.getJSONObject("newbie");
                NewbieBean newbie_bean = new NewbieBean();

                if (json.has("layout_id") && !json.isNull("layout_id"))
                    newbie_bean.layout_id = json.getInt("layout_id");

                if (json.has("mark_key") && !json.isNull("mark_key"))
                    newbie_bean.mark_key = json.getString("mark_key");


                if (json.has("svg_id") && !json.isNull("svg_id")){

                    // getJSONObject throws if svg_id holds anything but an object, and that ends
                    // the whole parse with newbie unset.
                    JSONObject svg_id = json.getJSONObject("svg_id");
                    newbie_bean.svg_id_bean = new SvgIdBean();

                    if (svg_id.has("en") && !svg_id.isNull("en"))
                        newbie_bean.svg_id_bean.en = svg_id.getInt("en");

                    if (svg_id.has("cn") && !svg_id.isNull("cn"))
                        newbie_bean.svg_id_bean.cn = svg_id.getInt("cn");
                }

                // Set only after all newbie keys are read, so a failure inside "newbie" leaves
                // newbie null.
                message_group.newbie = newbie_bean;
            }


        } catch (JSONException e){
            // Callers get no signal that parsing failed; they only see missing parts as nulls or
            // empty strings later.
            e.printStackTrace();
        }
    }

    /**
     * Resolves a name from the file to its id by reflection. A missing public int field gives -1.
     * A null key also gives -1. A non-int field throws instead of returning -1.
     */
    private int getRequestId(String key){
        if (key == null) return -1;
        // getField finds public fields only, inherited ones included; a private or protected field
        // raises NoSuchFieldException and the result is -1.
        Class c = request_id_keeper.getClass();
        try {
            Field f = c.getField(key);
            // For a static field the instance argument is ignored, so public static int fields
            // resolve as well.
            return f.getInt(request_id_keeper);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * This returns null if webs_group is null, which happens when the file has no non-empty "web" array.
     * The loop does not stop early, so with duplicate ids the last matching entry wins. Each pass
     * calls getRequestId by reflection.
     */
    private WebBean findWebBean(int request_id){
        WebBean result = null;
        if (message_group.webs_group == null) return null;
        for (WebBean web_bean : message_group.webs_group){
            // Asking for -1 matches every entry whose request_id is null or names no public int
            // field, since getRequestId gives -1 for both.
            if (getRequestId(web_bean.request_id) == request_id) result = web_bean;
        }
        return result;
    }

    /**
     * When the entry and the message exist but the message had no cn key, the result is null
     * rather than an empty string; the same holds for each getter below.
     */
    public String getStaringMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        // An empty string means no entry matched, or the entry has no such message. The same holds
        // for each getter below.
        return web_bean != null && web_bean.starting_message_bean != null ? web_bean.starting_message_bean.cn : "";
    }

    public String getLoadingMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        return web_bean != null && web_bean.loading_message_bean != null ? web_bean.loading_message_bean.cn : "";
    }

    public String getSuccessMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        return web_bean != null && web_bean.success_message_bean != null ? web_bean.success_message_bean.cn : "";
    }

    public String getErrorMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        return web_bean != null && web_bean.error_message_bean != null ? web_bean.error_message_bean.cn : "";
    }

    public String getNoMoreMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        return web_bean != null && web_bean.no_more_message_bean != null ? web_bean.no_more_message_bean.cn : "";
    }

    public String getEmptyMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        // message_bean is checked too, because an empty_message object may carry only layout_id or
        // svg_id.
        return web_bean != null && web_bean.empty_message_bean != null && web_bean.empty_message_bean.message_bean != null
                ? web_bean.empty_message_bean.message_bean.cn : "";
    }

    public String getDuplicateMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        return web_bean != null && web_bean.duplicate_message_bean != null ? web_bean.duplicate_message_bean.cn : "";
    }

    public String getNotExistMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        return web_bean != null && web_bean.not_exist_message_bean != null ? web_bean.not_exist_message_bean.cn : "";
    }

    public String getNoRightMessage(int request_id){
        WebBean web_bean = findWebBean(request_id);
        return web_bean != null && web_bean.no_right_message_bean != null ? web_bean.no_right_message_bean.cn : "";
    }

    public boolean hideOverlay(int request_id){
        WebBean web_bean = findWebBean(request_id);
        // With no matching entry the answer is true, while a matching entry that omits the key
        // gives false, so the two cases behave oppositely.
        return web_bean != null ? web_bean.hide_overlay_on_success : true;
    }

    public ArrayList<InputBean> getInputBeans(){
        // Returns the stored list itself, so changes a caller makes to it show up in later calls.
        return message_group.inputs_validates_group;
    }

    /**
     * Appends one bean per element in array order; an element that is not an object throws and
     * stops the loop, leaving the earlier beans in parent.
     */
    private void setInputBeans(JSONArray jarr, ArrayList<InputBean> parent) throws JSONException {

        int len = jarr.length();

        for (int i=0; i<len; ++i) {

            JSONObject json = jarr.getJSONObject(i);

            InputBean input_bean = new InputBean();

            if (json.has("view_tag") && !json.isNull("view_tag"))
                input_bean.view_tag = json.getString("view_tag");

            if (json.has("regexp") && !json.isNull("regexp"))
                input_bean.regexp = json.getString("regexp");

            if (json.has("message") && !json.isNull("message")){

                JSONObject message = json.getJSONObject("message");
                input_bean.message_bean = new MessageBean();

                if (message.has("cn") && !message.isNull("cn"))
                    input_bean.message_bean.cn = message.getString("cn");

                if (message.has("en") && !message.isNull("en"))
                    input_bean.message_bean.en = message.getString("en");
            }

            // Added even when view_tag, regexp or message is missing, so callers may meet null in
            // any of them.
            parent.add(input_bean);
        }
    }

    /**
     * Every entry is added even without a request_id. Such an entry maps to -1 during lookups.
     */
    private void setWebBeans(JSONArray jarr, ArrayList<WebBean> parent) throws JSONException {

        int len = jarr.length();

        for (int i = 0; i < len; ++i) {

            WebBean web_bean = new WebBean();
            // A non-object element throws here, after web_bean is made but before it is added, so
            // parent keeps only the earlier entries.
            JSONObject json = jarr.getJSONObject(i);

            // On Android, getString also turns a number into text, so a request_id of 5 becomes
            // "5"; no Java field name starts with a digit, so that entry resolves to -1.
            if (json.has("request_id") && !json.isNull("request_id"))
                web_bean.request_id = json.getString("request_id");

            if (json.has("layout_id") && !json.isNull("layout_id")) {
                web_bean.layout_id = json.getInt("layout_id");
            }

            if (json.has("icon_key") && !json.isNull("icon_key"))
                web_bean.icon_key = json.getString("icon_key");

            if (json.has("hide_overlay_on_success") && !json.isNull("hide_overlay_on_success"))
                web_bean.hide_overlay_on_success = json.getBoolean("hide_overlay_on_success");

            // Each message block follows one pattern: the bean is created once its key holds an
            // object, then cn and en are copied when present, so a bean can exist with both texts
            // null.
            if (json.has("starting_message") && !json.isNull("starting_message")) {
                JSONObject starting_message = json.getJSONObject("starting_message");
                web_bean.starting_message_bean = new StartingMessageBean();
                if (starting_message.has("cn") && !starting_message.isNull("cn"))
                    web_bean.starting_message_bean.cn = starting_message.getString("cn");

                if (starting_message.has("en") && !starting_message.isNull("en"))
                    web_bean.starting_message_bean.en = starting_message.getString("en");
            }

            if (json.has("loading_message") && !json.isNull("loading_message")) {
                JSONObject loading_message = json.getJSONObject("loading_message");
                web_bean.loading_message_bean = new LoadingMessageBean();
                if (loading_message.has("cn") && !loading_message.isNull("cn"))
                    web_bean.loading_message_bean.cn = loading_message.getString("cn");

                if (loading_message.has("en") && !loading_message.isNull("en"))
                    web_bean.loading_message_bean.en = loading_message.getString("en");
            }

            if (json.has("loading_message") && !json.isNull("loading_message")) {
                JSONObject loading_message = json.getJSONObject("loading_message");
                web_bean.loading_message_bean = new LoadingMessageBean();
                if (loading_message.has("cn") && !loading_message.isNull("cn"))
                    web_bean.loading_message_bean.cn = loading_message.getString("cn");

                if (loading_message.has("en") && !loading_message.isNull("en"))
                    web_bean.loading_message_bean.en = loading_message.getString("en");
            }

            if (json.has("success_message") && !json.isNull("success_message")) {
                JSONObject success_message = json.getJSONObject("success_message");
                web_bean.success_message_bean = new SuccessMessageBean();
                if (success_message.has("cn") && !success_message.isNull("cn"))
                    web_bean.success_message_bean.cn = success_message.getString("cn");

                if (success_message.has("en") && !success_message.isNull("en"))
                    web_bean.success_message_bean.en = success_message.getString("en");
            }

            if (json.has("error_message") && !json.isNull("error_message")) {
                JSONObject error_message = json.getJSONObject("error_message");
                web_bean.error_message_bean = new ErrorMessageBean();
                if (error_message.has("cn") && !error_message.isNull("cn"))
                    web_bean.error_message_bean.cn = error_message.getString("cn");

                if (error_message.has("en") && !error_message.isNull("en"))
                    web_bean.error_message_bean.en = error_message.getString("en");
            }

            if (json.has("no_more_message") && !json.isNull("no_more_message")) {
                JSONObject no_more_message = json.getJSONObject("no_more_message");
                web_bean.no_more_message_bean = new NoMoreMessageBean();
                if (no_more_message.has("cn") && !no_more_message.isNull("cn"))
                    web_bean.no_more_message_bean.cn = no_more_message.getString("cn");

                if (no_more_message.has("en") && !no_more_message.isNull("en"))
                    web_bean.no_more_message_bean.en = no_more_message.getString("en");
            }

            // layout_id, message and svg_id are read independently, and any subset of them may be
            // present.
            if (json.has("empty_message") && !json.isNull("empty_message")) {
                JSONObject empty_message = json.getJSONObject("empty_message");
                web_bean.empty_message_bean = new EmptyMessageBean();

                if (empty_message.has("layout_id") && !empty_message.isNull("layout_id"))
                    web_bean.empty_message_bean.layout_id = empty_message.getInt("layout_id");

                if (empty_message.has("message") && !empty_message.isNull("message")){
                    JSONObject message = empty_message.getJSONObject("message");
                    web_bean.empty_message_bean.message_bean = new MessageBean();
                    if (message.has("cn") && !message.isNull("cn"))
                        web_bean.empty_message_bean.message_bean.cn = message.getString("cn");

                    if (message.has("en") && !message.isNull("en"))
                        web_bean.empty_message_bean.message_bean.en = message.getString("en");
                }

                if (empty_message.has("svg_id") && !empty_message.isNull("svg_id")){
                    JSONObject svg_id = empty_message.getJSONObject("svg_id");
                    web_bean.empty_message_bean.svg_id_bean = new SvgIdBean();
                    if (svg_id.has("cn") && !svg_id.isNull("cn"))
                        web_bean.empty_message_bean.svg_id_bean.cn = svg_id.getInt("cn");

                    if (svg_id.has("en") && !svg_id.isNull("en"))
                        web_bean.empty_message_bean.svg_id_bean.en = svg_id.getInt("en");
                }
            }

            if (json.has("duplicate_message") && !json.isNull("duplicate_message")) {
                JSONObject duplicate_message = json.getJSONObject("duplicate_message");
                web_bean.duplicate_message_bean = new DuplicateMessageBean();
                if (duplicate_message.has("cn") && !duplicate_message.isNull("cn"))
                    web_bean.duplicate_message_bean.cn = duplicate_message.getString("cn");

                if (duplicate_message.has("en") && !duplicate_message.isNull("en"))
                    web_bean.duplicate_message_bean.en = duplicate_message.getString("en");
            }

            if (json.has("no_right_message") && !json.isNull("no_right_message")) {
                JSONObject no_right_message = json.getJSONObject("no_right_message");
                web_bean.no_right_message_bean = new NoRightMessageBean();
                if (no_right_message.has("cn") && !no_right_message.isNull("cn"))
                    web_bean.no_right_message_bean.cn = no_right_message.getString("cn");

                if (no_right_message.has("en") && !no_right_message.isNull("en"))
                    web_bean.no_right_message_bean.en = no_right_message.getString("en");
            }

            if (json.has("not_exist_message") && !json.isNull("not_exist_message")) {
                JSONObject not_exist_message = json.getJSONObject("not_exist_message");
                web_bean.not_exist_message_bean = new NotExistMessageBean();
                if (not_exist_message.has("cn") && !not_exist_message.isNull("cn"))
                    web_bean.not_exist_message_bean.cn = not_exist_message.getString("cn");

                if (not_exist_message.has("en") && !not_exist_message.isNull("en"))
                    web_bean.not_exist_message_bean.en = not_exist_message.getString("en");
            }

            parent.add(web_bean);
        }
    }
}
