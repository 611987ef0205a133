/*
 * Runs the settings screen: a preference-header list with the user's avatar, rank and coins on top
 * and a logout button below, plus a group of nested preference fragments. The avatar change is a
 * chain of steps. A picked image goes through EasyImage, is cropped by UCrop into avatar.png, then
 * a profile PUT is sent, then an upload token is fetched, then the file is uploaded. Each network
 * success comes back through requsetOnSuccess, which posts a Message to the activity's Handler to
 * start the next step on the handler's thread. BasePreferenceFragment gives
 * AccountPreferenceFragment the same overlay message handling, and Tools keeps list and text
 * preference summaries in step with their values.
 */
package com.pelredor.neo;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.anthonycr.grant.PermissionsManager;
import com.anthonycr.grant.PermissionsResultAction;
import com.squareup.picasso.Picasso;
import com.pelredor.neo.AbstractClass.AppCompatPreferencesActivity;
import com.pelredor.neo.Models.OverlayMessage;
import com.pelredor.neo.Models.QiniuToken;
import com.pelredor.neo.Utils.FileUtils;
import com.pelredor.neo.Utils.OverlayManager;
import com.pelredor.neo.Utils.UiTools;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Services.UploadOfflineDblogsService;
import com.pelredor.neo.Utils.WebUtils;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.DefaultCallback;
import pl.aprilapps.easyphotopicker.EasyImage;

/**
 * A {@link PreferenceActivity} that presents a set of application settings. On
 * extra-large screens, settings are split by category, with category headers
 * shown to the left of the list of settings.
 */

public class SettingsActivity extends AppCompatPreferencesActivity implements View.OnClickListener, WebUtils.RequestCallback {


    /**
     * Application object, cast from getApplicationContext in onCreate; it holds the stored user
     * fields (id, avatar version, rank, coins) that the header and requests read.
     */
    App app;
    /**
     * Built in onCreate from a per-screen JSON config and handed to overlay_manager, which uses it
     * to look up the texts it shows for each request code.
     */
    public OverlayMessage overlay_message;
    /**
     * Receives every loading, success and error call; it is only assigned near the end of
     * onCreate, so no request should be sent before that point.
     */
    public OverlayManager overlay_manager;
    /**
     * Created in onCreate; every network callback posts here instead of touching views directly,
     * so view work stays on the thread that built the handler.
     */
    private Handler handler;
    /**
     * Request codes double as Message.what values in the handler, so they must stay distinct from
     * the overlay codes 1 to 7 and from REFRESH_AVATAR and REFRESH_HOME_AVATAR.
     */
    public final static int REQUEST_LOGOUT = 281;
    public final static int REQUEST_QINIU_TOKEN = 480;
    public final static int REQUEST_UPLOAD_AVATAR = 643;
    public final static int REQUEST_UPDATE_AVATAR_VER = 177;

    /**
     * Message.what values for overlay handling; arg1 carries the request code the overlay texts
     * are keyed by.
     */
    public final static int HIDE_OVERLAY_WHEN_SUCCESS = 1;
    public final static int HIDE_OVERLAY_WHEN_ERROR = 2;
    public final static int SHOW_NO_MORE_MESSAGE = 3;
    public final static int SHOW_EMPTY_MESSAGE = 4;
    public final static int ERROR_DUPLICATE = 5;
    public final static int ERROR_NOT_EXIST = 6;
    public final static int ERROR_NO_RIGHT = 7;

    /**
     * Private what values used only for the delayed refreshes that follow a successful avatar
     * upload.
     */
    private static final int REFRESH_AVATAR = 111;
    private static final int REFRESH_HOME_AVATAR = 112;
    /**
     * Header avatar view, found in the inflated list header; the handler reloads it after an
     * upload.
     */
    private ImageView iv_avatar;

    /**
     * Set to the cropped file when the crop result arrives.
     */
    private File avatar;

