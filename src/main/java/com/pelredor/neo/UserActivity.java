/*
 * Shows a user profile, either the signed-in user's or someone else's, and a mind map of that
 * user's tags. poccessData works out from the intent whether the profile is the user's own and
 * sends a profile request. Each network reply reaches requsetOnSuccess, which parses it into
 * fields and posts a message to a Handler created in onCreate, so view updates run later on that
 * thread. When the profile arrives it is drawn and the mind map is requested, by user id for
 * others or by month for oneself. Menu actions, clicks, mind-map node taps, the month picker and
 * two first-time info dialogs then start other screens or new requests.
 */
package com.pelredor.neo;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelredor.neo.Dialogs.ConfirmDialog;
import com.pelredor.neo.Dialogs.YearMonthPicker;
import com.pelredor.neo.Models.MindMap;
import com.pelredor.neo.Models.Users;
import com.pelredor.neo.Utils.RoundedTransformation;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.IconDrawable;
import com.pelredor.neo.Views.MindMapView.MindMapView;
import com.pelredor.neo.Views.MindMapView.Node;

import java.io.IOException;
import java.util.Calendar;

import okhttp3.Call;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener for network replies, mind-map node taps, month picks, keyboard
 * search actions and the confirm dialogs, so each callback can read the shared user_id, is_me and
 * user_model fields.
 */
