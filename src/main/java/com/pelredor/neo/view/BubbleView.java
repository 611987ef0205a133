/*
 * Draws a tree of nodes, loaded as JSON from app preferences, on a transparent surface that sits
 * above the window, and lets the user pan it with one finger and pinch it with two. drawmap parses
 * the map. surfaceCreated starts a render thread that calls draw every 50 ms until
 * surfaceDestroyed clears thflag. draw clears the surface, paints the center marks, then recurses
 * through drawNodes. Touch moves call panCanvas, which shares canvasLock with draw so a
 * translation never lands mid-frame. Pinch ratios go to onScaleChange, and the end of a touch goes
 * to onPan.
 */
package com.pelredor.neo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.pelredor.neo.R;
import com.pelredor.neo.activity.EasyMapActivity;
import com.pelredor.neo.dataobj.AppContext;
import com.pelredor.neo.dataobj.Constant;
import com.pelredor.neo.Utils.MLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BubbleView extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	private final static int CENTER_RECT_RANGE = 30;
	private final static int RESTORE = 00;
	private final static int moveThreshold = 01;
	/**
	 * Static, so every instance shares the last touch position and the pointer count of the
	 * previous move.
	 */
	private static float lastX;
	private static float lastY;
	private static int lastPointerCount;
	public static int TEXT_SIZE;
	public static boolean isDrawText = true;
	public final static int[] decoColors = { 0xffffffff, 0xfffaf2b4, 0xfff0bb87, 0xfff0a1a2 };
	public final static int[] decoColorsAlpha = { 0x88ffffff, 0x88faf2b4, 0x88f0bb87, 0x88f0a1a2 };
	public final static int T_SIZE[] = { 12, 18 };// { small, big }
	private static final int TIME = 50;
	private SurfaceHolder holder;
	private Thread th;
	private boolean thflag;
	private Canvas canvas;
	private Paint paint;
	private JSONObject jsonmap;
	private byte[] lock = new byte[0];
	private final Object canvasLock = new Object();
	private boolean isFirst = true;
	private AppContext app;
	private int cHeight, cWidth;
	private float dx;
	private float dy;
	private Rect centerRect; // the small rect at the center of canvas at first;
	private Thread panThread;
	private Matrix matrix;
	private Point canvasOffset; // canvas translation offset
	/**
	 * Must be set through setPanChange before a touch ends, because ACTION_UP calls it without a
	 * null check.
	 */
	private onPan onPan;

	/**
	 * Converts dp to pixels and stores the result in the static TEXT_SIZE shared by all instances;
	 * for example, 12 dp at density 2 gives 24 px.
	 */
	public void setTextSizeNum(int dipsize) {
		TEXT_SIZE = (int) TypedValue.applyDimension( //
				TypedValue.COMPLEX_UNIT_DIP, //
				dipsize, //
				getResources().getDisplayMetrics());
	}

	public BubbleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint = new Paint();
		paint.setAntiAlias(true);

		holder = getHolder();
		holder.addCallback(this);

		canvasOffset = new Point(RESTORE, RESTORE);

		this.setTextSizeNum(12);
		app = (AppContext) context.getApplicationContext();

		// Putting the surface on top with a transparent format lets the views beneath show through
		// wherever nothing is drawn.
		this.setZOrderOnTop(true);
		holder.setFormat(PixelFormat.TRANSPARENT);
	}

	private void draw() {
		synchronized (canvasLock) {
		try {
			canvas = holder.lockCanvas();
			if (canvas != null) {
				// Canvas size is read once from the first locked canvas, and panCanvas uses it to
				// find the visible center.
				if (cWidth == 0) {
					Rect crect = canvas.getClipBounds();
					cWidth = crect.width();
					cHeight = crect.height();
				}
				// Clearing with CLEAR wipes the previous frame to full transparency; switching
				// back to SRC makes later shapes replace pixels instead of blending with them.
				canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
				canvas.drawPaint(paint);
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

				if(EasyMapActivity.VAGUE_OTHERS){
					paint.setColor(Color.DKGRAY);
					MLog.i("", "canvas="+ canvas+" centerRect="+centerRect);
					canvas.drawRect(centerRect, paint);
				}

				paint.setColor(0xffffffff);
				canvas.drawCircle(Constant.SCREEN_WIDTH >> 1, Constant.SCREEN_HEIGHT >> 1, TEXT_SIZE, paint);
				// If drawmap has not yet loaded a map, jsonmap is null, the call throws, and the
				// catch below still lets finally post the frame.
				drawNodes(jsonmap, 1);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (canvas != null)
				holder.unlockCanvasAndPost(canvas);
		}
		}
	}

	public void panCanvas() {
        if (null == panThread) {
            panThread = new Thread() {
                public void run() {
                    super.run();
                    // Holding canvasLock keeps the translation from landing while draw holds the
                    // canvas.
                    synchronized (canvasLock) {
                    if (canvas != null) {
                        canvas.translate(dx, dy);
                        if(EasyMapActivity.VAGUE_OTHERS){
                            matrix = canvas.getMatrix();
                            // Matrix slots 2 and 5 hold the x and y translation.
                            matrix.getValues(mValues);
                            canvasOffset.x = (int) mValues[2];
                            canvasOffset.y = (int) mValues[5];
                            if(centerRect == null){
                                centerRect = new Rect();
                            }
                            // Turns the screen center into canvas coordinates; with cWidth 1080
                            // and offset.x 100, cx is 440 and the rect spans 410 to 470.
                            int cx = cWidth / 2 - canvasOffset.x;
                            int cy = cHeight / 2 - canvasOffset.y;
                            centerRect.set(cx - CENTER_RECT_RANGE, cy - CENTER_RECT_RANGE, cx + CENTER_RECT_RANGE, cy + CENTER_RECT_RANGE);
                        }
                    }
                    }
                }
            };
        }
        // run() is called directly, so the translation is applied on the touch thread.
        panThread.run();
    }
	private float[] mValues = new float[9]; 

	private void drawNodes(JSONObject json, int level) {
		// level starts at 1 for the root's children, so a showlevel of 1 draws levels 1 and 2 (1 ≥
		// 0 and 1 ≥ 1) and stops at level 3 (1 ≥ 2 fails).
		if (EasyMapActivity.showlevel >= level - 1) {
			try {
				// A node without a "child" array throws here, and the catch ends that branch
				// without affecting its siblings.
				JSONArray children = json.getJSONArray("child");
				int len = children.length();
				for (int i = 0; i < len; i++) {
					JSONObject child = children.getJSONObject(i);
					paint.setColor(child.getInt("color"));
					canvas.drawLine(
							child.getInt("cenX"),
							child.getInt("cenY"),
							child.getInt("posX"),
							child.getInt("posY"),
							paint);
					canvas.drawCircle(child.getInt("posX"), child.getInt("posY"), 5, paint);
					
					
					// no label for nodes colored 0x00ffffff
					if (isDrawText && paint.getColor() != 0x00ffffff) {
						paint.setTextSize(TEXT_SIZE);
						Rect rect = new Rect();
						String sampleStr = child.getString("sample");
						// The label is centered using the width of the "sample" string rather than
						// the name itself, and it starts 8 px above the node.
						paint.getTextBounds(sampleStr, 0, sampleStr.length(), rect);
						int w = rect.width();
						drawMultiline(canvas, child.getString("name"), child.getInt("posX") - w / 2, child.getInt("posY") - 8, paint);
					}
					if (isFirst) {
						isFirst = false;
						canvas.save(0);
					}
					drawNodes(child, level + 1);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The first line sits at y, the second 1.5 × TEXT_SIZE lower, and each later line one
	 * TEXT_SIZE lower; with TEXT_SIZE 24 the lines land at y, y+36 and y+60.
	 */
	private void drawMultiline(Canvas m_canvas, String str, int x, int y, Paint paint){
		int count = 0;
		for (String line : str.split("\n")){
			m_canvas.drawText(line, x, y, paint);
			y += TEXT_SIZE;
			if(count == 0){
				y += TEXT_SIZE/2;
			}
			count++;
		}
	} 
	
	
	@Override
	public void run() {
		while (thflag) {
			draw();
			try {
				Thread.sleep(TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		thflag = true;
		th = new Thread(this);
		th.start();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing the flag ends the render loop after its current sleep.
		thflag = false;
	}

	private float baseValue;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The action is not masked, so pointer-down and pointer-up events for a second finger
		// match no case here.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getRawX();
			lastY = event.getRawY();
			break;
		case MotionEvent.ACTION_UP:
			baseValue = 0;
			// Labels are hidden while moving and come back when the finger lifts.
			isDrawText = true;
			onPan.setOffset();
			break;
		case MotionEvent.ACTION_CANCEL:
			baseValue = 0;
			isDrawText = true;
			break;
		case MotionEvent.ACTION_MOVE:
			isDrawText = false;
			// pan
			if (event.getPointerCount() == 1) {
				// The first single-finger move after a pinch is skipped because lastX and lastY
				// are stale, and using them would make the map jump.
				if (lastPointerCount == 2) {
					lastPointerCount = 1;
					return true;
				}
				// The finger delta is doubled, so a 10 px drag translates the canvas by 20 px.
				dx = 2 * (event.getRawX() - lastX);
				dy = 2 * (event.getRawY() - lastY);
				panCanvas();
				lastX = event.getRawX();
				lastY = event.getRawY();

				lastPointerCount = 1;
			} else if (event.getPointerCount() == 2) {
				lastPointerCount = 2;

				float x = event.getX(0) - event.getX(1);
				float y = event.getY(0) - event.getY(1);
				float value = (float) Math.sqrt(x * x + y * y);// 计算两点的距离

				// pinch zoom
				if (baseValue == 0) {
					// The distance at the first two-finger move becomes the base, and it stays
					// fixed until the touch ends, so each later ratio is measured against the
					// starting spread.
					baseValue = value;
				} else {
					if (Math.abs(baseValue - value) > moveThreshold) {
						if (onScaleChange != null) {
							float scale = value / baseValue;// 当前两点间的距离除以手指落下时两点间的距离就是需要缩放的比例。
							// The ratio is clamped to 0.85–1.2; for example, a base of 200 and a
							// current distance of 300 give 1.5, which is sent as 1.2.
							if (scale < 0.85) {
								scale = 0.85f;
							}
							if (scale > 1.2) {
								scale = 1.2f;
							}
							onScaleChange.setScale(scale);
						}
					}
				}
			}
			break;
		}
		synchronized (lock) {
			try {
				// Blocks the touch thread for up to 50 ms on each event, which throttles how often
				// pans and scales are issued.
				lock.wait(TIME);// 间隔50ms
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		return true;
	}

	private onScaleChange onScaleChange;

	public void setScaleChange(onScaleChange onScaleChange) {
		this.onScaleChange = onScaleChange;
	}

	public interface onScaleChange {
		public void setScale(float scale);
	}

	public void setPanChange(onPan op) {
		this.onPan = op;
	}

	public interface onPan {
		public void setOffset();
	}

	/**
	 * Returns the same Point that panCanvas updates, so callers see later changes.
	 */
	public Point getOffset() {
		return canvasOffset;
	}
	
	/**
	 * Until a pan builds it, the rect is a 60 × 60 square at the screen center.
	 */
	public Rect getCenterRect(){
		if(centerRect == null){
			int cx = Constant.SCREEN_WIDTH >> 1;
			int cy = Constant.SCREEN_HEIGHT >> 1;
			centerRect = new Rect(cx - CENTER_RECT_RANGE, cy - CENTER_RECT_RANGE, cx + CENTER_RECT_RANGE, cy + CENTER_RECT_RANGE);
		}
		return centerRect;
	}

	/**
	 * Only the canvas from the most recent frame is reset.
	 */
	public void goBackOrigin() {
		if (canvas != null) {
			Matrix m = canvas.getMatrix();
			m.setTranslate(0, 0);
			canvas.setMatrix(m);
		}
	}

	public void drawmap() {
		try {
			// If parsing fails, the map that was loaded before is kept.
			jsonmap = new JSONObject(app.getSpString(R.string.key_transfer_map));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
