/*
 * Shows chat messages on two sides. Each item's user_id is compared with the signed-in user's id
 * stored in App, and then either the left or the right column of the row is filled with avatar,
 * time and text while the other column is hidden. Avatars are fetched with Picasso from a URL
 * built from the sender's id, rounded, and replaced by a default image on error. Row taps are
 * routed to this adapter's click handler, which performs no action for them.
 */
package com.pelredor.neo.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.pelredor.neo.App;
import com.pelredor.neo.Models.Chat;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.RoundedTransformation;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Utils.WebUtils;

import java.util.List;

public class ChatAdapter extends BaseQuickAdapter<Chat.ChatBean> implements View.OnClickListener {
  private Context ctx;
  private App app;
  private List<Chat.ChatBean> data;
  private OnItemClickListener listener;
  private Typeface tf;
  private int user_avatar_ver;

  public ChatAdapter(Context context, List<Chat.ChatBean> data) {
    super(R.layout.item_chat, data);
    this.ctx = context;
    this.data = data;
    // App supplies both the typeface and the current user's id read in convert.
    app = (App) context.getApplicationContext();
    tf = app.getTypeface();
  }

  public interface OnItemClickListener {
    public void onItemClickListener(int position, Chat.ChatBean item);
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  public void setUserAvatarVer(int version) {
    user_avatar_ver = version;
  }

  @Override
  protected void convert(BaseViewHolder baseViewHolder, Chat.ChatBean item) {
    View root = baseViewHolder.getView(R.id.root);
    root.setTag(baseViewHolder.getLayoutPosition());
    root.setOnClickListener(this);

    View left = baseViewHolder.getView(R.id.ll_left);
    View right = baseViewHolder.getView(R.id.ll_right);
    // Messages from anyone other than the current user go on the left; the user's own messages go
    // on the right.
    if (item.user_id != app.getInt(R.string.key_user_id)) {
      // Both columns get their visibility set on every bind because rows are recycled; otherwise a
      // reused row could show both sides.
      left.setVisibility(View.VISIBLE);
      right.setVisibility(View.GONE);
      // The rounding radius is 16dp converted to pixels for this screen, and fit() scales the
      // image to the ImageView's measured size.
      Picasso.with(ctx)
          .load(WebUtils.get_qiniu_url("" + item.user_id, WebUtils.QINIU_AVATARS, 32))
          .error(R.drawable.default_avatar_round)
          .transform(new RoundedTransformation(Utils.dip2px(ctx, 16), 0))
          .fit()
          .into((ImageView) baseViewHolder.getView(R.id.iv_avatar_left));
      ((TextView) baseViewHolder.getView(R.id.tv_time_left))
          .setText(StringTools.secondsToTimeStr(item.created_at));
      ((TextView) baseViewHolder.getView(R.id.tv_words_left)).setText(item.content);
    } else {
      right.setVisibility(View.VISIBLE);
      left.setVisibility(View.GONE);
      // Same load as in the left branch, targeting the right-hand avatar view.
      Picasso.with(ctx)
          .load(WebUtils.get_qiniu_url("" + item.user_id, WebUtils.QINIU_AVATARS, 32))
          .error(R.drawable.default_avatar_round)
          .transform(new RoundedTransformation(Utils.dip2px(ctx, 16), 0))
          .fit()
          .into((ImageView) baseViewHolder.getView(R.id.iv_avatar_right));
      ((TextView) baseViewHolder.getView(R.id.tv_time_right))
          .setText(StringTools.secondsToTimeStr(item.created_at));
      ((TextView) baseViewHolder.getView(R.id.tv_words_right)).setText(item.content);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.root:
        break;
    }
  }
}
