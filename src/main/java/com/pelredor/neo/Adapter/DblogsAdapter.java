/*
 * Binds each blog entry to a list row showing its tags, digest, creation time, privacy and forward
 * markers and cover picture, plus the author's nickname, avatar and recommendation reason unless
 * the user-info flag is set. The base adapter calls convert for each row. convert stores the row's
 * layout position in the root view's tag and registers the adapter itself as the click handler.
 * onClick reads that position back, looks the item up in the list passed to the constructor, and
 * hands both to the listener set through setOnItemClickListener.
 */
package com.pelredor.neo.Adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.pelredor.neo.App;
import com.pelredor.neo.Models.DblogItem;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.RoundedTransformation;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.Views.TagsView;

import java.util.ArrayList;
import java.util.List;

public class DblogsAdapter extends BaseQuickAdapter<DblogItem.DblogItemBean> implements View.OnClickListener {
    private Context ctx;
    private DblogsAdapter.OnItemClickListener listener;
    /**
     * The same list object is given to the base class, so a position recorded in convert indexes
     * into the items the rows were bound from.
     */
    private List<DblogItem.DblogItemBean> data;
    private FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    /**
     * Taken from the application object and applied to the privacy and forward text views on every
     * bind.
     */
    private Typeface tf;
    /**
     * Only the three-argument constructor sets this. When it is true, convert skips the nickname,
     * avatar and extended-tag views; otherwise it stays false and those views are filled.
     */
    private boolean is_dblogs_without_user_info;
    private double random;
    /**
     * Longest tag text shown before truncation. Only the two-argument constructor recomputes it;
     * the other keeps 12.
     */
    private int max_char = 12;

    public DblogsAdapter(Context context, List<DblogItem.DblogItemBean> data) {
        super(R.layout.item_dblog, data);
        this.ctx = context;
        this.data = data;
        App app = (App) context.getApplicationContext();
        this.tf = app.getTypeface();
        this.random = Math.random();
        if (ctx instanceof Activity) {
            // Scales the limit to the first screen-size value: a value of 1080 gives 1080 / 48 =
            // 22 characters.
            max_char = Utils.getScreenSize((Activity) ctx)[0] / 48;
        }
    }

    /**
     * Uses the item_my_dblog layout, and does not measure the screen, so tags are cut at the
     * default 12 characters.
     */
    public DblogsAdapter(Context context, List<DblogItem.DblogItemBean> data, boolean is_dblogs_without_user_info) {
        super(R.layout.item_my_dblog, data);
        this.is_dblogs_without_user_info = is_dblogs_without_user_info;
        this.ctx = context;
        this.data = data;
        App app = (App) context.getApplicationContext();
        this.tf = app.getTypeface();
        this.random = Math.random();
    }

