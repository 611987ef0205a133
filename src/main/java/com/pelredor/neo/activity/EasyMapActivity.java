/*
 * Lays out and redraws a radial mind map whose tree is kept as JSON text in shared preferences
 * under key_transfer_map. Each draw parses that text and walks the tree depth first from level 1.
 * It places every child on a circle around its parent, sets its colour and optionally a trimmed
 * label, then writes the JSON back before the BubbleView is told to draw. Scale callbacks from the
 * view, the seek bar and the origin button all change the static scaleFactor and redraw. Panning
 * reruns layout to find which node lies in the view's centre rectangle and, when VAGUE_OTHERS is
 * on, a second pass highlights that node's subtree.
 */
package com.pelredor.neo.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelredor.neo.R;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.utils.Utils;
import com.pelredor.neo.view.BubbleView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EasyMapActivity extends BaseActivity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Centre and level of the node that setPosition found inside the centre rectangle;
	 * setHighlightData matches nodes against it on the second pass.
	 */
	private MapCursor mapcursor;
	/**
	 * Set by setPosition when a node's centre falls inside the centre rectangle; the pan callback
	 * clears it before each layout so a new focus can be found.
	 */
	private boolean isFocus = false;
	public static boolean VAGUE_OTHERS = true;
	/**
	 * Base distance in pixels from a parent to its children, divided by the parent's level and
	 * multiplied by scaleFactor: at scale 1 the root's children sit 300 px away and their children
	 * 150 px from them.
	 */
	private static int initRadius = 300;
	
	/**
	 * Added to each child's angle, except in fans of two or three children below level 1, which
	 * use 30 instead.
	 */
	private static int initAngleOffset = 45;
	private SeekBar skb;
	private boolean isSeekBarChange;
	private boolean isSizeBig;
	private TextView tv_scale;
	/**
	 * Length of the longest run of '!' in the map text; decides how many level buttons appear.
	 */
	public static int MAX_LEVEL;
	private static float ZOOM_1 = 1.0F;
	private ImageView[] levelBtn;
	private ImageView iv_level1, iv_level2, iv_level3, iv_size, iv_light;
	public static int MAX_WORD = 6;
	/**
	 * Static, so it outlives the activity; onCreate, onNewIntent and onDestroy each reset it to 1.
	 */
	public static float scaleFactor = ZOOM_1;
	private Rect centerRect;
	private JSONObject jsonmind;
	/**
	 * Index of the selected level button, except that the third button stores MAX_LEVEL instead of
	 * 2.
	 */
	public static int showlevel = 0;
	private BubbleView canvasview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_easymap);
		centerRect = getMapRect();

		setView();
		scaleFactor = ZOOM_1;
		loadMaxLevel();
		showlevel = MAX_LEVEL;
		mapcursor = new MapCursor();
		pocessData();

	}

	private Rect getMapRect() {
		return new Rect(0, 0, Constant.SCREEN_WIDTH, Constant.SCREEN_HEIGHT - 40);
	}

	private void loadMaxLevel() {
		try {
			// If the stored text does not parse, MAX_LEVEL keeps its previous value.
			jsonmind = new JSONObject(app.getSpString(R.string.key_transfer_map));
			MAX_LEVEL = getMaxLevel(jsonmind.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reuses the running activity for a new map: scale back to 1, depth recounted, then a full
	 * redraw that also resets the level buttons.
	 */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		scaleFactor = ZOOM_1;
		loadMaxLevel();
		pocessData();
	}

	private void pocessData() {
		draw();
		// Selects the third button when there are three or more levels, otherwise the deepest
		// available; with MAX_LEVEL 0 the index is -1 and alterBtnStates does nothing.
		if (MAX_LEVEL >= 3)
			alterBtnStates(2);
		else
			alterBtnStates(MAX_LEVEL - 1);
		canvasview.drawmap();

		// Float.toString always gives a digit on each side of the point, so the text has at least
		// nine characters; 1.25 shows as scale=1.2.
		tv_scale.setText(("scale=" + scaleFactor).substring(0, 9));
	}

	/**
	 * Like pocessData but leaves the level buttons and showlevel alone; used after every zoom
	 * change.
	 */
	private void resetData() {
		draw();
		canvasview.drawmap();

		tv_scale.setText(("scale=" + scaleFactor).substring(0, 9));
	}

	// The longest run of '!' marks gives the deepest level of the map
	private int getMaxLevel(String text) {
		// Stays 0 when the text holds no '!'. The count covers the whole JSON text, names
		// included.
		int result = 0;
		// Full-width marks count as '!', so a mixed run is measured as one run.
		text = text.replaceAll("！", "!");
		// Each match is one maximal run of '!'; for "a!!b!!!" the runs are 2 and 3, so the result
		// is 3.
		String ptnString = "(?=!)!*(?<=!)";
		Pattern ptn = Pattern.compile(ptnString);

		Matcher m = ptn.matcher(text);
		while (m.find()) {
			result = Math.max(result, m.group().length());
		}
		return result;
	}

	/**
	 * Also shows a toast, so the first call from setView toasts once at start-up.
	 */
	private void setLightMode(boolean is) {
		if (is) {
			iv_light.setImageResource(R.drawable.btn_light);
			Utils.getInstance().makeToast(R.string.feedback_light_on);
		} else {
			iv_light.setImageResource(R.drawable.btn_light_off);
			Utils.getInstance().makeToast(R.string.feedback_light_off);
		}
		VAGUE_OTHERS = is;
	}

	/**
	 * True selects T_SIZE[0] with the btn_size_small icon; each iv_size click flips isSizeBig and
	 * with it the size.
	 */
	private void setTextMode(boolean is) {
		if (is) {
			iv_size.setImageResource(R.drawable.btn_size_small);
			canvasview.setTextSizeNum(BubbleView.T_SIZE[0]);
		} else {
			iv_size.setImageResource(R.drawable.btn_size_big);
			canvasview.setTextSizeNum(BubbleView.T_SIZE[1]);
		}
		isSizeBig = is;
	}

	private void setView() {
		tv_scale = (TextView) findViewById(R.id.tv_scale);

		canvasview = (BubbleView) findViewById(R.id.map);
		
		// Each factor the view reports is multiplied into scaleFactor by setNewScale.
		canvasview.setScaleChange(new BubbleView.onScaleChange() {
			@Override
			public void setScale(float newscale) {
				setNewScale(newscale);
			}
		});
		
		canvasview.setPanChange(new BubbleView.onPan() {
			@Override
			public void setOffset() {
				// Two passes: the first draw runs setPosition, which may set isFocus when a node
				// lies in the centre rectangle; only then does a second draw recolour through
				// setHighlightData. isFocus is set only while VAGUE_OTHERS is on, so the second
				// pass always takes the highlight branch.
				isFocus = false;
				draw();
				if(isFocus) draw();				
				canvasview.drawmap();
				
			}
		});
		skb = (SeekBar) findViewById(R.id.skb_scale);
		skb.setOnSeekBarChangeListener(this);

		iv_level1 = (ImageView) findViewById(R.id.iv_level1);
		iv_level2 = (ImageView) findViewById(R.id.iv_level2);
		iv_level3 = (ImageView) findViewById(R.id.iv_level3);
		levelBtn = new ImageView[] { iv_level1, iv_level2, iv_level3 };

		// The activity is the click listener; onClick dispatches by view id.
		iv_level1.setOnClickListener(this);
		iv_level2.setOnClickListener(this);
		iv_level3.setOnClickListener(this);

		ImageView iv_back = (ImageView) findViewById(R.id.iv_origin);
		iv_back.setOnClickListener(this);

		iv_size = (ImageView) findViewById(R.id.iv_size);
		iv_light = (ImageView) findViewById(R.id.iv_light);
		iv_size.setOnClickListener(this);
		iv_light.setOnClickListener(this);

		// Starts with dimming on and the small-icon text size.
		setLightMode(true);
		setTextMode(true);
	}
	
	private void setNewScale(float newscale) {
		// Example: 4.0 times 1.5 gives 6.0, clamped to 5.0; a result of 0.4 becomes 0.5.
		scaleFactor *= newscale;
		if (scaleFactor < 0.5)
			scaleFactor = 0.5F;
		if (scaleFactor > 5.0F)
			scaleFactor = 5.0F;
		isSeekBarChange = false;
		// The cast applies after the multiply, so a scale of 2.7 sets progress 5. isSeekBarChange
		// is cleared first so this programmatic change does not rescale again in
		// onProgressChanged.
		skb.setProgress((int) (scaleFactor * 2));
		resetData();
	}

	@SuppressWarnings("deprecation")
	private void alterBtnStates(int pos) {
		int len = levelBtn.length;
		// A negative index, from MAX_LEVEL 0, leaves buttons and showlevel unchanged.
		if (pos < 0)
			return;
		// A single-level map hides all three buttons and returns before showlevel is set.
		if (pos == 0 && MAX_LEVEL == 1) {
			for (int i = 0; i < len; i++) {
				levelBtn[i].setVisibility(View.GONE);
			}
			return;
		}
		// Choosing the first level also sends the view back to its origin.
		if (pos == 0)
			canvasview.goBackOrigin();
		// The third button passes 3, clamped here to 2.
		if (pos > len - 1)
			pos = len - 1;

		for (int i = 0; i < len; i++) {
			levelBtn[i].setBackgroundColor(getResources().getColor(R.color.trans));
			if (i == pos)
				levelBtn[i].setBackgroundColor(getResources().getColor(R.color.trans_03));
			
			// Buttons beyond the map's depth are hidden: with MAX_LEVEL 2 only the first two show.
			if (i > MAX_LEVEL - 1) {
				levelBtn[i].setVisibility(View.GONE);
			} else {
				levelBtn[i].setVisibility(View.VISIBLE);
			}
		}
		showlevel = pos;
		// The third button means all levels, so with MAX_LEVEL 5 showlevel becomes 5, while the
		// second button gives 1.
		if (showlevel == 2)
			showlevel = MAX_LEVEL;
	}

	private void goBackOrigin() {
		canvasview.goBackOrigin();
		// Scale is reset only when zoomed in; a scale below 1 stays. Progress 2 is scale 1.0 under
		// scaleGraph's progress/2 mapping.
		if (scaleFactor > ZOOM_1) {
			scaleFactor = ZOOM_1;
			skb.setProgress(2);
			resetData();
		}
	}

	private void draw() {
		try {
			// The map is read fresh on every draw and written back afterwards, so positions,
			// colours and labels persist between draws; a parse error skips the write.
			jsonmind = new JSONObject(app.getSpString(R.string.key_transfer_map));
			// A focused map is only redrawn for highlighting when VAGUE_OTHERS is on. Otherwise
			// positions and colours are recomputed by setPosition.
			if (isFocus && VAGUE_OTHERS) {
				setHighlightData(1, jsonmind, false);
			} else {
				setPosition(1, jsonmind, false);
			}
			app.setSpString(R.string.key_transfer_map, jsonmind.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays out children exactly as setPosition does but colours differently: the node matching
	 * mapcursor by centre and level, and its whole subtree, get their level colour; every other
	 * node gets 0xffffff. flag carries the match down the recursion.
	 */
	private void setHighlightData(int level, JSONObject json, boolean flag) throws JSONException {
		JSONArray children = json.getJSONArray("child");

		int mCenX = Constant.SCREEN_WIDTH >> 1, mCenY = Constant.SCREEN_HEIGHT >> 1;
		float lastAngle = 0;
		// A node without posX or posY is centred on the screen; stored positions are decimal
		// strings read back with getInt.
		if (!json.isNull("posX"))
			mCenX = json.getInt("posX");
		if (!json.isNull("posY"))
			mCenY = json.getInt("posY");
		if (!json.isNull("lastAngle"))
			lastAngle = json.getLong("lastAngle");

		// Compares against the values setPosition stored from the same reads in the first pass.
		if (mapcursor.cx == mCenX && mapcursor.cy == mCenY && level == mapcursor.level) {
			json.put("color", BubbleView.decoColors[(level - 1) % BubbleView.decoColors.length]);
			flag = true;
		} else {
			if (flag)
				json.put("color", BubbleView.decoColors[(level - 1) % BubbleView.decoColors.length]);
			else 
				json.put("color", 0xffffff);
		}

		int len = children.length();

		int gap = 0, unitAngle = 0;
		if (level == 1) {
			if (len > 0)
				gap = 360 / len;
			unitAngle = gap;
		} else {
			if (len > 1 && len < 4) {
				gap = 120 / (len - 1);
				unitAngle = gap;
			} else if (len >= 4) {
				gap = 360 / len;
				unitAngle = gap;
			}
		}

		for (int i = 0; i < len; i++) {
			JSONObject child = children.getJSONObject(i);

			int startangle = initAngleOffset;
			if (level > 1)
				if (len > 1 && len < 4) {
					startangle = 30;
				}
			float rotationDegree = (unitAngle * i) - 90 + lastAngle + startangle;
			double rotation = Math.toRadians(rotationDegree);

			child.put("posX", mCenX + scaleFactor * initRadius / level * Math.cos(rotation) + "");
			child.put("posY", mCenY + scaleFactor * initRadius / level * Math.sin(rotation) + "");
			child.put("cenX", mCenX);
			child.put("cenY", mCenY);

			child.put("lastAngle", rotationDegree);

			if(BubbleView.isDrawText) {
				String word =child.getString("name").replaceAll("\\!", "").replaceAll("\n", "").replaceAll("&nbsp;", "");
				word = Utils.wrapString(word, MAX_WORD);
				child.put("name", word);

				String sampleStr = word;
				if (child.getString("name").length() >= MAX_WORD) {
					int cutlen = MAX_WORD;
					if (cutlen > sampleStr.length()) {
						cutlen = sampleStr.length();
					}
					sampleStr = sampleStr.substring(0, cutlen);
				}
				child.put("sample", sampleStr);
			}
			setHighlightData(level + 1, child, flag);
		}
	}

	/**
	 * Layout pass that also picks the focus. With VAGUE_OTHERS on and no focus yet, the first node
	 * in pre-order whose centre lies in the centre rectangle becomes the focus, is recorded in
	 * mapcursor and passes hightLightFlag to its subtree. Nodes before it, and later nodes outside
	 * its subtree, get the alpha colour; with VAGUE_OTHERS off every node gets the full colour.
	 */
	private void setPosition(int level, JSONObject json, boolean hightLightFlag) throws JSONException {
		JSONArray children = json.getJSONArray("child");

		int mCenX = Constant.SCREEN_WIDTH >> 1, mCenY = Constant.SCREEN_HEIGHT >> 1;
		float lastAngle = 0;
		if (!json.isNull("posX"))
			mCenX = json.getInt("posX");
		if (!json.isNull("posY"))
			mCenY = json.getInt("posY");
		if (!json.isNull("lastAngle"))
			lastAngle = json.getLong("lastAngle");

		if (VAGUE_OTHERS) {
			if (!isFocus) {
				// Refreshed from the view here, replacing the full-screen rect set in onCreate.
				centerRect = canvasview.getCenterRect();
				if (centerRect.contains(mCenX, mCenY)) {
					isFocus = true;
					hightLightFlag = true;
					mapcursor.cx = mCenX;
					mapcursor.cy = mCenY;
					mapcursor.level = level;
					json.put("color", BubbleView.decoColors[(level - 1) % BubbleView.decoColors.length]);
				} else {
					json.put("color", BubbleView.decoColorsAlpha[(level - 1) % BubbleView.decoColorsAlpha.length]);
				}
			} else {
				if (hightLightFlag)
					json.put("color", BubbleView.decoColors[(level - 1) % BubbleView.decoColors.length]);
				else 
					json.put("color", BubbleView.decoColorsAlpha[(level - 1) % BubbleView.decoColorsAlpha.length]);
			}
		} else {
			json.put("color", BubbleView.decoColors[(level - 1) % BubbleView.decoColors.length]);
		}

		int len = children.length();

		// Level-1 children spread over the full circle. Deeper nodes with two or three children
		// fan across 120 degrees, four or more use the full circle, and a single child gets gap 0.
		int gap = 0, unitAngle = 0;
		if (level == 1) {
			if (len > 0)
				gap = 360 / len;
			unitAngle = gap;
		} else {
			if (len > 1 && len < 4) {
				gap = 120 / (len - 1);
				unitAngle = gap;
			} else if (len >= 4) {
				gap = 360 / len;
				unitAngle = gap;
			}
		}

		for (int i = 0; i < len; i++) {
			JSONObject child = children.getJSONObject(i);

			int startangle = initAngleOffset;
			if (level > 1)
				if (len > 1 && len < 4) {
					startangle = 30;
				}
			// At level 1 with four children: gap 90, start 45, angles -45, 45, 135 and 225. A
			// level-2 node with lastAngle 45 and three children: gap 60, start 30, angles -15, 45
			// and 105, a fan centred on the parent's direction.
			float rotationDegree = (unitAngle * i) - 90 + lastAngle + startangle;
			double rotation = Math.toRadians(rotationDegree);

			// The sum is computed before it becomes a string; the radius is scaleFactor*300/level
			// as a float, e.g. 150.0 at scale 1 and level 2.
			child.put("posX", mCenX + scaleFactor * initRadius / level * Math.cos(rotation) + "");
			child.put("posY", mCenY + scaleFactor * initRadius / level * Math.sin(rotation) + "");
			child.put("cenX", mCenX);
			child.put("cenY", mCenY);

			// rotationDegree is always whole (int terms plus a long), so reading it back with
			// getLong loses nothing.
			child.put("lastAngle", rotationDegree);

			if(BubbleView.isDrawText) {
				// Strips '!', newlines and &nbsp; from the name and saves the wrapped text back
				// into the JSON.
				String word =child.getString("name").replaceAll("\\!", "").replaceAll("\n", "").replaceAll("&nbsp;", "");
				word = Utils.wrapString(word, MAX_WORD);
				child.put("name", word);

				String sampleStr = word;
				// The sample keeps the first MAX_WORD characters of a name of six or more
				// characters, otherwise the whole name.
				if (child.getString("name").length() >= MAX_WORD) {
					int cutlen = MAX_WORD;
					if (cutlen > sampleStr.length()) {
						cutlen = sampleStr.length();
					}
					sampleStr = sampleStr.substring(0, cutlen);
				}
				child.put("sample", sampleStr);
			}
			// hightLightFlag is passed by value, so a focus colours only its own descendants;
			// later siblings take the alpha branch since isFocus is now set.
			setPosition(level + 1, child, hightLightFlag);
		}
	}

	public static class MapCursor {
		public int cx;
		public int cy;
		public int level;
	}

	/**
	 * Two progress steps per unit of scale: 3 gives 1.5; 0 would give 0, so it is raised to 0.5.
	 */
	private void scaleGraph(int progress) {
		scaleFactor = (float) progress / 2F;
		if(scaleFactor == 0) scaleFactor = 0.5F;
		resetData();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Changes are ignored until the user first touches the bar. The flag stays set after
		// release until setNewScale clears it, so programmatic setProgress calls in between also
		// rescale.
		if (isSeekBarChange) {
			scaleGraph(progress);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		isSeekBarChange = true;
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.iv_origin:
			if (canvasview != null) {
				goBackOrigin();
			}
			break;
		case R.id.iv_level1:
			alterBtnStates(0);
			break;
		case R.id.iv_level2:
			alterBtnStates(1);
			break;
		case R.id.iv_level3:
			// Passes 3, which alterBtnStates clamps to 2, the all-levels choice.
			alterBtnStates(3);
			break;
		case R.id.iv_size:
			setTextMode(!isSizeBig);
			break;
		case R.id.iv_light:
			setLightMode(!VAGUE_OTHERS);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// scaleFactor is static, so it is reset here to keep a zoom from carrying into the next
		// instance.
		scaleFactor = ZOOM_1;
	}
}
