package com.pelredor.neo.Adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.pelredor.neo.Models.Brain;
import com.pelredor.neo.R;
import com.pelredor.neo.Utils.WebUtils;
import com.pelredor.neo.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * List of brains (users): avatar, nick name and signature, plus what the mode adds. The mode is
 * one of the numbers the screens pass:
 * 276 - a "set as cover" button (choosing the cover brains of the home screen),
 * 322 - a follow button, showing "followed" once item.followed is true (searching brains),
 * 932 - the nick names have the searched word marked (searching a brain to @; see updateWord),
 * 883 - the coins contributed to each brain (coin statistics).
 * Without a mode (followers and followees) only the row is shown. In the button modes only the
 * button reports a click; in the others the whole row does. The list belongs to the screen, which
 * calls notifyDataSetChanged after changing it.
 */
public class BrainsAdapter extends RecyclerView.Adapter<BrainsAdapter.ViewHolder>
        implements View.OnClickListener {

    private static final int MODE_PLAIN = 0;
    private static final int MODE_COVER = 276;
    private static final int MODE_FOLLOW = 322;
    private static final int MODE_AT = 932;
    private static final int MODE_STATS = 883;

    private Context ctx;
    private List<Brain.BrainBean> data;
    private int layout_id;
    private int mode;
    private String word;
    private OnItemClickListener listener;

    public BrainsAdapter(Context context, List<Brain.BrainBean> data) {
        this(context, data, R.layout.item_brain, MODE_PLAIN);
    }

    public BrainsAdapter(Context context, List<Brain.BrainBean> data, int layout_id, int mode) {
        this.ctx = context;
        this.data = data;
        this.layout_id = layout_id;
        this.mode = mode;
    }

    /**
     * @param word the word being searched, marked in the nick names (mode 932)
     */
    public BrainsAdapter(Context context, List<Brain.BrainBean> data, int layout_id, int mode, String word) {
        this(context, data, layout_id, mode);
        this.word = word;
    }

    /**
     * @param user_id the user whose coin statistics are listed (mode 883); the rows carry the ids
     *                of the brains themselves, so it is not needed to draw them
     */
    public BrainsAdapter(Context context, List<Brain.BrainBean> data, int layout_id, int mode, int user_id) {
        this(context, data, layout_id, mode);
    }

    public interface OnItemClickListener {
        public void onItemClickListener(int position, Brain.BrainBean item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the word to mark in the nick names and redraws the rows.
     */
    public void updateWord(String word) {
        this.word = word;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(ctx).inflate(layout_id, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Brain.BrainBean item = data.get(position);
        Brain.UserInfoBean user = item.user_info_bean;

        String nick_name = (user == null || user.nick_name == null) ? "" : user.nick_name;
        holder.tv_nick_name.setText(mode == MODE_AT ? markWord(nick_name) : nick_name);

        if (holder.tv_signature != null) {
            if (user != null && !TextUtils.isEmpty(user.signature)) {
                holder.tv_signature.setVisibility(View.VISIBLE);
                holder.tv_signature.setText(user.signature);
            } else {
                holder.tv_signature.setVisibility(View.GONE);
            }
        }

        if (user != null) {
            String avatar_url = WebUtils.get_qiniu_url("" + user._id, WebUtils.QINIU_AVATARS, 64, user.avatar_ver);
            Picasso.with(ctx)
                    .load(avatar_url)
                    .error(R.drawable.default_avatar)
                    .into(holder.iv_avatar);
        } else {
            holder.iv_avatar.setImageResource(R.drawable.default_avatar);
        }

        // The position travels in the tag, so onClick can hand the item to the listener.
        holder.root.setTag(position);
        holder.root.setOnClickListener(null);
        holder.root.setClickable(false);
        switch (mode) {
            case MODE_COVER:
                holder.btn_action.setTag(position);
                holder.btn_action.setOnClickListener(this);
                break;
            case MODE_FOLLOW:
                holder.btn_action.setVisibility(View.VISIBLE);
                holder.btn_action.setText(item.followed ? R.string.brain_followed : R.string.brain_follow);
                holder.btn_action.setEnabled(!item.followed);
                holder.btn_action.setTag(position);
                holder.btn_action.setOnClickListener(item.followed ? null : this);
                break;
            case MODE_AT:
                holder.btn_action.setVisibility(View.GONE);
                holder.root.setOnClickListener(this);
                break;
            case MODE_STATS:
                holder.tv_coins.setText(ctx.getString(R.string.brain_contributed_coins, item.contribute_coins));
                holder.root.setOnClickListener(this);
                break;
            default:
                holder.root.setOnClickListener(this);
                break;
        }
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public void onClick(View v) {
        if (!(v.getTag() instanceof Integer)) return;
        int pos = (Integer) v.getTag();
        // A tag left from before the list shrank is ignored.
        if (listener != null && pos < data.size()) {
            listener.onItemClickListener(pos, data.get(pos));
        }
    }

    /**
     * The nick name with every occurrence of the searched word (case-insensitive) in the accent
     * colour.
     */
    private CharSequence markWord(String nick_name) {
        if (TextUtils.isEmpty(word) || TextUtils.isEmpty(word.trim())) {
            return nick_name;
        }
        if (nick_name.toLowerCase().length() != nick_name.length()) {
            return nick_name;
        }
        return Util.highLightText(nick_name, new ArrayList<>(Collections.singletonList(word)),
                ctx.getResources().getColor(R.color.colorAccent));
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        View root;
        ImageView iv_avatar;
        TextView tv_nick_name;
        TextView tv_signature;
        TextView tv_coins;
        TextView btn_action;

        ViewHolder(View v) {
            super(v);
            root = v.findViewById(R.id.root);
            iv_avatar = (ImageView) v.findViewById(R.id.iv_avatar);
            tv_nick_name = (TextView) v.findViewById(R.id.tv_nick_name);
            tv_signature = (TextView) v.findViewById(R.id.tv_signature);
            tv_coins = (TextView) v.findViewById(R.id.tv_coins);
            btn_action = (TextView) v.findViewById(R.id.btn_action);
        }
    }
}
