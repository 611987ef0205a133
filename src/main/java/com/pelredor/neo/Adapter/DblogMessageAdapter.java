/*
 * Binds message summary rows for posts: a row of tags drawn through TagsView, and a counts line
 * whose wording and colour depend on whether the entry has been read. The bind-time position goes
 * on the root view, and onClick uses it to look the item up in the same list given to the base
 * adapter, then passes both to the listener.
 */
package com.pelredor.neo.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelredor.neo.App;
import com.pelredor.neo.Models.DblogMessage;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Views.TagsView;

import java.util.ArrayList;
import java.util.List;

public class DblogMessageAdapter extends BaseQuickAdapter<DblogMessage.DblogMessageBean>
    implements View.OnClickListener {
  private Context ctx;
  private List<DblogMessage.DblogMessageBean> data;
  private OnItemClickListener listener;
  private Typeface tf;

  public DblogMessageAdapter(Context context, List<DblogMessage.DblogMessageBean> list) {
    super(R.layout.item_dblog_message, list);
    ctx = context;
    data = list;
    App app = (App) context.getApplicationContext();
    tf = app.getTypeface();
  }

  public interface OnItemClickListener {
    public void onItemClickListener(int position, DblogMessage.DblogMessageBean item);
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  @Override
  protected void convert(BaseViewHolder helper, DblogMessage.DblogMessageBean item) {
    View root = helper.getView(R.id.root);
    root.setTag(helper.getLayoutPosition());
    root.setOnClickListener(this);

    TagsView tags_view = (TagsView) helper.getView(R.id.tags_view);
    ArrayList<TagsView.TagUnit> arr = new ArrayList<>();
    // Each tag becomes a TagUnit with fixed padding, margins and corner radius; t.tag keeps the
    // full text while display_tag may be shortened.
    for (String tag : item.tags) {
      TagsView.TagUnit t = new TagsView.TagUnit();
      t.tag = tag;
      // Tags over 12 characters show their first 12 plus "...", so a 15-character tag displays as
      // 12 characters and an ellipsis. Reassigning the loop variable here leaves t.tag, already
      // set, untouched.
      if (tag.length() > 12) {
        tag = tag.substring(0, 12) + "...";
      }
      t.display_tag = tag;
      t.padding_horizontal = 24;
      t.padding_vertical = 18;
      t.margin_vertical = 6;
      t.margin_horizontal = 6;
      t.corner_radius = 48;
      arr.add(t);
    }
    // The base adapter's mContext converts 14dp to pixels for TagsView.
    tags_view.init(arr, Utils.dip2px(mContext, 14));

    TextView tv_info = (TextView) helper.getView(R.id.tv_info);
    // Read entries show comments_count, ats_count and forwards_count in grey; unread entries show
    // the new_ counts in the accent colour.
    if (item.read) {
      tv_info.setTextColor(ctx.getResources().getColor(R.color.grey));
      tv_info.setText(
          ctx.getString(
              R.string.info_dblog_message_read,
              item.comments_count,
              item.ats_count,
              item.forwards_count));
    } else {
      tv_info.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
      helper.setText(
          R.id.tv_info,
          ctx.getString(
              R.string.info_dblog_message,
              item.new_comments_count,
              item.new_ats_count,
              item.new_forwards_count));
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.root:
        int pos = (int) v.getTag();
        // Positions no longer in the list are ignored.
        if (pos < data.size()) {
          listener.onItemClickListener(pos, data.get(pos));
        }
        break;
    }
  }
}
