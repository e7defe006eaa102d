/*
 * Shows its drawable through an image matrix it owns. The image starts fitted and centred, and
 * pinch, double-tap and drag gestures change the matrix. Each change passes through applyMatrix,
 * which shifts the image so it stays centred on an axis where it is smaller than the view and
 * leaves no gap where it is larger. currentStatus tells the fitted state from the zoomed or moved
 * one. Size changes and new bitmaps refit only in the fitted state. Touches go to the scale
 * detector first; the gesture detector sees them only while no pinch is running.
 */
package com.gardera.android.common.zoomimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * 可双指缩放、拖动的ImageView；单击触发OnClickListener，双击在原始大小和两倍之间切换
 */
public class ZoomImageView extends ImageView {

	/** 初始状态：图片按控件大小居中显示 */
	public static final int STATUS_INIT = 1;
	/** 已放大或移动 */
	public static final int STATUS_ZOOM = 2;

	/** 相对初始大小的最大放大倍数 */
	private static final float MAX_ZOOM = 4f;

	/**
	 * The one matrix that every gesture edits in place; it is handed to setImageMatrix after each
	 * change.
	 */
	private final Matrix matrix = new Matrix();
	/**
	 * Scratch array for reading matrix entries.
	 */
	private final float[] values = new float[9];
	private int currentStatus = STATUS_INIT;
	/** 初始状态下的缩放比例 */
	private float initScale = 1f;
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;

	public ZoomImageView(Context context) {
		super(context);
		init(context);
	}

	public ZoomImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		// MATRIX scale type is what makes setImageMatrix take effect.
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		// 双击已用于切换大小，不用双击拖动缩放
		scaleDetector.setQuickScaleEnabled(false);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down lets the detector go on to report taps and scrolls.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// A single tap waits out the double-tap timeout, then reaches the click listener
				// through performClick.
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (currentStatus == STATUS_INIT) {
					// From the fitted state this doubles the size about the tap point; the 4x cap
					// and applyMatrix then adjust it.
					zoomBy(2f, e.getX(), e.getY());
				} else {
					setCurrentStatus(STATUS_INIT);
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (currentStatus == STATUS_INIT) {
					return false;
				}
				// distance is last position minus current position, so negating it moves the image
				// with the finger.
				matrix.postTranslate(-distanceX, -distanceY);
				applyMatrix();
				return true;
			}
		});
	}

	/**
	 * 设置显示状态，STATUS_INIT(1)时图片恢复为初始的居中显示
	 */
	public void setCurrentStatus(int status) {
		currentStatus = status;
		if (status == STATUS_INIT) {
			// STATUS_ZOOM on its own leaves the matrix as it is.
			fitCenter();
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		if (currentStatus == STATUS_INIT) {
			fitCenter();
		} else {
			// A new bitmap while zoomed keeps the current matrix, only pulled back into bounds for
			// the new size.
			applyMatrix();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (currentStatus == STATUS_INIT) {
			fitCenter();
		} else {
			applyMatrix();
		}
	}

	/** 图片可显示区域的宽度 */
	protected int getViewportWidth() {
		// Overriding these two getters changes the area that fitCenter and applyMatrix use.
		return getWidth();
	}

	/** 图片可显示区域的高度 */
	protected int getViewportHeight() {
		return getHeight();
	}

	/** 按可显示区域等比缩放并居中 */
	protected void fitCenter() {
		Drawable d = getDrawable();
		int vw = getViewportWidth();
		int vh = getViewportHeight();
		matrix.reset();
		if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
			// The smaller ratio fits the whole image: 1000x500 in a 500x500 view gives 0.5, so
			// 500x250, offset (0, 125).
			initScale = Math.min((float) vw / d.getIntrinsicWidth(), (float) vh / d.getIntrinsicHeight());
			matrix.postScale(initScale, initScale);
			matrix.postTranslate((vw - d.getIntrinsicWidth() * initScale) / 2f,
					(vh - d.getIntrinsicHeight() * initScale) / 2f);
		}
		// With no drawable or no size yet, the matrix stays identity and initScale keeps its last
		// value.
		setImageMatrix(matrix);
	}

	/** 以(px,py)为中心缩放，缩放比例限制在初始的1到MAX_ZOOM倍之间 */
	private void zoomBy(float factor, float px, float py) {
		if (getDrawable() == null) {
			return;
		}
		matrix.getValues(values);
		// Scaling is always uniform, so MSCALE_X is the scale on both axes.
		float scale = values[Matrix.MSCALE_X];
		if (scale <= 0) {
			return;
		}
		// E.g. initScale 0.5, current scale 1.6 and factor 2 clamp to 2.0, so the matrix is scaled
		// by 1.25 about the focus point.
		float target = Math.max(initScale, Math.min(scale * factor, initScale * MAX_ZOOM));
		matrix.postScale(target / scale, target / scale, px, py);
		// Pinching back to initScale counts as fitted again; its position is then just centred by
		// applyMatrix.
		currentStatus = target > initScale ? STATUS_ZOOM : STATUS_INIT;
		applyMatrix();
	}

	/** 修正位置：图片比区域小时居中，比区域大时不留空白 */
	private void applyMatrix() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float dx = fix(values[Matrix.MTRANS_X], d.getIntrinsicWidth() * scale, getViewportWidth());
		float dy = fix(values[Matrix.MTRANS_Y], d.getIntrinsicHeight() * scale, getViewportHeight());
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}

	private static float fix(float trans, float content, int view) {
		if (content <= view) {
			// Smaller than the view, so shift to centre: view 500, content 250 and trans 40 give
			// 85.
			return (view - content) / 2f - trans;
		}
		if (trans > 0) {
			// Larger, but the left edge is inside the view, so pull it back to 0.
			return -trans;
		}
		if (trans + content < view) {
			// Larger, but the right edge is inside: view 500, content 800 and trans -400 give 100,
			// so the right edge lands at 500.
			return view - trans - content;
		}
		return 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			// With no drawable the plain ImageView handling applies.
			return super.onTouchEvent(event);
		}
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			gestureDetector.onTouchEvent(event);
		}
		// 放大后由本控件处理拖动，不让外层ViewPager等抢走
		if (getParent() != null) {
			// Parents may intercept only in the fitted state with a single finger.
			getParent().requestDisallowInterceptTouchEvent(currentStatus != STATUS_INIT || event.getPointerCount() > 1);
		}
		return true;
	}
}
