/*
 * Binds each locally stored blog awaiting upload to an item_my_dblog row showing its tags, digest,
 * creation time and privacy marker. convert tags each row's root view with its layout position and
 * makes the adapter the click handler. onClick maps that position back into the list given to the
 * constructor and passes the bean to the registered OnItemClickListener. It shows no author or
 * cover, and cuts tags at a fixed 12 characters.
 */
package com.pelredor.neo.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelredor.neo.App;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.DblogUploadManager;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Views.TagsView;

import java.util.ArrayList;
import java.util.List;

public class OfflineDblogsListAdapter extends BaseQuickAdapter<DblogUploadManager.UploadDblogBean> implements View.OnClickListener{
    private Context ctx;
    private OnItemClickListener listener;
    private List<DblogUploadManager.UploadDblogBean> data;
    private Typeface tf;

    public OfflineDblogsListAdapter(Context context, List<DblogUploadManager.UploadDblogBean> data) {
        super(R.layout.item_my_dblog, data);
        this.ctx = context;
        this.data = data;
        App app = (App) context.getApplicationContext();
        this.tf = app.getTypeface();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, DblogUploadManager.UploadDblogBean item) {

        // 整个item的点击事件
        View root = holder.getView(R.id.root);
        root.setTag(holder.getLayoutPosition());
        root.setOnClickListener(this);

        // tags
        TagsView tags_view = holder.getView(R.id.tags_view);
        ArrayList<TagsView.TagUnit> arr = new ArrayList<>();
        // The loop reads item.tags directly, so each bean must carry a list, empty when there are
        // no tags.
        for (String tag : item.tags) {
            TagsView.TagUnit t = new TagsView.TagUnit();
            t.tag = tag;
            // Fixed limit: "abcdefghijklmnop" is displayed as "abcdefghijkl..." while t.tag keeps
            // the full text.
            if (tag.length() > 12) tag = tag.substring(0, 12) + "...";
            t.display_tag = tag;
            t.padding_horizontal = 24;
            t.padding_vertical = 18;
            t.margin_vertical = 6;
            t.margin_horizontal = 6;
            t.corner_radius = 48;
            arr.add(t);
        }
        tags_view.init(arr, Utils.dip2px(mContext, 14));

        // 摘要
        String digest_str = StringTools.removeBlankChars(item.digest);
        if (!TextUtils.isEmpty(digest_str)) {
            // The view is made visible again here because an empty digest hides it, and a reused
            // row could otherwise stay hidden.
            holder.getView(R.id.tv_digest).setVisibility(View.VISIBLE);
            String s =  ctx.getString(R.string.filled_square) + "  " + digest_str;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                s = Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT).toString();
            } else {
                s = Html.fromHtml(s).toString();
            }
            holder.setText(R.id.tv_digest, s);
        } else {
            holder.getView(R.id.tv_digest).setVisibility(View.GONE);
        }

        // 发布日期
        holder.setText(R.id.tv_created_at, StringTools.secondsToTimeStr(item.created_at));

        // 隐私
        TextView tv_privacy = holder.getView(R.id.tv_privacy);
        tv_privacy.setTypeface(tf);
        if (item.hidden) tv_privacy.setVisibility(View.VISIBLE);
        else tv_privacy.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                int pos = (int) v.getTag();
                // Ignores a stored position that is no longer inside the current list.
                if (pos < data.size()) {
                    listener.onItemClickListener(pos, data.get(pos));
                }
                break;
        }
    }

    public interface OnItemClickListener {
        void onItemClickListener(int position, DblogUploadManager.UploadDblogBean bean);
    }
}