public class UserActivity extends BaseActivity implements WebUtils.RequestCallback, Node.OnNodeClick,
        YearMonthPicker.OnTimeSelect,
        EditText.OnEditorActionListener, ConfirmDialog.OnDialogClickListener {

    /**
     * Passed as the "id" argument of each ConfirmDialog, so onConfirm and onCancel can tell which
     * dialog was answered.
     */
    private static final int DIALOG_COINS_INFO = 0;
    private static final int DIALOG_AVATAR_INFO = 1;

    /**
     * Each request code is sent with its request and comes back to requsetOnSuccess; most also
     * serve as the Handler message "what" value.
     */
    private static final int REQUEST_FAV = 234;
    private static final int REQUEST_UNFAV = 937;
    private static final int REQUEST_MINDMAP_USER = 171;
    private static final int REQUEST_MINDMAP_SELF = 992;

    /**
     * Profile request; its handler case draws the profile and then starts the mind-map load.
     */
    private static final int REQUEST_BASIC = 970;

    /**
     * Starts as the intent's id, or as the signed-in user's id when viewing oneself, and is
     * replaced by the server's _id once the profile arrives, so a lookup by nick name also gets a
     * real id.
     */
    private int user_id;

    /**
     * Starts as an empty bean so that the menu and click code can read it before the profile reply
     * has come in.
     */
    private Users.UsersBean user_model = new Users.UsersBean();
    /**
     * Decides the request URLs, the menu that is inflated, the labels, and which clicks and node
     * taps do anything.
     */
    private boolean is_me;

    private MindMapView mindmap;
    /**
     * Set by requsetOnSuccess and then handed to the view by the handler's REQUEST_MINDMAP_SELF
     * case.
     */
    private MindMap.MindMapBean mindmap_bean;

    String rank_names[];
    /**
     * Seven icon strings, indexed by the same rank position as rank_names in visualize_profile.
     */
    int rank_icon_ids[] = new int[]{R.string.icon_rank_bg_0,
            R.string.icon_rank_bg_1,
            R.string.icon_rank_bg_2,
            R.string.icon_rank_bg_3,
            R.string.icon_rank_bg_4,
            R.string.icon_rank_bg_5,
            R.string.icon_rank_bg_6};

    private YearMonthPicker year_month_picker;
    /**
     * The current month as a four-wide year, a dash and a zero-padded two-digit month; it is used
     * as the time filter for the first load of the user's own mind map.
     */
    private String current_month_str;

    EditText et_search;

    /**
     * Kept in fields so that onConfirm and onCancel can dismiss the dialog that was shown.
     */
    private ConfirmDialog coinsDialog;
    private ConfirmDialog avatarDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        rank_names = getResources().getStringArray(R.array.rank_names);

        // Created on the thread that runs onCreate; requsetOnSuccess only posts messages here, so
        // every view change in its cases happens on this thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case REQUEST_FAV:
                        invalidateOptionsMenu();
                        app.Tip(R.string.success_in_following);
                        break;
                    case REQUEST_UNFAV:
                        invalidateOptionsMenu();
                        app.Tip(R.string.success_in_unfollowing);
                        break;
                    // Other users' maps are fetched by user_id (null time); one's own map is
                    // fetched for the month stored in poccessData.
                    case REQUEST_BASIC:
                        visualize_profile();
                        if (!is_me)
                            reloadMindMap(null);
                        else
                            reloadMindMap(current_month_str);
                        break;
                    // Both mind-map request codes arrive here, because requsetOnSuccess posts each
                    // of them with this "what"; arg1 carries the display mode.
                    case REQUEST_MINDMAP_SELF:
                        mindmap.setData(mindmap_bean, msg.arg1, is_me);
                        break;
                }
            }
        };
        TextView tv_stats = (TextView) findViewById(R.id.tv_stats);
        tv_stats.setTypeface(app.getTypeface());
        tv_stats.setText(R.string.icon_stats);
        // Click handling for all the views registered here goes through the switch in onClick.
        tv_stats.setOnClickListener(this);

        TextView tv_search = (TextView) findViewById(R.id.tv_search);
        tv_search.setTypeface(app.getTypeface());
        tv_search.setOnClickListener(this);

        et_search = (EditText) findViewById(R.id.et_search);
        et_search.setOnEditorActionListener(this);

        findViewById(R.id.cont_followees).setOnClickListener(this);
        findViewById(R.id.cont_followers).setOnClickListener(this);
        findViewById(R.id.cont_favs).setOnClickListener(this);
        findViewById(R.id.content_dblogs).setOnClickListener(this);
        // Runs after the views are wired; the profile reply is handled only through the handler,
        // so it cannot be handled before onCreate returns and poccessData has set mindmap and
        // current_month_str.
        poccessData(getIntent());
    }

    /**
     * With a nick_name extra the profile is looked up by name; otherwise by the user_id extra. In
     * both cases an own profile uses the plain "user/profile" URL with no query.
     */
    private void poccessData(Intent intent) {
        WebUtils.Request_params params = new WebUtils.Request_params();
        params.api = "rapi";
        params.method = "get";
        String nick_name = intent.getStringExtra("nick_name");
        if (nick_name != null) {
            // The profile is one's own only when the name equals the stored nick name exactly; the
            // name is URL-encoded before it goes into the query.
            is_me = nick_name.equals(app.getStr(R.string.key_user_nick_name));
            params.url = "user/profile" + (is_me ? "" : "?nick_name=" + Uri.encode(nick_name));
        } else {
            user_id = intent.getIntExtra("user_id", -1);
            // A missing id (-1) and one's own id both mean the own profile; e.g. a missing extra
            // makes user_id the stored id and the URL "user/profile".
            if (user_id == -1 || user_id == app.getInt(R.string.key_user_id)) {
                is_me = true;
                user_id = app.getInt(R.string.key_user_id);
            } else
                is_me = false;

            params.url = "user/profile" + (is_me ? "" : "?user_id=" + user_id);
        }
        params.request_code = REQUEST_BASIC;
        WebUtils.getInstance(this).sendRequest(params, this);

        mindmap = (MindMapView) findViewById(R.id.mindmap);
        mindmap.setOnNodeClick(this);

        Calendar cld = Calendar.getInstance();
        // Calendar.MONTH counts from zero, so one is added; month index 2 becomes "03" after the
        // year and dash.
        current_month_str = String.format("%1$4d-%2$02d", cld.get(Calendar.YEAR), cld.get(Calendar.MONTH) + 1);

    }

    /**
     * Shows the loading state, then asks "mindapi" for a map. A null time_str asks for user_id's
     * map under REQUEST_MINDMAP_USER; a month string asks "mindmaps?time=<month>" under
     * REQUEST_MINDMAP_SELF with no user_id in the URL.
     */
    private void reloadMindMap(String time_str) {
        mindmap.showLoading();

        WebUtils.Request_params params = new WebUtils.Request_params();
        String url = "mindmaps?";
        int request_code;
        if (time_str == null) {
            url = url.concat("user_id=" + user_id);
            request_code = REQUEST_MINDMAP_USER;
        } else {
            request_code = REQUEST_MINDMAP_SELF;
            url = url.concat("time=" + time_str);
            // The month also goes into params.others; requsetOnSuccess later reads the request's
            // "others" header to put the month into the map's title.
            params.others = time_str;
        }
        params.api = "mindapi";
        params.method = "get";
        params.url = url;
        params.request_code = request_code;
        WebUtils.getInstance(this).sendRequest(params, this);
    }

    /**
     * Fills every profile view from user_model. It refreshes the menu so the follow icon matches
     * "followed", and for one's own profile it may open one of the two info dialogs. It runs once
     * per REQUEST_BASIC reply.
     */
    private void visualize_profile() {
        invalidateOptionsMenu();
        ((TextView) findViewById(R.id.tv_title)).setText(user_model.user_bean.nick_name);

        // Shifts rank by six, modulo seven: rank 1 gives 0, rank 3 gives 2 and rank 7 gives 6. Any
        // rank from -6 upward maps into 0 to 6 for both lookup arrays.
        int rank_pos = (user_model.user_bean.rank + 6) % 7;
        ((TextView) findViewById(R.id.tv_rank)).setText(rank_names[rank_pos]);

        ((TextView) findViewById(R.id.tv_rank_badge)).setTypeface(app.getTypeface());
        ((TextView) findViewById(R.id.tv_rank_badge)).setText(getString(rank_icon_ids[rank_pos]));

        ((TextView) findViewById(R.id.sub_title_favs)).setText(is_me ? R.string.my_favs : R.string.his_favs);
        ((TextView) findViewById(R.id.sub_title_dblogs)).setText(is_me ? R.string.my_dblogs : R.string
                .his_dblogs);

        TextView tv_favs_count = (TextView) findViewById(R.id.tv_favs_count);
        // The favourites count is the sum of dblog and article favourites, e.g. 4 + 3 shows "7".
        tv_favs_count.setText("" +  (user_model.user_bean.dblog_favs_count + user_model.user_bean.article_favs_count));

        // followees and followers status
        TextView tv_followees_status = (TextView) findViewById(R.id.tv_followees_status);
        TextView tv_followers_status = (TextView) findViewById(R.id.tv_followers_status);
        // A status of 0 shows a grey dash, -1 a green down arrow, and any other value a red up
        // arrow; the followers status below uses the same mapping.
        if (user_model.followees_status == 0) {
            tv_followees_status.setTextColor(getResources().getColor(R.color.grey));
            tv_followees_status.setText("-");
        } else if (user_model.followees_status == -1) {
            tv_followees_status.setTextColor(getResources().getColor(R.color.green));
            tv_followees_status.setText("↓");
        } else {
            tv_followees_status.setTextColor(getResources().getColor(R.color.red));
            tv_followees_status.setText("↑");
        }
        if (user_model.followers_status == 0) {
            tv_followers_status.setTextColor(getResources().getColor(R.color.grey));
            tv_followers_status.setText("-");
        } else if (user_model.followers_status == -1) {
            tv_followers_status.setTextColor(getResources().getColor(R.color.green));
            tv_followers_status.setText("↓");
        } else {
            tv_followers_status.setTextColor(getResources().getColor(R.color.red));
            tv_followers_status.setText("↑");
        }

        TextView tv_coins = (TextView) findViewById(R.id.tv_coins);
        tv_coins.setText("" + user_model.user_bean.coins);
        ImageView iv_avatar = (ImageView) findViewById(R.id.iv_avatar);
        // An avatar_ver of 0 means the default round image. Otherwise the image URL is built from
        // user_id and avatar_ver, and the default image is shown if loading fails. Both are
        // cropped round with a 43dp radius.
        if (user_model.user_bean.avatar_ver == 0)
            Picasso.with(this).load(R.drawable.default_avatar_round).transform(new RoundedTransformation
                    (Utils.dip2px(this, 43.0F), 0)).fit().into(iv_avatar);
        else {
            Picasso.with(this).load(WebUtils.get_qiniu_url("" + user_id, WebUtils.QINIU_AVATARS, 64, user_model.user_bean
                    .avatar_ver)).error(R.drawable.default_avatar_round).transform(new RoundedTransformation
                    (Utils.dip2px(this, 43.0F), 0)).fit().into(iv_avatar);
        }

        ((TextView) findViewById(R.id.tv_dblogs_count)).setText("" + user_model.user_bean.dblogs_count);
        // Real counts are shown for oneself and for every id except 108913.
        if (is_me) {
            ((TextView) findViewById(R.id.tv_followers_count)).setText("" + user_model.user_bean.followers_count);
            ((TextView) findViewById(R.id.tv_followees_count)).setText("" + user_model.user_bean.followees_count);
        } else if (user_id != 108913) {
            ((TextView) findViewById(R.id.tv_followers_count)).setText("" + user_model.user_bean.followers_count);
            ((TextView) findViewById(R.id.tv_followees_count)).setText("" + user_model.user_bean.followees_count);
        } else {
            // this special account shows its follow counts as infinite
            ((TextView) findViewById(R.id.tv_followers_count)).setText(getString(R.string.infinite));
            ((TextView) findViewById(R.id.tv_followees_count)).setText(getString(R.string.infinite));
        }

        TextView tv_sex = (TextView) findViewById(R.id.tv_sex);
        tv_sex.setTypeface(app.getTypeface());
        // A sex of -1 hides the icon, 0 shows the female icon and any other value the male icon.
        if (user_model.user_bean.sex == -1) {
            tv_sex.setVisibility(View.GONE);
        } else {
            tv_sex.setVisibility(View.VISIBLE);
            tv_sex.setText(user_model.user_bean.sex == 0 ? R.string.icon_female : R.string.icon_male);
        }


        TextView tv_signiture = (TextView) findViewById(R.id.tv_signature);
        // An empty or null signature hides its view instead of leaving a blank line.
        if (!TextUtils.isEmpty(user_model.user_bean.signature)) {
            tv_signiture.setText(user_model.user_bean.signature);
            tv_signiture.setVisibility(View.VISIBLE);
        } else
            tv_signiture.setVisibility(View.GONE);

        if (!is_me) {
            ((TextView) findViewById(R.id.tv_title_followees)).setText(R.string.followees_count_ta);
            ((TextView) findViewById(R.id.tv_title_followers)).setText(R.string.followers_count_ta);
        }

        // Registered only after the profile is drawn; in onClick these open screens only when
        // is_me is set.
        findViewById(R.id.tv_coins).setOnClickListener(this);
        findViewById(R.id.tv_rank).setOnClickListener(this);
        findViewById(R.id.tv_rank_badge).setOnClickListener(this);

        // Only on one's own profile: the coins-rules dialog takes priority, and the avatar dialog
        // is considered only once the coins rules are marked known.
        if (is_me) {
            if (!app.getBool(R.string.key_newbie_know_coins_rules)) {
                // The null check keeps the coins dialog to one per activity instance, even if the
                // profile is drawn more than once.
                if (coinsDialog == null) {
                    coinsDialog = new ConfirmDialog();

                    Bundle b = new Bundle();
                    b.putInt("id", DIALOG_COINS_INFO);
                    b.putString("title", getString(R.string.dialog_info_read_coins_rules, app.getInt(R
                            .string.key_user_coins)));
                    b.putInt("dialog_id", 0);
                    coinsDialog.setArguments(b);
                    coinsDialog.setOnDialogClickListener(this);
                    coinsDialog.show(getSupportFragmentManager(), "");
                }
            } else if (!app.getBool(R.string.key_known_upload_avatar_to_earn_coins) && user_model.user_bean.avatar_ver ==
                    0 && user_model.user_bean.rank > 1) {
                // Shown when the avatar tip is not yet marked known, no avatar has been uploaded
                // (version 0) and rank is above 1; the rank goes into the dialog's title.
                avatarDialog = new ConfirmDialog();

                Bundle b = new Bundle();
                b.putInt("id", DIALOG_AVATAR_INFO);
                b.putString("title", getString(R.string.dialog_info_upload_avatar_to_earn_coins, user_model
                        .user_bean.rank));
                b.putInt("dialog_id", 0);
                avatarDialog.setArguments(b);
                avatarDialog.setOnDialogClickListener(this);
                avatarDialog.show(getSupportFragmentManager(), "");
            }
        }
    }

    /**
     * Rebuilt after each invalidateOptionsMenu call. Other users get private-message and follow
     * items, while one's own profile gets a messages item, each with a white icon drawn from the
     * icon font.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (!is_me) {
            getMenuInflater().inflate(R.menu.menu_user, menu);

            MenuItem item_private_msg = menu.findItem(R.id.action_sms);
            IconDrawable icon = new IconDrawable(this, R.string.icon_private_msg, 20, Color.WHITE);
            item_private_msg.setIcon(icon);

            MenuItem item_fav = menu.findItem(R.id.action_fav);

            // While followed, the follow item shows the prohibit icon, since the next tap
            // unfollows; otherwise it shows the add icon.
            Drawable d;
            if (user_model.followed)
                d = new IconDrawable(this, R.string.icon_prohibit, 20, Color.WHITE);
            else
                d = new IconDrawable(this, R.string.icon_add, 20, Color.WHITE);

            item_fav.setIcon(d);
        } else {
            getMenuInflater().inflate(R.menu.menu_user_self, menu);
            MenuItem item_stats = menu.findItem(R.id.action_msg);
            IconDrawable icon = new IconDrawable(this, R.string.icon_msg, 20, Color.WHITE);
            item_stats.setIcon(icon);
        }
        return true;
    }

    /**
     * Does nothing on one's own profile. An unfollow is a DELETE with the id and type=0 in the
     * query, and a follow is a POST with a JSON array body holding the single id. The new
     * "followed" value is set only after the reply succeeds.
     */
    private void sendFavOrUnfavRequest() {
        if (!is_me) {
            // Follow or unfollow
            JSONArray jarr = new JSONArray();
            jarr.put(user_id);
            WebUtils.Request_params params = new WebUtils.Request_params();
            params.api = "rapi";
            if (user_model.followed) {
                params.url = "relations/follows?ids=" + user_id + "&type=0";
                params.method = "delete";
                params.request_code = REQUEST_UNFAV;
            } else {
                params.url = "relations/follows";
                params.method = "post";
                params.request_code = REQUEST_FAV;
                params.data = jarr;
            }

            WebUtils.getInstance(this).sendRequest(params, this);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A click refused by isValidClick is dropped before any item is handled.
        if (!isValidClick())
            return false;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_sms:
                Intent intent = new Intent(UserActivity.this, ChatActivity.class);
                intent.putExtra("user_id", user_id);
                startActivity(intent);
                break;
            case R.id.action_fav:
                sendFavOrUnfavRequest();
                break;
            case R.id.action_msg:
                Intent intent_msg = new Intent(this, MessagesActivity.class);
                startActivity(intent_msg);
                break;
        }
        // Every handled item still falls through to the base implementation.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses each reply by request code and posts to the handler; no views are touched here. It
     * returns false when a map reply is null or JSON parsing fails, and true for unknown codes.
     */
    @Override
    public boolean requsetOnSuccess(Call call, String result, String api, int request_code) throws IOException {
        // Used by the follow and map cases; the profile case sends an empty message instead.
        Message msg = handler.obtainMessage();
        try {
            switch (request_code) {
                case REQUEST_BASIC:
                    user_model = Users.json2bean(new JSONObject(result));
                    // Replacing user_id here means that later map, follow and navigation calls use
                    // the server's id, including when the profile was opened by nick name.
                    user_id = user_model.user_bean._id;
                    handler.sendEmptyMessage(REQUEST_BASIC);
                    return true;
                case REQUEST_FAV:
                    user_model.followed = true;
                    msg.what = request_code;
                    handler.sendMessage(msg);
                    return true;
                case REQUEST_UNFAV:
                    user_model.followed = false;
                    msg.what = request_code;
                    handler.sendMessage(msg);
                    return true;
                // The other user's map gets the fixed "his mindmap" title and is posted under the
                // SELF code, so a single handler case shows both kinds of map.
                case REQUEST_MINDMAP_USER:
                    if (result != null) {
                        JSONArray jarr = new JSONArray(result);
                        mindmap_bean = MindMap.json2Bean(jarr);
                        mindmap_bean.display_name = getString(R.string.his_mindmap);
                        msg.what = REQUEST_MINDMAP_SELF;
                        msg.arg1 = MindMapView.TWO_LEVELS_TAGS;
                        handler.sendMessage(msg);
                        return true;
                    }
                    return false;
                case REQUEST_MINDMAP_SELF:
                    if (result != null) {
                        JSONArray jarr = new JSONArray(result);
                        mindmap_bean = MindMap.json2Bean(jarr);
                        // The month shown in the title comes from the request's "others" header,
                        // which carries the month that reloadMindMap put into params.others.
                        mindmap_bean.display_name = getString(R.string.my_mindmap_at_certain_month, call.request()
                                .header("others"));
                        msg.what = REQUEST_MINDMAP_SELF;
                        msg.arg1 = MindMapView.TWO_LEVELS_TAGS;
                        handler.sendMessage(msg);
                        return true;
                    }
                    return false;
                default:
                    return true;
            }
        } catch (JSONException e) {
            // A malformed reply is only logged, and the method reports false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Defers to the base error handling and always reports the error as handled.
     */
    @Override
    public boolean requestOnError(Call call, IOException e) {
        super.requestOnError(call, e);
        return true;
    }

    /**
     * Branches either start an activity directly or set "intent", which is started once at the
     * end; branches that leave it null open nothing.
     */
    @Override
    public void onClick(View view) {
        Intent intent = null;

        super.onClick(view);
        switch (view.getId()) {
            case R.id.tv_coins:
                if (is_me)
                    startActivity(new Intent(this, CoinsCenterActivity.class));
                break;
            case R.id.tv_rank:
            case R.id.tv_rank_badge:
                if (is_me) {
                    intent = new Intent(this, ProdIntroActivity.class);
                    intent.putExtra("type", 207);
                }
                break;
            case R.id.cont_followees:
                // The follow lists do not open for id 108913, the same id whose counts are shown
                // as infinite; 696 and 250 are the fragment types passed for followees and
                // followers.
                if (user_id != 108913) {
                    intent = new Intent(this, BrainsActivity.class);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("fragment_type", 696);
                }
                break;
            case R.id.cont_followers:
                if (user_id != 108913) {
                    intent = new Intent(this, BrainsActivity.class);
                    intent.putExtra("user_id", user_id);
                    intent.putExtra("fragment_type", 250);
                }
                break;
            case R.id.content_dblogs:
                intent = new Intent(this, OnesDblogsActivity.class);
                intent.putExtra("user_id", user_id);
                break;
            // Without a user_id extra, the favourites screen gets no id, which is the own-profile
            // case.
            case R.id.cont_favs:
                intent = new Intent(this, FavsActivity.class);
                if (!is_me)
                    intent.putExtra("user_id", user_id);
                break;
            // The button refuses blank input and searches the trimmed text within this user's
            // tags.
            case R.id.tv_search:
                if (validateSearch()) {
                    String s = et_search.getText().toString().trim();
                    startSearch(s);
                }
                break;
            case R.id.tv_stats:
                // Stats open for any other user, and for oneself when rank is at least 2 with an
                // avatar or when the rank intro is not yet marked known. Example: own profile,
                // rank 1 and the rank intro already known gives the intro screen, type 207.
                if ((user_model.user_bean.rank >= 2 && user_model.user_bean.avatar_ver != 0)
                        || !app.getBool(R.string.key_known_about_rank) || !is_me) {
                    if (is_me)
                        startActivity(new Intent(this, BrainsStatsActivity.class));
                    else {
                        Intent intent_stats = new Intent(this, BrainsStatsActivity.class);
                        intent_stats.putExtra("user_id", user_id);
                        startActivity(intent_stats);
                    }
                } else {
                    intent = new Intent(this, ProdIntroActivity.class);
                    intent.putExtra("type", 207);
                }
                break;
        }

        if (intent != null) {
            startActivity(intent);
        }
    }

    private void startSearch(String s) {
        Intent intent = new Intent(this, DiscoveryActivity.class);
        intent.putExtra("tags", s);
        intent.putExtra("user_id", user_id);
        startActivity(intent);
    }

    /**
     * True only when the trimmed text is non-empty; "  " counts as empty.
     */
    private boolean validateSearch() {
        String s = et_search.getText().toString().trim();
        if (!TextUtils.isEmpty(s))
            return true;
        return false;
    }

    /**
     * One picker instance is created lazily and reused, so its listener is set only once.
     */
    private void showYearMonthPicker() {
        FragmentManager fm = getSupportFragmentManager();
        if (year_month_picker == null) {
            year_month_picker = new YearMonthPicker();
            year_month_picker.setOnTimeSelectListener(this);
        }
        year_month_picker.show(fm, "YearMonthPicker");
    }

    /**
     * A null word is treated as empty. On one's own map, id 0, or id -1000 with an empty word,
     * opens the month picker instead of a search. Any other non-empty word opens the discovery
     * screen for that tag under this user. Example: id 0 with word "art" on one's own map opens
     * the picker.
     */
    @Override
    public void onNodeClick(String word, int id) {

        if (word == null)
            word = "";

        if ((word.equals("") && id == -1000 && is_me) || (is_me && id == 0)) {
            showYearMonthPicker();
        } else if (!word.equals("")) {

            Intent intent = new Intent(this, DiscoveryActivity.class);
            intent.putExtra("user_id", user_id);
            intent.putExtra("tags", word);
            startActivity(intent);
        }
    }

    /**
     * onStart and onResume start the map view, and onStop and onPause stop it, so it runs only
     * while the screen is visible and in front.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (mindmap != null)
            mindmap.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mindmap != null)
            mindmap.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mindmap != null)
            mindmap.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mindmap != null)
            mindmap.onStart();

        // Checked on every resume, so the new-followers badge reflects the stored unread flag
        // after returning from another screen.
        TextView tv_new_followers = (TextView) findViewById(R.id.tv_new_followers);
        tv_new_followers.setTypeface(app.getTypeface());
        if (app.getBool(R.string.key_unread_new_followers_msg))
            tv_new_followers.setVisibility(View.VISIBLE);
        else
            tv_new_followers.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mindmap != null)
            mindmap.onDestroy();
    }

    /**
     * A picked month always reloads the own-map request under REQUEST_MINDMAP_SELF, with that
     * month in the title.
     */
    @Override
    public void onTimeSelect(String year_month_str) {
        reloadMindMap(year_month_str);
    }

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The keyboard's search action passes the raw field text, without the trim and empty check
        // that the search button applies.
        if ((textView.getId() == R.id.et_search) && (actionId == EditorInfo.IME_ACTION_SEARCH)) {
            startSearch(et_search.getText().toString());
            return true;
        }
        return false;
    }

    /**
     * Confirming the coins dialog opens intro type 203 and leaves the coins flag unset. Confirming
     * the avatar dialog marks the tip known and opens settings so an avatar can be uploaded.
     */
    @Override
    public void onConfirm(int id, int dialog_id) {
        Intent intent;
        switch (id) {
            case DIALOG_COINS_INFO:
                coinsDialog.dismissAllowingStateLoss();
                intent = new Intent(this, ProdIntroActivity.class);
                intent.putExtra("type", 203);
                startActivity(intent);
                break;
            case DIALOG_AVATAR_INFO:
                avatarDialog.dismissAllowingStateLoss();
                app.setBool(R.string.key_known_upload_avatar_to_earn_coins, true);
                app.Tip(R.string.tip_click_to_upload_avatar);
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Cancelling either dialog marks its flag as known, so visualize_profile does not offer that
     * dialog again.
     */
    @Override
    public void onCancel(int id, int dialog_id) {

        switch (id) {
            case DIALOG_COINS_INFO:
                app.setBool(R.string.key_newbie_know_coins_rules, true);
                coinsDialog.dismissAllowingStateLoss();
                break;
            case DIALOG_AVATAR_INFO:
                app.setBool(R.string.key_known_upload_avatar_to_earn_coins, true);
                avatarDialog.dismissAllowingStateLoss();
                break;
        }
    }
}
