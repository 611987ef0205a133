/*
 * Turns bracketed face codes inside text into inline images. The expressions array and the faces
 * array are paired by index, and both setFaceImg and imgGetter rebuild a code-to-drawable map from
 * that pairing on every call. setFaceImg scans a plain string for "[...]" pairs and lays a 42x42
 * ImageSpan over each known code before handing the result to a TextView. imgGetter serves the
 * same images to Html parsing by looking up an img source among the codes, using the context held
 * by Utils.
 */
package com.pelredor.neo.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.TextView;

import com.pelredor.neo.R;

import java.util.HashMap;

public class Face {
	public static final String TAG = "FACE";
	/**
	 * Entry i here belongs to entry i of faces, so an insertion in one array must go at the same
	 * position in the other; the map loops run to faces.length and index this array, so it must be
	 * at least as long.
	 */
	public static String[] expressions = { "[大笑m]", "[大笑f]", "[花痴m]", "[花痴f]",
			"[可爱m]", "[可爱f]", "[微笑m]", "[微笑f]", "[生气m]", "[生气f]", "[鄙视m]",
			"[鄙视f]", "[怀疑m]", "[怀疑f]", "[坏笑m]", "[坏笑f]", "[晕m]", "[晕f]",
			"[怕怕m]", "[怕怕f]", "[饱m]", "[饱f]", "[偷笑m]", "[偷笑f]", "[委屈m]",
			"[委屈f]", "[哈欠m]", "[哈欠f]", "[饿m]", "[饿f]", "[假面m]", "[假面f]",
			"[凌乱m]", "[凌乱f]", "[抠鼻m]", "[抠鼻f]", "[可怜m]", "[可怜f]",
			 "[伤心m]", "[伤心f]",  "[尖叫m]", "[尖叫f]", "[累m]", "[累f]",
			"[拜年m]", "[拜年f]", "[亲亲m]", "[亲亲f]", "[二货m]", "[二货f]",
			"[清醒一下m]", "[清醒一下f]", "[赞m]", "[赞f]", "[拍砖m]", "[拍砖f]",
			"[发财m]", "[发财f]", "[做面膜m]", "[做面膜f]" };
	public static int[] faces = { R.drawable.ex_m_laugh, R.drawable.ex_f_laugh,
			R.drawable.ex_m_love, R.drawable.ex_f_love, R.drawable.ex_m_lovely,
			R.drawable.ex_f_lovely, R.drawable.ex_m_smile,
			R.drawable.ex_f_smile, R.drawable.ex_m_angry, R.drawable.ex_f_angry,
			R.drawable.ex_m_disdain, R.drawable.ex_f_disdain,
			R.drawable.ex_m_doubt, R.drawable.ex_f_doubt, R.drawable.ex_m_evil,
			R.drawable.ex_f_evil, R.drawable.ex_m_faint, R.drawable.ex_f_faint,
			R.drawable.ex_m_fear, R.drawable.ex_f_fear, R.drawable.ex_m_full,
			R.drawable.ex_f_full, R.drawable.ex_m_titter, R.drawable.ex_f_titter,
			R.drawable.ex_m_wronged, R.drawable.ex_f_wronged,
			R.drawable.ex_m_yawn, R.drawable.ex_f_yawn, R.drawable.ex_m_hungry,
			R.drawable.ex_f_hungry, R.drawable.ex_m_mask, R.drawable.ex_f_mask,
			R.drawable.ex_m_mess, R.drawable.ex_f_mess, R.drawable.ex_m_nose,
			R.drawable.ex_f_nose, R.drawable.ex_m_poor, R.drawable.ex_f_poor,
			R.drawable.ex_m_sad, R.drawable.ex_f_sad, R.drawable.ex_m_scream,
			R.drawable.ex_f_scream, R.drawable.ex_m_tired, R.drawable.ex_f_tired,
			R.drawable.ex_m_happynewyear, R.drawable.ex_f_happynewyear,
			R.drawable.ex_m_kiss, R.drawable.ex_f_kiss, R.drawable.ex_m_silly,
			R.drawable.ex_f_silly, R.drawable.ex_m_wakeup, R.drawable.ex_f_wakeup, 
			R.drawable.ex_m_praise, R.drawable.ex_f_praise, 
			R.drawable.ex_m_brick, R.drawable.ex_f_brick, 
			R.drawable.ex_m_money, R.drawable.ex_f_money, 
			R.drawable.ex_m_facial_mask, R.drawable.ex_f_facial_mask, 
	};
	/**
	 * Names the drawables of faces in the same order.
	 */
	public static String[] files = { "ex_m_laugh", "ex_f_laugh",
			"ex_m_love", "ex_f_love", "ex_m_lovely",
			"ex_f_lovely", "ex_m_smile",
			"ex_f_smile", "ex_m_angry", "ex_f_angry", "ex_m_disdain",
			"ex_f_disdain", "ex_m_doubt", "ex_f_doubt", "ex_m_evil",
			"ex_f_evil", "ex_m_faint", "ex_f_faint", "ex_m_fear",
			"ex_f_fear", "ex_m_full", "ex_f_full", "ex_m_titter",
			"ex_f_titter", "ex_m_wronged", "ex_f_wronged",
			"ex_m_yawn", "ex_f_yawn", "ex_m_hungry",
			"ex_f_hungry", "ex_m_mask", "ex_f_mask",
			"ex_m_mess", "ex_f_mess", "ex_m_nose",
			"ex_f_nose", "ex_m_poor", "ex_f_poor",
			"ex_m_sad", "ex_f_sad", "ex_m_scream",
			"ex_f_scream", "ex_m_tired", "ex_f_tired",
			"ex_m_happynewyear", "ex_f_happynewyear",
			"ex_m_kiss", "ex_f_kiss", "ex_m_silly",
			"ex_f_silly", "ex_m_wakeup", "ex_f_wakeup", 
			"ex_m_praise", "ex_f_praise", 
			"ex_m_brick", "ex_f_brick", 
			"ex_m_money", "ex_f_money", 
			"ex_m_facial_mask", "ex_f_facial_mask", 
	};

