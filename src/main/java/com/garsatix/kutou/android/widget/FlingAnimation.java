/*
 * Decelerating fling: each update turns the current velocities into an offset for the elapsed
 * time, damps both by factor, then reports the offset to the listener.
 */
package com.garsatix.kutou.android.widget;

public class FlingAnimation implements Animation {

	private float velocityX;
	private float velocityY;
	private float factor = 0.95f;
	private float threshold = 10f;

	private FlingAnimationListener listener;

	@Override
	public boolean update(GestureImageView view, long time) {

		float x, y;

		// Time is treated as milliseconds, so 16 ms at 1000 px/s gives 16 px.
		x = (time / 1000f) * velocityX;
		y = (time / 1000f) * velocityY;
		velocityX *= factor;
		velocityY *= factor;

		// Both axes must stay above threshold, otherwise onComplete fires and this returns false.
		boolean movable = (Math.abs(velocityX) > threshold)
				&& (Math.abs(velocityY) > threshold);

		if (listener != null) {
			listener.onMove(x, y);
			if (!movable) {
				listener.onComplete();
			}
		}

		return movable;
	}

	public void setVelocityX(float velocityX) {
		this.velocityX = velocityX;
	}

	public void setVelocityY(float velocityY) {
		this.velocityY = velocityY;
	}

	public void setFactor(float factor) {
		this.factor = factor;
	}

	public void setListener(FlingAnimationListener listener) {
		this.listener = listener;
	}
}
