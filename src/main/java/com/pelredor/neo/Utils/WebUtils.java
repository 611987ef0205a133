/*
 * Sends the app's HTTP requests through OkHttp, turns server replies into plain strings or fixed
 * error keys, and builds URLs for files kept in Qiniu storage spaces. wrapRequest adds a base URL
 * chosen by the API kind, adds headers and the session cookie, then hands off to get, post, put,
 * delete or uploadFileToQiniu. Each of these either enqueues the call with an okhttp3 callback or
 * runs it blocking through touchSyncResponse. Both paths pass the body to analysicResponse, which
 * posts tips and new-message notices to a main-looper Handler that shows tips through App and
 * builds notifications in setNotification.
 */
package com.pelredor.neo.Utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.pelredor.neo.App;
import com.pelredor.neo.BrainsActivity;
import com.pelredor.neo.MessagesActivity;
import com.pelredor.neo.R;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSink;
import okio.GzipSink;
import okio.Okio;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebUtils {


    /**
     * Shared instance handed out by getInstance; it is created on the first call and kept from
     * then on.
     */
    private static WebUtils web_util;

    /**
     * Created lazily on the first setNotification call and reused for every later notification.
     */
    private NotificationManagerCompat notification_manager;
    /**
     * Used as the PendingIntent request code and raised after each notification, so every
     * notification gets its own PendingIntent with its own extras.
     */
    private int notification_counter = 0;

    /**
     * Storage space selectors accepted by get_qiniu_url and get_qiniu_url_prefix; any other value
     * makes both return null.
     */
    public static final int QINIU_AVATARS = 0;
    public static final int QINUIU_INLINE_PICTURES = 1;
    public static final int QINIU_DBLOGS_COVER_PICTURES = 2;
    public static final int QINIU_ARTICLES_COVER_PICTURES = 3;
    public static final int QINIU_DBLOGS = 4;
    public static final int QINIU_ARTICLES_CONTENT = 5;

    //以下是对应什么格式的数据返回来是包装成的如下字符串
    public static final String KEY_ERROR_HAS_BEEN_NOTIFIED = "SERVER_ERROR";
    /**
     * Like KEY_ERROR_HAS_BEEN_NOTIFIED, these strings are returned by analysicResponse in place of
     * data. Callers compare the response against them to tell failures apart from real content.
     */
    public static final String KEY_ERROR_DUPLICATE = "ERROR_DUPLICATE";
    public static final String KEY_ERROR_NOT_EXIST = "ERROR_NOT_EXIST";
    public static final String KEY_EMAIL_HAS_BINDED_BEFORE = "KEY_EMAIL_HAS_BINDED_BEFORE";
    public static final String KEY_ERROR_NO_RIGHT = "ERROR_NO_RIGHT";
    public static final String KEY_JSON_ERROR = "KEY_JSON_ERROR";
    public static final  String KEY_NO_DATA_NODE = "KEY_NO_DATA_NODE";
    public static final String KEY_DATA_IS_NULL= "KEY_DATA_IS_NULL";

    /**
     * Value of the "refresh mode" key.
     */
    public static final String KEY_REFRESH = "refresh mode";


    /**
     * Base URLs of the storage spaces; the resource id is appended directly, so each one ends with
     * a slash.
     */
    private static final String KEY_QINIU_DBLOGS = "http://dblogs.example/";
    private static final String KEY_QINIU_DBLOGS_COVER_PICTURES = "http://cover-images.example/";
    private static final String KEY_QINUIU_DBLOGS_INLINE_PICTURES = "http://inline-pictures.example/";
    private static final String KEY_QINIU_ARTICLES_CONTENT = "http://articles.example/";
    private static final String KEY_QINIU_ARTICLES_COVER_PICTURES = "http://article-covers.example/";
    private static final String KEY_QINU_AVATAR = "http://avatar.example/";

    //显示提示信息
    private static final int MAKE_TIP = 738;

    //新消息
    public static final int NEW_MESSAGE = 221;

    private Context ctx;
    private Handler handler;

    /**
     * NET_WIFI and NET_MOBILE match ConnectivityManager.TYPE_WIFI (1) and TYPE_MOBILE (0), so they
     * can be compared with CONNETION.
     */
    public static int NET_NO_NETWORK = -1;
    public static int NET_WIFI = 1;
    public static int NET_MOBILE = 0;
    /**
     * Holds the type of the last network that isNetworkAvailable found available; it keeps its old
     * value when no network is active.
     */
    public static int CONNETION;

    /**
     * Base URLs put in front of the relative url in Request_params, chosen by its api value in
     * wrapRequest.
     */
    public static String RAPI = "http://rapi.example/";
    public static String MIND_API = "http://mindapi.example/";
    public static String QINIU_API = "http://upload.qiniu.com/";

    public final static MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Replaced on every wrapRequest call and used by the async branches of get, post, put, delete
     * and uploadFileToQiniu, so those must run only after wrapRequest has set it.
     */
    private OkHttpClient client;

    /**
     * Collected data for one notification kind: literal is the JSON key, persons holds at most the
     * first three names, count is the full number of names, and content is the formatted text.
     */
    private static class Message {
        public String literal;
        public ArrayList<String> persons;
        public int count;
        public String content;
    }

    public WebUtils(Context context) {
        ctx = context;
        final App app = (App)ctx.getApplicationContext();
        // The handler is bound to the main looper so tips and notifications posted from OkHttp's
        // background callback threads are shown on the UI thread.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case NEW_MESSAGE:
                        JSONObject jsonObject = (JSONObject)msg.obj;
                        setNotification(jsonObject);
                        break;
                    case MAKE_TIP:
                        // A tip with no obj uses the string resource id in arg1; otherwise the
                        // text of obj is shown, as for server messages in the default branch of
                        // analysicResponse.
                        if (msg.obj == null) {
                            int string_id = msg.arg1;
                            app.Tip(string_id);
                        } else {
                            app.Tip(msg.obj.toString());
                        }
                    default:
                        break;
                }
            }
        };
    }

    /**
     * Builds a new client with a 3 s connect timeout and 10 s read and write timeouts. It retries
     * failed responses up to twice, and gzips request bodies only when gzip_request is true, which
     * wrapRequest asks for only for the "rapi" API.
     */
    private static OkHttpClient getOkHttpClient(boolean gzip_request) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(3, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .addInterceptor(new RetryIntercepter(2));
        if (gzip_request) {
            builder.addInterceptor(new GzipRequestInterceptor());
        }
        OkHttpClient okHttpClient = builder.build();

        return okHttpClient;
    }

    /**
     * Turns a "notify" object into at most one notification. At, comment and forward messages are
     * merged into one, private messages are shown only when those three are absent, and new
     * followers only when all four are absent.
     */
    private void setNotification(JSONObject jsonObject) {
        final App app = (App)ctx.getApplicationContext();
        Intent intent;

        if (notification_manager == null) {
            notification_manager = NotificationManagerCompat.from(ctx);
        }
        int i, l, m, n;

        Message messages[] = new Message[5];
        // literals, content_resouces_ids and the messages slots share the same index order, so
        // indexes 0 to 2 are the dblog kinds, 3 is private messages and 4 is followers.
        String literals[] = {"ated_by", "commented_by", "forwarded_by", "private_msg_from", "followed_by"};
        int[] content_resouces_ids = {R.string.notification_content_dblogs_at,
                R.string.notification_content_dblogs_comment, R.string.notification_content_dblogs_forward,
                R.string.notification_private_msg, R.string.notification_follow_msg};

        /**
         * ated_by, commented_by, forwarded_by, private_msg_from, followed_by
         */
        try {
            // Every slot gets a Message before its key is read. A JSONException part way through
            // leaves the later slots null, which is why the checks below test for null.
            for (l = messages.length, m = 0; m < l; ++m) {
                messages[m] = new Message();
                messages[m].literal = literals[m];
                if (jsonObject.has(messages[m].literal) && ! jsonObject.isNull(messages[m].literal)) {
                    JSONArray jarr = jsonObject.getJSONArray(messages[m].literal);
                    messages[m].persons = new ArrayList<String>();
                    // Example: "commented_by" holding five names keeps the first three in persons
                    // and sets count to 5. Since 5 >= 3, the etc_persons text formatted with 5 is
                    // appended, and the whole string fills the comment resource.
                    for (i = 0, messages[m].count = jarr.length(), n = messages[m].count; i < n; ++i) {
                        if (i < 3) messages[m].persons.add(jarr.getString(i));
                    }
                    String persons_string = StringTools.list2string(messages[m].persons) +
                            (messages[m].count >= 3 ? ctx.getString(R.string.etc_persons, messages[m].count) : "");
                    messages[m].content = ctx.getString(content_resouces_ids[m], persons_string);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Joins the contents of the at, comment and forward slots with commas; it stays null when
        // none of them had names.
        Message dblog_message = new Message();
        for (i = 0; i < 3; ++i) {
            // A key that was absent or null leaves count at 0 and content null, so that slot is
            // skipped.
            if (messages[i] != null && messages[i].count > 0) {
                dblog_message.content = (dblog_message.content != null) ?
                        dblog_message.content + "," + messages[i].content : messages[i].content;
            }
        }

        if (dblog_message.content != null) {
            intent = new Intent(ctx, MessagesActivity.class);
            // fragment_type tells the opened activity which tab to show: 0 for the dblog message
            // list, 1 for private messages, and 250 for followers in BrainsActivity.
            intent.putExtra("fragment_type", 0);
            sendNotification(ctx.getString(R.string.notification_dblogs_msg_title), dblog_message.content, intent);
            // Marks unread messages so other screens can show them; the follower branch sets its
            // own flag.
            app.setBool(R.string.key_unread_new_msg_for_dblogs_and_priv_msg, true);
        } else if (messages[3] != null && messages[3].content != null) {
            intent = new Intent(ctx, MessagesActivity.class);
            intent.putExtra("fragment_type", 1);
            sendNotification(ctx.getString(R.string.notification_private_msg_title), messages[3].content, intent);
            app.setBool(R.string.key_unread_new_msg_for_dblogs_and_priv_msg, true);
        } else if (messages[4] != null && messages[4].content != null) {
            intent  = new Intent(ctx, BrainsActivity.class);
            intent.putExtra("fragment_type", 250);
            intent.putExtra("user_id", app.getInt(R.string.key_user_id));
            sendNotification(ctx.getString(R.string.notification_follow_msg_title), messages[4].content, intent);
            app.setBool(R.string.key_unread_new_followers_msg, true);
        }
    }

    /**
     * Shows a notification that opens intent when tapped and clears itself when tapped. Its
     * default lights, sound or vibration follow the user's preference.
     */
    private void sendNotification(String title, String content, Intent intent) {
        PendingIntent pending_intent = PendingIntent.getActivities(ctx, notification_counter,
                new Intent[] {intent}, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx);
        mBuilder.setSmallIcon(R.drawable.logo48);
        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setContentIntent(pending_intent);
        mBuilder.setAutoCancel(true);

        android.app.Notification notification_object = mBuilder.build();
        App app = (App)ctx.getApplicationContext();
        String key = app.getStr(R.string.preference_key_way_to_notifiy);
        String[] keys = app.getResources().getStringArray(R.array.preference_list_way_to_notify);
        // The preference value is matched by position in the preference_list_way_to_notify array:
        // the first entry gives lights only, the second lights and sound, the third lights and
        // vibration. Any other value leaves defaults unset.
        if (key.equals(keys[0])) {
            notification_object.defaults = android.app.Notification.DEFAULT_LIGHTS;
        } else if (key.equals(keys[1])) {
            notification_object.defaults = android.app.Notification.DEFAULT_LIGHTS
                    | android.app.Notification.DEFAULT_SOUND;
        } else if (key.equals(keys[2])) {
            notification_object.defaults = android.app.Notification.DEFAULT_LIGHTS
                    | android.app.Notification.DEFAULT_VIBRATE;
        }
        // The notification id is always 0, so a new notification replaces the one currently shown.
        notification_manager.notify(0, notification_object);
        notification_counter++;
    }

    /**
     * Later calls return the first instance and ignore their ctx argument. The instance keeps the
     * context it was built with.
     */
    public static WebUtils getInstance(Context ctx) {
        if (web_util == null) {
            web_util = new WebUtils(ctx);
        }
        return web_util;
    }

    /**
     * Returns false when no network is active. Otherwise it returns whether the active network is
     * available, and records that network's type in CONNETION when it is.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cManager = (ConnectivityManager)ctx
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netWorkInfo = cManager.getActiveNetworkInfo();
        if (netWorkInfo == null) {
            return false;
        }
        if ((netWorkInfo != null) && (cManager.getActiveNetworkInfo().isAvailable()))
            CONNETION = netWorkInfo.getType();
        return cManager.getActiveNetworkInfo().isAvailable();
    }

    /**
     * Content files take no size suffix, so 0 is passed and has no effect.
     */
    public static String get_dblog_content_url(String id) {
        return get_qiniu_url(id, QINIU_DBLOGS, 0);
    }

    /**
     * Returns the base URL of a storage space without any id, or null for an unknown selector.
     */
    public static String get_qiniu_url_prefix(int space_name) {
        String url_prefix = null;
        switch (space_name) {
            case QINIU_AVATARS:
                url_prefix = KEY_QINU_AVATAR;
                break;
            case QINUIU_INLINE_PICTURES:
                url_prefix = KEY_QINUIU_DBLOGS_INLINE_PICTURES;
                break;
            case QINIU_DBLOGS_COVER_PICTURES:
                url_prefix = KEY_QINIU_DBLOGS_COVER_PICTURES;
                break;
            case QINIU_ARTICLES_COVER_PICTURES:
                url_prefix = KEY_QINIU_ARTICLES_COVER_PICTURES;
                break;
            case QINIU_DBLOGS:
                url_prefix = KEY_QINIU_DBLOGS;
                break;
            case QINIU_ARTICLES_CONTENT:
                url_prefix = KEY_QINIU_ARTICLES_CONTENT;
                break;
        }
        return url_prefix;
    }

    /**
     * 获取七牛服务上资源的地址
     * @param id 资源id
     * @param space_name 空间名
     * @param size 尺寸，比如 200。-1表示不指定尺寸
     * @return 资源地址
     */
    public static String get_qiniu_url(String id, int space_name, int size) {
        return get_qiniu_url(id, space_name, size, -1);
    }

    public static String get_qiniu_url(String id, int space_name, int size, int version) {
        HashMap<String, String> urls = new HashMap<>();
        urls.put("avatars", KEY_QINU_AVATAR);
        urls.put("dblog_inline_pictures", KEY_QINUIU_DBLOGS_INLINE_PICTURES);
        urls.put("dblog_cover_pictures", KEY_QINIU_DBLOGS_COVER_PICTURES);
        urls.put("article_cover_pictures", KEY_QINIU_ARTICLES_COVER_PICTURES);
        urls.put("dblog_content", KEY_QINIU_DBLOGS);
        urls.put("article_content", KEY_QINIU_ARTICLES_CONTENT);

        String url = null;
        switch (space_name) {
            case QINIU_AVATARS:
                if (version > -1) {
                    url = urls.get("avatars") + id + "?ver=" + version;
                } else {
                    url = urls.get("avatars") + id;
                }
                if (size != -1) url = url + "!" + size;
                break;
            case QINUIU_INLINE_PICTURES:
                if (version > -1) {
                    url = urls.get("dblog_inline_pictures") + id + "?ver=" + version;
                } else {
                    url = urls.get("dblog_inline_pictures") + id;
                }
                if (size != -1) url = url + "!" + size;
                break;
            case QINIU_DBLOGS_COVER_PICTURES:
                if (version > -1) {
                    url = urls.get("dblog_cover_pictures") + id + "?ver=" + version;
                } else {
                    url = urls.get("dblog_cover_pictures") + id;
                }
                if (size != -1) url = url + "!" + size;
                break;
            case QINIU_ARTICLES_COVER_PICTURES:
                if (version > -1) {
                    url = urls.get("article_cover_pictures") + id + "?ver=" + version;
                } else {
                    url = urls.get("article_cover_pictures") + id;
                }
                if (size != -1) url = url + "!" + size;
                break;
            case QINIU_DBLOGS:
                if (version > -1) {
                    url = urls.get("dblog_content") + id + "?ver=" + version;
                } else {
                    url = urls.get("dblog_content") + id;
                }
                break;
            case QINIU_ARTICLES_CONTENT:
                if (version > -1) {
                    url = urls.get("article_content") + id + "?ver=" + version;
                } else {
                    url = urls.get("article_content") + id;
                }
                break;
        }
        return url;
    }



    /**
     * 用于网络请求回调
     */
    public interface RequestCallback {
        /**
         * 当请求方式为异步请求时，请求失败调用该方法
         */
        public boolean requestOnError(Call call, IOException e);

        /**
         * 当请求方式为异步请求时，请求返回数据后，调用该方法。
         * @param response 响应内容。请求产生的错误被wrapper捕获产生相应字符串返回。
         * @param api 返回数据的api类型。
         * @param request_code 请求代码。
         */
        public boolean requsetOnSuccess(Call call, String response, String api, int request_code) throws IOException;
    }

    /**
     * Reissues a request while the response is not successful (not 2xx). An IOException from
     * proceed is passed to the caller without any retry.
     */
    public static class RetryIntercepter implements Interceptor {

        public int maxRetry;//最大重试次数
        /**
         * Kept on the instance and never reset inside intercept, so maxRetry bounds all retries
         * made through this interceptor. getOkHttpClient creates a new interceptor for each
         * client.
         */
        private int retryNum = 0;//假如设置为3次重试的话，则最大可能请求4次（默认1次+3次重试）

        public RetryIntercepter(int maxRetry) {
            this.maxRetry = maxRetry;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            Response response = chain.proceed(request);
            // With maxRetry 2, a request that keeps failing is sent three times, and the third
            // response is returned as it is.
            while (!response.isSuccessful() && retryNum < maxRetry) {

                retryNum++;
                // Each failed response is closed before the next attempt so its connection is
                // released.
                response.close();
                response = chain.proceed(request);
            }
            return response;
        }
    }

    /**
     * Compresses request bodies with gzip and marks them with a Content-Encoding header.
     */
    public static class GzipRequestInterceptor implements Interceptor {
        @Override public Response intercept(Chain chain) throws IOException {
            Request originalRequest = chain.request();
            // Requests without a body, or that already name an encoding, are sent unchanged so a
            // body is never compressed twice.
            if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
                return chain.proceed(originalRequest);
            }

            // gzip runs first and forceContentLength then buffers its output, so the request
            // carries the real compressed length instead of an unknown one.
            Request compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method(), forceContentLength(gzip(originalRequest.body())))
                    .build();
            return chain.proceed(compressedRequest);
        }

        /**
         * 预先把请求体写入缓冲区，使其长度事先已知
         */
        private RequestBody forceContentLength(final RequestBody requestBody) throws IOException {
            // The whole body is written into memory here, once per request, and every later
            // writeTo replays the same bytes.
            final Buffer buffer = new Buffer();
            requestBody.writeTo(buffer);
            return new RequestBody() {
                @Override public MediaType contentType() {
                    return requestBody.contentType();
                }

                @Override public long contentLength() {
                    return buffer.size();
                }

                @Override public void writeTo(BufferedSink sink) throws IOException {
                    sink.write(buffer.snapshot());
                }
            };
        }

        /**
         * Wraps body so that writing it streams through a GzipSink. The length is reported as -1
         * because it is known only after compression.
         */
        private RequestBody gzip(final RequestBody body) {
            return new RequestBody() {
                @Override public MediaType contentType() {
                    return body.contentType();
                }

                @Override public long contentLength() {
                    return -1; // We don't know the compressed length in advance!
                }

                @Override public void writeTo(BufferedSink sink) throws IOException {
                    BufferedSink gzipSink = Okio.buffer(new GzipSink(sink));
                    body.writeTo(gzipSink);
                    // Closing the gzip sink flushes the remaining compressed data and the gzip
                    // trailer into sink.
                    gzipSink.close();
                }
            };
        }
    }


    /**
     * 用于同步请求的响应返回的结果类型
     */
    public static class SyncResponse {
        /**
         * content holds the result of analysicResponse; request_code and others are read back from
         * the request's own headers.
         */
        public String content;
        public int request_code;
        public String others;
    }


    /**
     * Input to sendRequest. url is relative when api is "rapi" or "mindapi", or "qiniu" with post.
     * data is sent through its toString for post and put, and file_path, key and token are used
     * only for uploads.
     */
    public static class Request_params {
        public String url;
        public String method;
        public HashMap<String, String> headers;
        public String api;
        public boolean no_cache;
        public Object data;
        public String file_path;
        public String key;
        public String token;
        public int request_code = 0;
        public String others;
    }

    /**
     * 同步请求，结果写入 sync_response
     */
    public boolean sendRequest(Request_params request_params , SyncResponse sync_response) {
        // Returns true only when the blocking call got a 2xx response and sync_response was
        // filled.
        return wrapRequest(request_params, null, sync_response);
    }


    /**
     * 异步请求，结果通过 requestCallback 返回
     */
    public boolean sendRequest(Request_params request_params , RequestCallback requestCallback) {
        // Returns true once the call has been enqueued; the outcome arrives later through
        // requestCallback.
        return wrapRequest(request_params, requestCallback, null);
    }

    /**
     * Fills in the URL and headers, then dispatches by method. Exactly one of requestCallback and
     * sync_response is used: with a callback the call is enqueued, otherwise it runs on the
     * calling thread. Returns false when there is no network or when a blocking call fails.
     */
    private boolean wrapRequest(Request_params request_params, RequestCallback requestCallback, SyncResponse sync_response) {
        if (request_params == null) return false;
        // method and api are lower-cased in the caller's object, so comparisons below only use
        // lower-case names.
        request_params.method = request_params.method.toLowerCase();
        final App app = (App)ctx.getApplicationContext();
        if (! isNetworkAvailable(ctx)) {
            android.os.Message msg = handler.obtainMessage();
            msg.arg1 = R.string.tip_no_network;
            msg.what = MAKE_TIP;
            handler.sendMessage(msg);
            return false;
        }
        if (request_params.api.equals("rapi")) {
            client = getOkHttpClient(true);
        } else {
            client = getOkHttpClient(false);
        }
        if (request_params.api != null) {
            request_params.api = request_params.api.toLowerCase();
            if (request_params.api.equals("rapi")) {
                request_params.url = RAPI + request_params.url;
            } else if (request_params.api.equals("mindapi")) {
                request_params.url = MIND_API + request_params.url;
            } else if (request_params.api.equals("qiniu") && request_params.method.equals("post")) {
                request_params.url = QINIU_API + request_params.url;
            }
        }
        // For a no-cache GET, a random query string makes the URL unique. Example: "users/"
        // becomes "users?0.42", and "users" becomes "users?0.42". A trailing slash is dropped
        // first.
        if (request_params.method.equals("get") && request_params.no_cache == true) {
            if (! request_params.url.substring(request_params.url.length() - 1).equals("/")) {
                request_params.url = request_params.url + "?" + Math.random();
            } else {
                request_params.url = request_params.url.substring(0,
                        request_params.url.length()-1) + "?" + Math.random();
            }
        }

        String user_agent = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36" +
                " (KHTML, like Gecko) Chrome/58.0.3029.96 Safari/537.36";
        // The positional placeholders take the device model (%1$s), SDK level (%2$s), release name
        // (%3$s) and the client tag (%4$s). The "static" API keeps the plain browser string.
        if (! request_params.api.equals("static")) {
            user_agent += " %4$s(MOBILE_BRAND/%1$s; SDK_VER/%2$s; SDK_RELEASE/%3$s)";
            user_agent = String.format(user_agent, Build.MODEL, Build.VERSION.SDK_INT,
                    Build.VERSION.RELEASE, "NeoClient/Android");
        }
        Request.Builder builder = new Request.Builder()
                .url(request_params.url)
                .addHeader("api", request_params.api)
                .addHeader("User-Agent", user_agent)
                .addHeader("request_code", "" + request_params.request_code);
        if (request_params.others != null) {
            try {
                // others is URL-encoded so any text fits in a header; touchSyncResponse returns it
                // still encoded.
                builder.addHeader("others", URLEncoder.encode(request_params.others, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (request_params.api.equals("rapi")) {
            builder.addHeader("rapi-ver", "200-v3.1.0");
        } else if (request_params.api.equals("mindapi")) {
            builder.addHeader("mapi-ver", "200-v3.1.0");
        }

        if (request_params.headers != null) {
            Set<String> set = request_params.headers.keySet();
            for (String key : set) {
                builder.addHeader(key, request_params.headers.get(key));
            }
        }
        // Only the "_dblog_sess=..." pair is sent when the stored cookie contains it, otherwise
        // the whole stored value. Qiniu requests never get the cookie.
        if (! app.getStr(R.string.key_user_cookie).equals("") && ! request_params.api.equals("qiniu")) {
            String cookie = app.getStr(R.string.key_user_cookie);
            Pattern pt = Pattern.compile("_dblog_sess=[^;]+");
            Matcher matcher = pt.matcher(cookie);
            if (matcher.find()) {
                cookie = matcher.group();
            }
            builder.addHeader("cookie",  cookie);
        }
        if ((request_params.api.equals("rapi") || request_params.api.equals("mindapi")) &&   (request_params.method.equals("post") || request_params.method.equals("put"))) {
            builder.addHeader("content-type", "application/json");
        }

        okhttp3.Callback callback = null;
        if (requestCallback != null) {
            // Runs on an OkHttp background thread, so tips go through the main-looper handler
            // instead of being shown directly.
            callback = new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The caller's error handler runs before the connection failure tip is queued.
                    requestCallback.requestOnError(call, e);
                    android.os.Message msg = handler.obtainMessage();
                    msg.arg1 = R.string.tip_failed_to_connect;
                    msg.what = MAKE_TIP;
                    handler.sendMessage(msg);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Reading the body here consumes it, so r is the only copy of the response
                    // text.
                    String r = successWrapper(call, response);
                    String api = call.request().header("api");
                    //更新 cookie
                    String cookie = response.header("Set-Cookie");
                    // A new session cookie from rapi or mindapi replaces the stored one, keeping
                    // only its "_dblog_sess=..." pair when present, so later requests send the
                    // refreshed session.
                    if (! TextUtils.isEmpty(cookie) &&
                            (api.equals("rapi") || api.equals("mindapi"))
                            ) {
                        Pattern pt = Pattern.compile("_dblog_sess=[^;]+");
                        Matcher matcher = pt.matcher(cookie);
                        if (matcher.find()) {
                            cookie = matcher.group();
                        }
                        app.setStr(R.string.key_user_cookie, cookie);
                    }
                    // Recovers the int that wrapRequest stored as a header string.
                    int request_code = Integer.parseInt(call.request().header("request_code"));
                    requestCallback.requsetOnSuccess(call, r, api, request_code);
                }
            };
        }
        SyncResponse sync_result = null;
        if (request_params.method.equals("get")) {
            sync_result = get(builder, callback, sync_response);
        } else if (request_params.method.equals("post")) {
            // A POST with a file_path becomes a multipart Qiniu upload; otherwise data is sent as
            // a JSON body.
            if (request_params.file_path == null) {
                sync_result = post(builder, request_params.data.toString(), callback, sync_response);
            } else {
                sync_result = uploadFileToQiniu(builder, request_params, callback, sync_response);
            }
        } else if (request_params.method.equals("put")) {
            sync_result = put(builder, request_params.data.toString(), callback, sync_response);
        } else if (request_params.method.equals("delete")) {
            sync_result = delete(builder, callback, sync_response);
        }
        // Any method other than get, post, put or delete sends nothing and makes a blocking call
        // return false.
        return callback != null || sync_result != null;
    }


    /**
     * Turns a raw body into what callers get. For "rapi" it returns the "data" node as a string on
     * code 0, or one of the KEY_ strings otherwise, and posts a tip where the server error has no
     * dedicated key. Qiniu and any other API keep the raw text; "mindapi" gives its "data" node or
     * null.
     */
    private String analysicResponse(String api, String r) {
        if (api.equals("rapi")) {
            try {
                JSONObject json = new JSONObject(r);
                // A "notify" object can arrive with any reply, including errors, and is handed to
                // the main-thread handler to build a notification.
                if (json.has("notify") && ! json.isNull("notify")) {
                    android.os.Message msg = handler.obtainMessage();
                    msg.obj = json.get("notify");
                    msg.what = NEW_MESSAGE;
                    handler.sendMessage(msg);
                }

                // -1 is the fallback passed to getValueFromJson, and it maps to the unknown-error
                // tip below.
                int code = StringTools.getValueFromJson(json, "code", -1);
                if (code != 0) {
                    android.os.Message msg = handler.obtainMessage();
                    msg.what = MAKE_TIP;

                    switch (code) {
                        case -404:
                            msg.arg1 = R.string.tip_no_such_url;
                            // sendToTarget and handler.sendMessage do the same here, since msg was
                            // obtained from handler.
                            msg.sendToTarget();
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                        case -422:
                            msg.arg1 = R.string.tip_invalid_data_format;
                            msg.sendToTarget();
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                        case -500:
                            msg.arg1 = R.string.tip_server_error;
                            msg.sendToTarget();
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                        case 6:
                            msg.arg1 = R.string.tip_no_right_to_read_the_dblog;
                            handler.sendMessage(msg);
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                        case 4:
                            msg.arg1 = R.string.tip_wrong_params_format;
                            handler.sendMessage(msg);
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                        case 3:
                            msg.arg1 = R.string.tip_authorization_failed;
                            handler.sendMessage(msg);
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                        case 5:
                        case 22:
                            msg.arg1 = R.string.tip_wrong_validate_number;
                            handler.sendMessage(msg);
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                        case -1:
                            msg.arg1 = R.string.tip_unknown_error;
                            handler.sendMessage(msg);
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                        // These codes return a key without queuing a tip, leaving the caller to
                        // react. msg is simply not sent.
                        case -508:
                        case 21:
                        case 23:
                            r = KEY_ERROR_DUPLICATE;
                            break;
                        case -504:
                        case 13:
                        case 11:
                        case 19:
                            r = KEY_ERROR_NOT_EXIST;
                            break;
                        case 18:
                            r = KEY_EMAIL_HAS_BINDED_BEFORE;
                            break;
                        case 7:
                            r = KEY_ERROR_NO_RIGHT;
                            break;
                        default:
                            // An unlisted code shows the server's own "msg" text: obj is set, so
                            // the handler displays it instead of the resource id in arg1.
                            msg.obj = StringTools.getValueFromJson(json, "msg", "");
                            handler.sendMessage(msg);
                            r = KEY_ERROR_HAS_BEEN_NOTIFIED;
                            break;
                    }
                } else {
                    // Example: {"code":0,"data":{"id":1}} returns {"id":1} as text; {"code":0}
                    // returns KEY_NO_DATA_NODE and {"code":0,"data":null} returns
                    // KEY_DATA_IS_NULL.
                    if (json.has("data") == false) r = KEY_NO_DATA_NODE;
                    else if (json.isNull("data")) r = KEY_DATA_IS_NULL;
                    else {
                        r = json.getString("data");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Text that is not valid JSON, or a failed getString, yields KEY_JSON_ERROR in
                // place of the body.
                r = KEY_JSON_ERROR;
            }
        } else if (api.equals("qiniu")) {
            // 七牛的响应原样返回
        } else if (api.equals("mindapi")) {
            try {
                JSONObject json = new JSONObject(r);
                if (json.has("data")) r = json.getString("data");
                else r = null;
            } catch (JSONException e) {
                e.printStackTrace();
                r = null;
            }
        }
        return r;
    }

    /**
     * Reads the whole body as a string and passes it to analysicResponse with the API name taken
     * from the request's "api" header.
     */
    private String successWrapper(Call call, Response response) throws IOException{
        String r = response.body().string();
        String url = response.request().url().toString();
        String api = call.request().header("api");
        App app = (App)ctx.getApplicationContext();
        return analysicResponse(api, r);
    }

    /**
     * Runs the request on the calling thread and fills sync_response on a 2xx reply. Returns null
     * when there is no network, the status is not 2xx or an IOException occurs.
     */
    private SyncResponse touchSyncResponse(Request.Builder builder, SyncResponse sync_response,
                                           String type, RequestBody request_body) {
        Request request;
        App app = (App)ctx.getApplicationContext();
        if (! isNetworkAvailable(ctx)) {
            android.os.Message msg = handler.obtainMessage();
            msg.arg1 = R.string.tip_no_network;
            msg.what = MAKE_TIP;
            handler.sendMessage(msg);
            return null;
        }
        Request pending = builder.build();
        // Adds the full stored cookie only when wrapRequest set no cookie header and the request
        // is not for Qiniu.
        if (! TextUtils.isEmpty(app.getStr(R.string.key_user_cookie))
                && pending.header("cookie") == null && ! "qiniu".equals(pending.header("api"))) {
            builder.addHeader("cookie", app.getStr(R.string.key_user_cookie));
        }
        // The method and body are set again here because the sync path of each helper hands back
        // the builder and not a built request.
        if (type.equals("post")) {
            request = builder.post(request_body).build();
        } else if (type.equals("put")){
            request = builder.put(request_body).build();
        } else if (type.equals("delete")) {
            request = builder.delete().build();
        } else {
            request = builder.get().build();
        }
        try {
            // The blocking call goes through a new OkHttpClient with default settings, not the
            // field client that wrapRequest built.
            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();
            ResponseBody body = response.body();
            if (response.isSuccessful()) {
                String result = null;
                if (body != null) result = body.string();
                String api = request.header("api");
                String content = analysicResponse(api, result);
                sync_response.request_code = Integer.parseInt(request.header("request_code"));
                // others is copied as sent in the header, which is its URL-encoded form.
                sync_response.others = (request.header("others") != null ? request.header("others") : null);
                sync_response.content = content;
                return sync_response;
            }
            // A non-2xx response is closed without reading its body, and the method returns null.
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private SyncResponse get(Request.Builder builder, okhttp3.Callback callback, SyncResponse sync_response) {
        if (callback != null) {
            Request request = builder
                    .get()
                    .build();
            // The async path uses the field client and the callback built in wrapRequest.
            client.newCall(request).enqueue(callback);
            return null;
        } else {
            return touchSyncResponse(builder, sync_response, "get", null);
        }
    }

    /**
     * data is sent as a UTF-8 JSON body; the request built here is used only on the async path.
     */
    private SyncResponse post(Request.Builder builder, String data, okhttp3.Callback callback, SyncResponse sync_response) {
        RequestBody request_body = RequestBody.create(MEDIA_TYPE_JSON, data);
        Request request = builder
                .post(request_body)
                .build();
        if (callback != null) {
            client.newCall(request).enqueue(callback);
            return null;
        } else {
            return touchSyncResponse(builder, sync_response, "post", request_body);
        }
    }


    /**
     * Sends the file as a multipart form with parts "file", "key" and "token". The MIME type is
     * "image/" followed by the type FileUtils reports for the file name.
     */
    private SyncResponse uploadFileToQiniu(Request.Builder builder, Request_params request_params, okhttp3.Callback callback, SyncResponse sync_response) {
        if (request_params.file_path != null) {
            File f = new File(request_params.file_path);
            MediaType MEDIA_TYPE = MediaType.parse("image/" + FileUtils.getFileType(f.getName()));
            RequestBody request_body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", f.getName(), RequestBody.create(MEDIA_TYPE, f))
                    .addFormDataPart("key", request_params.key)
                    .addFormDataPart("token", request_params.token)
                    .build();
            Request request = builder.post(request_body).build();
            if (callback != null) {
                client.newCall(request).enqueue(callback);
                return null;
            } else {
                return touchSyncResponse(builder, sync_response, "post", request_body);
            }
        } else {
            return null;
        }
    }

    /**
     * Same as post but with the PUT method.
     */
    private SyncResponse put(Request.Builder builder, String data, okhttp3.Callback callback, SyncResponse sync_response) {
        RequestBody request_body = RequestBody.create(MEDIA_TYPE_JSON, data);
        Request request = builder
                .put(request_body)
                .build();
        if (callback != null) {
            client.newCall(request).enqueue(callback);
            return null;
        } else {
            return touchSyncResponse(builder, sync_response, "put", request_body);
        }
    }


    /**
     * Sends a DELETE with no body, enqueued or blocking like the other helpers.
     */
    private SyncResponse delete(Request.Builder builder, okhttp3.Callback callback, SyncResponse sync_response) {
        Request request = builder.delete().build();
        if (callback != null) {
            client.newCall(request).enqueue(callback);
            return null;
        } else {
            return touchSyncResponse(builder, sync_response, "delete", null);
        }
    }
}