    /**
     * Determines whether the device has an extra-large screen.
     */
    private static boolean isXLargeTablet(Context context) {
        // Masks out the size bits of screenLayout and compares them against XLARGE, so XLARGE and
        // any larger size class count as extra-large.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }


    /**
     * Up in the action bar closes this activity; super is still called so the base class sees the
     * event too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list has a header view added in onCreate at position 0. Clicks on it are ignored, and
     * other positions are shifted down by one so the base class maps them onto its own header
     * list; for example, position 3 becomes header index 2.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        if (position != 0)
            super.onListItemClick(l, v, position-1, id);
    }

    /**
     * Builds the message handler, asks for storage permission, decorates the header list and sets
     * up the overlay; the handler must exist before any request is sent because every callback
     * posts to it.
     */
    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Turns on the Up arrow that onOptionsItemSelected answers with finish().
        setupActionBar();

        app = (App) getApplicationContext();
        // The no-argument Handler constructor binds to the looper of the thread running onCreate,
        // which is the main thread; HandlerLeak is suppressed because this anonymous class holds
        // the activity.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Recomputed on every message so it picks up the current avatar version; after the
                // version is bumped in requsetOnSuccess, REFRESH_AVATAR loads the new URL rather
                // than a cached old one.
                String avatar_url = WebUtils.get_qiniu_url(app.getInt(R.string.key_user_id) + "", WebUtils.QINIU_AVATARS, 128, app.getInt(R.string.key_user_avatar_ver));
                // arg1 holds the request code for overlay messages; for messages sent with
                // sendEmptyMessage it is 0.
                int request_code = msg.arg1;
                switch (msg.what) {
                    // Sent 2000 ms after a successful upload; loads the new avatar into the header
                    // with fit() scaling.
                    case REFRESH_AVATAR:
                        Picasso.with(SettingsActivity.this).load(avatar_url).fit().into(iv_avatar);
                        break;
                    // Sent 2500 ms after a successful upload; broadcasts the home action with type
                    // 1 so the home screen can refresh too.
                    case REFRESH_HOME_AVATAR:
                        Intent intent = new Intent();
                        intent.putExtra("type", 1);
                        intent.setAction("com.pelredor.neo.HomeActivity.broadcast");
                        sendBroadcast(intent);
                        break;
                    // Third step of the avatar chain: msg.obj holds the raw token response, which
                    // is expected to be a JSON array. An empty array sends no upload and shows
                    // nothing.
                    case REQUEST_QINIU_TOKEN:
                        try {
                            String result = msg.obj.toString();
                            JSONArray jarr = new JSONArray(result);
                            if (jarr.length() != 0) {
                                // Only the first array element is used; its key and upload_token
                                // go into the upload request.
                                QiniuToken.QiniuTokenBean qiniu_token = QiniuToken.json2bean(jarr.getJSONObject(0));
                                WebUtils.Request_params params = new WebUtils.Request_params();
                                params.api = "qiniu";
                                params.method = "post";
                                params.url = "";
                                params.request_code = REQUEST_UPLOAD_AVATAR;
                                params.key = qiniu_token.key;
                                params.token = qiniu_token.upload_token;
                                // The same avatar.png path that onActivityResult gives UCrop as
                                // the crop destination, so the cropped image is the file uploaded.
                                params.file_path = FileUtils.getRootPath() + "avatar.png";
                                // Fourth step: the upload result comes back in requsetOnSuccess as
                                // REQUEST_UPLOAD_AVATAR.
                                WebUtils.getInstance(SettingsActivity.this).sendRequest(params, SettingsActivity.this);
                                overlay_manager.showLoading(params.request_code);
                            }
                        } catch (JSONException e) {
                            // A malformed token response ends the chain here, hiding the loading
                            // overlay and showing the error text for the token request.
                            e.printStackTrace();
                            overlay_manager.hideLoading();
                            overlay_manager.showErrorMessage(request_code);
                        }
                        break;
                    // Second step, reached after the avatar PUT succeeds and the stored avatar
                    // version has been bumped: fetches an upload token for this user's avatar
                    // under REQUEST_QINIU_TOKEN.
                    case REQUEST_UPDATE_AVATAR_VER:
                        WebUtils.Request_params params = new WebUtils.Request_params();
                        params.api = "rapi";
                        params.method = "get";
                        params.url = "qiniu/upload_token/avatars/" + app.getInt(R.string.key_user_id);
                        params.request_code = REQUEST_QINIU_TOKEN;
                        WebUtils.getInstance(SettingsActivity.this).sendRequest(params, SettingsActivity.this);
                        overlay_manager.showLoading(params.request_code);
                        break;
                    // Posted 1500 ms after every successful response, including the error strings
                    // handled in requsetOnSuccess.
                    case HIDE_OVERLAY_WHEN_SUCCESS:
                        overlay_manager.hideLoadingOnSuccess(request_code);
                        if (msg.arg2 == 0)
                            overlay_manager.showSuccessMessage(request_code);
                        break;
                    // Posted by requestOnError when the transport itself fails.
                    case HIDE_OVERLAY_WHEN_ERROR:
                        overlay_manager.hideLoading();
                        overlay_manager.showErrorMessage(request_code);
                        break;
                    case SHOW_EMPTY_MESSAGE:
                        overlay_manager.showTip(overlay_manager.getEmptyMessage(request_code));
                        break;
                    case SHOW_NO_MORE_MESSAGE:
                        overlay_manager.showTip(overlay_manager.getNoMoreMessage(request_code));
                        break;
                    case ERROR_DUPLICATE:
                        overlay_manager.showDuplicateMessage(request_code);
                        break;
                    case ERROR_NOT_EXIST:
                        overlay_manager.showNotExistMessage(request_code);
                        break;
                    case ERROR_NO_RIGHT:
                        overlay_manager.showNoRightMessage(request_code);
                        break;
                    // Sent after a successful session DELETE: broadcasts type 2 to the home
                    // action, then closes settings.
                    case REQUEST_LOGOUT:
                        intent = new Intent();
                        intent.putExtra("type", 2);
                        intent.setAction("com.pelredor.neo.HomeActivity.broadcast");
                        sendBroadcast(intent);
                        finish();
                        break;
                }
            }
        };
        // Storage access is needed to write and read avatar.png. A grant needs no action, and a
        // denial only shows a tip; the avatar chooser is not blocked either way.
        PermissionsManager.getInstance().requestPermissionsIfNecessaryForResult(this, new String[]{
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, new PermissionsResultAction() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied(String permission) {
                app.Tip(R.string.tip_need_right_to_change_avatar);
            }
        });
        // Header and footer must be added before the list's adapter is set; the base activity sets
        // it later in its own lifecycle, which is also why the header shifts positions in
        // onListItemClick.
        ListView list = (ListView) findViewById(android.R.id.list);
        View header = LayoutInflater.from(this).inflate(R.layout.header_preference_header, null);
        View footer = LayoutInflater.from(this).inflate(R.layout.footer_logout, null);
        list.addHeaderView(header);
        list.addFooterView(footer);
        // The footer's quit button starts logout through onClick.
        footer.findViewById(R.id.btn_quit).setOnClickListener(this);

        // rank_names is indexed with the shifted rank below, so it needs at least seven entries.
        String[] rank_names = getResources().getStringArray(R.array.rank_names);
        int rank = app.getInt(R.string.key_user_rank);
        int coins = app.getInt(R.string.key_user_coins);
        ((TextView) list.findViewById(R.id.tv_rank)).setTypeface(app.getTypeface());
        // Shifts the stored rank down by one with wraparound: 1 becomes 0, 6 becomes 5, and 0
        // becomes 6. The result indexes both rank_names and the seven-entry icon array on the next
        // line.
        rank = (rank + 6) % 7;
        ((TextView) list.findViewById(R.id.tv_rank)).setText(getString(R.string.brain_rank) + ": " + rank_names[rank] + " " + getString(new int[]{R.string.icon_level0, R.string.icon_level1, R.string.icon_level2, R.string.icon_level3, R.string.icon_level4, R.string.icon_level5, R.string.icon_level6}[rank]));
        ((TextView) list.findViewById(R.id.tv_coins)).setText(getString(R.string.coins) + ": " + coins);
        // Tapping the coin count opens CoinsCenterActivity via onClick.
        list.findViewById(R.id.tv_coins).setOnClickListener(this);

        iv_avatar = (ImageView) list.findViewById(R.id.iv_avatar);
        String url = WebUtils.get_qiniu_url(app.getInt(R.string.key_user_id) + "", WebUtils.QINIU_AVATARS, 128, app.getInt(R.string.key_user_avatar_ver));
        // Falls back to default_avatar when the URL fails to load, for example before any avatar
        // has been uploaded.
        Picasso.with(this).load(url).error(R.drawable.default_avatar).fit().into(iv_avatar);
        // Tapping the avatar starts the change chain in onClick.
        iv_avatar.setOnClickListener(this);

        // The overlay layout is inflated straight into the window's root view, so it draws above
        // the preference list.
        View overlay_view = LayoutInflater.from(this).inflate(R.layout.include_overlay, UiTools.getRootView(this));
        overlay_message = new OverlayMessage(this, this);
        overlay_manager = new OverlayManager(overlay_view.findViewById(R.id.overlay_root), overlay_message);
        // Loads the overlay texts for this screen; it must run before any overlay_manager call
        // needs a message.
        overlay_message.createInfoModel("config_messages/activity_settings.json");

    }

    /**
     * Set up the action bar, if it is available.
     */
    private void setupActionBar() {
        // getSupportActionBar can return null when the theme has no action bar, so the flag is
        // only set when one exists.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Two-pane layout, with headers on the left and the fragment on the right, is used only on
        // extra-large screens.
        return isXLargeTablet(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Header entries come from the pref_headers XML; each entry names one of the fragments
        // allowed in isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    /**
     * This method stops fragment injection in malicious applications.
     * Make sure to deny any unknown fragments here.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        // PreferenceActivity asks this before it instantiates a fragment named in a header or
        // intent. Any fragment added to pref_headers must also be added here, or opening it fails.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || AccountPreferenceFragment.class.getName().equals(fragmentName)
                || ClipboardPreferenceFragment.class.getName().equals(fragmentName)
                || DblogPreferenceFragment.class.getName().equals(fragmentName)
                || MessagePreferenceFragment.class.getName().equals(fragmentName)
                || SoftwarePreferenceFragment.class.getName().equals(fragmentName)
                || HelpPreferenceFragment.class.getName().equals(fragmentName)
                ;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to PermissionsManager so the action registered in onCreate gets
        // onGranted or onDenied.
        PermissionsManager.getInstance().notifyPermissionsChange(permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles two kinds of result: the image picker, handled by EasyImage, and the crop.
        // Nothing happens unless the result is RESULT_OK, apart from logging a crop error.
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // EasyImage checks the request code itself, so this is safe to call for every result;
            // it calls onImagePicked only for its own requests.
            EasyImage.handleActivityResult(requestCode, resultCode, data, this, new DefaultCallback() {
                @Override
                public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {

                }

                @Override
                public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {

                    List<String> paths = new ArrayList<>();
                    paths.add(imageFile.getAbsolutePath());
                    if (paths.size() != 0) {
                        File f = new File(paths.get(0));
                        // Prepared before building the destination path under
                        // FileUtils.getRootPath(), which the crop writes into.
                        FileUtils.initialDir();
                        String avatar_path = FileUtils.getRootPath() + "avatar.png";
                        Uri sourceUri = Uri.fromFile(f);
                        Uri destinationUri = Uri.parse(avatar_path);
                        // First step of the avatar chain: crops to a square of at most 640 by 640,
                        // and UCrop returns to this activity with REQUEST_CROP.
                        UCrop.of(sourceUri, destinationUri).withAspectRatio(1, 1).withMaxResultSize(640, 640).start(SettingsActivity.this);
                    }
                }
            });
            // Crop finished: the output Uri comes from the returned intent and marks the avatar as
            // changed on the server.
            if (requestCode == UCrop.REQUEST_CROP) {
                Uri resultUri = UCrop.getOutput(data);
                avatar = new File(resultUri.getPath());
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "put";
                params.url = "user/profile/basic";
                params.request_code = REQUEST_UPDATE_AVATAR_VER;
                // The PUT body only flags that an avatar exists; the image itself is uploaded
                // later, after the token step.
                params.data = "{\"avatar\":true}";
                WebUtils.getInstance(SettingsActivity.this).sendRequest(params, SettingsActivity.this);
                // The chain continues when requsetOnSuccess sees REQUEST_UPDATE_AVATAR_VER.
                overlay_manager.showLoading(params.request_code);
            }
        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == UCrop.RESULT_ERROR) {
            Log.e("", "crop failed", UCrop.getError(data));
        }
    }

    /**
     * Dispatches clicks from the header avatar, the coin count and the footer quit button, the
     * three views given this listener in onCreate.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_avatar:
                // Opens a chooser that includes the gallery; the picked file comes back through
                // onActivityResult and EasyImage.
                EasyImage.openChooserWithGallery(this, "Find an image", 7458);
                break;
            // Logout sends DELETE on the user session; no loading overlay is shown, and the
            // handler closes the screen on success.
            case R.id.btn_quit:
                WebUtils.Request_params params = new WebUtils.Request_params();
                params.api = "rapi";
                params.method = "delete";
                params.url = "user/session";
                params.request_code = REQUEST_LOGOUT;
                WebUtils.getInstance(this).sendRequest(params, this);
                break;
            case R.id.tv_coins:
                startActivity(new Intent(this, CoinsCenterActivity.class));
                break;
        }
    }

    /**
     * Turns a server response into handler messages. The overlay hide is always scheduled first.
     * The reply then becomes either an error message, with false returned, or the next step of the
     * avatar or logout flow, with true returned.
     */
    @Override
    public boolean requsetOnSuccess(final Call call, String result, String api, int request_code) throws IOException {

        // Scheduled for 1500 ms later whatever the result, so the loading overlay stays up long
        // enough to see and is hidden even when an error text is shown.
        Message msg = handler.obtainMessage();
        msg.arg1 = request_code;
        msg.what = HIDE_OVERLAY_WHEN_SUCCESS;

        msg.arg2 = ("ERROR_NOT_EXIST".equals(result) || "ERROR_NO_RIGHT".equals(result) || "ERROR_DUPLICATE".equals(result)) ? 1 : 0;
        handler.sendMessageDelayed(msg, 1500);

        // A null body is treated as empty, so the string comparisons below cannot fail on null; an
        // empty body takes the success branch.
        result = result == null ? "" : result;

        // A fresh Message is obtained because the first one is already queued; changing it would
        // alter the pending hide.
        msg = handler.obtainMessage();
        msg.arg1 = request_code;

        if (result.equals("ERROR_NOT_EXIST")) {
            msg.what = ERROR_NOT_EXIST;
            handler.sendMessage(msg);
            return false;
        } else if (result.equals("ERROR_NO_RIGHT")) {
            msg.what = ERROR_NO_RIGHT;
            handler.sendMessage(msg);
            return false;
        } else if (result.equals("ERROR_DUPLICATE")) {
            msg.what = ERROR_DUPLICATE;
            handler.sendMessage(msg);
            return false;
        } else {
            // For the success path, what is set to the request code so the handler's own case for
            // that request runs.
            msg.what = request_code;
            switch (request_code) {
                // Sent as an empty message because the logout case needs no request code.
                case REQUEST_LOGOUT:
                    handler.sendEmptyMessage(REQUEST_LOGOUT);
                    break;
                case REQUEST_QINIU_TOKEN:
                    // The raw response travels in obj; the handler parses it as a JSON array.
                    msg.obj = result;
                    handler.sendMessage(msg);
                    break;
                case REQUEST_UPDATE_AVATAR_VER:
                    // The stored avatar version is bumped before the handler runs, so the next URL
                    // built from it points at the new image; for example, version 4 becomes 5.
                    app.setInt(R.string.key_user_avatar_ver, app.getInt(R.string.key_user_avatar_ver) + 1);
                    handler.sendMessage(msg);
                    break;
                case REQUEST_UPLOAD_AVATAR:
                    handler.sendMessage(msg);
                    // The new image is loaded 2000 ms later and the home broadcast follows 500 ms
                    // after that.
                    handler.sendEmptyMessageDelayed(REFRESH_AVATAR, 2000);
                    handler.sendEmptyMessageDelayed(REFRESH_HOME_AVATAR, 2500);
                    break;
            }
            return true;
        }

    }

    @Override
    public boolean requestOnError(Call call, IOException e) {
        // Logged with an empty tag.
        Log.e("", e.toString());
        // The request code is recovered from the request's own request_code header, because this
        // callback receives only the Call; Integer.parseInt throws if that header is missing or
        // not numeric.
        int request_code = Integer.parseInt(call.request().header("request_code"));
        Message msg = handler.obtainMessage();
        msg.arg1 = request_code;
        msg.what = HIDE_OVERLAY_WHEN_ERROR;
        handler.sendMessage(msg);
        return true;
    }

    /**
     * Base fragment that shows the loading overlay and error messages for web requests.
     */
    public static class BasePreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener, WebUtils.RequestCallback {
        /**
         * Shared overlay handling for fragments whose preference changes go over the network.
         * Subclasses must assign handler and both overlay fields in onCreate, before any request
         * callback can arrive.
         */
        Handler handler;
        public OverlayMessage overlay_message;
        public OverlayManager overlay_manager;
        /**
         * These what codes occupy 1 to 7; subclass request codes must avoid this range, or
         * handleWebMessage would take their messages.
         */
        public final static int HIDE_OVERLAY_WHEN_SUCCESS = 1;
        public final static int HIDE_OVERLAY_WHEN_ERROR = 2;
        public final static int SHOW_NO_MORE_MESSAGE = 3;
        public final static int SHOW_EMPTY_MESSAGE = 4;
        public final static int ERROR_DUPLICATE = 5;
        public final static int ERROR_NOT_EXIST = 6;
        public final static int ERROR_NO_RIGHT = 7;

        /**
         * By default every preference change is rejected, so nothing is stored; subclasses that
         * allow edits override this.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            return false;
        }


        /**
         * Performs the overlay action for the codes 1 to 7 and returns false to say the message is
         * consumed. For any other what it returns true, so a subclass handler goes on to its own
         * cases.
         */
        public boolean handleWebMessage(Message msg) {
            int request_code = msg.arg1;
            switch (msg.what) {
                // Unlike the activity, only hides the loading view here; showing a success text is
                // left to the subclass case for each request.
                case HIDE_OVERLAY_WHEN_SUCCESS:
                    overlay_manager.hideLoadingOnSuccess(request_code);
                    break;
                case HIDE_OVERLAY_WHEN_ERROR:
                    overlay_manager.hideLoading();
                    break;
                case SHOW_EMPTY_MESSAGE:
                    overlay_manager.showTip(overlay_manager.getEmptyMessage(request_code));
                    break;
                case SHOW_NO_MORE_MESSAGE:
                    overlay_manager.showTip(overlay_manager.getNoMoreMessage(request_code));
                    break;
                case ERROR_DUPLICATE:
                    overlay_manager.showDuplicateMessage(request_code);
                    break;
                case ERROR_NOT_EXIST:
                    overlay_manager.showNotExistMessage(request_code);
                    break;
                case ERROR_NO_RIGHT:
                    overlay_manager.showNoRightMessage(request_code);
                    break;
                default:
                    return true;
            }
            return false;
        }

        @Override
        public boolean requsetOnSuccess(final Call call, String result, String api, int request_code) throws IOException {
            // An empty body or SERVER_ERROR returns false and posts nothing.
            if (TextUtils.isEmpty(result) || result.equals("SERVER_ERROR"))
                return false;

            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;

            // Each server error string shows its specific text with the request code, then hides
            // the loading overlay; the hide is sent empty, so its arg1 is 0.
            if (result.equals("ERROR_NOT_EXIST")) {
                msg.what = ERROR_NOT_EXIST;
                handler.sendMessage(msg);
                handler.sendEmptyMessage(HIDE_OVERLAY_WHEN_ERROR);
                return false;
            } else if (result.equals("ERROR_NO_RIGHT")) {
                msg.what = ERROR_NO_RIGHT;
                handler.sendMessage(msg);
                handler.sendEmptyMessage(HIDE_OVERLAY_WHEN_ERROR);
                return false;
            } else if (result.equals("ERROR_DUPLICATE")) {
                msg.what = ERROR_DUPLICATE;
                handler.sendMessage(msg);
                handler.sendEmptyMessage(HIDE_OVERLAY_WHEN_ERROR);
                return false;
            } else {
                // Success hides the overlay with the real request code and returns true, which
                // tells subclasses they may go on to process the result.
                msg.what = HIDE_OVERLAY_WHEN_SUCCESS;
                handler.sendMessage(msg);
                return true;
            }
        }

        @Override
        public boolean requestOnError(Call call, IOException e) {
            // Reads the request code back from the request_code header, as the activity does, and
            // hides the loading overlay.
            int request_code = Integer.parseInt(call.request().header("request_code"));
            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;
            msg.what = HIDE_OVERLAY_WHEN_ERROR;
            handler.sendMessage(msg);
            return true;
        }

    }

    /**
     * Helper shared by the fragments for matching preference keys against string resources and
     * syncing summaries; it holds the context so it can resolve those resource ids.
     */
    public static class Tools {
        private Context ctx;
        private App app;

        public Tools(Context context) {
            ctx = context;
            app = (App) ctx.getApplicationContext();
        }

        /**
         * Compares the preference's key with the resolved string resource; a preference without a
         * key would fail on getKey().equals.
         */
        public boolean isMatchKey(Preference preference, int key_id) {
            return preference.getKey().equals(ctx.getString(key_id));
        }

                /*
                 * Return true if the new value differs from the visible summary
                 */
        public boolean isUpdate(Preference preference, Object value) {
            // A ListPreference compares the display entry for the new value with the summary; for
            // example, entries Male and Female with values 1 and 2, summary Male and new value 2
            // give Female, so the result is true. A value not in the list leaves the result false.
            boolean updated = false;
            if (preference instanceof ListPreference) {
                int index = ((ListPreference) preference).findIndexOfValue(value.toString());
                if (index >= 0) {
                    updated = !(((ListPreference) preference).getEntries()[index] + "").equals(preference.getSummary()) ? true : false;
                }

            }
            // An EditTextPreference compares the raw text with the summary, so the summary must be
            // set before this runs; REFRESH_UI and updateByKey see to that.
            if (preference instanceof EditTextPreference) {
                updated = preference.getSummary().equals(value.toString()) ? false : true;
            }
            // Any other preference type always gives false.
            return updated;
        }

        /**
         * Finds the preference by the resolved key and makes its summary match the given value. A
         * list preference also gets the value stored and shows the matching entry label; any other
         * type shows the value string itself.
         */
        public void updateByKey(PreferenceManager pm, int key, Object o) {

            String value = o.toString();

            Preference pref = pm.findPreference(ctx.getString(key));
            boolean isList = pref instanceof ListPreference;
            if (pref instanceof ListPreference) {
                ((ListPreference) pref).setValue(value);
                int index = ((ListPreference) pref).findIndexOfValue(value);
                // A value not in the list falls back to the first entry's label for the summary,
                // although the unmatched value has still been stored.
                if (index < 0)
                    index = 0;
                CharSequence[] s = ((ListPreference) pref).getEntries();
                pref.setSummary(s[index]);
            } else {
                pref.setSummary(value);
            }
        }

    }

    /**
     * Software section: shows the app version name as a summary and accepts changes only when they
     * differ from the summary.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class SoftwarePreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
        App app;
        Tools tools;
        PreferenceManager pm;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_software);
            setHasOptionsMenu(true);

            app = (App) getActivity().getApplicationContext();
            tools = new Tools(getActivity());
            pm = getPreferenceManager();

            // The version preference is not a list, so updateByKey only sets its summary to the
            // version name.
            tools.updateByKey(pm, R.string.preference_key_update, Utils.getVerName(getActivity()));

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                // Up returns to SettingsActivity; CLEAR_TOP removes activities stacked above an
                // existing instance instead of opening a second one.
                startActivity(new Intent(getActivity(), SettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // Accepting a change only when it differs from the summary means choosing the shown
            // value again stores nothing.
            return tools.isUpdate(preference, o);
        }
    }

    /**
     * Help section: each row opens ProdIntroActivity, with a type extra chosen by the row title.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class HelpPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        App app;
        Tools tools;
        PreferenceManager pm;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_help);
            setHasOptionsMenu(true);

            app = (App) getActivity().getApplicationContext();
            tools = new Tools(getActivity());
            pm = getPreferenceManager();

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            Intent intent = new Intent(getActivity(), ProdIntroActivity.class);
            // Titles are compared with resolved strings; the coins and ranks rows pass fixed type
            // codes, and any other row opens ProdIntroActivity with no type extra.
            if (preference.getTitle().equals(getString(R.string.preference_title_coins_intro))) {
                intent.putExtra("type", 203);
            } else if (preference.getTitle().equals(getString(R.string.preference_title_ranks_intro))) {
                intent.putExtra("type", 207);
            }
            startActivity(intent);

            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            return tools.isUpdate(preference, o);
        }
    }

    /**
     * Notification section: keeps the way-to-notify list summary in step with the stored choice.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class MessagePreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        App app;
        Tools tools;
        PreferenceManager pm;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_message);
            setHasOptionsMenu(true);

            app = (App) getActivity().getApplicationContext();
            tools = new Tools(getActivity());
            pm = getPreferenceManager();

            // The listener is set by hand here, since the XML does not attach this fragment to the
            // preference.
            Preference pref = findPreference(getString(R.string.preference_key_way_to_notifiy));
            pref.setOnPreferenceChangeListener(this);
            // The stored choice must be one of the list's values, because the index found here
            // goes directly into the values array on the next lines.
            int index = ((ListPreference) pref).findIndexOfValue(app.getStr(R.string.preference_key_way_to_notifiy));
            String[] notifies = getResources().getStringArray(R.array.preference_list_way_to_notify_values);
            tools.updateByKey(pm, R.string.preference_key_way_to_notifiy, notifies[index]);

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            // Only a ListPreference whose shown entry actually changes goes further; anything else
            // is rejected.
            if (!tools.isUpdate(preference, o) || !(preference instanceof ListPreference))
                return false;
            int index = ((ListPreference) preference).findIndexOfValue(o.toString());
            String[] notifies = getResources().getStringArray(R.array.preference_list_way_to_notify_values);
            // Summary and value are set from the values array at the chosen index, and true lets
            // the preference store the value as well.
            tools.updateByKey(pm, R.string.preference_key_way_to_notifiy, notifies[index]);
            return true;
        }
    }

    /**
     * Offline log section: the browse row opens OfflineDblogsListActivity; other rows get the
     * default click handling.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class DblogPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        App app;
        Tools tools;
        PreferenceManager pm;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_dblog);
            setHasOptionsMenu(true);

            app = (App) getActivity().getApplicationContext();
            tools = new Tools(getActivity());
            pm = getPreferenceManager();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Matched by title, while the wifi row is matched by key.
            if (preference.getTitle().equals(getString(R.string.preference_title_browse_dblogs))) {
                startActivity(new Intent(getActivity(), OfflineDblogsListActivity.class));
            } else if (preference.getKey().equals(getString(R.string.preference_key_auto_send_via_wifi))) {
                getActivity().startService(new Intent(getActivity(), UploadOfflineDblogsService.class));
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            return tools.isUpdate(preference, o);
        }
    }

    /**
     * Clipboard section: loads its XML and accepts a change only when it differs from the shown
     * summary.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class ClipboardPreferenceFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        App app;
        Tools tools;
        PreferenceManager pm;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_clipboard);
            setHasOptionsMenu(true);

            app = (App) getActivity().getApplicationContext();
            tools = new Tools(getActivity());
            pm = getPreferenceManager();

        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            return tools.isUpdate(preference, o);
        }

    }

    /**
     * Account section. Nick name, sex and signature edits become profile PUTs. Email and mobile
     * rows start verification-code requests. All replies come back through the base class success
     * check and then this fragment's handler.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class AccountPreferenceFragment extends BasePreferenceFragment {

        App app;
        Tools tools;
        PreferenceManager pm;
        /**
         * Its own what codes, kept outside 1 to 7 so that handleWebMessage passes them through.
         */
        public final static int REFRESH_UI = 100;
        public final static int REQUEST_CODE_FOR_CHANGE_MOBILE = 322;
        public final static int REQUEST_BIND_EMAIL = 522;
        public final static int REQUEST_MODIFY_NICK_NAME = 328;
        public final static int REQUEST_MODIFY_SEX = 432;
        public final static int REQUEST_MODIFY_SIGNITURE = 342;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_account);
            setHasOptionsMenu(true);

            // Overlay objects are built before the handler because handler cases call
            // overlay_manager.
            overlay_message = new OverlayMessage(getActivity(), this);
            overlay_manager = new OverlayManager(overlay_message, getActivity());
            overlay_message.createInfoModel("config_messages/fragment_account_preference.json");

            app = (App) getActivity().getApplicationContext();
            tools = new Tools(getActivity());
            pm = getPreferenceManager();

            // Bound to the main looper explicitly, so posts from any callback thread run on the UI
            // thread.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Base overlay codes stop here; everything else falls through to this
                    // fragment's cases.
                    if (!handleWebMessage(msg))
                        return;

                    switch (msg.what) {
                        // Copies the stored account fields into the preference summaries, so the
                        // summaries are what Tools.isUpdate later compares new values against.
                        case REFRESH_UI:
                            tools.updateByKey(pm, R.string.key_user_email, app.getStr(R.string.key_user_email));
                            tools.updateByKey(pm, R.string.key_user_nick_name, app.getStr(R.string.key_user_nick_name));
                            tools.updateByKey(pm, R.string.key_user_signature, app.getStr(R.string.key_user_signature));
                            tools.updateByKey(pm, R.string.key_user_mobile_number, app.getStr(R.string.key_user_mobile_number));
                            tools.updateByKey(pm, R.string.key_user_signature, app.getStr(R.string.key_user_signature));
                            break;
                        // Sent after the email verification code request succeeds: opens
                        // ResetItemsActivity in type 1, titled change or bind depending on whether
                        // a mobile number is stored.
                        case REQUEST_CODE_FOR_CHANGE_MOBILE:
                            overlay_manager.showSuccessMessage(msg.arg1);
                            Intent intent = new Intent(getActivity(), ResetItemsActivity.class);
                            intent.putExtra("type", 1);
                            intent.putExtra("title", !app.getStr(R.string.key_user_mobile_number).equals("") ? getString(R.string.change_mobile_number) : getString(R.string.bind_mobile_number));
                            intent.putExtra("hint_lower", getString(R.string.hint_mobile_number));
                            intent.putExtra("hint_upper", getString(R.string.hint_verify_code));
                            startActivity(intent);
                            break;
                        // Sent after the SMS verification code request succeeds: opens
                        // ResetItemsActivity in type 2 to bind an email.
                        case REQUEST_BIND_EMAIL:
                            overlay_manager.showSuccessMessage(msg.arg1);
                            intent = new Intent(getActivity(), ResetItemsActivity.class);
                            intent.putExtra("type", 2);
                            intent.putExtra("title", getString(R.string.bind_email));
                            intent.putExtra("hint_lower", getString(R.string.hint_email));
                            intent.putExtra("hint_upper", getString(R.string.hint_verify_code));
                            startActivity(intent);
                            break;
                        // Both profile edits broadcast type 1 to the home action after showing the
                        // success text.
                        case REQUEST_MODIFY_NICK_NAME:
                        case REQUEST_MODIFY_SEX:
                            overlay_manager.showSuccessMessage(msg.arg1);
                            intent = new Intent();
                            intent.putExtra("type", 1);
                            intent.setAction("com.pelredor.neo.HomeActivity.broadcast");
                            getActivity().sendBroadcast(intent);
                            break;
                        default:
                            return;
                    }
                }
            };
            // Fills the summaries right away; the message is handled on the next loop pass, after
            // onCreate returns.
            handler.sendEmptyMessage(REFRESH_UI);

            // Five keys match the five-slot array; email and mobile get no change listener because
            // they are edited through the click flows in onPreferenceTreeClick.
            int[] pids = new int[]{R.string.key_user_email, R.string.key_user_nick_name, R.string.preference_key_sex, R.string.key_user_mobile_number, R.string.key_user_signature};
            Preference[] preferences = new Preference[5];
            int count = 0;
            for (int id : pids) {
                preferences[count] = findPreference(getString(id));
                if (id != R.string.key_user_mobile_number && id != R.string.key_user_email)
                    preferences[count].setOnPreferenceChangeListener(this);
                ++count;
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Posting again on resume shows values stored while another screen, such as
            // ResetItemsActivity, was open.
            handler.sendEmptyMessage(REFRESH_UI);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                startActivity(new Intent(getActivity(), SettingsActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                return true;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Email row: an existing email cannot be changed. Without one, an account with a
            // stored third-party value goes to ActivityBindEmailStepOne. Any other account is sent
            // an SMS code to its stored mobile number.
            if (preference.getTitle().equals(getString(R.string.preference_title_email))) {
                if (app.getStr(R.string.key_user_email).equals("")) {
                    if (!app.getStr(R.string.key_third_party).equals("")) { // third-party
                        Intent intent = new Intent(getActivity(), ActivityBindEmailStepOne.class);
                        intent.putExtra("bind_type", "third_party");
                        startActivity(intent);
                    } else { // user account
                        try {
                            JSONObject json = new JSONObject();
                            json.put("verify_type", 1);
                            json.put("mobile_number", app.getStr(R.string.key_user_mobile_number));
                            WebUtils.Request_params params = new WebUtils.Request_params();
                            params.api = "rapi";
                            params.method = "post";
                            params.url = "sms/verify_code";
                            params.request_code = REQUEST_BIND_EMAIL;
                            params.data = json;
                            WebUtils.getInstance(getActivity()).sendRequest(params, this);
                            overlay_manager.showLoading(params.request_code);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    app.Tip(R.string.tip_can_not_change_email);
                }

            } else if (preference.getTitle().equals(getString(R.string.preference_title_mobile_number))) {
                // Mobile row does nothing when no mobile is stored. With one stored, changing it
                // needs an email to receive the code, so without an email only a tip is shown.
                if (!app.getStr(R.string.key_user_mobile_number).equals("")) {
                    if (app.getStr(R.string.key_user_email).equals("")) {
                        app.Tip(R.string.tip_can_not_change_mobile_number);
                    } else {
                        WebUtils.Request_params params = new WebUtils.Request_params();
                        params.api = "rapi";
                        params.method = "post";
                        params.url = "email/verify_code";
                        params.data = "{\"verify_type\":1}";
                        params.request_code = REQUEST_CODE_FOR_CHANGE_MOBILE;
                        WebUtils.getInstance(getActivity()).sendRequest(params, this);
                        overlay_manager.showLoading(params.request_code);
                    }
                }

            } else if (preference.getTitle().equals(getString(R.string.preference_title_change_password))) {
                // Password reset prefers the email flow and falls back to SMS; with neither bound,
                // only a tip is shown.
                if (!app.getStr(R.string.key_user_email).equals("")) {
                    startActivity(new Intent(getActivity(), ActivityForgetPassEmailStepOne.class));
                } else if (!app.getStr(R.string.key_user_mobile_number).equals("")) {
                    startActivity(new Intent(getActivity(), ActivityForgetPassSmsStepOne.class));
                } else {
                    app.Tip(R.string.tip_not_bind_email_or_mobile_number_yet);
                }
            }
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }

        @Override
        public boolean requsetOnSuccess(final Call call, String result, String api, int request_code) throws IOException {

            // The base class posts the overlay messages and returns false for empty or error
            // replies, which stops processing here.
            if (!super.requsetOnSuccess(call, result, api, request_code))
                return false;

            Message msg = handler.obtainMessage();
            msg.arg1 = request_code;
            switch (request_code) {
                case REQUEST_MODIFY_NICK_NAME:
                    // The new value is taken from the request's others header and URL-decoded as
                    // UTF-8, then stored so REFRESH_UI shows it.
                    app.setStr(R.string.key_user_nick_name, URLDecoder.decode(call.request().header("others"), "utf-8"));
                    msg.what = REQUEST_MODIFY_NICK_NAME;
                    handler.sendMessage(msg);
                    handler.sendEmptyMessage(REFRESH_UI);
                    break;
                case REQUEST_MODIFY_SEX:
                    // The others header holds the sex code computed in onPreferenceChange, so it
                    // parses as an integer.
                    int sex = Integer.parseInt(call.request().header("others"));
                    app.setInt(R.string.key_user_sex, sex);
                    msg.what = REQUEST_MODIFY_SEX;
                    handler.sendMessage(msg);
                    handler.sendEmptyMessage(REFRESH_UI);
                    break;
                case REQUEST_MODIFY_SIGNITURE:
                    app.setStr(R.string.key_user_signature, URLDecoder.decode(call.request().header("others"), "utf-8"));
                    handler.sendEmptyMessage(REFRESH_UI);
                    break;
                case REQUEST_CODE_FOR_CHANGE_MOBILE:
                case REQUEST_BIND_EMAIL:
                    // Forwarded to the handler, which shows success and opens ResetItemsActivity.
                    msg.what = request_code;
                    handler.sendMessage(msg);
                    break;
            }
            return true;
        }

        @Override
        public boolean requestOnError(Call call, IOException e) {
            // The base class hides the overlay; nothing more is done here.
            super.requestOnError(call, e);
            return true;

        }

        /**
         * Validates a changed field and sends a profile PUT for it. Nick name and sex return true,
         * so the preference keeps the new value at once. The signature path ends at return false,
         * so its summary only changes through REFRESH_UI after the server accepts it.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
            try {
                WebUtils.Request_params params = new WebUtils.Request_params();
                JSONObject data = new JSONObject();
                params.api = "rapi";
                params.method = "put";
                params.url = "user/profile/basic";

                // An unchanged value, or a key not matched below, sends nothing and returns false.
                if (tools.isUpdate(preference, o)) {

                    if (tools.isMatchKey(preference, R.string.key_user_nick_name)) {
                        params.request_code = REQUEST_MODIFY_NICK_NAME;
                        data.put("nick_name", o.toString());
                        params.data = data;
                        // others carries the raw value so requsetOnSuccess can store exactly what
                        // was sent.
                        params.others = o.toString();
                        WebUtils.getInstance(getActivity()).sendRequest(params, this);
                        overlay_manager.showLoading(params.request_code);
                        return true;
                    } else if (tools.isMatchKey(preference, R.string.preference_key_sex)) {
                        params.request_code = REQUEST_MODIFY_SEX;
                        int index = ((ListPreference) preference).findIndexOfValue(o.toString());
                        // The server value is the list index minus one: index 0 sends -1, 1 sends
                        // 0 and 2 sends 1. A value not in the list gives index -1, which sends -2.
                        data.put("sex", index - 1);
                        params.data = data;
                        params.others = (index - 1) + "";
                        WebUtils.getInstance(getActivity()).sendRequest(params, this);
                        overlay_manager.showLoading(params.request_code);
                        return true;
                    } else if (tools.isMatchKey(preference, R.string.key_user_signature)) {
                        params.request_code = REQUEST_MODIFY_SIGNITURE;
                        String signature = o.toString();
                        // Signatures longer than 20 characters are cut to the first 20 with a tip;
                        // for example, 25 characters send 20.
                        if (signature.length() > 20) {
                            signature = signature.substring(0, 20);
                            app.Tip(R.string.tip_too_many_chars_for_signiture);
                        }
                        // Checked after truncation: fewer than 2 characters sends nothing and
                        // rejects the change.
                        if (signature.length() < 2) {
                            app.Tip(R.string.tip_signature_must_be_longer_than_2);
                            return false;
                        }
                        data.put("signature", signature);
                        params.data = data;
                        params.others = signature;
                        WebUtils.getInstance(getActivity()).sendRequest(params, this);
                        overlay_manager.showLoading(params.request_code);
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached after a signature is sent, after a JSONException, or when nothing matched.
            return false;
        }
    }

}
