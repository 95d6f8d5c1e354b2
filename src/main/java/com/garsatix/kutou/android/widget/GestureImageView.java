/*
 * Touch events feed a ScaleGestureDetector, a GestureDetector and a manual drag path. All three
 * change the shared x, y and scale, which apply() clamps and writes into the image matrix. A fling
 * runs as an Animation stepped by a Runnable that is reposted every 16 ms, and a new touch or
 * initImage cancels it.
 */
package com.garsatix.kutou.android.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * 可拖动、双指缩放、快速滑动的图片框。图片始终铺满整个View，initImage()回到居中铺满的初始状态。
 */
public class GestureImageView extends ImageView {

	/**
	 * Zoom is capped at five times minScale, the scale at which the picture first covers the view.
	 */
	private static final float MAX_ZOOM = 5f;

	private Matrix matrix;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	private FlingAnimation flingAnimation;
	private GestureImageViewListener listener;

	/**
	 * x and y are the picture's centre in view pixels, scale is its current factor, and minScale
	 * is the cover factor set by initImage.
	 */
	private float x, y, scale = 1f, minScale = 1f;
	private float lastX, lastY;

	private Animation animation;
	private long lastTime;
	/**
	 * Each run passes the milliseconds since the previous frame to animation.update and reposts
	 * itself while update returns true. Once update returns false, or animation has been cleared,
	 * the loop ends.
	 */
	private final Runnable animator = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			if (animation != null && animation.update(GestureImageView.this, now - lastTime)) {
				lastTime = now;
				postDelayed(this, 16);
			} else {
				animation = null;
			}
		}
	};

	public GestureImageView(Context context) {
		this(context, null);
	}

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		// getDrawingCache() gives the shown picture (CreateVoteFragment uploads it)
		setDrawingCacheEnabled(true);
		flingAnimation = new FlingAnimation();
		flingAnimation.setListener(new FlingAnimationListener() {
			@Override
			public void onMove(float dx, float dy) {
				moveBy(dx, dy);
			}

			@Override
			public void onComplete() {
			}
		});
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// 单击图片算作单击它的外框（发布页的 img11/img21）
				return ((View) getParent()).performClick();
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Flings are ignored while a pinch is in progress, so lifting two fingers after a
				// zoom does not slide the picture away.
				if (scaleDetector.isInProgress()) return false;
				flingAnimation.setVelocityX(velocityX);
				flingAnimation.setVelocityY(velocityY);
				animationStart(flingAnimation);
				return true;
			}
		});
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The factor is clamped to the range minScale to 5 × minScale. x and y then shift
				// so the point under the fingers stays put: with scale 2 going to 3, focus 100 and
				// x 400, x becomes 100 + 300 × 1.5 = 550.
				float s = Math.max(minScale, Math.min(scale * detector.getScaleFactor(), minScale * MAX_ZOOM));
				float fx = detector.getFocusX(), fy = detector.getFocusY();
				x = fx + (x - fx) * s / scale;
				y = fy + (y - fy) * s / scale;
				scale = s;
				apply();
				if (listener != null) listener.onScale(scale);
				return true;
			}
		});
	}

	public void setGestureImageViewListener(GestureImageViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 停止动画，图片居中并缩放到刚好铺满View。
	 */
	public void initImage() {
		// ImageView's constructor can set an XML drawable through setImageDrawable before matrix
		// is assigned here; this guard skips that early call.
		if (matrix == null) return;
		animationStop();
		Drawable d = getDrawable();
		int w = getWidth(), h = getHeight();
		if (d == null || w == 0 || h == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		// The larger ratio makes the picture cover the view. A 500×1000 picture in a 1080×1080
		// view gives max(2.16, 1.08) = 2.16, so it is shown at 1080×2160 with its top and bottom
		// cropped.
		minScale = scale = Math.max((float) w / d.getIntrinsicWidth(), (float) h / d.getIntrinsicHeight());
		x = w / 2f;
		y = h / 2f;
		apply();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		initImage();
	}

	@Override
	public void setImageURI(Uri uri) {
		// image search picks (QueryImageEnd) are web addresses, which ImageView does not open
		if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
			Picasso.with(getContext()).load(uri).into(this);
			return;
		}
		super.setImageURI(uri);
		initImage();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// 占满父View给的地方，与图片大小无关
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// initImage returns early while the size is still 0, so this call is the first that can
		// fit the picture after layout.
		initImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		if (getDrawable() == null) return super.onTouchEvent(e);
		scaleDetector.onTouchEvent(e);
		gestureDetector.onTouchEvent(e);
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			animationStop();
			// Stops a scrolling parent from taking over the drag once the finger is down on this
			// view.
			if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
			lastX = e.getX();
			lastY = e.getY();
			if (listener != null) listener.onTouch(lastX, lastY);
			break;
		case MotionEvent.ACTION_MOVE:
			// Only single-finger moves drag the picture, since during a pinch the scale detector
			// moves it. lastX and lastY still update, so the next drag starts without a jump.
			if (!scaleDetector.isInProgress() && e.getPointerCount() == 1) {
				moveBy(e.getX() - lastX, e.getY() - lastY);
			}
			lastX = e.getX();
			lastY = e.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// When a finger lifts, the one still down becomes the reference point: pointer 1 if
			// pointer 0 lifted, otherwise pointer 0.
			int rest = e.getActionIndex() == 0 ? 1 : 0;
			lastX = e.getX(rest);
			lastY = e.getY(rest);
			break;
		}
		return true;
	}

	private void moveBy(float dx, float dy) {
		x += dx;
		y += dy;
		apply();
	}

	private void animationStart(Animation a) {
		animation = a;
		lastTime = SystemClock.uptimeMillis();
		removeCallbacks(animator);
		postDelayed(animator, 16);
	}

	private void animationStop() {
		animation = null;
		removeCallbacks(animator);
	}

	/**
	 * 把中心点限制在图片仍铺满View的范围内，再更新矩阵并通知位置。
	 */
	private void apply() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
		float hw = d.getIntrinsicWidth() * scale / 2, hh = d.getIntrinsicHeight() * scale / 2;
		int w = getWidth(), h = getHeight();
		// With half-width hw, the centre may range from w − hw to hw, which keeps both edges
		// outside the view. For hw 540 and w 1080 that range is only 540, so no horizontal drag is
		// possible. A picture narrower than the view is centred.
		x = hw * 2 >= w ? Math.max(w - hw, Math.min(x, hw)) : w / 2f;
		y = hh * 2 >= h ? Math.max(h - hh, Math.min(y, hh)) : h / 2f;
		matrix.reset();
		matrix.postScale(scale, scale);
		// Scaling first and translating after places the picture's top-left at (x − hw, y − hh) in
		// view pixels.
		matrix.postTranslate(x - hw, y - hh);
		setImageMatrix(matrix);
		if (listener != null) listener.onPosition(x, y);
	}
}
