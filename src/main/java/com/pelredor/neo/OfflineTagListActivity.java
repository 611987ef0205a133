/*
 * Lists tag drafts saved offline in the local "offline" table in a swipeable list, and uploads
 * them to the server one at a time. A batch is a list of UpTags ids, built from a single row
 * (handler message 1) or from every row (batchUpload). After a token refresh, uploadTag takes the
 * first pending entry and queues its local <img> files. It uploads a large "preface" image first,
 * then each content image, then posts the tag with local paths swapped for remote URLs. Each async
 * callback (onComplete, finish, error) posts a handler message or calls uploadTag again, so the
 * chain moves one step per callback until no entry is pending.
 */
package com.pelredor.neo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.pelredor.neo.adapter.OfflineTagsAdapter;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.interfaces.PostImageListener;
import com.pelredor.neo.Utils.FileUtils;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.utils.TokenManager;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.BaseSwipeListViewListener;
import com.pelredor.neo.view.SwipeListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 离线标签列表界面
 *
 */
public class OfflineTagListActivity extends BaseActivity implements TokenManager.TokenRefresh, PostImageListener, MyApp.ReqListenner {
    /**
     * Handler codes for the upload chain. They are kept apart from 0, 1 and 2, the cases that
     * carry a row id in msg.obj and that the adapter can send, since the adapter is given this
     * handler.
     */
    private static final int UPLOAD_IMG = 8193;
	private static final int SEND_TAG = 8194;
    private static final int UPLOAD_PREFACE_SUCCESS = 8195;
    private static final int UPLOAD_PREFACE_FAIL = 8196;
    private DBManager db;
    private Typeface typeface;
    private SwipeListView slv;
    private OfflineTagsAdapter adapter;
    private Handler handler;
    private MyApp app;
    private TokenManager tm = new TokenManager();
    /**
     * offTagsArr is the current batch; an entry is pending while both isUpload and isUploadSuccess
     * are false. upImgArr holds only the images of the tag being uploaded and is rebuilt for each
     * tag.
     */
    private List<UpTags> offTagsArr = new ArrayList<UpTags>();
    private List<UpImage> upImgArr = new ArrayList<UpImage>();
    private int currentTagId = 0;
    /**
     * count_tags starts at -1 because uploadTag increments it before showing count_tags + 1, so
     * the first tag shows as number 1. count_imgs counts the content images started for the
     * current tag.
     */
    private int count_tags = -1;
    private int count_imgs = 0;
    private TextView tv_info;

