/*
 * Binds a list of JSON objects to list rows, inflating one of two row layouts depending on whether
 * the list shows the user's own tags or another user's. getView creates a row or reuses one, then
 * setData fills each view from the item's keys: "tag", "cont", "fwd", "cms", "type", "pub", "img",
 * and "auth" for others' lists. In recommendation mode, the item's "rsn" words are joined into
 * matchStr, highlighted in the tag and reason text, and shown in place of the time. Avatar and
 * attached images load asynchronously. Each ImageView's tag holds the URL it expects, so callbacks
 * that arrive after the row was recycled are ignored.
 */
package com.pelredor.neo.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.utils.AsyncImageLoader;
import com.pelredor.neo.utils.Img;
import com.pelredor.neo.Utils.MLog;
import com.pelredor.neo.utils.Str;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.utils.Web;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TagJsonAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Row stripe colours, cycled by position. Both constructors replace this default with the
     * R.array.deco resource.
     */
    int[] decoColors = {1718362168, 1712935993, 1719292964, 1719490403, 1715691859, 1716355433, 1722180472,
            1720482401};
    /**
     * Caches a row's child views so a recycled row skips findViewById. It is stored as the row
     * view's tag.
     */
    private static class ViewHolder {
        TextView tag;
        TextView nick;
        TextView time;
        TextView reason;
        TextView reply;
        TextView forward;
        ImageView attachedImg;
        ImageView avatar;
        RelativeLayout deco;
        ImageView indicator;
    }
    Context ctx;

    /**
     * True only when set through the four-argument constructor. It switches setData to
     * recommendation mode.
     */
    boolean isForRec;
    String nickname, avatarUrl;
    LayoutInflater inflater;
    /**
     * Comma-joined words to highlight. For recommendation lists it is rebuilt from the item's
     * "rsn" entries on every setData call.
     */
    String matchStr;
    AppContext app;

    /**
     * Holds MY_TAG_LIST or OTHERS_TAG_LIST, chosen from isMyTag. It selects the row layout and
     * whether the nickname and avatar are filled.
     */
    int listType;
    static final int MY_TAG_LIST = 0;
    static final int OTHERS_TAG_LIST = 1;
    public static final String TAG = "TagJsonAdapter";

    /**
     * The context must be an Activity, because the inflater is taken from it by cast, and its
     * application context must be an AppContext. isForRec stays false with this constructor.
     */
    public TagJsonAdapter(Context context, List<JSONObject> data, boolean isMyTag) {
        super(context, 0, data);
        setNotifyOnChange(true);
        ctx = context;
        app = (AppContext) ctx.getApplicationContext();
        inflater = ((Activity) context).getLayoutInflater();
        if (isMyTag) listType = MY_TAG_LIST;
        else listType = OTHERS_TAG_LIST;
        // The deco array must not be empty, since setData takes the position modulo its length.
        decoColors = ctx.getResources().getIntArray(R.array.deco);
    }

    /**
     * Same as the other constructor, except that it also sets recommendation mode.
     */
    public TagJsonAdapter(Context context, boolean isForRec, List<JSONObject> data, boolean isMyTag) {
        super(context, 0, data);
        setNotifyOnChange(true);
        ctx = context;
        app = (AppContext) ctx.getApplicationContext();
        inflater = ((Activity) context).getLayoutInflater();
        this.isForRec = isForRec;
        if (isMyTag) listType = MY_TAG_LIST;
        else listType = OTHERS_TAG_LIST;
        decoColors = ctx.getResources().getIntArray(R.array.deco);
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // Only MY_TAG_LIST uses item_tag_my. Any other value gets item_tag_his.
            if (listType != MY_TAG_LIST)
                convertView = inflater.inflate(R.layout.item_tag_his, null);
            else
                convertView = inflater.inflate(R.layout.item_tag_my, null);
            viewHolder.tag = (TextView) convertView.findViewById(R.id.tag);
            viewHolder.nick = (TextView) convertView.findViewById(R.id.nick);
            viewHolder.time = (TextView) convertView.findViewById(R.id.time);
            viewHolder.reason = (TextView) convertView.findViewById(R.id.reason);
            viewHolder.reply = (TextView) convertView.findViewById(R.id.replyNum);
            viewHolder.forward = (TextView) convertView.findViewById(R.id.forwardNum);
            viewHolder.attachedImg = (ImageView) convertView.findViewById(R.id.attachedImg);
            viewHolder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
            viewHolder.deco = (RelativeLayout) convertView.findViewById(R.id.deco);
            viewHolder.indicator = (ImageView) convertView.findViewById(R.id.indicator);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        setData(position, viewHolder);
        return convertView;
    }

    /**
     * A missing key or a wrong type throws JSONException, which is caught and printed. The views
     * not yet reached then keep whatever a recycled row last showed.
     */
    private void setData(final int position, final ViewHolder viewHolder) {
        JSONObject itemObj = getItem(position);
        int len = decoColors.length;
        try {
            if (isForRec) {
                JSONArray rsnArr = itemObj.getJSONArray("rsn");
                int rsnLen = rsnArr.length();
                // Reset per row so the previous item's words do not carry over. An empty "rsn"
                // array leaves matchStr null, which turns highlighting off. For example, ["a","b"]
                // gives "a,b".
                matchStr = null;
                for (int i = 0; i < rsnLen; i++) {
                    if (matchStr == null)
                        matchStr = rsnArr.getString(i);
                    else
                        matchStr += "," + rsnArr.getString(i);
                }
            }

            String tagStr = itemObj.getString("tag");
            if (matchStr!= null) tagStr = Str.emWords(tagStr, matchStr, app, "ffffff");
            viewHolder.tag.setText(Html.fromHtml(tagStr));
            if (listType == OTHERS_TAG_LIST)
                viewHolder.nick.setText(itemObj.getJSONObject("auth").getString("nn"));

            String reasonStr = "";
            // HTML is stripped from "cont". A result that reads as the text "null" leaves the
            // reason empty.
            if (! Str.removeHtml(itemObj.getString("cont")).equals("null"))
                reasonStr = Str.removeHtml(itemObj.getString("cont"));
            MLog.i(TAG, "reasonStr=" + reasonStr);
            if (matchStr!= null) reasonStr = Str.emWords(reasonStr, matchStr, app, "ffffff");
            viewHolder.reason.setText(Html.fromHtml(reasonStr));
            if (isForRec) {
                String rec = Str.jsonarry2str(itemObj.getJSONArray("rsn"));
                // Reasons longer than 22 characters are cut. For example, a 30-character string
                // shows its first 22 characters followed by "...".
                if (rec.length() > 22) rec = rec.substring(0, 22) + "...";
                viewHolder.time.setText(ctx.getString(R.string.attach_recommend_reason) + rec);
            } else {
                String timeStr = Utils.getInstance().convertTime(itemObj.getString("time"));
                viewHolder.time.setText(timeStr);
            }
            viewHolder.forward.setText(itemObj.getString("fwd"));
            viewHolder.reply.setText(itemObj.getString("cms"));
            // With 8 colours, position 10 takes index 10 % 8 = 2.
            viewHolder.deco.setBackgroundColor(decoColors[position % len]);

            // A forwarded item shows the forward icon. Otherwise the indicator is hidden, which
            // clears a recycled row, and a lock appears only when "pub" reads "false".
            boolean isFwd = itemObj.getJSONObject("type").getBoolean("isfwd");
            if (isFwd) {
                    viewHolder.indicator.setVisibility(View.VISIBLE);
                    viewHolder.indicator.setImageResource(R.drawable.icon_forward_mid);
            } else {
                viewHolder.indicator.setVisibility(View.GONE);
            if ((itemObj.getString("pub")).equals("false")) {
                viewHolder.indicator.setVisibility(View.VISIBLE);
                viewHolder.indicator.setImageResource(R.drawable.btn_lock);
            }

            }

            // Only others' lists show avatars. A round-cornered default is shown first, and the
            // URL goes into the tag before the load starts so the callback can compare against it.
            if (listType != MY_TAG_LIST) {
                final String imgUrl = Web.replaceImgInsertUrl(itemObj.getJSONObject("auth").
                        getString("avatar"), "64/");
                Bitmap defaultbm = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.default_user_128);
                viewHolder.avatar.setImageBitmap(Img.toRoundCorner(defaultbm, 8));
                viewHolder.avatar.setTag(imgUrl);

                // The callback writes only if the holder is still bound to this avatar URL.
                AsyncImageLoader.loadBitmap(imgUrl, new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Bitmap bm, String imageUrl) {
                        if (imgUrl.equals(viewHolder.avatar.getTag()))
                            viewHolder.avatar.setImageBitmap(Img.toRoundCorner(bm, 8));
                    }
                });
            }

            JSONArray jarr = itemObj.getJSONArray("img");
            if (jarr.length() > 0) {
                if (jarr.getString(0).contains("http://")) {
                    viewHolder.attachedImg.setVisibility(View.GONE);
                } else {
                    viewHolder.attachedImg.setVisibility(View.VISIBLE);
                    final String attachImgUrl = Web.replaceImgInsertUrl(jarr.getString(0), "64/");
                    // A placeholder is shown until the asynchronous load calls back, which writes
                    // only if the holder still shows this image.
                    viewHolder.attachedImg.setImageResource(R.drawable.default_attached_img);
                    viewHolder.attachedImg.setTag(attachImgUrl);
                    AsyncImageLoader.loadBitmap(attachImgUrl, new AsyncImageLoader.ImageCallback() {
                        @Override
                        public void imageLoaded(Bitmap bm, String imageUrl) {
                            if (attachImgUrl.equals(viewHolder.attachedImg.getTag()))
                                viewHolder.attachedImg.setImageBitmap(bm);
                        }
                    });
                }
            } else {
                // Hiding the view here clears an image left by a recycled row.
                viewHolder.attachedImg.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
