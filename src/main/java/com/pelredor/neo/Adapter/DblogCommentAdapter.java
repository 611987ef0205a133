/*
 * Binds the comment rows under a post: time, content with tappable mentioned names, an author
 * line, a rounded avatar and one action button. Whether the comment's author is the signed-in user
 * decides the button: own comments get a delete icon and others get a reply icon. onClick applies
 * the same test to the item stored on the button and calls onDeleteComment or onCommentOnComment.
 */
package com.pelredor.neo.Adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;
import com.pelredor.neo.App;
import com.pelredor.neo.Models.Comment;
import com.pelredor.neo.R;
import com.pelredor.neo.UserActivity;
import com.pelredor.neo.Utils.RoundedTransformation;
import com.pelredor.neo.Utils.StringTools;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.Utils.WebUtils;

import java.util.ArrayList;
import java.util.List;

public class DblogCommentAdapter
	extends BaseQuickAdapter<Comment.CommentBean>
	implements View.OnClickListener{

  private static final String TYPE_COMMENT_ON_DBLOG = "Dblog";
  private static final String TYPE_COMMENT_ON_COMMENT = "Comment";
  private Context ctx;
  private List<Comment.CommentBean> list;
  private OnItemClickListener listener;
  private Typeface tf;
  private App app;

  public interface OnItemClickListener{
    public void onDeleteComment(Comment.CommentBean item);
    public void onCommentOnComment(Comment.CommentBean item);
  }

  public void setOnItemClickListener(OnItemClickListener listener){
    this.listener = listener;
  }

  public DblogCommentAdapter(Context ctx, List<Comment.CommentBean> list){
    super(R.layout.item_dblog_comment, list);
    this.ctx = ctx;
    this.list = list;
    app = (App)ctx.getApplicationContext();
    tf = app.getTypeface();
  }

  /**
   * For each non-null name, only its first occurrence in the comment gets a span, and tapping it
   * opens UserActivity with the name as the "nick_name" extra. For the text "hi bob" and the name
   * "bob", indexOf gives 3, so the span covers 3 to 6.
   */
  private SpannableString addClickSpan(String comment, ArrayList<String> nick_names){
    final SpannableString sp = new SpannableString(comment);
    for(final String nick_name : nick_names){
      if(nick_name != null) {
        int start = comment.indexOf(nick_name);
        sp.setSpan(new ClickableSpan() {
          @Override
          public void onClick(View v) {
            Intent intent = new Intent(ctx, UserActivity.class);
            intent.putExtra("nick_name", nick_name);
            ctx.startActivity(intent);
          }

          @Override
          public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            // Keeps the name's link colour but drops the default underline.
            ds.setUnderlineText(false);
          }
        }, start, start + nick_name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      }
    }
    return sp;
  }

  @Override
  protected void convert(BaseViewHolder baseViewHolder, Comment.CommentBean item){
    String comment_type;
    // Compares the author's id with the current user's id kept in App.
    if(item.user_info_bean._id==app.getInt(R.string.key_user_id)){
      comment_type = TYPE_COMMENT_ON_DBLOG;
    }else{
      comment_type = TYPE_COMMENT_ON_COMMENT;
    }

    baseViewHolder.setText(R.id.tv_created_at, StringTools.secondsToTimeStr(item.created_at));
    ArrayList<String> nick_names = StringTools.extractAts(item.content);
    // With no mentions, the plain text is set; otherwise spans are added and LinkMovementMethod is
    // installed, without which the ClickableSpans would not respond to taps.
    if(nick_names.size()==0){
      baseViewHolder.setText(R.id.tv_content, item.content);
    }else{
      TextView tv = (TextView)baseViewHolder.getView(R.id.tv_content);
      tv.setText(addClickSpan(item.content, nick_names));
      tv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    // A reply to another user shows both names through the comment_on format; a plain comment
    // shows just the author.
    if(item.comment_user_info_bean == null){
      baseViewHolder.setText(R.id.tv_nick_name, item.user_info_bean.nick_name);
    }else{
      String s = String.format(ctx.getString(R.string.comment_on),
          item.user_info_bean.nick_name, item.comment_user_info_bean.nick_name);
      baseViewHolder.setText(R.id.tv_nick_name, s);
    }

    // The URL includes the author's avatar_ver, and a failed load shows the default avatar.
    String avatar_url = WebUtils.get_qiniu_url(""+item.user_info_bean._id, WebUtils.QINIU_AVATARS, 32, item.user_info_bean.avatar_ver);
    Picasso.with(ctx)
        .load(avatar_url)
        .error(R.drawable.default_avatar)
        .transform(new RoundedTransformation(Utils.dip2px(ctx, 16), 0))
        .fit()
        .into((ImageView)baseViewHolder.getView(R.id.iv_avatar));

    TextView tv_btn = (TextView)baseViewHolder.getView(R.id.tv_btn);
    tv_btn.setTypeface(tf);
    // The button carries the whole item, so onClick can rerun the ownership check without a
    // position.
    tv_btn.setTag(item);
    tv_btn.setOnClickListener(this);
    if(comment_type.equals(TYPE_COMMENT_ON_DBLOG)){
      tv_btn.setText(R.string.icon_delete);
    }else {
      tv_btn.setText(R.string.icon_comments);
    }
  }

  @Override
  public void onClick(View v){
    Comment.CommentBean item;
    String comment_type;
    switch(v.getId()){
      case R.id.tv_btn:
        item = (Comment.CommentBean)v.getTag();
        // Same rule as in convert, so the action matches the icon drawn at bind time as long as
        // the signed-in user is unchanged.
        if(item.user_info_bean._id==app.getInt(R.string.key_user_id)){
          comment_type = TYPE_COMMENT_ON_DBLOG;
        }else{
          comment_type = TYPE_COMMENT_ON_COMMENT;
        }
        if(comment_type.equals(TYPE_COMMENT_ON_DBLOG)){
          listener.onDeleteComment(item);
        }else if(comment_type.equals(TYPE_COMMENT_ON_COMMENT)){
          listener.onCommentOnComment(item);
        }
        break;
    }
  }
}
