/*
 * Uploads tags saved offline once the service is started on Wi-Fi and manual upload is not chosen.
 * onStartCommand collects the ids from the "offline" table, newest first, and uploadTags works
 * through them one tag at a time. For each tag, the local images in its content are uploaded one
 * by one through AsyncUploadImg. Their local paths are then swapped for remote addresses, and the
 * tag is posted. The two callbacks drive the next step: onComplete for each image, through the
 * handler, and finish for the tag. finish deletes the tag's local image files and its row.
 * Progress lives only in the flags of allTags and allImgs, which findCurrentTagSeq and
 * findFirstImageToUpload scan to pick the next item.
 */
package com.pelredor.neo.service;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.widget.Toast;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.interfaces.PostImageListener;
import com.pelredor.neo.Utils.FileUtils;
import com.pelredor.neo.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service implements PostImageListener, MyApp.ReqListenner {
    /**
     * What codes the handler dispatches on; the two values only need to differ.
     */
    final private static int SEND_TAG = 8194;
    final private static int UPLOAD_IMG = 8193;

    /**
     * One entry per offline row, rebuilt on each start; a tag is finished once either of its
     * upload flags is set.
     */
    ArrayList<UpTags> allTags = new ArrayList<UploadService.UpTags>();
    /**
     * Holds the images of the current tag only, cleared before each tag.
     */
    ArrayList<UpImage> allImgs = new ArrayList<UploadService.UpImage>();
    MyApp app;
    DBManager db;
    Handler handler;

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onComplete hands the next step to this handler rather than calling uploadImage or
        // sendTag itself.
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case UPLOAD_IMG:
                        uploadImage();
                        break;
                    case SEND_TAG:
                        sendTag();
                        break;
                }
            }

        };
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cleared even when the upload is skipped below, so stale entries never carry over.
        allTags.clear();
        app = (MyApp) getApplicationContext();
        db = DBManager.getInstance(app);
        // 联网方式必须为wifi
        if (app.haveNetWork() != MyApp.NET_WIFI || app.getBool(R.string.key_manual_upload_offline_tags))
            return super.onStartCommand(intent, flags, startId);
        Cursor cursor = db.getmDB().query("offline",
                new String[]{"_id"}, null, null, null, null,
                "_id DESC");
        // On an empty table isAfterLast is already true, so the loop adds nothing.
        cursor.moveToFirst();
        UpTags ut;
        while (!cursor.isAfterLast()) {
            ut = new UpTags();
            ut.id = cursor.getLong(cursor.getColumnIndex("_id"));
            allTags.add(ut);
            cursor.moveToNext();
        }
        cursor.close();
        if (allTags.size() > 0) {
            Tip(R.string.tip_auto_upload_offline_tags);
            uploadTags();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void Tip(Object message) {
        if (message instanceof Integer)
            Toast.makeText(this, (Integer) message, Toast.LENGTH_SHORT).show();
        else if (message instanceof String)
            Toast.makeText(this, (String) message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the next pending tag, or shows the all-done tip. checkLocalImgs fills allImgs from
     * the tag's content, and returns true also when there are no local images; uploadImage then
     * finds nothing and goes straight to sendTag.
     */
    private void uploadTags() {
        int toUp = findCurrentTagSeq();
        if (toUp == -1) {
            Tip(R.string.tip_upload_offline_tags_all_done);
        } else {
            allImgs.clear();
            if (checkLocalImgs((String) getTagsCont(allTags.get(toUp).id, "cont")))
                uploadImage();
            else
                sendTag();
        }
    }

    private void uploadImage() {
        int toUp = findFirstImageToUpload();
        if (toUp == -1) {
            sendTag();
        } else {
            // The order of these arguments is what doInBackground reads as params[0] to params[3].
            new AsyncUploadImg().execute("content", app
                    .getStr(R.string.key_api_tag) + "img/upload", app.getStr(R.string.key_user_token),
                    allImgs.get(toUp).localFile);
        }
    }

    /**
     * If an image failed (isImgUpload false), the tag is marked uploaded but unsuccessful without
     * posting. findCurrentTagSeq then skips it, its row stays in the table, and the next tag
     * starts.
     */
    private void sendTag() {
        int seq = findCurrentTagSeq();
        UpTags utag = allTags.get(seq);
        if (utag.isImgUpload == false) {
            utag.isUpload = true;
            utag.isUploadSuccess = false;
            uploadTags();
        } else {
            long id = utag.id;
            HashMap<String, String> params = new HashMap<String, String>();
            // 替换标签中的分隔符，保留一个有效的分隔符
            params.put("tag",
                    ((String) getTagsCont(id, "tags"))
                            .replaceAll(";", "，").replaceAll("；", "，"));
            // 替换文字中的图片地址
            String cont = (String) getTagsCont(id, "cont");
            if (allImgs.size() > 0) {
                for (UpImage uimg : allImgs) {
                    // The local path is quoted so replaceAll matches it literally.
                    cont = cont.replaceAll("(file://)?" + Pattern.quote(uimg.localFile),
                            Matcher.quoteReplacement(uimg.remoteFile));

                }
            }
            params.put("cont", cont);
            // A priv of 0 is sent as private "true".
            params.put("private", (Integer) getTagsCont(id, "priv") == 0 ? "true" : "false");
            // A successful reply arrives at finish(), which moves on to the next tag.
            app.postData(app.getStr(R.string.key_api_tag) + "tag/add",
                    params, this);
        }
    }

    private boolean checkLocalImgs(String html) {
        Pattern pattern = Pattern.compile("<img[^>]+>");
        Matcher matcher = pattern.matcher(html);
        ArrayList<String> arr = new ArrayList<String>();
        while (matcher.find()) {
            if (matcher.group().indexOf("http://") == -1 && matcher.group().indexOf("https://") == -1)
                arr.add(matcher.group());
        }
        if (arr.size() > 0) {
            UpImage uimg;
            Pattern p = Pattern.compile("(?<=[^-]src=\")[^\"]+(?=\")");
            Matcher m;
            for (String img : arr) {
                m = p.matcher(img);
                while (m.find()) {
                    // RichEditor.insertImage writes a local image as a file:// address.
                    String imgf = m.group().replaceFirst("^file://", "");
                    File file = new File(imgf);
                    if (!file.exists()) {
                        Tip(R.string.tip_local_img_missing);
                        return false;
                    }
                    uimg = new UpImage();
                    uimg.localFile = imgf;
                    allImgs.add(uimg);
                }

            }
        }
        return true;
    }

    /**
     * Returns the first tag with neither flag set, or -1 once all have been handled.
     */
    private int findCurrentTagSeq() {
        for (int i = 0; i < allTags.size(); i++) {
            UpTags utag = allTags.get(i);
            if (utag.isUpload == false && utag.isUploadSuccess == false) {
                return i;
            }
        }
        return -1;
    }

    private int findFirstImageToUpload() {
        int count = 0;
        for (UpImage uimg : allImgs) {
            if (uimg.isUpload == false && uimg.isUploadSuccess == false)
                return count;
            count++;
        }
        return -1;
    }

    /**
     * Returns a String for "tags" or "cont", an Integer for "priv" (0 if read as such), and null
     * for any other type.
     */
    private Object getTagsCont(long id, String type) {
        Cursor cursor = db.getmDB().query("offline",
                new String[]{"_id", "tags", "cont", "priv", "imgs"},
                "_id=" + id, null, null, null, null);
        cursor.moveToFirst();
        Object value = null;
        int priv = 0;
        if (type.equals("tags")) {
            value = cursor.getString(cursor.getColumnIndex("tags"));
        } else if (type.equals("cont")) {
            value = cursor.getString(cursor.getColumnIndex("cont"));
        } else if (type.equals("priv")) {
            priv = cursor.getInt(cursor.getColumnIndex("priv"));
        }
        cursor.close();
        if (type.equals("priv")) {
            value = priv;
        }
        return value;
    }

    public void onDestroy() {
        super.onDestroy();
    }

    // 异步上传图片
    class AsyncUploadImg extends AsyncTask<String, Boolean, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            Map<String, File> file = new HashMap<String, File>();
            file.put("image", new File(params[3]));
            Util.postImg(params[0], params[1], params[2], file, UploadService.this);
            return null;
        }
    }

    @Override
    public void progress(double percent) {

    }

    @Override
    public void onComplete(boolean success, String result, String filename) {
        // Called once per image upload. A null result marks the tag's images as failed so that
        // sendTag skips it. A successful reply takes the remote address from the JSON "img" field
        // and starts the next image. A failed or unparsable reply also marks the tag failed.
        int tagseq = findCurrentTagSeq();
        int toUp = findFirstImageToUpload();
        UpImage uimg = allImgs.get(toUp);
        uimg.isUpload = true;
        if (toUp != -1) {
            uimg.isUploadSuccess = success;
            if (result == null) {
                // 如果上传结果为空，设置失败，进行后面的保存
                allTags.get(tagseq).isImgUpload = false;
                handler.sendEmptyMessage(SEND_TAG);
                return;
            }
            try {
                // Recorded before parsing, so the file is still listed even when the reply reports
                // a failure.
                allTags.get(tagseq).localImages.add(uimg.localFile);
                JSONObject json = new JSONObject(result);
                if (success == true) {
                    uimg.remoteFile = "http://image.pelredor.com/" + json.getString("img");
                    handler.sendEmptyMessage(UPLOAD_IMG);
                } else {
                    allTags.get(tagseq).isImgUpload = false;
                    handler.sendEmptyMessage(SEND_TAG);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                allTags.get(tagseq).isImgUpload = false;
                handler.sendEmptyMessage(SEND_TAG);
            }
        } else
            handler.sendEmptyMessage(SEND_TAG);

    }

    @Override
    public void finish(JSONObject response) {
        // The posted tag is the one still pending. Marking it successful makes the next uploadTags
        // call move past it after its files and row are deleted.
        int seq = findCurrentTagSeq();
        UpTags utag = allTags.get(seq);
        utag.isUpload = true;
        utag.isUploadSuccess = true;
        ArrayList<String> arr = allTags.get(seq).localImages;
        for (String file : arr) {
            FileUtils.delFile(file);
        }
        db.del("offline", "_id", utag.id);
        uploadTags();
    }

    @Override
    public void error() {

    }

    class UpTags {
        public long id;
        public boolean isUpload;
        public boolean isUploadSuccess;
        /**
         * Stays true unless an image upload of this tag fails.
         */
        public boolean isImgUpload = true;
        public ArrayList<String> localImages = new ArrayList<String>();
    }

    class UpImage {
        public int id;
        public boolean isUpload;
        public boolean isUploadSuccess;
        public String remoteFile;
        public String localFile;
        public String localOriginFile;
    }

}