	/**
	 * Spans are applied only to codes found in the map; other bracketed text stays visible as
	 * typed.
	 */
	public static void setFaceImg(Context ctx, String words, TextView tv) {
		// The map is rebuilt from the parallel arrays on every call rather than cached.
		HashMap<String, Integer> faceMap = new HashMap<String, Integer>();
		for (int i = 0; i < faces.length; i++) {
			faceMap.put(expressions[i], faces[i]);
		}
		// start is where the next "[" search begins, end is where the next "]" search begins, and
		// len is the loop cursor; the loop stops once len reaches the string length.
		int len = 0, start = 0, end = 0;
		SpannableString spanStr = new SpannableString(words);
		// Replace each "[...]" face code with its image span
		while (len < words.length()) {
			
			// When no "[" remains, or no "]" follows it, the cursors advance
			// one step per pass until end reaches the string length.
			if(words.indexOf("[", start)==-1 || words.indexOf("]", Math.max(end, words.indexOf("[", start)))==-1){
				start++;
				end++;
				len = end;
			}else{		
				start = words.indexOf("[", start);
				end = words.indexOf("]", Math.max(end, start));
				// The "]" is searched from the "[" onward, so with "a]b[c]" the stray first "]"
				// is skipped and the pair "[c]" is taken.
				String faceStr = words.substring(start, end + 1);			
				Integer dra = faceMap.get(faceStr);
				if (dra != null) {
					Drawable d = ctx.getResources().getDrawable(dra);
					// ImageSpan draws the drawable at its bounds, so without setBounds the image
					// would have no size.
					d.setBounds(0, 0, 42, 42);
					ImageSpan imageSpan = new ImageSpan(d, ImageSpan.ALIGN_BOTTOM);
					spanStr.setSpan(imageSpan, start, end + 1,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				// Trace for "a[饱m]b" (length 6): the pair gives start=1, end=4 and spans 1..5;
				// then start=4, len=4, end=5; the next pass finds no "[" after 4, so start=5,
				// end=6, len=6 and the loop exits.
				start = end;
				len = start;
				end++;
				Log.i("pelredor","--start="+start+" end="+end+"  len="+len+" word="+words.length());
			}		
		}
		// The TextView gets the text only once, after every span is set.
		tv.setText(spanStr);
	}
	
	/**
	 * source must be one of the expressions codes; get returns null for any other string, and
	 * unboxing that for getDrawable throws.
	 */
	public static Html.ImageGetter imgGetter = new Html.ImageGetter(){

		@Override
		public Drawable getDrawable(String source) {
			Log.v(TAG,"source="+source);
			HashMap<String, Integer> faceMap = new HashMap<String, Integer>();
			for (int i = 0; i < faces.length; i++) {
				faceMap.put(expressions[i], faces[i]);
			}
			// Depends on Utils already holding a context when Html calls back.
			Drawable face = Utils.getInstance().getCtx().getResources().getDrawable(faceMap.get(source));
			face.setBounds(0, 0, 42, 42);
			return face;
		}
		
	};
}
