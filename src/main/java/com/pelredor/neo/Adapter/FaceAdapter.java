/*
 * Supplies an emoticon grid from two parallel sets, with type 0 choosing the f arrays and any
 * other value the m arrays. Each view shows the drawable at a position, and getItem returns the
 * text code at the same index. Both sets hold 30 entries, and getCount relies on that by always
 * using fexp's length.
 */
package com.pelredor.neo.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.pelredor.neo.R;

public class FaceAdapter extends ArrayAdapter<String> {
	/**
	 * Order is significant: mfaces[i] must be the image for mexp[i], and likewise for ffaces and
	 * fexp. Adding an entry to one array without the other breaks that pairing.
	 */
	public static int[] mfaces = new int[] { R.drawable.ex_m_laugh,
			R.drawable.ex_m_love, R.drawable.ex_m_lovely,
			R.drawable.ex_m_smile, R.drawable.ex_m_angry,
			R.drawable.ex_m_disdain, R.drawable.ex_m_doubt,
			R.drawable.ex_m_evil, R.drawable.ex_m_faint,
			R.drawable.ex_m_fear, R.drawable.ex_m_full,
			R.drawable.ex_m_titter, R.drawable.ex_m_wronged,
			R.drawable.ex_m_yawn, R.drawable.ex_m_hungry,
			R.drawable.ex_m_mask, R.drawable.ex_m_mess, R.drawable.ex_m_nose,
			R.drawable.ex_m_poor, R.drawable.ex_m_sad, R.drawable.ex_m_scream,
			R.drawable.ex_m_tired, R.drawable.ex_m_happynewyear,
			R.drawable.ex_m_kiss, R.drawable.ex_m_silly,
			R.drawable.ex_m_wakeup, R.drawable.ex_m_praise,
			R.drawable.ex_m_brick, R.drawable.ex_m_money,
			R.drawable.ex_m_facial_mask };
	public static int[] ffaces = new int[] { R.drawable.ex_f_laugh,
			R.drawable.ex_f_love, R.drawable.ex_f_lovely,
			R.drawable.ex_f_smile, R.drawable.ex_f_angry,
			R.drawable.ex_f_disdain, R.drawable.ex_f_doubt,
			R.drawable.ex_f_evil, R.drawable.ex_f_faint,
			R.drawable.ex_f_fear, R.drawable.ex_f_full,
			R.drawable.ex_f_titter, R.drawable.ex_f_wronged,
			R.drawable.ex_f_yawn, R.drawable.ex_f_hungry,
			R.drawable.ex_f_mask, R.drawable.ex_f_mess, R.drawable.ex_f_nose,
			R.drawable.ex_f_poor, R.drawable.ex_f_sad, R.drawable.ex_f_scream,
			R.drawable.ex_f_tired, R.drawable.ex_f_happynewyear,
			R.drawable.ex_f_kiss, R.drawable.ex_f_silly,
			R.drawable.ex_f_wakeup, R.drawable.ex_f_praise,
			R.drawable.ex_f_brick, R.drawable.ex_f_money,
			R.drawable.ex_f_facial_mask };
	/**
	 * Text codes pair one-to-one with the images above. The same index links a code to its image.
	 */
	public static String[] mexp = new String[] { "[大笑m]", "[花痴m]", "[可爱m]",
			"[微笑m]", "[生气m]", "[鄙视m]", "[怀疑m]", "[坏笑m]", "[晕m]",
			"[怕怕m]", "[饱m]", "[偷笑m]", "[委屈m]", "[哈欠m]", "[饿m]",
			"[假面m]", "[凌乱m]", "[抠鼻m]", "[可怜m]", "[伤心m]", "[尖叫m]",
			"[累m]", "[拜年m]", "[亲亲m]", "[二货m]", "[清醒一下m]", "[赞m]",
			"[拍砖m]", "[发财m]", "[做面膜m]" };
	public static String[] fexp = new String[] { "[大笑f]", "[花痴f]", "[可爱f]",
			"[微笑f]", "[生气f]", "[鄙视f]", "[怀疑f]", "[坏笑f]", "[晕f]",
			"[怕怕f]", "[饱f]", "[偷笑f]", "[委屈f]", "[哈欠f]", "[饿f]",
			"[假面f]", "[凌乱f]", "[抠鼻f]", "[可怜f]", "[伤心f]", "[尖叫f]",
			"[累f]", "[拜年f]", "[亲亲f]", "[二货f]", "[清醒一下f]", "[赞f]",
			"[拍砖f]", "[发财f]", "[做面膜f]" };

	/**
	 * 0 selects the f images and codes; every other value selects the m ones.
	 */
	private int type;

	public FaceAdapter(Context context, int type) {
		super(context, 0);
		this.type = type;
	}

	@Override
	public int getCount() {
		// Uses fexp for both types, which is correct only while the m and f arrays have equal
		// length.
		return fexp.length;
	}

	@Override
	public String getItem(int position) {
		// For example, type 0 at position 3 returns fexp[3], matching ffaces[3] shown by getView.
		return type == 0 ? fexp[position] : mexp[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(
					R.layout.item_face, null);
		}
		((ImageView) convertView).setImageResource(type == 0 ? ffaces[position]
				: mfaces[position]);
		return convertView;
	}
}
