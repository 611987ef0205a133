/*
 * Binds article list rows from a list shared with the base adapter and forwards row taps to one
 * listener. convert fills each row's title, digest, site name, time and an optional recommendation
 * line, and stores the row's layout position as the root view's tag. onClick reads that tag back
 * and looks the item up in the same list, so the list passed in must stay the one the adapter
 * displays.
 */
package com.pelredor.neo.Adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelredor.neo.App;
import com.pelredor.neo.Models.Article_item;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.StringTools;

import java.util.List;

public class ArticlesAdapter
	extends BaseQuickAdapter<Article_item.Article_item_bean>
	implements View.OnClickListener{

  private Context ctx;
  private List<Article_item.Article_item_bean> data;
  private OnItemClickListener listener;
  private Typeface tf;

  public ArticlesAdapter(Context context, List<Article_item.Article_item_bean> data){
    super(R.layout.item_article, data);
    this.ctx = context;
    // Kept so onClick can map a tapped position back to its item.
    this.data = data;
    App app = (App)context.getApplicationContext();
    tf = app.getTypeface();
  }

  public interface OnItemClickListener{
    public void onItemClickListener(int position, Article_item.Article_item_bean item);
  }

  public void setOnItemClickListener(OnItemClickListener listener){
    this.listener = listener;
  }

  @Override
  protected void convert(BaseViewHolder baseViewHolder, Article_item.Article_item_bean item){
    View root = baseViewHolder.getView(R.id.root);
    // The position is captured at bind time, and onClick relies on it to find the item.
    root.setTag(baseViewHolder.getLayoutPosition());
    root.setOnClickListener(this);

    baseViewHolder.setText(R.id.tv_title, item.title);
    baseViewHolder.setText(R.id.tv_digest, StringTools.removeBlankChars(item.digest));
    baseViewHolder.setText(R.id.tv_site_name, item.site_name);
    baseViewHolder.setText(R.id.tv_created_at, StringTools.secondsToTimeStr(item.created_at));
    // Rows are recycled, so both branches set visibility explicitly; otherwise a row hidden once
    // would stay hidden for an item that has tags.
    if(item.extended_tags==null){
      baseViewHolder.getView(R.id.tv_extended_tags).setVisibility(View.GONE);
    }else{
      String tmp = ctx.getString(R.string.reason_for_recommendation) + StringTools.list2string(item.extended_tags);
      baseViewHolder.getView(R.id.tv_extended_tags).setVisibility(View.VISIBLE);
      baseViewHolder.setText(R.id.tv_extended_tags, tmp);
    }
  }

  @Override
  public void onClick(View v){
    switch(v.getId()){
      case R.id.root:
        int pos = (int)v.getTag();
        // Skips the callback when the stored position no longer indexes the list, e.g. tag 5 after
        // the list shrank to 5 items.
        if(pos < data.size()){
          listener.onItemClickListener(pos, data.get(pos));
        }
        break;
    }
  }
}
