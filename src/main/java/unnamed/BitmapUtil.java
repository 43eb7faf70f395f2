package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public final class BitmapUtil
{
	/**
	 * Returns src unchanged unless it needs shrinking; otherwise scales it uniformly to fit the
	 * target box.
	 */
	public static Bitmap scaleBitmap(Bitmap src, int targetW, int targetH)
	{
		int w = src.getWidth();
		int h = src.getHeight();
		if (!(w > 0 && h > 0 && targetW < w || targetH < h))
			return src;
		
		float scale;
		// Portrait images fit the height first, then shrink further if the width would still
		// overflow, e.g. 100x200 into 80x80 gives scale=0.4, so 40x80. Landscape images fit the width
		// first, then the height likewise.
		if (w < h)
		{
			scale = (float) targetH / h;
			if (targetW < w * scale)
				scale = (float) targetW / w;
		}
		else
		{
			scale = (float) targetW / w;
			if (targetH < h * scale)
				scale = (float) targetH / h;
		}
		
		Matrix mat = new Matrix();
		mat.postScale(scale, scale);
		
		Bitmap dst = Bitmap.createBitmap(src, 0, 0, w, h, mat, true);
		new Canvas(dst).drawBitmap(dst, 0, 0, null);
		return dst;
	}
	
	/**
	 * Depth-first search through nested layers. Returns the first bitmap found, or null when there
	 * is none or d is null.
	 */
	public static BitmapDrawable findBitmapDrawable(Drawable d)
	{
		if (d instanceof BitmapDrawable)
			return (BitmapDrawable) d;
		
		if (d instanceof LayerDrawable)
		{
			LayerDrawable ld = (LayerDrawable) d;
			for (int i = 0, n = ld.getNumberOfLayers(); i < n; ++i)
			{
				BitmapDrawable bd = findBitmapDrawable(ld.getDrawable(i));
				if (bd != null)
					return bd;
			}
		}
		
		return null;
	}
}
