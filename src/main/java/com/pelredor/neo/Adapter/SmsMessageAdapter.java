/*
 * Binds each private message to an item_sms_message row showing the sender's nickname, the message
 * content and a rounded avatar, and forwards row clicks to an OnItemClickListener. convert stores
 * the row's layout position in the root view's tag. onClick reads it back and passes the item at
 * that index in the constructor's list to the listener.
 */
package com.pelredor.neo.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.pelredor.neo.App;
import com.pelredor.neo.Models.SmsMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.RoundedTransformation;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Utils.WebUtils;

import java.util.List;

public class SmsMessageAdapter extends BaseQuickAdapter<SmsMessage.SmsMessageBean> implements View.OnClickListener {
    private Context ctx;
    private SmsMessageAdapter.OnItemClickListener listener;
    private List<SmsMessage.SmsMessageBean> data;
    private Typeface tf;

    public SmsMessageAdapter(Context context, List<SmsMessage.SmsMessageBean> data) {
        super(R.layout.item_sms_message, data);
        this.ctx = context;
        this.data = data;
        App app = (App) context.getApplicationContext();
        this.tf = app.getTypeface();
    }

    public void setOnItemClickListener(SmsMessageAdapter.OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void convert(BaseViewHolder holder, SmsMessage.SmsMessageBean item) {

        // 整个item的点击事件
        View root = holder.getView(R.id.root);
        // onClick relies on this tag to find the clicked message.
        root.setTag(holder.getLayoutPosition());
        root.setOnClickListener(this);

        // 用户昵称
        holder.setText(R.id.tv_nick_name, item.user_info_bean.nick_name);

        //内容
        holder.setText(R.id.tv_words, item.content);

        // 用户头像
        String avatar_url = WebUtils.get_qiniu_url("" + item.user_info_bean._id, WebUtils.QINIU_AVATARS, 64, item.user_info_bean.avatar_ver);
        // Loads a size-64 avatar keyed by the sender's _id and avatar_ver. It is rounded with a
        // 32dp radius and shows default_avatar if loading fails.
        Picasso.with(ctx)
                .load(avatar_url)
                .error(R.drawable.default_avatar)
                .transform(new RoundedTransformation(Utils.dip2px(ctx, 32), 0))
                .fit()
                .into((ImageView) holder.getView(R.id.iv_avatar));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.root:
                int pos = (int) v.getTag();
                // No size check is made here, so the stored position must still lie inside data
                // when the row is clicked.
                listener.onItemClickListener(pos, data.get(pos));
                break;
            default:
                break;
        }
    }

    public interface OnItemClickListener {
        void onItemClickListener(int position, SmsMessage.SmsMessageBean item);
    }
}
