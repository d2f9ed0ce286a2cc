/*
 * Writes a Bitmap or any Drawable to a file, defaulting to PNG at quality 90. Drawable saving
 * either reuses a BitmapDrawable's bitmap or renders the drawable into a new ARGB_8888 bitmap,
 * then goes through the Bitmap save. Every failure is logged and reported as false rather than
 * thrown.
 */
package com.briravex.utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.FileOutputStream;

public class BitmapUtilities {
	private static final Bitmap.CompressFormat DEFAULT_BITMAP_COMPRESSION_FORMAT = Bitmap.CompressFormat.PNG;
	private static final int DEFAULT_BITMAP_QUALITY = 90;
	
	public static boolean save(Bitmap bitmap, File file, Bitmap.CompressFormat compressFormat, int quality) {
		try {
			// Parent directories are created first. The result is not checked, so a failure
			// surfaces when the stream is opened.
			file.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				// The compress result is returned. The nested finally makes close run even if
				// flush throws.
				return bitmap.compress(compressFormat, quality, fos);
			} finally {
				try { fos.flush(); } finally { fos.close(); }
			}
		} catch (Exception e) {
			LogUtilities.show(BitmapUtilities.class, e);
			return false;
		}
	}
	
	public static boolean save(Bitmap bitmap, File file) {
		return save(bitmap, file, DEFAULT_BITMAP_COMPRESSION_FORMAT, DEFAULT_BITMAP_QUALITY);
	}
	
	public static boolean save(Drawable drawable, File file, Bitmap.CompressFormat compressFormat, int quality) {
		try {
			if (drawable instanceof BitmapDrawable) {
				return save(((BitmapDrawable) drawable).getBitmap(), file, compressFormat, quality);
			} else {
				// The bitmap uses the drawable's intrinsic size. A drawable without one reports
				// -1, createBitmap throws, and the catch below returns false.
				Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
				return save(bitmap, file, compressFormat, quality);
			}
		} catch (Exception e) {
			LogUtilities.show(BitmapUtilities.class, e);
			return false;
		}
	}
	
	public static boolean save(Drawable drawable, File file) {
		return save(drawable, file, DEFAULT_BITMAP_COMPRESSION_FORMAT, DEFAULT_BITMAP_QUALITY);
	}
}
