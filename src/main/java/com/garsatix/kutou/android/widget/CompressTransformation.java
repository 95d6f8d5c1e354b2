/*
 * Picasso transformation that re-encodes each loaded bitmap as JPEG, decodes the bytes into a new
 * ARGB_8888 bitmap, recycles the source and dismisses the progress dialog passed in at
 * construction.
 */
package com.garsatix.kutou.android.widget;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.squareup.picasso.Transformation;

import java.io.ByteArrayOutputStream;

public class CompressTransformation implements Transformation {

	private ProgressDialog dialog;

	public CompressTransformation(ProgressDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// 把图片压缩成byte[]
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Quality 60 is lossy, but the decoded copy keeps the source's pixel size because scaling
		// is off.
		source.compress(Bitmap.CompressFormat.JPEG, 60, bos);
		byte[] array = bos.toByteArray();

		Bitmap bitmap = BitmapFactory.decodeByteArray(array, 0, array.length,
				options);

		// 释放原始Bitmap
		source.recycle();

		// 关闭进度条
		dialog.dismiss();

		return bitmap;
	}

	@Override
	public String key() {
		// A constant key makes Picasso cache every result of this transform under one name.
		return "compressTransformation()";
	}

}
