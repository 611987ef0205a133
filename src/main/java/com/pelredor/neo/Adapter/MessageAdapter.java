/*
 * Backs a list of notification rows, each showing a Msg's tag text, time, and up to three counters
 * (at, reply, forward) drawn with the application's icon typeface. Callers fill the list through
 * addItem, removeItem and clear, then refresh the view themselves. getView reuses rows through a
 * ViewHolder that records the row's current position. onClick reads that position back, sets the
 * message's flag to 0, opens ConversationActivity for its tid, and redraws so the row takes the
 * read background.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.activity.ConversationActivity;
import com.pelredor.neo.model.Msg;

import java.util.ArrayList;

/**
 * 提醒的适配器
 * 
 */
public class MessageAdapter extends ArrayAdapter<Msg> implements
		View.OnClickListener {
	/**
	 * Backing list that getCount and getItem read directly, so rows come only from this list,
	 * filled through addItem rather than ArrayAdapter's own add.
	 */
	private ArrayList<Msg> dataArr;

	// 存放安安汪提醒中at, cms, fwd 的 icon
	private String[] iconArr;
	// 存放安安汪提醒中 at, cms, fwd 未读的背景和已读没删的背景
	private int[] bgColor;

	// 安安汪的icon字体
	private Typeface tf;

	public MessageAdapter(Context context) {
		super(context, 0);
		// 初始化
		dataArr = new ArrayList<Msg>();
		// Index 0, 1 and 2 hold the at, reply and forward icons, in the same order getView uses
		// them.
		iconArr = new String[3];
		// Index 0 is used when the flag is 1 or 2, index 1 for any other flag.
		bgColor = new int[2];
		// 设置 at, cms, fwd 的icon
		iconArr[0] = context.getString(R.string.icon_at);
		iconArr[1] = context.getString(R.string.icon_reply);
		iconArr[2] = context.getString(R.string.icon_forward);

		// 设置 at cms fwd 的背景颜色
		tf = ((MyApp) context.getApplicationContext()).getTypeface();
		bgColor[0] = context.getResources().getColor(R.color.tagreen41);
		bgColor[1] = context.getResources().getColor(R.color.tagreenx1);

	}

	public ArrayList<Msg> getDataArr() {
		return dataArr;
	}

	/**
	 * Returns the mid of the last row, or an empty string when the list is empty.
	 */
	public String getLastId() {
		return dataArr.size() > 0 ? dataArr.get(dataArr.size() - 1).getMid()
				: "";
	}

	public void addItem(Msg msg) {
		dataArr.add(msg);
	}

	public void removeItem(int index) {
		dataArr.remove(index);
	}

	public void clear() {
		dataArr.clear();
	}

	@Override
	public int getCount() {
		return dataArr.size();
	}

	@Override
	public Msg getItem(int position) {
		return dataArr.get(position);
	}

	/** 优化 */
	static class ViewHolder {
		TextView replyNum; // 评论 是否新提醒
		TextView atNum; // at 是否新提醒
		TextView forwardNum; // 转发 是否新提醒
		TextView msg_tag; // 现在多宝状态
		TextView msg_time; // 多宝最新编辑时间
		/**
		 * Position last bound to this row; it is rewritten on every getView because recycled rows
		 * move, and onClick trusts it to find the Msg.
		 */
		int pos;
	}

	/** 得到每个多宝的排列和其他数据 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_msg, null);
			viewHolder.replyNum = (TextView) convertView
					.findViewById(R.id.replyNum);
			viewHolder.atNum = (TextView) convertView.findViewById(R.id.atNum);
			viewHolder.forwardNum = (TextView) convertView
					.findViewById(R.id.forwardNum);
			viewHolder.replyNum.setTypeface(tf);
			viewHolder.atNum.setTypeface(tf);
			viewHolder.forwardNum.setTypeface(tf);

			viewHolder.msg_tag = (TextView) convertView
					.findViewById(R.id.msg_tag);
			viewHolder.msg_time = (TextView) convertView
					.findViewById(R.id.msg_time);

			// The listener is attached only when a row is first inflated; recycled rows keep it
			// and rely on the holder's pos to know which item they show.
			convertView.setOnClickListener(this);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		Msg msg = getItem(position);
		viewHolder.pos = position;
		viewHolder.msg_tag.setText(msg.getTag());
		viewHolder.msg_time.setText(msg.getTime());

		// 背景颜色 新为亮色
		if (msg.getFlag() == 2 || msg.getFlag() == 1) {
			convertView.setBackgroundColor(bgColor[0]);
		} else {
			convertView.setBackgroundColor(bgColor[1]);
		}

		// at
		if (msg.getAllat() == 0 && msg.getNewat() == 0) {
			viewHolder.atNum.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.atNum.setVisibility(View.VISIBLE);
			viewHolder.atNum
					.setText(msg.getFlag() == 0 ? iconArr[0] + msg.getAllat()
							: iconArr[0] + "+" + msg.getNewat());
		}
		// cms
		if (msg.getAllcms() == 0 && msg.getNewcms() == 0) {
			viewHolder.replyNum.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.replyNum.setVisibility(View.VISIBLE);
			viewHolder.replyNum
					.setText(msg.getFlag() == 0 ? iconArr[1] + msg.getAllcms()
							: iconArr[1] + "+" + msg.getNewcms());
		}
		// fwd
		if (msg.getAllfwd() == 0 && msg.getNewfwd() == 0) {
			viewHolder.forwardNum.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.forwardNum.setVisibility(View.VISIBLE);
			viewHolder.forwardNum
					.setText(msg.getFlag() == 0 ? iconArr[2] + msg.getAllfwd()
							: iconArr[2] + "+" + msg.getNewfwd());
		}

		return convertView;
	}

	/** 点击安安汪状态消息的点击类 */
	@Override
	public void onClick(View v) {

		// 多宝窗口数据
		Intent it = new Intent();
		it.setClass(getContext(), ConversationActivity.class);
		Bundle b = new Bundle();

		ViewHolder viewHolder = (ViewHolder) v.getTag();
		int pos = viewHolder.pos;
		Msg msg = getItem(pos);
		// The flag changes before notifyDataSetChanged below, so the redraw picks the read
		// background.
		msg.setFlag(0); // 设置为已读状态

		b.putString("tid", msg.getTid()); // 多宝的id
		it.putExtras(b);
		// 设置进入窗口的时候，直接到底部
		it.putExtra("tobottom", true);
		getContext().startActivity(it);

		notifyDataSetChanged();
	}

}// end class
