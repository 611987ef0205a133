/*
 * Draws a tree read as JSON from the application object as a left-to-right map: the root's label
 * sits left of its dot, and each deeper level forms a column further right, joined to its parent
 * by a curve. TreeData parses the JSON into a flat list of Node objects indexed by id and runs
 * three layout passes that fix each node's y, while x depends only on depth. The view draws that
 * list through a shared pan offset and zoom factor that touch handling changes. It reports tapped
 * nodes to an OnNodeClick listener and can render the whole tree into a PNG on external storage
 * through an AsyncTask.
 */
package com.pelredor.neo.easymap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.pelredor.neo.MyApp;
import com.pelredor.neo.R;
import com.pelredor.neo.utils.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreeView extends View {
	/**
	 * Largest distance in pixels, on each axis, between the down and up positions for a release to
	 * count as a tap.
	 */
	private static final int moveThreshold = 1;
	/**
	 * Half-height of a node's tap box, and how far the box reaches left of the node's dot; see
	 * checkClick.
	 */
	final int RECT_SIZE = 60;
	/**
	 * Starts at 28 for the paints built in init, then poccessData replaces it with a size derived
	 * from the view width.
	 */
	int BASE_TEXT_SIZE = 28;
	MyApp app;
	Context ctx;
	TreeData td;
	private long lastClickTime;
	private Paint nodePaint, linePaint;
	private Paint tPaint, tPaintEm, signPaint;
	/**
	 * The same list object that td holds, refilled in place on each layout, with each node's index
	 * equal to its id.
	 */
	ArrayList<Node> allnodes;
	int totalnodes;
	int screenWidth, screenHeight;
	private float baseValue;
	String tid = "";
	Path path = new Path();
	/**
	 * Last pan step passed to movePos, in screen pixels.
	 */
	private int[] posOffset = new int[2];
	/**
	 * Pan offset added to every node position before drawing, in the canvas's unscaled units;
	 * getBm also overwrites it to frame the tree in the saved bitmap.
	 */
	private int[] totalOffset = new int[2];
	/**
	 * Where the current touch went down, used to tell a tap from a drag.
	 */
	private int[] downOffset = new int[2];
	/**
	 * Pointer position at the previous event, the base for each drag step and for tap hit-testing.
	 */
	private int[] lastPos = new int[2];

	// Scale
	private final float minScaleRatio = .3f;
	/**
	 * Starting zoom, and one of the two zooms a double tap toggles between.
	 */
	private final float middleScaleRatio = .6f;
	/**
	 * Zoom factor of the latest pinch step, held between 0.98 and 1.02.
	 */
	private float ratio = 1.0f;
	boolean isSavingBitmap;
	/**
	 * Current zoom applied to the whole canvas, kept between 0.3 and 1 by pinching.
	 */
	private float totalRatio = middleScaleRatio;
	/**
	 * Deepest level to lay out; TreeData treats -1 as no limit.
	 */
	int visibleLevel;

	/**
	 * Without refresh only the stored level changes. With refresh the layout is rebuilt using the
	 * size recorded by the last onDraw, and both pan offsets are reset by centerGraph.
	 */
	public void setVisibleLevel(int visibleLevel, boolean refresh) {
		this.visibleLevel = visibleLevel;
		if (refresh) {
			poccessData(screenWidth, screenHeight, visibleLevel);
			centerGraph();
		}
	}

	public int getVisibleLevel() {
		return visibleLevel;
	}

	public TreeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		// The application context must be a MyApp, since the cast fails otherwise.
		app = (MyApp) ctx.getApplicationContext();
		init();
	}

	public void setTid(String tid) {
		this.tid = tid;
	}

	public TreeView(Context context) {
		super(context);
		ctx = context;
		app = (MyApp) ctx.getApplicationContext();
		init();
	}

	/**
	 * Builds the four paints; only tPaint and tPaintEm get their text size updated later, so
	 * signPaint keeps the size set here.
	 */
	private void init() {
		linePaint = new Paint();
		linePaint.setAntiAlias(true);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setColor(Color.parseColor("#959536"));

		nodePaint = new Paint();
		nodePaint.setAntiAlias(true);
		nodePaint.setColor(Color.parseColor("#959536"));

		tPaint = new Paint();
		tPaint.setAntiAlias(true);
		tPaint.setColor(Color.parseColor("#656534"));
		tPaint.setTextSize(BASE_TEXT_SIZE);

		signPaint = new Paint();
		signPaint.setAntiAlias(true);
		signPaint.setColor(Color.parseColor("#656534"));
		signPaint.setTextAlign(Align.LEFT);
		signPaint.setTextSize(BASE_TEXT_SIZE);

		tPaintEm = new Paint();
		tPaintEm.setAntiAlias(true);
		tPaintEm.setColor(Color.parseColor("#c25d93"));
		tPaintEm.setTextAlign(Align.LEFT);
		tPaintEm.setTextSize(BASE_TEXT_SIZE);
		tPaintEm.setUnderlineText(true);
	}

	/**
	 * Layout runs with the new text size, screenWidth / 33 capped at 32 (1080 px gives 32,
	 * 720 px gives 21), which the paints then use as well.
	 */
	private void poccessData(int screenWidth, int screenHeight, int endLevel) {
		// td is created once and reused, so its parsed JSON stays cached between layouts.
		if (td == null)
			td = new TreeData();
		BASE_TEXT_SIZE = Math.min(screenWidth / 33, 32);
		td.updateData(screenWidth, screenHeight, ctx, BASE_TEXT_SIZE, endLevel);
		tPaint.setTextSize(BASE_TEXT_SIZE);
		tPaintEm.setTextSize(BASE_TEXT_SIZE);
		allnodes = td.getAllnodes();
		// The node count is cached here and bounds every drawing and hit-test loop.
		totalnodes = allnodes.size();
		// After a failed or empty parse nothing is invalidated, and drawCont returns early on an
		// empty list.
		if (totalnodes > 0) {
			postInvalidate();
		}
	}

	/**
	 * Puts the root's y at the vertical middle of the view and shifts the tree right by a quarter
	 * of the width times the zoom; with 1080 px and zoom 0.6 that is 270 * 0.6 = 162, as the
	 * division by 4 happens in integers first.
	 */
	private void centerGraph() {
		if (allnodes.size() == 0)
			return;
		totalOffset[1] = screenHeight / 2 - allnodes.get(0).pos.y;
		totalOffset[0] = (int) (screenWidth / 4 * totalRatio);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The size is read on every draw because layout needs it and setVisibleLevel reuses it.
		screenWidth = getRight();
		screenHeight = getBottom();
		// The first draw builds the layout with every level shown and centers it.
		if (td == null) {
			poccessData(screenWidth, screenHeight, -1);
			centerGraph();
		}
		drawCont(canvas);
	}

	/**
	 * Draws in three passes, curves first, then dots, then labels, so dots and text lie above the
	 * lines. The canvas is scaled once, so positions and offsets are in unscaled units.
	 */
	private void drawCont(Canvas canvas) {
		canvas.drawColor(Color.parseColor("#fef5f6"));
		if (td.allnodes.size() == 0)
			return;
		canvas.scale(totalRatio, totalRatio);
		for (int j = 0; j < totalnodes; j++) {
			Node node = allnodes.get(j);
			// Only the root has parent -1, so each other node gets one curve to its parent.
			if (node.parentId != -1) {
				drawQPath(canvas, totalOffset[0] + node.pos.x, totalOffset[1]
						+ node.pos.y, totalOffset[0]
						+ td.allnodes.get(node.parentId).pos.x, totalOffset[1]
						+ td.allnodes.get(node.parentId).pos.y);
			}
		}

		for (int k = 0; k < totalnodes; k++) {
			Node node = allnodes.get(k);
			canvas.drawCircle(totalOffset[0] + node.pos.x, totalOffset[1]
					+ node.pos.y, 10, nodePaint);
		}

		for (int i = 0; i < totalnodes; i++) {
			Node node = allnodes.get(i);
			// The root's label is right-aligned and 8 px larger, ending 50 px left of its dot;
			// every other label starts 30 px right of its dot. All labels are anchored 10 px below
			// the dot's y before multiline centering.
			if (node.id == 0) {
				tPaint.setTextAlign(Align.RIGHT);
				tPaint.setTextSize(BASE_TEXT_SIZE + 8);
				// A label holding the attach_start string is drawn without it in the underlined
				// emphasis paint, which keeps the base size even for the root; a node with a link
				// is drawn in fake bold.
				if (node.getName().contains(
						ctx.getResources().getString(R.string.attach_start))) {
					drawMultiline(
							canvas,
							node.name.replaceAll(ctx.getResources().getString(
									R.string.attach_start), ""), totalOffset[0]
									+ node.pos.x - 50, totalOffset[1]
									+ node.pos.y + 10, tPaintEm,
							!node.getLink().equals(""));
				} else {
					drawMultiline(canvas, node.name, totalOffset[0]
							+ node.pos.x - 50, totalOffset[1] + node.pos.y + 10,
							tPaint, !node.getLink().equals(""));
				}
			} else {
				tPaint.setTextAlign(Align.LEFT);
				tPaint.setTextSize(BASE_TEXT_SIZE);
				if (node.getName().contains(
						ctx.getResources().getString(R.string.attach_start))) {
					drawMultiline(
							canvas,
							node.name.replaceAll(ctx.getResources().getString(
									R.string.attach_start), ""), totalOffset[0]
									+ node.pos.x + 30, totalOffset[1]
									+ node.pos.y + 10, tPaintEm,
							!node.getLink().equals(""));
				} else {
					drawMultiline(canvas, node.name, totalOffset[0] + node.pos.x
							+ 30, totalOffset[1] + node.pos.y + 10, tPaint,
							!node.getLink().equals(""));
				}
			}
		}
	}

	/**
	 * A cubic curve whose control points lie 160 px left of the child and 160 px right of the
	 * parent, so it leaves and meets both ends horizontally.
	 */
	private void drawQPath(Canvas canvas, int startX, int startY, int endX,
			int endY) {
		path.reset();
		path.moveTo(startX, startY);
		path.cubicTo(startX - 160, startY, endX + 160, endY, endX, endY);
		canvas.drawPath(path, linePaint);
	}

	/**
	 * Centers the lines vertically on y: the first baseline moves up by half of size times (lines
	 * - 1). With size 32 and 3 lines it moves up 32, giving baselines at y - 32, y and y + 32.
	 * Fake bold is set on the shared paint on each call.
	 */
	private void drawMultiline(Canvas m_canvas, String str, float x, float y,
			Paint paint, boolean hasLink) {
		paint.setFakeBoldText(hasLink);
		int count = 0;
		String[] group = str.split("\n");
		for (String line : group) {
			if (count == 0) {
				y -= ((int) paint.getTextSize() * (group.length - 1)) >> 1;
			}
			m_canvas.drawText(line, x, y, paint);
			y += paint.getTextSize();// Line spacing
			count++;
		}
	}

	/**
	 * Frames the tree so its bounding box starts 100 px from the top-left corner, sizes the bitmap
	 * to the box plus a 200 px margin and one extra text block width, and draws the tree at the
	 * current zoom, which saveAsBitmap sets to 1. The pan offset keeps these framing values
	 * afterwards. Returns null when there are no nodes.
	 */
	private Bitmap getBm() {
		Bitmap bm = null;
		Rect range = getRange();
		if (range == null)
			return bm;
		totalOffset[0] = -range.left + 100;
		totalOffset[1] = -range.top + 100;
		bm = Bitmap.createBitmap(range.right - range.left + 200
				+ td.getTextBlockWidth(), range.bottom - range.top + 200,
				Config.ARGB_8888);
		Canvas mCanvas = new Canvas(bm);
		drawCont(mCanvas);
		// The footer line ends with tid and is placed at the left margin, two text sizes above the
		// bitmap's bottom edge.
		mCanvas.drawText("http://www.mapsite.example/tag/" + tid, totalOffset[0]
				+ range.left, totalOffset[1] + range.bottom + 100
				- BASE_TEXT_SIZE * 2, signPaint);
		mCanvas.drawBitmap(bm, 0, 0, null);

		return bm;
	}

	/**
	 * Bounding box of all node positions, widened on both sides by one text block width and
	 * extended downward by half the height of the last node in the list. Returns null when there
	 * are no nodes.
	 */
	private Rect getRange() {
		Rect range = null;
		if (totalnodes == 0)
			return range;
		Point[] all = new Point[totalnodes];
		for (int i = 0; i < totalnodes; i++) {
			Node node = td.allnodes.get(i);
			int x = node.getPos().x;
			int y = node.getPos().y;
			all[i] = new Point(x, y);
		}
		// getMinAndMax starts from the origin, so the box always contains (0, 0) even if every
		// node lies to its right or below it.
		Point[] temp = getMinAndMax(all);
		Point min = new Point(temp[0].x - td.getTextBlockWidth(), temp[0].y);
		Point max = new Point(temp[1].x + td.getTextBlockWidth(), temp[1].y
				+ (allnodes.get(td.totalnodes - 1).height >> 1));
		range = new Rect(min.x, min.y, max.x, max.y);
		return range;
	}

	/**
	 * Returns the per-axis minimum and maximum of the points, both seeded at (0, 0); for points
	 * (160, 40) and (640, 500) it gives (0, 0) and (640, 500).
	 */
	private Point[] getMinAndMax(Point[] pos) {
		Point[] temp = new Point[] { new Point(0, 0), new Point(0, 0) };
		int len = pos.length;
		for (int i = 0; i < len; i++) {
			if (pos[i].x < temp[0].x)
				temp[0].x = pos[i].x;
			if (pos[i].y < temp[0].y)
				temp[0].y = pos[i].y;
			if (pos[i].x > temp[1].x)
				temp[1].x = pos[i].x;
			if (pos[i].y > temp[1].y)
				temp[1].y = pos[i].y;
		}
		return temp;
	}

	/**
	 * Set to 1 on a down or single-pointer move and to 2 on a two-pointer move; movePos and the
	 * tap test in ACTION_UP read it.
	 */
	private static int lastPointerCount;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {// 多点要使用getActionMasked()
		case MotionEvent.ACTION_DOWN:
			// A down within 500 ms of the previous recorded down toggles the zoom and stops here,
			// leaving lastClickTime and the down position unchanged.
			if (System.currentTimeMillis() - lastClickTime < 500) {
				onDoubleClick();
				return true;
			} else {
				lastClickTime = System.currentTimeMillis();
			}
			lastPos[0] = (int) event.getX();
			lastPos[1] = (int) event.getY();
			downOffset[0] = (int) event.getX();
			downOffset[1] = (int) event.getY();
			lastPointerCount = 1;
			break;
		case MotionEvent.ACTION_MOVE:
			// Pinch: the finger distance is divided by the zoom, and the first sample of a pinch
			// becomes baseValue. After that, a change over 1 scales the zoom by the ratio to
			// baseValue, clamped to 0.98 to 1.02 per event. Example: base 200 and current 220 give
			// 1.1, clamped to 1.02, so zoom 0.6 becomes 0.612.
			if (event.getPointerCount() > 1) {
				lastPointerCount = 2;
				float sX = event.getX(0) - event.getX(1);
				float sY = event.getY(0) - event.getY(1);
				float currentValue = (float) Math.sqrt(sX * sX + sY * sY)
						/ totalRatio;
				if (baseValue == 0) {
					baseValue = currentValue;
				} else {
					if (Math.abs(baseValue - currentValue) > 1) {
						ratio = currentValue / baseValue;
						if (ratio < .98)
							ratio = .98f;
						if (ratio > 1.02)
							ratio = 1.02f;
						totalRatio *= ratio;
						if (totalRatio > 1) {
							totalRatio = 1;
						} else {
							if (totalRatio < .3f) {
								totalRatio = .3f;
							}
						}
					}
				}
			} else {
				// Single pointer: pan by the step since the last event, then make this position
				// the next base.
				lastPointerCount = 1;
				movePos(new int[] { (int) (event.getX() - lastPos[0]),
						(int) (event.getY() - lastPos[1]) });
				lastPos[0] = (int) event.getX();
				lastPos[1] = (int) event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Clearing baseValue makes the next pinch take a fresh base distance.
			baseValue = 0;
			// lastPointerCount is static, so it is shared by all instances. A release only counts
			// as a tap if the last move had a single pointer and the finger stayed within
			// moveThreshold of where it went down.
			if (lastPointerCount < 2
					&& Math.abs(event.getX() - downOffset[0]) <= moveThreshold
					&& Math.abs(event.getY() - downOffset[1]) <= moveThreshold) {
				// checkClick reads lastPos, which still holds the position from the last down or
				// move, so it has to run before lastPos is updated below.
				checkClick();
			}
			lastPos[0] = (int) event.getX();
			lastPos[1] = (int) event.getY();
			break;
		case MotionEvent.ACTION_CANCEL:
			baseValue = 0;
			lastPos[0] = (int) event.getX();
			lastPos[1] = (int) event.getY();
			break;
		}
		// Every event triggers a redraw and is consumed.
		postInvalidate();
		return true;
	}

	/**
	 * Ignores arrays that are not two long. While the last move was not a pinch the pan grows by
	 * twice the step, so a step of (5, -3) adds (10, -6) to the offset.
	 */
	public void movePos(@SuppressWarnings("hiding") int[] posOffset) {
		if (posOffset.length == 2) {
			this.posOffset = posOffset;
			if (lastPointerCount != 2) {
				this.totalOffset[0] += this.posOffset[0] << 1;
				this.totalOffset[1] += this.posOffset[1] << 1;
				postInvalidate();
			}
		}
	}

	/**
	 * Divides the last touch position by the zoom to get canvas units, then rebuilds each node's
	 * tap box from RECT_SIZE left of and above the dot to one text block width right of it and
	 * RECT_SIZE below, shifted by the pan. At zoom 0.5 a touch at (300, 200) is tested as (600,
	 * 400). Every node whose box contains the point is reported, so overlapping boxes give several
	 * callbacks.
	 */
	private void checkClick() {
		int x = (int) (lastPos[0] / totalRatio);
		int y = (int) (lastPos[1] / totalRatio);
		for (int i = 0; i < totalnodes; i++) {
			Node node = (Node) td.getAllnodes().get(i);
			int nodeX = node.getPos().x;
			int nodeY = node.getPos().y;
			if (node.rect == null)
				node.rect = new Rect();
			node.rect.set(nodeX - RECT_SIZE + totalOffset[0], nodeY
					- RECT_SIZE + totalOffset[1],
					td.getTextBlockWidth() + nodeX + totalOffset[0], nodeY
							+ RECT_SIZE + totalOffset[1]);

			if (node.rect.contains(x, y)) {
				String nodestr = node.name.replaceAll("\n", " ");
				// The listener is called without a null check, so it has to be set before taps
				// reach the view. Line breaks in the name become spaces.
				onNodeClick.callBack(nodestr, node.id, node.link);
			}
		}
	}

	/**
	 * Zoom goes to 1 from exactly 0.6 and to 0.6 from any other value, including zooms left by
	 * pinching; the pan is reset to zero rather than recentered.
	 */
	private void onDoubleClick() {
		if (totalRatio == middleScaleRatio) {
			totalRatio = 1;
		} else {
			totalRatio = middleScaleRatio;
		}
		totalOffset[0] = 0;
		totalOffset[1] = 0;
	}

	private OnNodeClick onNodeClick;

	public void setOnNodeClickListener(OnNodeClick onnodeclick) {
		this.onNodeClick = onnodeclick;
	}

	/**
	 * Receives the node's name with spaces for line breaks, its id as an index into the node list,
	 * and its link, which is empty when the name had none.
	 */
	public interface OnNodeClick {
		public void callBack(String nodename, int nodeid, String nodelink);
	}

	/**
	 * The Class Node, implemented like a plain structure.
	 */
	public class Node {
		/**
		 * Position in allnodes, assigned in parse order, so a parent's id is always lower than its
		 * children's.
		 */
		int id;
		/**
		 * Depth from the root, which has level 0; also the index of its list in dataLeft.
		 */
		int level;
		String name;
		/**
		 * x depends only on level; y is set by the layout passes and is the center of the label.
		 */
		Point pos;
		int radius = 0; // 默认点的半径
		int color; // 颜色
		int textlines = 1; // 文字行数
		/**
		 * Label line count times text size, set at parse.
		 */
		int height = 30; // 高度
		int subheight = 0; // 子项的高度之和
		/**
		 * Vertical space the node and its laid-out subtree need; see setEffectiveHeight.
		 */
		int effectiveHeight = 0;
		/**
		 * Parent id, or -1 for the root.
		 */
		int parentId = -1;
		/**
		 * Id of the node parsed just before this one on the same level, which may have a different
		 * parent; -1 for the first node of its level.
		 */
		int previousSiblingId = -1;
		/**
		 * Stays null for nodes whose child array is empty, which the layout code treats as leaves.
		 */
		ArrayList<Integer> childrenIds;
		/**
		 * Tap box, rebuilt on each tap by checkClick.
		 */
		Rect rect;
		boolean isRightSide;
		/**
		 * Link extracted from the name, or empty.
		 */
		String link = "";

		public int getPreviousSiblingId() {
			return previousSiblingId;
		}

		public void setPreviousSiblingId(int previousSiblingId) {
			this.previousSiblingId = previousSiblingId;
		}

		public int getSubheight() {
			return subheight;
		}

		public void setSubheight(int subheight) {
			this.subheight = subheight;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getRadius() {
			return radius;
		}

		public void setRadius(int radius) {
			this.radius = radius;
		}

		public int getColor() {
			return color;
		}

		public void setColor(int color) {
			this.color = color;
		}

		public int getTextlines() {
			return textlines;
		}

		public void setTextlines(int textlines) {
			this.textlines = textlines;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Point getPos() {
			return pos;
		}

		public void setPos(Point pos) {
			this.pos = pos;
		}

		public int getHeight() {
			return height;
		}

		public void setHeight(int height) {
			this.height = height;
		}

		public int getParentId() {
			return parentId;
		}

		public void setParentId(int parentId) {
			this.parentId = parentId;
		}

		public Rect getRect() {
			return rect;
		}

		public void setRect(Rect rect) {
			this.rect = rect;
		}

		public String getLink() {
			return link;
		}

		public void setLink(String link) {
			this.link = link;
		}
	}

	private class TreeData {
		public static final int SINGLE_SIDE = 0;
		public static final int DOUBLE_SIDES = 1;
		/**
		 * Gap between stacked nodes and subtrees.
		 */
		final int verticalMargin = 20;
		/**
		 * Gap between level columns, and also the x of the root column.
		 */
		final int horizontalMargin = 160;
		int totalFirstLevel;
		/**
		 * Parsed on the first updateData and reused afterwards.
		 */
		JSONObject treeJson;
		/**
		 * Characters per label line, passed to the wrapping call.
		 */
		int maxCharInLine;
		/**
		 * Count of nodes parsed so far, which also supplies the next node id.
		 */
		private int totalnodes = 0;
		int endLevel = -1;
		ArrayList<Node> allnodes = new ArrayList<Node>();
		/**
		 * One list of node ids per level, indexed by level and kept in parse order, so each list
		 * runs top to bottom.
		 */
		ArrayList<ArrayList<Integer>> dataLeft = new ArrayList<ArrayList<Integer>>();
		ArrayList<ArrayList<Integer>> dataRight = new ArrayList<ArrayList<Integer>>();
		Context ctx;
		int textSize;
		/**
		 * True when the root has fewer than 4 children.
		 */
		boolean isSingleSide;
		/**
		 * Width reserved for each label, min(width / 3, 320).
		 */
		int textBlockWidth;

		/**
		 * Rebuilds the whole layout: it clears the lists and the id counter, parses the tree from
		 * the root, then runs the three passes in order, since each reads the positions the one
		 * before left. Width 1080 gives a 320 px text block and, at size 32, 10 characters per
		 * line. A JSON error, such as a missing name or child key, leaves an empty node list and
		 * skips the passes.
		 */
		public void updateData(int width, int height, Context ctx,
				int textsize, int endlevel) {
			this.ctx = ctx;
			textSize = textsize;
			endLevel = endlevel;
			dataLeft.clear();
			allnodes.clear();
			totalnodes = 0;
			textBlockWidth = Math.min(width / 3, 320);
			maxCharInLine = textBlockWidth / textSize;
			try {
				if (treeJson == null)
					treeJson = new JSONObject(app.getStr(R.string.key_transfer_map));
				JSONArray arr = treeJson.getJSONArray("child");
				totalFirstLevel = arr.length();
				isSingleSide = totalFirstLevel < 4 ? true : false;
				poccessData(treeJson, 0, -1, 0);
			} catch (JSONException e) {
				e.printStackTrace();
				allnodes.clear();
				dataLeft.clear();
				totalnodes = 0;
				return;
			}
			preliminaryPosition();
			adjustPosition();
			posRootNode();
		}

		/**
		 * First pass stacks each level's nodes top to bottom on their own, y being the center.
		 * With heights 32 and 64 and margin 20 the first y is 16 + 0 + 20 = 36 and the second 32 +
		 * 52 + 20 = 104. Second pass goes from the deepest level up, so each node's effective
		 * height is set after its children's.
		 */
		private void preliminaryPosition() {
			int len = dataLeft.size();
			for (int i = 0; i < len; i++) {
				ArrayList<Integer> arr = dataLeft.get(i);
				int totalHeight = 0;
				for (Integer id : arr) {
					Node node = allnodes.get(id);
					node.pos.y = (node.height >> 1) + totalHeight
							+ verticalMargin;
					totalHeight = totalHeight + verticalMargin + node.height;
				}
			}
			for (int i = len - 1; i > -1; i--) {
				ArrayList<Integer> arr = dataLeft.get(i);
				// Each level list holds at least one id, so the grouping is never null here; the
				// root's group, key -1, is skipped.
				SparseArray<ArrayList<Node>> sparr = groupNodeViaParent(arr);
				int slen = sparr.size();
				for (int j = 0; j < slen; j++) {
					int key = sparr.keyAt(j);
					if (key < 0)
						continue;
					ArrayList<Node> nodes = sparr.get(key);
					for (Node node : nodes) {
						setEffectiveHeight(node);
						updateNodeInAllNodes(node);
					}
				}
			}
		}

		/**
		 * Third pass: from the deepest level up, each node is placed below its level predecessor,
		 * then its subtree and later nodes on its level are pushed down to fit. Only the first
		 * node of a whole level has no predecessor; it moves down by half its effective height, so
		 * 100 takes y 36 to 86.
		 */
		private void adjustPosition() {
			int len = dataLeft.size();
			for (int i = len - 1; i > -1; i--) {
				SparseArray<ArrayList<Node>> sparr = groupNodeViaParent(dataLeft
						.get(i));
				int slen = sparr.size();
				for (int j = 0; j < slen; j++) {
					int preY = 0;
					int key = sparr.keyAt(j);
					if (key < 0)
						continue;
					ArrayList<Node> arr = sparr.get(key);
					for (Node node : arr) {
						int preId = node.getPreviousSiblingId();
						if (preId == -1) {
							node.pos.y = arr.get(0).pos.y
									+ (node.effectiveHeight >> 1) + preY;
						} else {
							Node preNode = allnodes.get(preId);
							node.pos.y = preNode.pos.y
									+ ((node.effectiveHeight + preNode.effectiveHeight) >> 1)
									+ verticalMargin;
						}
						preY += node.effectiveHeight + verticalMargin;
						updateSub(node);
						updateSlibing(node);
					}
				}
			}
		}

		/**
		 * Only moves nodes down, and leaves the nodes before n on its level as they are.
		 */
		private void updateSlibing(Node n) {
			boolean isAfter = false;
			int preId = -1;
			ArrayList<Integer> ids = dataLeft.get(n.level);

			for (Integer id : ids) {
				// The first id seeds preId and may be the changed node. From the changed node
				// onward, each neighbour is pushed down to stay at least the half-height sum plus
				// the margin below the one before it.
				if (preId == -1) {// start
					preId = id;
					if (n.id == id) {
						isAfter = true;
					}
					continue;
				}
				if (isAfter) {
					updateNeighbors(preId, id);
				}
				if (n.id == id) {
					if (preId != -1) {
						updateNeighbors(preId, id);
					}
					isAfter = true;
				}
				preId = id;
			}
		}

		/**
		 * Pushes node down to at least its predecessor's y plus half of both effective heights
		 * plus the margin; a predecessor at 100 with 60 and a node with 40 give 170, so a node at
		 * 150 moves to 170 and one at 200 stays.
		 */
		private void updateNeighbors(int preId, int id) {
			Node preNode = allnodes.get(preId);
			Node node = allnodes.get(id);
			node.pos.y = Math.max(
					preNode.pos.y
							+ ((preNode.effectiveHeight + node.effectiveHeight) >> 1)
							+ verticalMargin, node.pos.y);
		}

		/**
		 * Leaves keep their own height.
		 */
		private void setEffectiveHeight(Node node) {
			node.effectiveHeight = node.height;
			if (node.childrenIds == null) {
				return;
			}
			node.effectiveHeight = 0;
			int total = 0;
			for (Integer integer : node.childrenIds) {
				// Children are handled first, so their effective heights are ready. With 3
				// children the total is their sum plus 40, and the result is the larger of that
				// and the node's own height.
				total += allnodes.get(integer).effectiveHeight + verticalMargin;
			}
			// The last child has no gap after it.
			total -= verticalMargin;
			node.effectiveHeight = Math.max(total, node.height);
		}

		/**
		 * A single child and its parent move to the larger of their two y values, down the whole
		 * chain, so one-child chains line up horizontally. Several children are stacked from the
		 * parent's top edge, y minus half its effective height, each only moving down, and the
		 * parent then moves down to their middle if that is lower. With the parent at 200 with 160
		 * and two children of 70, the first is at least 120 and the second at least 210.
		 */
		private void updateSub(Node node) {
			if (node.childrenIds == null) {
				return;
			}
			if (node.childrenIds.size() == 1) {
				Node cNode = allnodes.get(node.childrenIds.get(0));
				node.pos.y = Math.max(cNode.pos.y, node.pos.y);
				cNode.pos.y = node.pos.y;
				updateSub(cNode);
			} else {
				int total = 0;
				for (Integer cid : node.childrenIds) {
					Node cNode = allnodes.get(cid);
					cNode.pos.y = Math.max(cNode.pos.y, node.pos.y
							- (node.effectiveHeight >> 1) + total);
					total = total + cNode.effectiveHeight + verticalMargin;
					updateSub(cNode);
					updateSlibing(cNode);
				}
				node.pos.y = Math.max(node.pos.y, posInVerticalMiddle(node));
			}
		}

		/**
		 * Leaves keep their y; an odd count gives the middle child's y; an even count gives the
		 * point halfway between the two middle children, indices 1 and 2 for four children. Fewer
		 * than two children gives 0.
		 */
		private int posInVerticalMiddle(Node node) {
			int y;
			if (node.childrenIds == null) {
				y = node.pos.y;
			} else {
				int len = node.childrenIds.size();
				if (len < 2) {
					y = 0;
				} else {
					if ((len % 2) == 1) {
						y = allnodes.get(node.childrenIds.get((len - 1) >> 1)).pos.y;
					} else {
						int dist = allnodes.get(node.childrenIds.get(len >> 1)).pos.y
								- allnodes.get(node.childrenIds.get((len - 2) >> 1)).pos.y;
						y = allnodes.get(node.childrenIds.get((len - 2) >> 1)). pos.y
								+ (dist >> 1);
					}
				}
			}
			return y;
		}

		/**
		 * The root is placed last, after all other nodes have settled.
		 */
		private void posRootNode() {
			Node rootNode = allnodes.get(0);
			rootNode.pos.y = posRootInVerticalMiddle(rootNode);
		}

		/**
		 * Returns the point halfway between the first and last child, or 0 when there are none.
		 * The shift binds looser than the subtraction, so children at 36 and 500 give half 232 and
		 * a middle of 268.
		 */
		private int posRootInVerticalMiddle(Node node) {
			int middleY;
			if (node.childrenIds == null || node.childrenIds.isEmpty()) {
				middleY = 0;
			} else {
				ArrayList<Integer> arr = node.childrenIds;
				int len = arr.size();
				int half = allnodes.get(arr.get(len - 1)).pos.y
						- allnodes.get(arr.get(0)).pos.y >> 1;
				middleY = allnodes.get(arr.get(0)).pos.y + half;
			}
			return middleY;
		}

		/**
		 * Groups a level's nodes by parent id, keeping level order in each group; SparseArray
		 * iterates keys in ascending order. An empty list gives null.
		 */
		private SparseArray<ArrayList<Node>> groupNodeViaParent(ArrayList<Integer> arr) {
			SparseArray<ArrayList<Node>> sparr;
			if (arr.size() == 0) {
				sparr = null;
			} else {
				sparr = new SparseArray<ArrayList<Node>>();
				for (Integer id : arr) {
					Node node = allnodes.get(id);
					if (sparr.indexOfKey(node.getParentId()) < 0) {
						ArrayList<Node> subarr = new ArrayList<Node>();
						subarr.add(node);
						sparr.put(node.parentId, subarr);
					} else {
						sparr.get(node.parentId).add(node);
					}
				}
			}
			return sparr;
		}

		private void updateNodeInAllNodes(Node replaceNode) {
			Node node = allnodes.get(replaceNode.getId());
			node.pos.y = replaceNode.pos.y;
		}

		/**
		 * Recursive preorder parse: a node's id is the count of nodes so far, its parent's
		 * childrenIds gets it before its own children are read, and nothing deeper than endLevel
		 * is created. x is (textBlockWidth + 160) * level + 160, so with a 320 px block level 2
		 * sits at 1120. Height is the wrapped label's line count times text size, 96 for three
		 * lines at 32.
		 */
		private void poccessData(JSONObject json, int level, int id, int idl)
				throws JSONException {
			if (endLevel != -1) {
				if (level > endLevel)
					return;
			}
			Node node = new Node();
			node.id = totalnodes;
			String name = json.getString("name");
			node.setLink(getUrl(name));
			// A name with a link loses the link markup and gains the attach_link_remind string.
			if (!node.getLink().equals("")) {
				name = removeUrlStr(name);
			}
			name = name.replaceAll("！", "").replaceAll("!", "");
			String nodestr = EasyRView.wrapNodeStr(name, this.maxCharInLine);
			String[] temps = nodestr.split("\\n");
			node.height = temps.length * textSize;
			node.name = nodestr;
			node.parentId = id;
			node.level = level;
			if (id != -1) {
				allnodes.get(id).childrenIds.add(node.id);
			}
			node.pos = new Point();
			node.pos.x = (textBlockWidth + horizontalMargin) * level
					+ horizontalMargin;
			totalnodes++;
			ArrayList<Integer> arr;
			allnodes.add(node);
			// Recursion goes one level deeper per call, so adding at most one list keeps dataLeft
			// indexed by level.
			if (dataLeft.size() < level + 1) {
				arr = new ArrayList<Integer>();
				dataLeft.add(arr);
			}
			arr = dataLeft.get(level);
			// The previous node on this level becomes the previous sibling, whatever its parent.
			if (arr.size() > 0) {
				int preId = arr.get(arr.size() - 1);
				node.setPreviousSiblingId(preId);
			}
			arr.add(node.id);

			JSONArray jarr = json.getJSONArray("child");
			int len = jarr.length();
			if (len == 0)
				return;
			// Created only when the child array is non-empty; children cut off by endLevel leave
			// it empty.
			node.childrenIds = new ArrayList<Integer>();
			for (int i = 0; i < len; i++) {
				JSONObject jsonnew = jarr.getJSONObject(i);
				this.poccessData(jsonnew, level + 1, node.id, i);
			}
		}

		/**
		 * Finds each attach_link_reg marker followed by [url=, http or https, two slashes and a
		 * run without a closing bracket, joins the matches with spaces, then strips the marker,
		 * the [url= prefix and the brackets, leaving only the addresses. A name starting with the
		 * marker gets a leading space first. Returns empty when nothing matches.
		 */
		private String getUrl(String str) {
			String result = "";
			String mark = ctx.getString(R.string.attach_link_reg);
			if (str.indexOf(mark) == 0) {
				str = " " + str;
			}
			Pattern p = Pattern.compile(mark + "\\[url=(http|https):\\/{2}[.[^\\]]]+\\]?");
			Matcher m = p.matcher(str);
			while (m.find()) {
				if (result.equals("")) {
					result = m.group();
				} else {
					result += " " + m.group();
				}
			}
			if (!result.equals("")) {
				result = result.replaceAll(mark + "\\[url=", "").replaceAll("\\]", "").trim();
			}
			return result;
		}

		/**
		 * Removes the marker and its [url=...] block, then appends the attach_link_remind string.
		 */
		private String removeUrlStr(String str) {
			String mark = ctx.getString(R.string.attach_link_reg);
			str = str.replaceAll(mark + "\\[url=(http|https):\\/{2}.+\\]", "");
			return str + ctx.getString(R.string.attach_link_remind);
		}

		/**
		 * Returns the live list, which updateData clears and refills.
		 */
		public ArrayList<Node> getAllnodes() {
			return allnodes;
		}

		public void setAllnodes(ArrayList<Node> allnodes) {
			this.allnodes = allnodes;
		}

		public int getTextBlockWidth() {
			return textBlockWidth;
		}

		public void setTextBlockWidth(int textWidth) {
			this.textBlockWidth = textWidth;
		}
	}

	// Save as Bitmap
	private OnSavingBitmap onSavingBitmap;

	/**
	 * The zoom is set to 1 before the task so onPreExecute renders at full scale; it stays 1
	 * afterwards.
	 */
	public void saveAsBitmap() {
		this.totalRatio = 1;
		new SaveBmTask().execute();
	}

	/**
	 * Renders on the UI thread in onPreExecute and writes the PNG in doInBackground; the outcome
	 * goes to the OnSavingBitmap listener when one is set.
	 */
	private class SaveBmTask extends AsyncTask<Void, Void, Boolean> {
		File bmFile;
		Bitmap bm;

		public SaveBmTask() {
		}

		@Override
		protected void onPostExecute(Boolean b) {
			super.onPostExecute(b);
			// The end callback also needs a file; a false result goes to onSaveFailed.
			if (b) {
				if (onSavingBitmap != null && bmFile != null)
					onSavingBitmap.onSaveEnd(bmFile);
			} else {
				if (onSavingBitmap != null)
					onSavingBitmap.onSaveFailed();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (onSavingBitmap != null)
				onSavingBitmap.onSaveStart();
			bm = getBm();
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// isSavingBitmap is true only while the file is written.
			TreeView.this.isSavingBitmap = true;
			String SDPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			// The file name is tid plus .png, so saving the same tid replaces the earlier image.
			String filename = tid + ".png";
			bmFile = bitmapToFile(SDPath + "/mapstore/easymap", filename, bm,
					100, ctx);
			TreeView.this.isSavingBitmap = false;
			// A null file from bitmapToFile means failure.
			return bmFile == null ? false : true;
		}
	}

	public interface OnSavingBitmap {
		public void onSaveStart();

		public void onSaveFailed();

		public void onSaveEnd(File filepath);
	}

	public void setOnSavingBitmap(OnSavingBitmap onsavingbitmap) {
		this.onSavingBitmap = onsavingbitmap;
	}

	/***
	 * bitmap to file
	 * 
	 * @param savePath
	 *            file dir (not used)
	 * @param fileName
	 *            file name
	 * @param bitmap
	 *            bitmap object
	 * @param quality
	 *            0-100
	 * @return file, or null if saving failed
	 **/
	private File bitmapToFile(String savePath, String fileName, Bitmap bitmap,
			int quality, Context context) {
		// Writes only when external storage is mounted, into a mapstore folder at its root,
		// created if missing. An existing file of that name is deleted first. PNG is lossless, so
		// quality has no effect. After writing, the file is also added to the media store images.
		// Any IOException or OutOfMemoryError gives null, and the stream goes to Util.closeQuietly
		// in every case.
		File file = null;
		String state = Environment.getExternalStorageState();
		// 處理圖片保存
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			String SDPath = Environment.getExternalStorageDirectory()
					.getAbsolutePath();
			String easyPath = SDPath + "/mapstore";
			File filePath = new File(easyPath);
			if (!filePath.exists()) {
				filePath.mkdirs();
			}

			file = new File(easyPath, fileName);
			if (file.exists())
				file.delete();
			FileOutputStream fos = null;
			try {
				file.createNewFile();
				fos = new FileOutputStream(file);
				bitmap.compress(CompressFormat.PNG, quality, fos);
				fos.flush();
				fos.close();
				MediaStore.Images.Media.insertImage(context
						.getContentResolver(), file.getAbsolutePath(), file
						.getName(), file.getName());
				return file;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {

			} finally {
				Util.closeQuietly(fos);
			}
		}
		return null;
	}
}