    public void setOnItemClickListener(DblogsAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, DblogItem.DblogItemBean item) {

        // 标签
        if (item.tags != null) {
            TagsView tags_view = holder.getView(R.id.tags_view);
            tags_view.setVisibility(View.VISIBLE);
            ArrayList<TagsView.TagUnit> arr = new ArrayList<>();
            for (String tag : item.tags) {
                TagsView.TagUnit t = new TagsView.TagUnit();
                t.tag = tag;
                // t.tag keeps the full text and only display_tag is shortened; with max_char 12,
                // "abcdefghijklmnop" is shown as "abcdefghijkl...".
                if (tag.length() > max_char) tag = tag.substring(0, max_char) + "...";
                t.display_tag = tag;
                t.padding_horizontal = 24;
                t.padding_vertical = 18;
                t.margin_vertical = 6;
                t.margin_horizontal = 6;
                t.corner_radius = 48;
                arr.add(t);
            }
            // Runs only when tags is non-null; a row with null tags hides the tags view instead.
            tags_view.init(arr, Utils.dip2px(mContext, 14));
        } else {
            holder.getView(R.id.tags_view).setVisibility(View.GONE);
        }

        // 摘要
        String digest_str = StringTools.removeBlankChars(item.digest);
        if (!TextUtils.isEmpty(digest_str)) {
            // The digest, with blank characters removed, gets the filled_square string and two
            // spaces in front. It then goes through Html.fromHtml and back to a String, so any
            // markup is dropped from the displayed text.
            String s =  ctx.getString(R.string.filled_square) + "  " + digest_str;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // The flag overload exists from API 24; older devices use the single-argument
                // form.
                s = Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT).toString();
            } else {
                s = Html.fromHtml(s).toString();
            }
            holder.setText(R.id.tv_digest, s);
        } else {
            // Clears the text explicitly so a reused row does not keep the previous entry's
            // digest.
            holder.setText(R.id.tv_digest, "");
        }

        // 发布日期
        holder.setText(R.id.tv_created_at, StringTools.secondsToTimeStr(item.created_at));

        // 隐私
        TextView tv_privacy = holder.getView(R.id.tv_privacy);
        tv_privacy.setTypeface(tf);
        // Visibility is set in both branches because row views are reused between entries.
        if (item.hidden) tv_privacy.setVisibility(View.VISIBLE);
        else tv_privacy.setVisibility(View.GONE);

        // 转发
        TextView tv_forward = holder.getView(R.id.tv_forward);
        tv_forward.setTypeface(tf);
        // The forward marker is shown only when forward_id is non-zero.
        if (item.forward_id == 0) tv_forward.setVisibility(View.GONE);
        else tv_forward.setVisibility(View.VISIBLE);

        // 图片
        ImageView iv_cover = holder.getView(R.id.iv_cover);
        if (item.cover_image != null) {
            iv_cover.setVisibility(View.VISIBLE);
            String url = "";
            if (item.cover_image.equals("true")) {
                url = WebUtils.get_qiniu_url("" + item._id, WebUtils.QINIU_DBLOGS_COVER_PICTURES, 1024);
            }
            else if (item.cover_image.contains("http://")){
                url = item.cover_image;
            }
            else if (item.cover_image.contains("inline-pictures")){
                String temp = item.cover_image.replace("inline-pictures/", "").trim();
                url = WebUtils.get_qiniu_url(temp, WebUtils.QINUIU_INLINE_PICTURES, 1024);
            }
            else if (item.cover_image.matches("^\\d+$")){
                url = WebUtils.get_qiniu_url(""+ item._id, WebUtils.QINIU_DBLOGS_COVER_PICTURES, 1024);
            }
            if (!url.equals("")) {
                Picasso.with(ctx).load(url).into(iv_cover);
            } else {
                iv_cover.setVisibility(View.GONE);
            }
        } else {
            iv_cover.setVisibility(View.GONE);
        }

        // 整个item的点击事件
        View root = holder.getView(R.id.root);
        // This position, recorded at bind time, is what onClick uses later to pick the item.
        root.setTag(holder.getLayoutPosition());
        root.setOnClickListener(this);

        if (!is_dblogs_without_user_info) {
            // 用户昵称
            holder.setText(R.id.tv_nick_name, item.user_info_bean.nick_name);
            // 用户头像
            String avatar_url = WebUtils.get_qiniu_url("" + item.user_info_bean._id, WebUtils.QINIU_AVATARS, 32, item.user_info_bean.avatar_ver);
            // Loads a size-32 avatar keyed by the user's _id and avatar_ver. It is rounded with a
            // 16dp radius converted to pixels and falls back to default_avatar_round if loading
            // fails.
            Picasso.with(ctx)
                    .load(avatar_url)
                    .error(R.drawable.default_avatar_round)
                    .transform(new RoundedTransformation(Utils.dip2px(ctx, 16), 0))
                    .fit()
                    .into((ImageView) holder.getView(R.id.iv_avatar));

        /*
        显示扩展标签
         */
            if (item.extended_tags == null) {
                holder.getView(R.id.rl_extended_tag).setVisibility(View.GONE);
            } else {
                // The reason_for_recommendation string is followed by extended_tags joined through
                // list2string.
                String tmp = ctx.getString(R.string.reason_for_recommendation) + StringTools.list2string(item.extended_tags);
                holder.getView(R.id.rl_extended_tag).setVisibility(View.VISIBLE);
                holder.setText(R.id.tv_extended_tags, tmp);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                int pos = (int) v.getTag();
                // Skips positions beyond the current list size, such as a stored 5 after the list
                // has shrunk to five items.
                if (pos < data.size()) {
                    listener.onItemClickListener(pos, data.get(pos));
                }
                break;
            default:
                break;
        }
    }

    public interface OnItemClickListener {
        void onItemClickListener(int position, DblogItem.DblogItemBean item);
    }
}