    public void onCreate(Bundle svdIcic) {
        super.onCreate(svdIcic);
        setContentView(R.layout.p_offline_tag_list);

        ActionBar ab = getSupportActionBar();
        ab.show();
        app = (MyApp) getApplicationContext();
        db = DBManager.getInstance(app);
        handler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 0:
                    confirmToDel((Long) msg.obj);
                    break;

                case 1:
                    // Uploading one row resets the batch to just that id; the real work starts in
                    // afterRefreshToken once the token refresh reports back.
                    if (app.haveNetWork() == MyApp.NET_NO_NETWORK) {
                        Tip(R.string.tip_no_network);
                    }
                    else {
                        buildUploadGroup(true, (Long) msg.obj);
                        tm.refreshToken(OfflineTagListActivity.this, OfflineTagListActivity.this);
                    }
                    break;

                case 2:
                    slv.closeOpenedItems();
                    Intent intent = new Intent(OfflineTagListActivity.this, TagnowOfflineActivity.class);
                    intent.putExtra("_id", ((Long) msg.obj).longValue());
                    startActivity(intent);
                    break;

                // A finished preface and a finished content image both continue in uploadImg,
                // which uploads the next pending image or sends the tag when none remain.
                case UPLOAD_PREFACE_SUCCESS:
                case UPLOAD_IMG:
                    uploadImg();
                    break;

                case SEND_TAG:
                    sendTag();
                    break;

                case UPLOAD_PREFACE_FAIL:
                    Tip(getString(R.string.tip_preface_image_upload_fail));
                    setLoading(false, "");
                    break;
                }
            }
        };
        typeface = Typeface.createFromAsset(getAssets(), "fonts/tagicon.ttf");
        // The adapter owns this cursor; refreshList swaps in fresh queries and onDestroy closes
        // the current one.
        Cursor c = db.getmDB().query("offline", new String[] { "_id", "tags", "cont", "priv", "imgs", "time" }, null, null, null, null, "_id DESC");
        tv_info = (TextView)findViewById(R.id.tv_loading_info);
        TextView loading = (TextView) findViewById(R.id.loading);
        loading.setAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
        loading.setTypeface(typeface);
        setLoading(false, null);

        slv = (SwipeListView) findViewById(R.id.lv);
        slv.setSwipeMode(3);
        slv.setSwipeActionLeft(0);
        slv.setAnimationTime(20);
        int[] deviceSize = Util.getScreenSize(this);
        // The swipe offset is 2/5 of the screen width, e.g. a 1080 px wide screen gives an offset
        // of 432 px.
        slv.setOffsetLeft(deviceSize[0] * 2 / 5);
        adapter = new OfflineTagsAdapter(this, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER, handler);
        slv.setAdapter(adapter);
        slv.setSwipeListViewListener(new MSwipeListViewListener());
        Util.setSvgContForMaskTutorial(this, R.raw.tutorial_tagslist, R.id.intro);
        // The tutorial overlay shows only when there are no offline drafts.
        if (c.getCount() == 0) findViewById(R.id.intro).setVisibility(View.VISIBLE);
        else findViewById(R.id.intro).setVisibility(View.GONE);
    }
    
    /**
     * With isCreateNewGroup true, the batch and both counters are reset before the id is added;
     * with false, the id is appended to the current batch.
     */
    private void buildUploadGroup(boolean isCreateNewGroup, long id) {
        if (isCreateNewGroup) {
            offTagsArr.clear();
            count_imgs = 0;
            count_tags = -1;
        }
        UpTags utags = new UpTags();
        utags.id = id;
        offTagsArr.add(utags);
    }
    
    /**
     * One step of the batch loop. It runs at start, after each tag succeeds or fails, and after a
     * 9001 result, and increments count_tags on every call, including the last call that finds
     * nothing pending.
     */
    private void uploadTag() {
        count_tags++;
        // "m" becomes the batch size and "n" the 1-based tag number; e.g. the second call in a
        // 3-tag batch gives count_tags 1, so n=2 and m=3.
        String l_info = getString(R.string.tip_upload_offline_tags_general_info).replace("m", (offTagsArr.size() + "")).replace("n", (count_tags + 1) + "");
        setLoading(true, l_info);
        int seq = findCurrentTagSeq();
        // -1 means every entry has been attempted, so the batch ends and the loading mask is
        // hidden.
        if (seq == -1) {
            Tip(getString(R.string.tip_upload_offline_tags_all_done));
            setLoading(false, null);
        }
        else {
            // Cleared so the previous tag's images are never matched or uploaded again.
            upImgArr.clear();
            // A false result means a referenced local file is missing, and the tag goes straight
            // to sendTag. A true result leaves every found image queued in upImgArr.
            if (checkLocalImgs((String) getTagsCont(offTagsArr.get(seq).id, "cont"))) {
                count_imgs = 0;
                String preface = getPreface();
                if (preface != null) {
                    offTagsArr.get(seq).hasPreface = true;
                    // Arguments follow AsyncUploadImg's order: upload type, URL, token, local
                    // path. Its result comes back through onComplete, which treats it as the
                    // preface response.
                    new AsyncUploadImg().execute("tag", (app.getStr(R.string.key_api_tag) + "img/upload"), app.getStr(R.string.key_user_token), preface);
                }
                // Without a preface, the content images; uploadImg sends the tag when none is left.
                else uploadImg();
            }
            else sendTag();
        }
    }
    
    /**
     * inJustDecodeBounds reads only the image header, so no pixel memory is allocated. A file
     * BitmapFactory cannot decode leaves both sizes at -1, so it never qualifies as a preface.
     */
    private int[] getImgSize(String path) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opts);
        return new int[] {
                opts.outWidth, opts.outHeight
        };
    }
    
    /**
     * Picks the first queued image larger than 640x480 in both dimensions (800x600 qualifies,
     * 1024x400 does not) and marks it isPreface. getPrefaceObj uses the same test and list order,
     * so both return the same image.
     */
    private String getPreface() {
        for (UpImage uimg : upImgArr) if (uimg.size[0] > 640 && uimg.size[1] > 480) {
            uimg.isPreface = true;
            return uimg.localFile;
        }
        return null;
    }
    
    private UpImage getPrefaceObj() {
        for (UpImage uimg : upImgArr) if (uimg.size[0] > 640 && uimg.size[1] > 480) {
            uimg.isPreface = true;
            return uimg;
        }
        return null;
    }
    
    /**
     * Failed entries also have isUpload set, so they are skipped, and each tag is attempted at
     * most once per batch.
     */
    private int findCurrentTagSeq() {
        for (int i = 0; i < offTagsArr.size(); i++) {
            UpTags utag = offTagsArr.get(i);
            if (!utag.isUpload && !utag.isUploadSuccess) return i;
        }
        return -1;
    }

    /**
     * Counts entries that were both attempted and accepted by the server.
     */
    private int calTotalSuccess() {
        int r = 0;
        for (int i = 0; i < offTagsArr.size(); i++) {
            UpTags utag = offTagsArr.get(i);
            if (utag.isUpload && utag.isUploadSuccess) r++;
        }
        return r;
    }
    
    /**
     * Only the preface image gets prefaceRemoteFile, set in onComplete from the preface upload's
     * response.
     */
    private String getPrefaceRemoteFile() {
        for (UpImage uimg : upImgArr) if (uimg.prefaceRemoteFile != null) return uimg.prefaceRemoteFile;
        return null;
    }
    
    /**
     * Works on the first pending tag. If one of its images failed (isImgUpload false), the tag is
     * marked failed without being posted and the loop moves on.
     */
    private void sendTag() {
        int seq = findCurrentTagSeq();
        UpTags utag = offTagsArr.get(seq);
        if (!utag.isImgUpload) {
            utag.isUpload = true;
            utag.isUploadSuccess = false;
            setLoading(true, getString(R.string.tip_upload_offline_tags_fail_sending_img).replace("n", (count_tags + 1) + "").replace("m", (count_imgs + 1) + ""));
            uploadTag();
        }
        else {
            setLoading(true, getString(R.string.tip_upload_offline_tags_general_info).replace("n", (count_tags + 1) + "").replace("m", (offTagsArr.size() + "")));
            long id = utag.id;
            HashMap<String, String> params = new HashMap<String, String>();

            /*
             * 上传数据要注意防止非法字符变
             *  1. 标签中 ； 要过滤成中文，
             *  2. 文章内容替换图片链接
             */
            params.put("tag", ((String) getTagsCont(id, "tags")).replaceAll(";", "，").replaceAll("；", "，"));
            // Each queued local path in the HTML is replaced with the remote URL stored in
            // onComplete, so the posted content links to uploaded images.
            String cont = (String) getTagsCont(id, "cont");
            if (upImgArr.size() > 0) for (UpImage uimg : upImgArr) if (uimg.remoteFile != null) cont = cont.replaceAll("(file://)?" + Pattern.quote(uimg.localFile), Matcher.quoteReplacement(uimg.remoteFile));
            String prf = getPrefaceRemoteFile();
            if (prf != null) params.put("image", prf);
            params.put("cont", cont);
            // A stored priv of 0 is sent as private "true"; any other value is sent as "false".
            params.put("private", (((Integer) getTagsCont(id, "priv")).intValue() == 0) ? "true" : "false");
            // This activity is the listener, so the outcome arrives in finish on success or error
            // on failure, and both continue the loop.
            app.postData(app.getStr(R.string.key_api_tag) + "tag/add", params, this);
        }
    }

    /**
     * Reads one column of one row by id. It returns a String for "tags" or "cont", an Integer for
     * "priv", and null for any other type name.
     */
    private Object getTagsCont(long id, String type) {
        Cursor c = db.getmDB().query("offline", new String[] { "_id", "tags", "cont", "priv", "imgs" }, "_id=" + id, null, null, null, null);
        c.moveToFirst();
        Object o = null;
        int priv = 0;
        if (type.equals("tags")) {
            o = c.getString(c.getColumnIndex("tags"));
        }
        else if (type.equals("cont")) {
            o = c.getString(c.getColumnIndex("cont"));
        }
        else if (type.equals("priv")) {
            priv = c.getInt(c.getColumnIndex("priv"));
        }
        c.close();
        return type.equals("priv") ? Integer.valueOf(priv) : o;
    }
    
    /**
     * Returns the list index of the first image neither attempted nor accepted, or -1 when every
     * image has been handled.
     */
    private int findFirstImageToUpload() {
        int count = 0;
        for (UpImage uimg : upImgArr) {
            if (!uimg.isUpload && !uimg.isUploadSuccess) return count;
            else count++;
        }
        return -1;
    }

    private void uploadImg() {
        int toUp = findFirstImageToUpload();
        if (toUp ==  -1) {
            sendTag();
        }
        else {
            // "n" is the tag number, "m" the image number and "k" the batch size; e.g. the first
            // image of the second tag in a 3-tag batch shows n=2, m=1, k=3.
            setLoading(true, getString(R.string.tip_upload_offline_tags_send_img).replace("n", (count_tags+1) + "").replace("m", (count_imgs + 1) + "").replace("k", offTagsArr.size() + ""));
            count_imgs++;
            new AsyncUploadImg().execute("content", (app.getStr(R.string.key_api_tag) + "img/upload"), app.getStr(R.string.key_user_token), upImgArr.get(toUp).localFile);
        }
    }
    
    private boolean checkLocalImgs(String html) {
        Pattern pt = Pattern.compile("<img[^>]+>");
        Matcher matcher = pt.matcher(html);
        ArrayList<String> arr = new ArrayList<String>();
        while (matcher.find()) if (matcher.group().indexOf("http://") == -1 && matcher.group().indexOf("https://") == -1) arr.add(matcher.group());
        if (arr.size() > 0) {
            // The lookbehind requires a character other than '-' just before src=", so attributes
            // such as data-src are not taken as the image path.
            Pattern p = Pattern.compile("(?<=[^-]src=\")[^\"]+(?=\")"); // 匹配字符串中src=" "之间内容
            for (String s : arr) {
                Matcher m = p.matcher(s);
                while (m.find()) {
                    // RichEditor.insertImage writes a local image as a file:// address.
                    String imgf = m.group().replaceFirst("^file://", "");
                    File f = new File(imgf);
                    // One missing file stops the scan and returns false; images already queued
                    // stay in upImgArr.
                    if (!f.exists()) {
                        Tip(R.string.tip_local_img_missing);
                        return false;
                    }
                    UpImage uimg = new UpImage();
                    uimg.localFile = imgf;
                    uimg.id = currentTagId;
                    uimg.size = getImgSize(f.getAbsolutePath());
                    upImgArr.add(uimg);
                }
            }
        }
        return true;
    }

    protected void onResume() {
        super.onResume();
        refreshList();
    }
    
    /**
     * Passing false hides the mask whatever the info. Passing true with null info keeps the last
     * message shown.
     */
    private void setLoading(boolean isloading, String info) {
        if (!isloading) findViewById(R.id.loading_mask).setVisibility(View.GONE);
        else {
            findViewById(R.id.loading_mask).setVisibility(View.VISIBLE);
            if (info != null){
                tv_info.postInvalidate();
                tv_info.setText(info);
            }
        }
    }
    

    /**
     * Re-queries the table so rows deleted after upload, or changed in other screens, show up.
     * Runs on every resume and after each delete or successful upload.
     */
    private void refreshList() {
        if (adapter != null) {
            Cursor old = adapter.swapCursor(db.getmDB().query("offline", new String[] { "_id", "tags", "cont", "priv", "imgs", "time" }, null, null, null, null, "_id DESC"));
            if (old != null) old.close();
            slv.closeOpenedItems();
            if (adapter.getCount() == 0) findViewById(R.id.intro).setVisibility(View.VISIBLE);
            else findViewById(R.id.intro).setVisibility(View.GONE);
        }
    }
    
    /**
     * 全部上传，采用循环的方式传上去
     */
    private void batchUpload() {
        // Queues every row, newest first by _id, then refreshes the token; uploading starts only
        // from afterRefreshToken.
        offTagsArr.clear();
        count_imgs = 0;
        count_tags = -1;
        Cursor c = db.getmDB().query("offline", new String[] { "_id" }, null, null, null, null, "_id DESC");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            UpTags u = new UpTags();
            u.id = c.getLong(c.getColumnIndex("_id"));
            offTagsArr.add(u);
            c.moveToNext();
        }
        c.close();
        tm.refreshToken(this, this);
    }
    
    /**
     * On Wi-Fi the batch starts at once, on other networks only after the user confirms, and with
     * no network only a tip is shown.
     */
    private void showUpdialog() {
        int s= app.haveNetWork();
        if ( s == MyApp.NET_NO_NETWORK){
            Tip(R.string.tip_no_network);
        }
        else if (s == MyApp.NET_WIFI){
            batchUpload();
        }
        else {
            new AlertDialog.Builder(this).setTitle(R.string.d_upload_all_no_wifi)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        batchUpload();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
        }
    }
    
    /**
     * The row is deleted only after confirmation, then the list is re-queried so the adapter drops
     * it.
     */
    private void confirmToDel(final long _id) {
        new AlertDialog.Builder(this).setTitle(R.string.d_del_tags)
        .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                db.del("offline", "_id", _id);
                refreshList();
            }
        })
        .setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        // A RESULT_OK reply to request 9001 resumes the loop at the next pending tag.
        if (reqCode == 9001 && resCode == RESULT_OK) {
            uploadTag();
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.offline_tags_list, menu);
        MenuItem itemSend = menu.findItem(R.id.action_create);
        itemSend.setIcon(new IconDrawable(this, getString(R.string.icon_tagnow)));
        MenuItem itemUpload = menu.findItem(R.id.action_upload);
        itemUpload.setIcon(new IconDrawable(this, getString(R.string.icon_upload)));
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;

        case R.id.action_upload:
            showUpdialog();
            break;

        case R.id.action_create:
            startActivity(new Intent(this, TagnowOfflineActivity.class));
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    public void afterRefreshToken(int status) {
        // Only status 2 starts the upload; any other status leaves the batch built but idle.
        if (status == 2) uploadTag();
    }

    public void progress(double percent) {
    }

    /**
     * Handles every image upload result. While a preface exists and is not yet marked uploaded,
     * the response is taken as the preface's and its "img" field becomes prefaceRemoteFile.
     * Otherwise it belongs to the first pending content image.
     */
    public void onComplete(boolean isSuccess, String resultData, String finalUrl) {
        if (getPreface() != null) {
            UpImage u = getPrefaceObj();
            if (!u.isPrefaceUploaded) {
                u.isPrefaceUploaded = true;
                try {
                    u.prefaceRemoteFile = new JSONObject(resultData == null ? "" : resultData).getString("img");
                    handler.sendEmptyMessage(UPLOAD_PREFACE_SUCCESS);
                    return;
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    handler.sendEmptyMessage(UPLOAD_PREFACE_FAIL);
                }
            }
        }
        // The tag and image are found again by scanning state, because the response carries no id;
        // this relies on only one upload running at a time.
        int tagseq = findCurrentTagSeq();
        int toUp = findFirstImageToUpload();
        UpImage uimg = upImgArr.get(toUp);
        uimg.isUpload = true;
        if (toUp != -1) {
            uimg.isUploadSuccess = isSuccess;
            if (resultData == null) {
                // With no response body, the whole tag is marked as having a failed image, and
                // sendTag then fails it without posting.
                offTagsArr.get(tagseq).isImgUpload = false;
                handler.sendEmptyMessage(SEND_TAG);
                return;
            }
            try {
                // Records the local path so finish can delete the file once the tag is accepted.
                offTagsArr.get(tagseq).localImages.add(uimg.localFile);
                JSONObject json = new JSONObject(resultData);
                if (isSuccess) {
                    // The remote URL is a fixed prefix plus the server's "img" value; sendTag puts
                    // it into the content.
                    uimg.remoteFile = "http://images.example/" + json.getString("img");
                    handler.sendEmptyMessage(UPLOAD_IMG);
                }
                else {
                    offTagsArr.get(tagseq).isImgUpload = false;
                    handler.sendEmptyMessage(SEND_TAG);
                }
            }
            catch (JSONException e) {
                e.printStackTrace();
                offTagsArr.get(tagseq).isImgUpload = false;
                handler.sendEmptyMessage(SEND_TAG);
            }
        }
        else handler.sendEmptyMessage(SEND_TAG);
    }

    protected void onDestroy() {
        super.onDestroy();
        // Closes the cursor the adapter holds at teardown.
        if (adapter != null) adapter.getCursor().close();
    }

    class MSwipeListViewListener extends BaseSwipeListViewListener {

        @Override
        public void onClickFrontView(int position) {
            super.onClickFrontView(position);
            Cursor ctmp = adapter.getCursor();
            ctmp.moveToPosition(position);
            long _id = ctmp.getLong(ctmp.getColumnIndex("_id"));
            Bundle b = new Bundle();
            b.putLong("_id", _id);
            Intent intent = new Intent(OfflineTagListActivity.this, OfflineTagActivity.class);
            intent.putExtras(b);
            startActivity(intent);
            slv.closeOpenedItems();
        }

        public void onDismiss(int[] reverseSortedPositions) {
            super.onDismiss(reverseSortedPositions);
        }
    }

    class AsyncUploadImg extends AsyncTask<String, Boolean, Boolean> {
        /**
         * params are type, URL, token and local path. The file goes under the "image" field, and
         * this activity is passed to Util.postImg as the listener, so results arrive in
         * onComplete.
         */
        protected Boolean doInBackground(String... params) {
            Map<String, File> file = new HashMap<String, File>();
            file.put("image", new File(params[3]));
            Util.postImg(params[0], params[1], params[2], file, OfflineTagListActivity.this);
            return null;
        }
    }

    /**
     * On success the tag is marked done, its uploaded local images and its database row are
     * deleted, the list is refreshed, and the loop moves on.
     */
    public void finish(JSONObject response) {
        int seq = findCurrentTagSeq();
        UpTags utag = offTagsArr.get(seq);
        utag.isUpload = true;
        utag.isUploadSuccess = true;
        ArrayList<String> arr = offTagsArr.get(seq).localImages;
        for (String f : arr) FileUtils.delFile(f);
        db.del("offline", "_id", utag.id);
        refreshList();
        uploadTag();
    }

    /**
     * On failure the row and images are kept for a later try, a failure message for this tag is
     * shown, and the loop continues with the next tag.
     */
    public void error() {
        int seq = findCurrentTagSeq();
        UpTags utag = offTagsArr.get(seq);
        utag.isUpload = true;
        utag.isUploadSuccess = false;
        Tip(getString(R.string.tip_upload_offline_tags_fail_sending_tags).replace("n", (count_tags + 1) + ""));
        uploadTag();
    }

    /**
     * One batch entry. isImgUpload starts true and is set false when any of the tag's image
     * uploads fails.
     */
    class UpTags {
        public long id;
        public boolean isUpload;
        public boolean isImgUpload = true;
        public boolean isUploadSuccess;
        public ArrayList<String> localImages = new ArrayList<String>();
        public boolean hasPreface;
    }

    /**
     * One image in the tag being uploaded. size holds width and height from getImgSize; the
     * preface fields are used only on the image getPreface picks.
     */
    class UpImage {
        public String localFile;
        public String localOriginFile;
        public String remoteFile;
        public boolean isUpload;
        public boolean isUploadSuccess;
        public int[] size = new int[2];
        public int id;
        public boolean isPreface;
        public boolean isPrefaceUploaded;
        public String prefaceRemoteFile;
    }
}
