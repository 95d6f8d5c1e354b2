/*
 * Builds a Picasso Transformation that redraws a bitmap as a rounded rectangle or an oval,
 * optionally stroking a border on top. Setters take dp and convert it with the system display
 * density. build() copies the current settings, so later setter calls leave earlier
 * transformations unchanged.
 */
package com.garsatix.kutou.android.widget;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * 生成Picasso圆角（或椭圆）加边框的Transformation。
 */
public class RoundedTransformationBuilder {

	private final float density = Resources.getSystem().getDisplayMetrics().density;
	private float cornerRadius;
	private float borderWidth;
	private int borderColor = Color.BLACK;
	private boolean oval;

	public RoundedTransformationBuilder cornerRadiusDp(float radius) {
		// Converted at call time: 8dp at density 2 is 16px.
		cornerRadius = radius * density;
		return this;
	}

	public RoundedTransformationBuilder borderWidth(float width) {
		borderWidth = width * density;
		return this;
	}

	public RoundedTransformationBuilder borderColor(int color) {
		borderColor = color;
		return this;
	}

	public RoundedTransformationBuilder oval(boolean oval) {
		this.oval = oval;
		return this;
	}

	public Transformation build() {
		final float radius = cornerRadius, border = borderWidth;
		final int color = borderColor;
		final boolean isOval = oval;
		return new Transformation() {
			@Override
			public Bitmap transform(Bitmap source) {
				int w = source.getWidth(), h = source.getHeight();
				// 圆角不超过短边的一半
				float r = Math.min(radius, Math.min(w, h) / 2f);
				Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(output);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// The clamped shader paints the source pixels into whatever shape is drawn, so the
				// shape itself masks the corners. A radius of 40 on a 100x60 bitmap is first cut
				// to 30.
				paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
				RectF rect = new RectF(0, 0, w, h);
				if (isOval) canvas.drawOval(rect, paint);
				else canvas.drawRoundRect(rect, r, r, paint);
				if (border > 0) {
					Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
					stroke.setStyle(Paint.Style.STROKE);
					stroke.setStrokeWidth(border);
					stroke.setColor(color);
					// A stroke is centred on its path, so the rect is inset by half the width to
					// keep the border inside the bitmap. With r 30 and border 4, the rect shrinks
					// by 2 and the border radius is 28, never below 0.
					rect.inset(border / 2, border / 2);
					float rb = Math.max(r - border / 2, 0);
					if (isOval) canvas.drawOval(rect, stroke);
					else canvas.drawRoundRect(rect, rb, rb, stroke);
				}
				// The output is a new bitmap, so the source is recycled and must not be used
				// again.
				source.recycle();
				return output;
			}

			@Override
			public String key() {
				// Picasso caches by this key, so the key names every setting that changes the
				// output.
				return "rounded(r=" + radius + ", b=" + border + ", c=" + color + ", oval=" + isOval + ")";
			}
		};
	}
}
