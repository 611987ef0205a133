/*
 * Lets the user write a tagged rich-text note offline, then save it to the local "offline" table
 * as a new row or as an update of an existing one. onCreate wires the tag field, the recent-tag
 * links, the formatting toolbar and the RichEditor, and loads a saved row when an "_id" extra is
 * given. Clicking a recent tag calls GetClickedWord and then addTag. The send menu item runs
 * validateData, saveRecentTags and then the insert or update. Picked images go from selectImage
 * through onActivityResult and resizeImgAndInsert into the editor. ex_id and isPriv are shared
 * state that decide how saveTags writes the row.
 */
package com.pelredor.neo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import com.pelredor.neo.DataBase.DBManager;
import com.pelredor.neo.utils.IconDrawable;
import com.pelredor.neo.utils.ImagePicker;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.MagicFileChooser;
import com.pelredor.neo.utils.Util;
import com.pelredor.neo.view.MyScrollView;
import com.pelredor.neo.Views.NoLineClickSpan;
import com.pelredor.neo.Views.RichEditor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;

public class TagnowOfflineActivity extends BaseActivity implements
        View.OnClickListener, View.OnFocusChangeListener, RichEditor.OnTextChangeListener,
        ImagePicker.SendResultImage, NoLineClickSpan.Callback,
        RichEditor.AfterWebInitialLoadListener, MyScrollView.OnScrollListener {

    /**
     * Request code for the gallery picker; onActivityResult only handles this code.
     */
    public static final int IMAGE_LIMIT = 15;
    public static final int GET_IMAGE_VIA_CAMERA = 1001;
    public static final int GET_IMAGE_VIA_ALBUM = 1002;
    /**
     * JPEG quality that bitmapToFile passes to Bitmap.compress.
     */
    public static final int IMAGE_QUALITY = 85; // 0 - 100
    private MyApp app;
    private DBManager db;
    private Typeface typeface;
    private MyScrollView sv;
    private TextView tv_up2top;
    private RichEditor mEditor;
    private View extracont;
    /**
     * Filled by setColorBtns in the order black, white, red, orange, gray. setCurrentColorBtn and
     * the onClick colour cases rely on that index order.
     */
    private ImageView[] bar_colors = new ImageView[5];
    /**
     * Comma-separated list kept in app preferences under key_recent_tags, at most 20 entries as
     * trimmed by saveRecentTags.
     */
    private String recentTags;
    private EditText et_tag;
    /**
     * True means private; it is stored as priv 0 and read back the same way.
     */
    private boolean isPriv = false;
    /**
     * Row id of the note being edited, or -1 for a new note. saveTags inserts when it is -1 and
     * updates otherwise.
     */
    private long ex_id = -1;
    /**
     * API 18 or higher; gates EXTRA_ALLOW_MULTIPLE in selectImage and ClipData handling in
     * onActivityResult.
     */
    private boolean isJellyBeanMr2 = Build.VERSION.SDK_INT >= 18;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.p_tagnow_offline);
        ActionBar ab = getSupportActionBar();
        ab.show();

        app = (MyApp) getApplicationContext();
        db = DBManager.getInstance(app);

        // 显示欢迎界面
        if (!app.getBool(R.string.key_init_tagnow_offline)) {
            // Shows the tutorial overlay once. The flag is set right away, so the overlay is
            // skipped on later launches even if it is never tapped.
            Util.setSvgContForMaskTutorial(this, R.raw.tutorial_tagnow, R.id.intro);
            findViewById(R.id.intro).setOnClickListener(this);
            app.setBool(R.string.key_init_tagnow_offline, true);
        }

        // A missing extra yields -1, so the activity starts as a new note.
        ex_id = getIntent().getLongExtra("_id", -1);
        typeface = Typeface.createFromAsset(getAssets(), "fonts/tagicon.ttf");

        sv = (MyScrollView) findViewById(R.id.sv);
        sv.setOnScrollListener(this);
        tv_up2top = (TextView) findViewById(R.id.tv_up2top);
        tv_up2top.setTypeface(typeface);
        tv_up2top.setText(getString(R.string.icon_up2top));
        tv_up2top.setOnClickListener(this);


        et_tag = (EditText) findViewById(R.id.et_tag);

        // 最近用过的标签
        TextView tv_recent = (TextView) findViewById(R.id.tv_recent);
        tv_recent.setTypeface(app.getTypeface());
        IconDrawable d_recent = new IconDrawable(this,
                getString(R.string.icon_tag));
        d_recent.color(getResources().getColor(R.color.tagreen));
        tv_recent.setCompoundDrawables(d_recent, null, null, null);
        tv_recent.setCompoundDrawablePadding(8);
        tv_recent.setOnClickListener(this);
        // Each recent tag becomes a clickable span. The tag is padded with one space on each side,
        // so the span length is s.length()+2 and covers the whole SpannableString. For tags "a,b"
        // the view shows " a , b ".
        this.recentTags = app.getStr(R.string.key_recent_tags);
        if (this.recentTags.equals("")) {
            tv_recent.setVisibility(View.GONE);
        } else {
            tv_recent.setVisibility(View.VISIBLE);
            TextView tv_rtags = (TextView) findViewById(R.id.tv_rtags);
            String[] rtagsarr = this.recentTags.split(",");
            int count = 0;
            for (String s : rtagsarr) {
                SpannableString sp = new SpannableString(" " + s + " ");
                NoLineClickSpan span = new NoLineClickSpan(s, this);
                sp.setSpan(span, 0, s.length() + 2,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                // The first tag replaces the view text, and later ones are appended after a comma
                // separator.
                if (tv_rtags.getText().toString().trim().equals("")) {
                    tv_rtags.setText(sp);
                } else {
                    tv_rtags.append(",");
                    tv_rtags.append(sp);
                }
                // Without LinkMovementMethod the NoLineClickSpan clicks would not reach
                // GetClickedWord.
                tv_rtags.setMovementMethod(LinkMovementMethod.getInstance());
                count++;
            }
        }

        mEditor = (RichEditor) findViewById(R.id.cont_editor);
        mEditor.setEditorHeight(200);
        mEditor.setEditorFontSize(18);
        mEditor.setEditorFontColor(Color.BLACK);
        mEditor.setPadding(10, 10, 10, 10);
        mEditor.setBackgroundColor(0xffffff);
        mEditor.setPlaceholder("点博正文...");
        mEditor.setOnTextChangeListener(this);
        mEditor.setOnWebInitialLoadListener(this);

        extracont = findViewById(R.id.extracont);
        // The extra formatting panel starts hidden; closeExpand toggles it together with the
        // plus/minus icon.
        extracont.setVisibility(View.GONE);

        // The array holds 17 slots only so its length can be matched against the 17 ids; setBtns
        // does not store the views into it.
        this.setBtns(new TextView[17], new int[]{
                R.id.bar_expand, R.id.bar_img, R.id.bar_list,
                R.id.bar_number, R.id.bar_dotline, R.id.bar_quote,
                R.id.bar_h1, R.id.bar_h2, R.id.bar_h3,
                R.id.bar_b, R.id.bar_i, R.id.bar_u,
                R.id.bar_bg_transparent, R.id.bar_bg_pink,
                R.id.bar_bg_green, R.id.bar_bg_blue, R.id.bar_bg_yellow
        });

        // Highlights black (index 0) to match the editor's initial font colour.
        setColorBtns(new int[]{
                R.id.bar_black, R.id.bar_white, R.id.bar_red,
                R.id.bar_orange, R.id.bar_gray
        }, bar_colors);

        if (ex_id != -1) {
            // Loads the saved note. If no row has this id, ex_id is reset to -1 so a later save
            // inserts a new row instead of updating nothing.
            Cursor c = db.getmDB().query(
                    "offline", new String[]{
                            "_id", "tags", "cont", "priv", "imgs", "time"
                    }, "_id=" + ex_id, null, null, null, null);
            if (c.getCount() == 0) {
                ex_id = -1;
                c.close();
            } else {
                c.moveToFirst();
                et_tag.setText(c.getString(c.getColumnIndex("tags")));
                mEditor.setHtml(c.getString(c.getColumnIndex("cont")));
                // priv 0 means private, the inverse of the isPriv ? 0 : 1 used when saving.
                isPriv = c.getInt(c.getColumnIndex("priv")) == 0;
                c.close();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_offline_tags, menu);
        MenuItem itemSend = menu.findItem(R.id.action_push);
        MenuItem itemPriv = menu.findItem(R.id.action_priv);

        itemSend.setIcon(new IconDrawable(this, getString(R.string.icon_send)));
        // The lock icon reflects isPriv. onOptionsItemSelected calls invalidateOptionsMenu after a
        // toggle so this method runs again and redraws it.
        itemPriv.setIcon(new IconDrawable(this, (isPriv ? getString(R.string.icon_locked)
                : getString(R.string.icon_unlocked))));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The home button goes through the same unsaved-content check as the back key.
                confirmToQuit();
                break;
            case R.id.action_push:
                saveTags();
                break;
            case R.id.action_priv:
                // Flips privacy; only switching to private shows a tip.
                isPriv = !isPriv;
                if (isPriv) {
                    Tip(R.string.tip_tag_private);
                }
                invalidateOptionsMenu();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Merges the current tags into the stored recent list, with new tags first, no duplicates and
     * at most 20 entries.
     */
    private void saveRecentTags() {
        MyApp app = (MyApp) getApplicationContext();
        String s = et_tag.getText().toString().trim();
        if (!s.equals("")) {
            // 将中文分割符全部转成英文，以英文分割符，排重，匹配数量，作为新的存入
            s = s.replaceAll(";", ",");
            s = s.replaceAll("；", ",");
            s = s.replaceAll("，", ",");
            s = s.replaceAll(" ", ",");
            s = s.replaceAll("\n", "");
            s = s.replaceAll("\r", "");
            String exists = app.getStr(R.string.key_recent_tags);
            if (!exists.equals("")) {
                // New tags are placed before the existing ones, so on a duplicate the newer
                // position wins.
                s = s + "," + exists;
            }
            String[] arr = s.split(",");
            HashMap<String, Integer> hm = new HashMap<String, Integer>();
            int count = 0;
            // Records the index where each tag first appears. For "a,b,b,c" the map is a→0, b→1,
            // c→3.
            for (String st : arr) {
                if (!hm.containsKey(st)) {
                    hm.put(st, count);
                }
                count++;
            }
            Set<String> set = hm.keySet();
            // Slots of later duplicates stay null and are skipped when joining. In the example,
            // [a,b,null,c] becomes "a,b,c".
            String[] resultarr = new String[count];
            for (String key : set) {
                resultarr[hm.get(key)] = key;
            }
            String result = "";
            for (String key : resultarr) {
                if (key != null) {
                    if (result.equals("")) {
                        result = key;
                    } else {
                        result += "," + key;
                    }
                }
            }

            String[] tmp = result.split(",");
            // With more than 20 entries, the loop finds the position just past the 20th comma. The
            // substring keeps the first 20 tags plus a trailing comma, which String.split drops
            // when onCreate reads the list back.
            if (tmp.length > 20) {
                int pos = 0;
                for (int i = 0; i < 20; i++) {
                    pos = result.indexOf(",", pos) + 1;
                }
                result = result.substring(0, pos);
            }

            app.setStr(R.string.key_recent_tags, result);
        }
    }

    /**
     * Does nothing beyond showing a tip when validation fails. Otherwise it updates the recent
     * tags, writes the note, hides the keyboard and closes the activity.
     */
    private void saveTags() {
        if (validateData()) {
            saveRecentTags();
            String tags = et_tag.getText().toString().trim();
            String cont = mEditor.getHtml();
            if (tags != null) {
                // 处理回车换行
                tags = tags.replaceAll("\n", "");
                tags = tags.replaceAll("\r", "");
            }
            // getHtml may return null; an empty note body is stored as "".
            cont = cont == null ? "" : cont;
            cont = Util.removeExcessiveBlank(cont.trim());
            long time = System.currentTimeMillis();
            // The imgs column always receives "[]" here; inserted images live only in the editor
            // HTML.
            JSONArray imgs = new JSONArray();   // save imgs as a json array
            // A new note gets a creation time. An update leaves the stored time as it was.
            if (ex_id == -1) {
                db.insertData("offline", new String[]{
                                "tags", "cont", "priv", "imgs", "time"
                        },
                        new Object[]{
                                tags, cont, (isPriv ? 0 : 1), imgs.toString(), time
                        },
                        new String[]{
                                "String", "String", "int", "String", "long"
                        });
            } else {
                db.updateData("offline", "_id", ex_id,
                        new String[]{
                                "tags", "cont", "priv", "imgs"
                        },
                        new Object[]{
                                tags, cont, (isPriv ? 0 : 1), imgs.toString()
                        },
                        new String[]{
                                "String", "String", "int", "String"
                        });
            }

            et_tag.setText("");
            // HIDE_IMPLICIT_ONLY leaves the keyboard up if it was shown with SHOW_FORCED, as
            // onClick does.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditor.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
            finish();
            Tip(R.string.tip_offline_tags_saved);
        }
    }

    /**
     * Tags must be non-empty and at most 200 characters after trimming; each failure shows its own
     * tip.
     */
    private boolean validateData() {
        boolean result = false;

        // 判断标签内容
        if (et_tag.getText().toString().trim().equals("")) {
            Tip(R.string.tip_tag_empty);
        } else if (et_tag.getText().toString().trim().length() > 200) {
            Tip(R.string.tip_tag_toolong);
        } else {
            // 验证通过
            result = true;
        }

        return result;
    }

    /**
     * Closes at once when both fields are empty; otherwise asks for confirmation through
     * confirmToQuit.
     */
    @Override
    public void onBackPressed() {
        String t = et_tag.getText().toString();
        String e = mEditor.getHtml();
        // The tag text is not trimmed, so whitespace alone counts as content and triggers the
        // dialog.
        if (t.equals("") && (e == null || e.equals(""))) {
            super.onBackPressed();
        } else {
            confirmToQuit();
        }
    }

    /**
     * Asks before discarding a note that has content. OK finishes without saving, and Cancel only
     * closes the dialog.
     */
    private void confirmToQuit() {
        String t = et_tag.getText().toString();
        String e = mEditor.getHtml();
        if (t.equals("") && (e == null || e.equals(""))) {
            this.finish();
        } else {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.btn_quit)
                    .setMessage(R.string.d_quit_offline_tags)
                    .setPositiveButton(R.string.btn_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                    TagnowOfflineActivity.this.finish();
                                }
                            })
                    .setNegativeButton(R.string.btn_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    dialog.dismiss();
                                }
                            }).create().show();
        }
    }

    /**
     * ids and ivs must be the same length; bar_colors has five slots, so five ids are expected.
     */
    private void setColorBtns(int[] ids, ImageView[] ivs) {
        int len = ids.length;
        for (int i = 0; i < len; i++) {
            ivs[i] = (ImageView) findViewById(ids[i]);
            ivs[i].setOnClickListener(this);
        }
        setCurrentColorBtn(0);
    }

    /**
     * Selects the button at index c and resets the others. The off and on arrays must list colours
     * in the same order as bar_colors.
     */
    private void setCurrentColorBtn(int c) {
        int count = 0;
        int[] off = {
                R.drawable.circle_black, R.drawable.circle_white, R.drawable.circle_red,
                R.drawable.circle_orange, R.drawable.circle_gray
        };
        int[] on = {
                R.drawable.circle_black_on, R.drawable.circle_white_on, R.drawable.circle_red_on,
                R.drawable.circle_orange_on, R.drawable.circle_gray_on
        };
        for (ImageView iv : bar_colors) {
            iv.setBackgroundResource(count == c ? on[count] : off[count]);
            count++;
        }
    }

    /**
     * The loop variable is reassigned, so the array elements stay null; only ids drives the
     * lookups. If the lengths differ, no button gets the typeface or click listener.
     */
    private void setBtns(TextView[] tvs, int[] ids) {
        if (tvs.length == ids.length) {
            int i = 0;
            for (TextView tv : tvs) {
                tv = (TextView) findViewById(ids[i]);
                tv.setTypeface(typeface);
                tv.setOnClickListener(this);
                i++;
            }
        }
    }

    /**
     * Opens a content picker limited to local images, allowing multiple selection on API 18+. The
     * result returns to onActivityResult as GET_IMAGE_VIA_ALBUM.
     */
    private void selectImage() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (isJellyBeanMr2) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, "选择图片"), GET_IMAGE_VIA_ALBUM);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case GET_IMAGE_VIA_ALBUM:
                    if (data != null) {
                        // Take photo from gallery.
                        ClipData clipData = data.getClipData();
                        // A multiple selection arrives as ClipData. Every item's Uri is resolved
                        // to a path and inserted in order.
                        if (isJellyBeanMr2 && clipData != null) {
                            int count = clipData.getItemCount();
                            if (count > 0) {
                                Uri[] uris = new Uri[count];
                                for (int i = 0; i < count; i++) {
                                    uris[i] = clipData.getItemAt(i).getUri();
                                }
                                String[] paths = MagicFileChooser.getAbsolutePathsFromUris(this, uris, true);
                                resizeImgAndInsert(paths);
                            }
                        } else {
                            // For a single image, the path is first resolved from the intent's
                            // full URI string. Falling back in turn, it tries data.getData()
                            // through Util.getImagePathFromURI, then a Bitmap in the "data" extra
                            // written to a file.
                            Uri uri = Uri.parse(data.toUri(Intent.URI_INTENT_SCHEME));
                            MLog.e("", "path=" + uri.getPath());
                            String[] paths = new String[1];
                            paths[0] = MagicFileChooser.getAbsolutePathFromUri(this, uri, true);
                            if (paths[0] == null) {
                                uri = data.getData();
                                if (uri != null) {
                                    String s = Util.getImagePathFromURI(this, uri);
                                    if (s != null) {
                                        paths[0] = s;
                                    } else {
                                        Bundle b = data.getExtras();
                                        if (b == null) {
                                            Tip(R.string.tip_image_cannot_get);
                                            // The break leaves the switch, so nothing is inserted
                                            // when no image can be obtained.
                                            break;
                                        }
                                        Bitmap bmp = (Bitmap) b.getParcelable("data");
                                        if (bmp == null) {
                                            Tip(R.string.tip_image_cannot_get);
                                            break;
                                        }
                                        // bitmapToFile returns null if external storage is
                                        // unavailable or the write fails. resizeImgAndInsert then
                                        // skips that null path.
                                        paths[0] = bitmapToFile(System.currentTimeMillis() + "", bmp);
                                    }
                                } else {
                                    Tip(R.string.tip_image_cannot_get);
                                    break;
                                }
                            }
                            resizeImgAndInsert(paths);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Null paths are skipped silently. Each other image is inserted with its own path as the
     * second insertImage argument, even when a compressed copy is shown.
     */
    private void resizeImgAndInsert(String[] paths) {
        for (String path : paths) {
            if (path != null) {
                int[] maxSize = new int[]{2000, 2000};
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // Decodes only the header to read the dimensions, without allocating pixels.
                opts.inJustDecodeBounds = true;
                Bitmap bm;
                BitmapFactory.decodeFile(path, opts);
                // Compression happens only when both sides exceed 2000. A 3000×1500 image is
                // inserted unchanged, and a 3000×2500 one is compressed.
                if (opts.outWidth > maxSize[0] && opts.outHeight > maxSize[1]) {
                    bm = Util.compress(path, maxSize);
                    mEditor.insertImage(bitmapToFile(System.currentTimeMillis() + "", bm), path);
                } else {
                    // use normal image as it is.
                    mEditor.insertImage(path, path);
                }
            }
        }
    }

    /**
     * fileName should be some thing like this Long.toString(System.currentTimeMillis())
     */
    private String bitmapToFile(String fileName, Bitmap bm) {
        String s = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            File d = new File(Environment.getExternalStorageDirectory() + "/pelredor/offline");
            if (d.exists() || d.mkdirs()) {
                File file = new File(d, fileName + ".jpeg");
                if (file.exists()) {
                    file.delete();
                }
                FileOutputStream fOut = null;
                try {
                    file.createNewFile();
                    fOut = new FileOutputStream(file);
                    bm.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, fOut);
                    fOut.flush();
                    fOut.close();
                    s = file.getAbsolutePath();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    Util.closeQuietly(fOut);
                }
            }
        }
        return s;
    }


    /**
     * Every case except bar_expand falls through to the tail, which closes the extra panel and
     * forces the keyboard up.
     */
    @Override
    public void onClick(View v) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        switch (v.getId()) {
            case R.id.intro:
                v.setVisibility(View.GONE);
                break;
            case R.id.bar_expand:
                // Opening the panel hides the keyboard so the panel has room. Closing it brings
                // the keyboard back.
                if (extracont.getVisibility() == View.GONE) {
                    imm.hideSoftInputFromWindow(mEditor.getWindowToken(), 0);
                    closeExpand(false);
                } else {
                    imm.showSoftInput(mEditor, InputMethodManager.SHOW_FORCED);
                    closeExpand(true);
                }
                // Returns early so the shared tail does not immediately close the panel it just
                // opened.
                return;
            case R.id.bar_img:
                // The image is inserted later, in onActivityResult.
                selectImage(); // Need start new activity
                break;
            case R.id.bar_list:
                mEditor.setBullets();
                break;
            case R.id.bar_number:
                mEditor.setNumbers();
                break;
            case R.id.bar_dotline:
                mEditor.insertDotLine();
                break;
            case R.id.bar_quote:
                mEditor.setBlockquote();
                break;
            case R.id.bar_h1:
                mEditor.setHeading(1);
                break;
            case R.id.bar_h2:
                mEditor.setHeading(2);
                break;
            case R.id.bar_h3:
                mEditor.setHeading(3);
                break;
            case R.id.bar_b:
                mEditor.setBold();
                mEditor.clearFocusEditor();
                break;
            case R.id.bar_i:
                mEditor.setItalic();
                break;
            case R.id.bar_u:
                mEditor.setUnderline();
                break;
            case R.id.bar_black:
                mEditor.setTextColor(Color.BLACK);
                // The index passed to setCurrentColorBtn must match this button's position in
                // bar_colors.
                setCurrentColorBtn(0);
                closeExpand(true);
                break;
            case R.id.bar_white:
                mEditor.setTextColor(Color.WHITE);
                setCurrentColorBtn(1);
                closeExpand(true);
                break;
            case R.id.bar_red:
                mEditor.setTextColor(getResources().getColor(R.color.red));
                setCurrentColorBtn(2);
                closeExpand(true);
                break;
            case R.id.bar_orange:
                mEditor.setTextColor(getResources().getColor(R.color.orange));
                setCurrentColorBtn(3);
                closeExpand(true);
                break;
            case R.id.bar_gray:
                mEditor.setTextColor(getResources().getColor(R.color.RockBlue));
                setCurrentColorBtn(4);
                closeExpand(true);
                break;
            case R.id.bar_bg_transparent:
                mEditor.setTextBackgroundColor(Color.TRANSPARENT);
                break;
            case R.id.bar_bg_pink:
                mEditor.setTextBackgroundColor(Color.parseColor("#FF7BAC"));
                break;
            case R.id.bar_bg_green:
                mEditor.setTextBackgroundColor(Color.parseColor("#7AC943"));
                break;
            case R.id.bar_bg_blue:
                mEditor.setTextBackgroundColor(Color.parseColor("#4597b0"));
                break;
            case R.id.bar_bg_yellow:
                mEditor.setTextBackgroundColor(Color.parseColor("#FCF62B"));
                break;
            case R.id.tv_recent:
                // Shows or hides the recent-tag list each time the label is tapped.
                if (findViewById(R.id.ll_rtags).getVisibility() == View.GONE) {
                    findViewById(R.id.ll_rtags).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_rtags).setVisibility(View.GONE);
                }
                break;
            case R.id.tv_up2top:
                sv.scrollTo(0, 0);
                break;
        }
        closeExpand(true);
        imm.showSoftInput(mEditor, InputMethodManager.SHOW_FORCED);
    }

    /**
     * true hides the extra panel and shows the plus icon; false shows it with the minus icon.
     */
    private void closeExpand(boolean isclose) {
        TextView tv_expand = (TextView) findViewById(R.id.bar_expand);
        if (isclose) {
            extracont.setVisibility(View.GONE);
            tv_expand.setText(getString(R.string.icon_plus));
        } else {
            extracont.setVisibility(View.VISIBLE);
            tv_expand.setText(getString(R.string.icon_minus));
        }
    }

    /**
     * Adds a clicked recent tag to the tag field unless it is already present. Full-width commas
     * are treated as commas for the duplicate check.
     */
    private void addTag(String s) {
        TextView tv_tags = (TextView) findViewById(R.id.et_tag);
        String exist = tv_tags.getText().toString().trim().replaceAll("，", ",");
        String[] arr = exist.split(",");
        for (String st : arr) {
            if (s.equals(st)) {
                Tip(R.string.tip_duplicate_tag);
                return;
            }
        }
        if (exist.equals("")) {
            tv_tags.setText(s);
        } else {
            // Adds a separating comma only when the trimmed text does not already end with one.
            // For "a," this appends "b", and for "a" it appends ",b".
            if (exist.substring(exist.length() - 1, exist.length()).equals(",")
                    || exist.substring(exist.length() - 1, exist.length()).equals("，")) {
                tv_tags.append(s);
            } else {
                tv_tags.append("," + s);
            }
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
    }

    @Override
    public void onTextChange(String text) {
    }

    @Override
    public void onComplete(Bitmap bm, String path) {
    }

    @Override
    public void GetClickedWord(String s) {
        addTag(s);
    }

    /**
     * When a "clip" extra is present, it replaces the editor content and marks the note public.
     */
    @Override
    public void onWebInitialLoad() {
        // Fill the editor with clipped content once the web view is ready.
        Bundle b = getIntent().getExtras();
        if (b != null && b.containsKey("clip")) {
            mEditor.setHtml(b.getString("clip"));
            isPriv = false;
        }
    }

    @Override
    public void onScroll(int scrollY) {
        // Shows the back-to-top button once the scroll offset passes 80, and hides it again near
        // the top.
        if (scrollY > 80) {
            tv_up2top.setVisibility(View.VISIBLE);
        } else {
            tv_up2top.setVisibility(View.GONE);
        }
    }

}
