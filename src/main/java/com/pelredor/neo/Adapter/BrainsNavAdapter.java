/*
 * Renders horizontal navigation items whose status picks their text style, and reports taps as the
 * row's layout position. The caller supplies the row layout, which must contain item_root and
 * tv_name.
 */
package com.pelredor.neo.Adapter;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelredor.neo.Models.HorizontalNavItem;
import com.pelredor.neo.R;

import java.util.List;

public class BrainsNavAdapter
    extends BaseQuickAdapter<HorizontalNavItem>
    implements View.OnClickListener {

  private Context ctx;
  private List<HorizontalNavItem> data;
  private OnItemClick onItemClick;

  public BrainsNavAdapter(int resId, List<HorizontalNavItem> list, Context ctx) {
    super(resId, list);
    this.ctx = ctx;
    this.data = list;
  }

  public void setOnItemClick(OnItemClick onItemClick) {
    this.onItemClick = onItemClick;
  }

  @Override
  protected void convert(BaseViewHolder baseViewHolder, HorizontalNavItem item) {
    View root = baseViewHolder.getView(R.id.item_root);
    // Stored on the root view so onClick can report which item was tapped without holding the
    // item.
    int position = baseViewHolder.getLayoutPosition();
    root.setTag(position);
    root.setOnClickListener(this);

    TextView tv = (TextView) baseViewHolder.getView(R.id.tv_name);
    // Status 0 draws in the primary colour at 14sp; any other value draws in the accent colour at
    // 18sp, since setTextSize(float) takes scaled pixels.
    if (item.status == 0) {
      tv.setTextColor(ctx.getResources().getColor(R.color.colorPrimary));
      tv.setTextSize(14);
    } else {
      tv.setTextColor(ctx.getResources().getColor(R.color.colorAccent));
      tv.setTextSize(18);
    }
    tv.setText(item.name);
  }


  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.item_root:
        int id = (int) v.getTag();
        // Taps before a listener is set are ignored.
        if (onItemClick != null) {
          onItemClick.onItemClick(id);
        }
        break;
    }
  }

  public interface OnItemClick {
    public void onItemClick(int position);
  }
}
