/*
 * Shows a grid of cover image choices and hands the tapped CoverImage to a listener. Each row has
 * an overlay label that is shown only when the item is selected. Each image comes either from a
 * remote address built by WebUtils or from a local file path.
 */
package com.pelredor.neo.Adapter;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.pelredor.neo.App;
import com.pelredor.neo.Models.CoverImage;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.WebUtils;

import java.util.List;

public class CoverImageAdapter extends BaseQuickAdapter<CoverImage>
    implements View.OnClickListener {

  Context ctx;
  ItemClickListener itemClickListener;

  public CoverImageAdapter(List<CoverImage> data, Context ctx) {
    super(R.layout.item_cover_images, data);
    this.ctx = ctx;
  }

  public interface ItemClickListener {
    public void OnItemClick(CoverImage cover_image);
  }

  public void setItemClickListener(ItemClickListener itemClickListener) {
    this.itemClickListener = itemClickListener;
  }

  @Override
  protected void convert(BaseViewHolder baseViewHolder, CoverImage cover_image) {
    View root = baseViewHolder.getView(R.id.root);
    // The item itself is the tag, so onClick returns the object rather than a position.
    root.setTag(cover_image);
    root.setOnClickListener(this);

    TextView tv = (TextView)baseViewHolder.getView(R.id.tv);
    App app = (App)ctx.getApplicationContext();
    tv.setTypeface(app.getTypeface());
    if (!cover_image.selected) {
      tv.setVisibility(View.GONE);
    } else {
      tv.setVisibility(View.VISIBLE);
    }

    ImageView iv = (ImageView) baseViewHolder.getView(R.id.iv);
    String link = null;
    // A url such as "12-34" (digits, hyphen, digits) is treated as a remote key and turned into a
    // full address; any other url falls back to file_path.
    if (cover_image.url != null && cover_image.url.matches("\\d+-\\d+")) {
      link = WebUtils.get_qiniu_url(cover_image.url, WebUtils.QINUIU_INLINE_PICTURES, -1);
    } else if (cover_image.file_path != null) {
      link = cover_image.file_path;
    }
    if (link != null) {
      Picasso.with(ctx)
          .load(link)
          .into(iv);
    } else {
      // With nothing to load, any pending Picasso request for this recycled ImageView is cancelled
      // and its picture cleared, so the view can't show the previous item's image.
      Picasso.with(ctx).cancelRequest(iv);
      iv.setImageDrawable(null);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.root:
        if (itemClickListener != null) {
          CoverImage cover_image = (CoverImage)v.getTag();
          itemClickListener.OnItemClick(cover_image);
        }
        break;
    }
  }
}
