/*
 * Uploads a list of posts (dblogs) one at a time to the backend and to a storage service, and
 * reports progress through an optional overlay and an OnUploadFinish listener. prepareToCreate or
 * prepareToEdit validate the list, then selectCoverImages takes the first dblog not yet uploaded.
 * It either asks the listener for a cover or starts a worker thread. That thread runs the blocking
 * chain: pre id or edit check, image tokens, image uploads, body upload, then sendDblogInfo, and
 * it stops at the first failed step. Every step posts messages to a handler on the constructing
 * thread, which updates the overlay, calls the listener and, after a success, starts the next
 * dblog.
 */
package com.pelredor.neo.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.pelredor.neo.App;
import com.pelredor.neo.Models.CoverImage;
import com.pelredor.neo.Models.Dbg;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class DblogUploadManager {
    private Context ctx;
    private App app;
    /**
     * Bound to the constructing thread's Looper; worker threads post to it, so all overlay and
     * listener work runs on that thread.
     */
    private Handler handler;
    /**
     * Both stay null when no message config path is given; overlay_manager also stays null unless
     * ctx is an Activity.
     */
    private OverlayMessage overlay_message;
    private OverlayManager overlay_manager;
    /**
     * Replaced by the prepare calls; each item's uploaded flag marks progress, and the first item
     * with it false is the one being worked on.
     */
    private List<UploadDblogBean> dblogs = new ArrayList<UploadDblogBean>();
    private OnUploadFinish onUploadFinish;
    /**
     * When false, or when there is no overlay or listener, cover candidates are skipped and the
     * upload starts at once.
     */
    private boolean select_cover_image;

    /**
     * Request codes travel as msg.what and msg.arg1 and select the overlay's loading and error
     * texts; REQUEST_UPLOAD_DBLOG is also the error code used when the metadata request fails.
     */
    public final static int REQUEST_GET_PRE_ID = 785;
    public final static int REQUEST_GET_QINIU_IMAGE_TOKEN = 227;
    public final static int REQUEST_GET_QINIU_DBLOG_TOKEN = 854;
    public final static int REQUEST_UPLOAD_DBLOG = 741;
    public final static int REQUEST_UPLOAD_IMAGE = 137;
    public final static int REQUEST_SEND_DBLOG_INFO = 544;

    /**
     * Internal message kinds; their values differ from every request code, so one switch on
     * msg.what can hold both.
     */
    private final static int ONE_DBLOG_UPLOADED = 100;
    private final static int HIDE_OVERLAY_WHEN_SUCCESS = 1;
    private final static int HIDE_OVERLAY_WHEN_ERROR = 2;

    /**
     * Must run on a thread with a Looper, since new Handler() binds to it; a null config path
     * leaves the handler in listener-only mode.
     */
    public DblogUploadManager(Context ctx, final String message_config_file_path){
        this.ctx = ctx;
        app = (App)ctx.getApplicationContext();
        if(message_config_file_path != null){
            overlay_message = new OverlayMessage(ctx, DblogUploadManager.this);
            overlay_message.createInfoModel(message_config_file_path);
            if(ctx instanceof Activity)
                overlay_manager = new OverlayManager(((Activity)ctx).findViewById(R.id.overlay_root), overlay_message);
        }
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // arg1 carries the request code for overlay texts and listener dispatch, and what
                // carries the message kind; obtainMessage leaves arg1 at 0 unless it is set.
                int request_code = msg.arg1;
                UploadDblogBean dblog = msg.obj == null ? null : (UploadDblogBean)msg.obj;
                // Listener-only mode ignores loading and error messages: only a success message
                // whose arg1 is REQUEST_SEND_DBLOG_INFO reaches onUploadFinish, and
                // ONE_DBLOG_UPLOADED starts the next dblog.
                if(message_config_file_path == null || overlay_manager == null){
                    if(request_code == REQUEST_SEND_DBLOG_INFO && onUploadFinish != null){
                        // uploaded is set before the success message is posted, so is_last_dblog
                        // is true when no later dblog in the list is still unuploaded.
                        onUploadFinish.onUploadFinish(dblog, findDblogToUpload() == null);
                    } else if (msg.what == ONE_DBLOG_UPLOADED) {
                        selectCoverImages();
                    }
                } else {
                    switch (msg.what) {
                        case REQUEST_GET_QINIU_DBLOG_TOKEN:
                            overlay_manager.showLoading(request_code);
                            break;
                        case REQUEST_UPLOAD_IMAGE:
                            if (dblog != null)
                                overlay_manager.showLoading(request_code, String.format(overlay_manager.getLoadingMessage(request_code), getImageSequence(dblog), getImagesCount(dblog)));
                            break;
                        case REQUEST_SEND_DBLOG_INFO:
                            // The position is 1 plus the uploaded dblogs, e.g. 2 of 4 after the
                            // first dblog finished.
                            overlay_manager.showLoading(request_code, String.format(overlay_manager.getLoadingMessage(REQUEST_SEND_DBLOG_INFO), getDblogSequence(), dblogs.size()));
                            break;
                        case REQUEST_GET_PRE_ID:
                            overlay_manager.showLoading(request_code);
                            break;
                        case HIDE_OVERLAY_WHEN_SUCCESS:
                            overlay_manager.hideLoadingOnSuccess(request_code);
                            // Only the final metadata request completes a dblog, so only its
                            // success calls the listener.
                            if (request_code == REQUEST_SEND_DBLOG_INFO) {
                                if (onUploadFinish != null)
                                    onUploadFinish.onUploadFinish(dblog, findDblogToUpload() == null);
                            }
                            break;
                        case HIDE_OVERLAY_WHEN_ERROR:
                            overlay_manager.hideLoading();
                            // A zero request code hides the loading view without showing a tip.
                            if (request_code != 0) {
                                String err_msg = overlay_manager.getErrorMessage(request_code);
                                overlay_manager.showTip(err_msg);
                            }
                            break;
                        case ONE_DBLOG_UPLOADED:
                            selectCoverImages();
                            break;
                    }
                }
            }
        };
    }

    /**
     * Entry point for new posts: it stores the list and the cover choice, then starts the first
     * upload only if every dblog passes validateDblogs; otherwise nothing is sent.
     */
    public void prepareToCreate(ArrayList<UploadDblogBean> dblogs, boolean is_disable_overlay_message, boolean select_cover_image){
        this.select_cover_image = select_cover_image;
        this.dblogs = dblogs;
        if (is_disable_overlay_message)
            overlay_manager.setDisabled(is_disable_overlay_message);
        if(validateDblogs(dblogs))
            selectCoverImages();
    }

    public void prepareToCreate(ArrayList<UploadDblogBean> dblogs, boolean is_disable_overlay_message){
        prepareToCreate(dblogs, is_disable_overlay_message, true);
    }

    /**
     * Entry point for edits with cover selection turned on; whether the body is sent again is
     * decided per dblog in checkEditAndImage.
     */
    public void prepareToEdit(ArrayList<UploadDblogBean> dblogs){
        this.dblogs = dblogs;
        select_cover_image = true;
        if(validateDblogs(dblogs))
            selectCoverImages();
    }

    /**
     * Works on the first unuploaded dblog and does nothing once all are done. Candidates go to the
     * listener, and the chain then waits until setCoverImage is called; with no candidates the
     * dblog is processed at once.
     */
    private void selectCoverImages(){
        final UploadDblogBean dblog = findDblogToUpload();
        if(dblog != null){
            ArrayList<CoverImage> arr = ImageTagManager.collectCoverImageCandidates(dblog);
            if (select_cover_image && overlay_manager != null && onUploadFinish !=null && arr.size() > 0) {
                onUploadFinish.onCoverImageCandidatesReady(arr, dblog);
            } else {
                poccessDblogData(dblog);
            }
        }
    }


    /**
     * Resumes the chain paused in selectCoverImages for the same first unuploaded dblog; null
     * clears the cover, so sendDblogInfo sends cover_image false.
     */
    public void setCoverImage(CoverImage cover_image){
        final UploadDblogBean dblog = findDblogToUpload();
        if(dblog != null){
            if(cover_image == null) {
                dblog.cover_image = null;
                poccessDblogData(dblog);
            } else {
                dblog.cover_image = cover_image;
                poccessDblogData(dblog);
            }
        }
    }

    /**
     * The requests below block, so the chain runs on a new thread; the GET_PRE_ID message shows
     * the first loading state before any request is made.
     */
    private void poccessDblogData(final UploadDblogBean dblog){
        new Thread(){
            @Override
            public void run() {
                super.run();
                Message msg = handler.obtainMessage();
                msg.arg1 = REQUEST_GET_PRE_ID;
                msg.what = REQUEST_GET_PRE_ID;
                msg.sendToTarget();

                checkEditAndImage(dblog);
            }
        }.start();
    }

    /**
     * New dblogs fetch an id first, while edits keep their _id. An edit uploads body and images
     * again only when content is non-empty and != original_content; otherwise only metadata is
     * sent.
     */
    private void checkEditAndImage(UploadDblogBean dblog){
        if (dblog.is_edit) {
            if(dblog.original_content != dblog.content && !TextUtils.isEmpty(dblog.content)){
                if(getImagesCount(dblog) == 0)
                    sendDblogContent(dblog);
                else
                    getImagesTokens(dblog);
            } else {
                sendDblogInfo(dblog);
            }
        } else {
            getPreId(dblog);
        }
    }

    /** Sends a request of the upload; when it gets no reply, ends the upload with the error message of error_code. */
    private boolean sendOrShowError(WebUtils.Request_params params, WebUtils.SyncResponse response, int error_code){
        // A false result makes the caller return, which ends this dblog's chain on the worker
        // thread after the error message is posted.
        if (WebUtils.getInstance(ctx).sendRequest(params, response))
            return true;
        Message msg = handler.obtainMessage();
        msg.what = HIDE_OVERLAY_WHEN_ERROR;
        msg.arg1 = error_code;
        msg.sendToTarget();
        return false;
    }

    /**
     * Asks the backend for a new id; a reply that is not all digits counts as failure. Empty
     * content skips every upload and goes straight to metadata.
     */
    private void getPreId(UploadDblogBean dblog){
        WebUtils.SyncResponse response = new WebUtils.SyncResponse();
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "post";
        params.url = "dblogs/pre_id";
        params.data = "";
        params.request_code = REQUEST_GET_PRE_ID;
        if(!WebUtils.getInstance(ctx).sendRequest(params, response) || !response.content.matches("\\d+")){
            Message msg = handler.obtainMessage();
            msg.what = HIDE_OVERLAY_WHEN_ERROR;
            msg.arg1 = REQUEST_GET_PRE_ID;
            msg.sendToTarget();
        }else{
            dblog._id = Integer.parseInt(response.content);
            if(TextUtils.isEmpty(dblog.content))
                sendDblogInfo(dblog);
            else {
                if(getImagesCount(dblog) == 0)
                    sendDblogContent(dblog);
                else
                    getImagesTokens(dblog);
            }
        }
    }

    /**
     * Names every image before upload: key and remote_path become _id-(now+index). For example,
     * _id 42 at millisecond 1000 with three images gives 42-1000,42-1001,42-1002, which are joined
     * into one token request. Adding the index keeps names distinct within one call.
     */
    private void getImagesTokens(UploadDblogBean dblog){
        String image_ids = "";
        int len = getImagesCount(dblog);
        for (int i = 0; i < len; i++) {
            dblog.upload_images.get(i).remote_path = dblog.upload_images.get(i).key = dblog._id + "-" + (System.currentTimeMillis() + i);
            if(i==0)
                image_ids = dblog.upload_images.get(i).key;
            else
                image_ids += "," + dblog.upload_images.get(i).key;
        }
        WebUtils.SyncResponse response = new WebUtils.SyncResponse();
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        params.url = "qiniu/upload_token/inline-pictures/" + image_ids;
        params.request_code = REQUEST_GET_QINIU_IMAGE_TOKEN;
        if (!sendOrShowError(params, response, REQUEST_GET_QINIU_IMAGE_TOKEN))
            return;

        // Reply entries are matched to images by index. The reply's key and token replace the
        // local key, while remote_path keeps the generated name that is used in data-src and for
        // the cover.
        try {
            JSONArray image_arr = new JSONArray(response.content);

            for (int i = 0, arr_len = image_arr.length(); i < arr_len; i++) {
                JSONObject image_json = image_arr.getJSONObject(i);
                dblog.upload_images.get(i).key = image_json.getString("key");
                dblog.upload_images.get(i).upload_token = image_json.getString("upload_token");
            }
            sendImages(dblog);
        } catch (JSONException e) {
            e.printStackTrace();
            Message msg = handler.obtainMessage();
            msg.what = HIDE_OVERLAY_WHEN_ERROR;
            msg.arg1 = REQUEST_GET_QINIU_IMAGE_TOKEN;
            msg.sendToTarget();
        }
    }

    private void sendImages(UploadDblogBean dblog){
        WebUtils.SyncResponse response;
        WebUtils.Request_params params;

        for (UploadImage image : dblog.upload_images) {
            Message msg = handler.obtainMessage();
            msg.what = REQUEST_UPLOAD_IMAGE;
            msg.arg1 = msg.what;
            msg.obj = dblog;
            msg.sendToTarget();

            response = new WebUtils.SyncResponse();
            params = new WebUtils.Request_params();
            params.api = "qiniu";
            params.method = "post";
            params.url = "";
            params.request_code = REQUEST_UPLOAD_IMAGE;
            params.key = image.key;
            params.token = image.upload_token;
            params.file_path = image.file_path;
            if (!sendOrShowError(params, response, REQUEST_UPLOAD_IMAGE))
                return;

            dblog.content = ImageTagManager.setDataSrcForInlinePictures(dblog.content, image.file_path, image.remote_path);
            image.uploaded = true;
        }
        sendDblogContent(dblog);
    }

    /**
     * Uploads the post body as a stored object: it fetches a token and key for this _id, cleans
     * the HTML, then posts it base64 encoded.
     */
    private void sendDblogContent(UploadDblogBean dblog){
        Message msg = handler.obtainMessage();
        msg.what = REQUEST_GET_QINIU_DBLOG_TOKEN;
        msg.arg1 = msg.what;
        msg.sendToTarget();

        WebUtils.SyncResponse response;
        WebUtils.Request_params params;
        response = new WebUtils.SyncResponse();
        params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        params.url = "qiniu/upload_token/dblogs/" + dblog._id;
        params.request_code = REQUEST_GET_QINIU_DBLOG_TOKEN;
        if (!sendOrShowError(params, response, REQUEST_GET_QINIU_DBLOG_TOKEN))
            return;

        try {
            // The token reply is a JSON array, and only its first object is used.
            JSONObject dblog_json = new JSONArray(response.content).getJSONObject(0);
            dblog.qiniu_content = new QiNiuContent();
            dblog.qiniu_content.upload_token = dblog_json.getString("upload_token");
            dblog.qiniu_content.key = dblog_json.getString("key");
        } catch (JSONException e) {
            e.printStackTrace();
            msg = handler.obtainMessage();
            msg.what = HIDE_OVERLAY_WHEN_ERROR;
            msg.arg1 = REQUEST_GET_QINIU_DBLOG_TOKEN;
            msg.sendToTarget();
            return;
        }

        // Full inline-picture URLs become data-src first, then scripts and unsafe attributes are
        // removed; removeHtmlHead then runs on the whole document that jsoup's html() returns.
        dblog.content = ImageTagManager.removeSrcForExistinInlinePicture(dblog.content);
        dblog.content = HtmlSanitizer.getInstance().sanitize(dblog.content);
        dblog.content = StringTools.removeHtmlHead(dblog.content);

        // Flag 2 is Base64.NO_WRAP, so neither string holds line breaks; the key also goes into
        // the URL path, so + becomes - and / becomes _.
        String encode_key = Base64.encodeToString(dblog.qiniu_content.key.getBytes(), 2);
        String encode_content = Base64.encodeToString(dblog.content.getBytes(), 2);
        encode_key = encode_key.replaceAll("\\+", "-").replaceAll("\\/", "_");
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("content-type", "application/octet-stream");
        headers.put("Authorization", "UpToken " + dblog.qiniu_content.upload_token);
        WebUtils.SyncResponse response1 = new WebUtils.SyncResponse();
        WebUtils.Request_params params1 = new WebUtils.Request_params();
        params1.api = "qiniu";
        params1.method = "post";
        params1.url = "putb64/-1/key/" + encode_key;
        params1.request_code = REQUEST_UPLOAD_DBLOG;
        params1.data = encode_content;
        params1.headers = headers;
        if (!sendOrShowError(params1, response1, REQUEST_UPLOAD_DBLOG))
            return;
        sendDblogInfo(dblog);
    }

    /**
     * Sends the post's metadata: a create posts to dblogs, and an edit puts to dblogs/_id. This
     * first progress message has arg1 0, so listener-only mode ignores it.
     */
    private void sendDblogInfo(UploadDblogBean dblog){
        Message msg = handler.obtainMessage();
        msg.obj = dblog;
        msg.what = REQUEST_SEND_DBLOG_INFO;
        msg.sendToTarget();

        JSONObject json = new JSONObject();

        try {
            json.put("_id", dblog._id);
            json.put("tags", StringTools.list2jsonarray(dblog.tags));
            // A created_via of 0 is sent as 200; any other value is sent as it is.
            if (dblog.created_via == 0)
                json.put("created_via", 200);
            else
                json.put("created_via", dblog.created_via);
            if(!TextUtils.isEmpty(dblog.content.trim())) {
                json.put("have_content", true);
                // The digest is built only when content is != original_content. HTML and blank
                // characters are removed and the text is cut to 200 characters, e.g. 350 remaining
                // characters send the first 200.
                if (dblog.original_content != dblog.content) {
                    String temp_digest = StringTools.removeHtml(dblog.content);
                    temp_digest = StringTools.removeBlankChars(temp_digest);
                    if (temp_digest.length() > 200) {
                        temp_digest = temp_digest.substring(0, 200);
                    }
                    json.put("digest", temp_digest);
                }
            } else
                json.put("have_content", false);
            // A remote cover sends inline-pictures/url. A local cover sends the remote_path of the
            // uploaded image with the same absolute path, or no key if none matches. A missing
            // file or no cover sends false.
            if(dblog.cover_image != null) {
                if(dblog.cover_image.url != null) {
                    json.put("cover_image", "inline-pictures/" + dblog.cover_image.url);
                } else if ((dblog.cover_image.file_path != null)){
                    File f = new File(dblog.cover_image.file_path.replace("file://", ""));
                    if(f.exists()){
                        for (UploadImage i : dblog.upload_images) {
                            if (i.file_path.equals(f.getAbsolutePath())) {
                                json.put("cover_image", "inline-pictures/" + i.remote_path);
                                break;
                            }
                        }
                    }else{
                        json.put("cover_image", false);
                    }
                } else
                    json.put("cover_image", false);
            } else
                json.put("cover_image", false);
            json.put("hidden", dblog.hidden);

            if(dblog.article_id != -1){
                json.put("article_id", dblog.article_id);
            }

            WebUtils.SyncResponse response = new WebUtils.SyncResponse();
            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            if(dblog.is_edit){
                params.url = "dblogs/" + dblog._id;
                params.method = "put";
            }else{
                params.url = "dblogs";
                params.method = "post";
            }
            params.request_code = REQUEST_SEND_DBLOG_INFO;
            params.data = json;
            if (!sendOrShowError(params, response, REQUEST_UPLOAD_DBLOG))
                return;
            JSONObject new_dblog_json = new JSONObject(response.content);

            // A create counts as done only if the reply has _id, while an edit accepts any JSON
            // object. The listener message is posted before ONE_DBLOG_UPLOADED, and one handler
            // keeps that order, so the callback runs before the next dblog starts.
            if((!dblog.is_edit && new_dblog_json.has("_id")) || dblog.is_edit) {
                dblog.uploaded = true;
                msg = handler.obtainMessage();
                msg.what = HIDE_OVERLAY_WHEN_SUCCESS;
                msg.arg1 = REQUEST_SEND_DBLOG_INFO;
                if(new_dblog_json.has("coins")) {
                    dblog.coins = new_dblog_json.getInt("coins");
                }
                msg.obj = dblog;
                msg.sendToTarget();

                msg = handler.obtainMessage();
                msg.what = ONE_DBLOG_UPLOADED;
                msg.sendToTarget();
            } else {
                msg = handler.obtainMessage();
                msg.what = HIDE_OVERLAY_WHEN_ERROR;
                msg.arg1 = REQUEST_UPLOAD_DBLOG;
                msg.sendToTarget();
            }

        } catch (JSONException e) {
            e.printStackTrace();
            msg = handler.obtainMessage();
            msg.what = HIDE_OVERLAY_WHEN_ERROR;
            msg.arg1 = REQUEST_UPLOAD_DBLOG;
            msg.sendToTarget();
        }
    }

    private int getImagesCount(UploadDblogBean dblog){
        return dblog.upload_images == null ? 0 : dblog.upload_images.size();
    }

    /**
     * Gives the 1-based index of the next image: uploaded images plus one, or 1 when the dblog or
     * its image list is null.
     */
    private int getImageSequence(UploadDblogBean dblog){
        int count = 1;
        if(dblog == null || dblog.upload_images == null)
            return count;
        for (UploadImage i : dblog.upload_images)
            if(i.uploaded)
                count ++;
        return count;
    }

    /**
     * Gives the 1-based index of the dblog in progress: uploaded dblogs plus one.
     */
    private int getDblogSequence(){
        int count = 1;
        for(UploadDblogBean dblog : dblogs)
            if(dblog.uploaded)
                count ++;
        return count;
    }

    /**
     * Upload order is list order; a dblog whose chain failed stays unuploaded and is picked again
     * on the next call.
     */
    private UploadDblogBean findDblogToUpload(){
        for(UploadDblogBean dblog : dblogs){
            if(!dblog.uploaded)
                return dblog;
        }
        return null;
    }

    private UploadImage findImageToUpload(UploadDblogBean dblog){
        for (UploadImage i : dblog.upload_images){
            if(!i.uploaded)
                return i;
        }
        return null;
    }

    /**
     * Checks the dblogs in order and returns false at the first problem: tags rejected by the
     * overlay's et_tags rule, tag text too long, or a missing local image. Head stripping,
     * have_content and upload_images are already set on the dblogs checked before a failure.
     */
    private boolean validateDblogs(ArrayList<UploadDblogBean> dblogs){
        this.dblogs = dblogs;
        for(UploadDblogBean dblog : dblogs) {
            dblog.content = StringTools.removeHtmlHead(dblog.content);
            if(overlay_manager != null && !overlay_manager.validateInput("et_tags", StringTools.list2string(dblog.tags))){
                return false;
            }
            String joined_tags = StringTools.list2string(dblog.tags);
            // The counted length is the joined length minus the tag count plus one. For example,
            // 210 characters over 5 tags gives 206, which exceeds 200 and shows the tip with 206.
            if(joined_tags.length() - dblog.tags.size() + 1 > 200){
                String s = app.getString(R.string.tip_too_many_chars_in_tags, (Object)(joined_tags.length() - dblog.tags.size() + 1));
                app.Tip(s);
                return false;
            }
            dblog.have_content  = !TextUtils.isEmpty(dblog.content.trim());
            if(!ImageTagManager.findLocalImages(dblog)) {
                app.Tip(app.getString(R.string.tip_local_img_missing));
                return false;
            }
        }
        return true;
    }

    public void setOnUploadFinish(OnUploadFinish onUploadFinish){
        this.onUploadFinish = onUploadFinish;
    }

    /**
     * onCoverImageCandidatesReady pauses the chain until setCoverImage is called. onUploadFinish
     * runs on the handler's thread once for each completed dblog.
     */
    public interface OnUploadFinish {
        public void onCoverImageCandidatesReady(ArrayList<CoverImage> arr, UploadDblogBean dblog);
        public void onUploadFinish(UploadDblogBean dblog, boolean is_last_dblog);
    }

    /**
     * Per-post upload state, written by the worker thread and read by the handler. _id is filled
     * by getPreId for new posts, and uploaded marks completion.
     */
    public static class UploadDblogBean extends Dbg.DblogBean {
        public boolean uploaded;
        public String content;
        public String original_content;
        public boolean is_edit;
        public List<UploadImage> upload_images;
        public QiNiuContent qiniu_content;
        public int offline_dblog_id;
        public int coins;
        public String source_url;
        public CoverImage cover_image;
    }

    /**
     * key starts as the generated name and is then replaced by the server's key for the upload;
     * remote_path keeps the generated name.
     */
    public static class UploadImage {
        public String file_path;
        public String remote_path;
        public boolean uploaded;
        public String upload_token;
        public String key;
    }

    /**
     * Token and key for the body upload, filled by sendDblogContent.
     */
    public static class QiNiuContent {
        public String upload_token;
        public String key;
        public String b64;
    }

}
