/*
 * Holds one native-ad image, either as a URL or as a Bitmap, together with its width and height.
 * clear drops only the bitmap and keeps the URL and size.
 */
package com.nordenor.android.sdk.nativeads;

import android.graphics.Bitmap;

public class ImageAsset {
	private String url;
	private int width;
	private int height;
	private Bitmap bitmap;

	/**
	 * This constructor leaves the bitmap null until setBitmap is called. The other constructor
	 * leaves the URL null.
	 */
	public ImageAsset(String url, int width, int height) {
		this.url = url;
		this.width = width;
		this.height = height;
	}

	public ImageAsset(Bitmap bitmap, int width, int height) {
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
	}

	public String getUrl() {
		return url;
	}


	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void clear(){
		this.bitmap = null;
	}

}
