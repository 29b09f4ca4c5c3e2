/*
 * Loads bitmaps from app assets or from URLs, and caches downloads as files on external storage in
 * one directory per week. decodeScaledBitmap is the main path: asset paths, as StrUtil judges
 * them, are decoded directly. Other images try the weekly cache file first and download only on a
 * miss, and the result is then scaled down so its longer side fits the target. getCacheFile names
 * files by StrUtil.hash of the URL, and it deletes the whole image cache tree the first time a new
 * week's directory is needed. Failures are printed or become a null bitmap rather than being
 * thrown.
 */
package com.prirorel.tech2real.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;

import com.prirorel.tech2real.SOApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * 
 * 图片工具类
 * 
 * 
 */

public class BitmapUtil {
	/**
	 * 解码缩放后的图片
	 * 
	 * @param image
	 * @param target
	 * @return
	 */
	public static Bitmap decodeScaledBitmap(String image, int target) {
		Bitmap bitmap = null;
		if (image != null) {
			try {
				if (StrUtil.isAssetPath(image)) {
					bitmap = loadAssetBitmap(StrUtil.getAssetPath(image));
				} else {
					File cachePath = getCacheFile(image);
					// A cache hit skips the network entirely; a missing or undecodable file gives
					// null.
					bitmap = decodeBitmapFile(cachePath);
					if (bitmap == null) {
						bitmap = downloadBitmap(image);
						// downloadBitmap has already written the raw bytes to this same file;
						// saving here replaces them with a PNG encoding of the decoded bitmap.
						// saveBitmap does nothing for a null bitmap.
						saveBitmap(bitmap, cachePath);
					}
				}
				
				// A null bitmap, or a target of 0 or less, returns the image unscaled.
				if(bitmap==null || target<=0) return bitmap;

				float width = bitmap.getWidth();
				float height = bitmap.getHeight();
				// The longer side is scaled down to target and the aspect ratio is kept. For
				// 800x400 with target 200 the factor is 0.25, giving 200x100.
				if (width > target || height > target) {
					// A square image takes the width branch. An image no larger than target on
					// both sides skips scaling and is returned as is.
					if (height > 0 && height <= width) {
						// 横向图片，按宽度缩放
						Matrix matrix = new Matrix();
						matrix.postScale(target / width, target / width);
						Bitmap scaleBitmap = Bitmap.createBitmap(bitmap,
								0, 0, (int)width, (int)height, matrix, true);
						// The source is recycled once the scaled copy exists, so the caller
						// receives only the new bitmap.
						bitmap.recycle();
						return scaleBitmap;
					} else if (width > 0 && width < height) {
						// 纵向图片，按高度缩放
						Matrix matrix = new Matrix();
						matrix.postScale(target / height, target / height);
						Bitmap scaleBitmap = Bitmap.createBitmap(bitmap,
								0, 0, (int)width, (int)height, matrix, true);
						bitmap.recycle();
						return scaleBitmap;
					}
				}			
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	/**
	 * 下载图片并缓存
	 * 
	 * @param fullUrl
	 * @return
	 */
	public static Bitmap downloadBitmap(String fullUrl) {
		Bitmap bitmap = null;
		try {
			URL url = new URL(fullUrl);
			URLConnection imgConn = url.openConnection();
			imgConn.getContentLength();

			InputStream input = imgConn.getInputStream();
			byte[] buffer = new byte[1024];
			int count = 0;
			File cache = getCacheFile(fullUrl);
			// Try-with-resources closes both the input and the file stream even if copying throws;
			// any exception makes the method return null.
			try (input; OutputStream output = new FileOutputStream(cache)) {
				while ((count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
				}
			}

			// The result is decoded from the file just written, not from the network stream.
			bitmap = decodeBitmapFile(cache);
		} catch (Exception e) {
			return null;
		}
		return bitmap;
	}

	public static Bitmap loadAssetBitmap(String name) {
		Bitmap bitmap = null;
		// Opened through the application's AssetManager; on IOException the trace is printed and
		// null is returned.
		try (InputStream in = SOApplication.getInstance().getAssets().open(name)) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	public static Bitmap decodeBitmapFile(File file) {
		Bitmap bitmap = null;
		if (file.exists()) {
			try (FileInputStream in = new FileInputStream(file)) {
				bitmap = BitmapFactory.decodeStream(in);
				// A decoded bitmap with zero width or height counts as a miss, so
				// decodeScaledBitmap downloads again.
				if (bitmap != null
						&& (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0)) {
					bitmap = null;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}

	public static void saveBitmap(Bitmap bitmap, File file) {
		try {
			if (bitmap != null)
				if (bitmap.getWidth() > 0 && bitmap.getHeight() > 0)
					try (OutputStream out = new FileOutputStream(file)) {
						// PNG is lossless, so the quality value of 100 does not change the output.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static File getCacheFile(String fullUrl) {
		// Milliseconds divided by 604,800,000 (7 × 86,400,000) give a week count since the epoch.
		// The directory name changes every 7 days, which bounds how long a cached image is reused.
		long currWeekNo = System.currentTimeMillis() / (7 * DateUtil.MILLIS_PER_DAY);
		String shash = StrUtil.hash(fullUrl);
		String tempPath = Environment.getExternalStorageDirectory() + "/sohuodong/imagetemp/" + currWeekNo;
		File tmp = new File(tempPath);
		// The first time a week's directory is missing, everything under imagetemp is deleted,
		// older weeks included, and then mkdirs recreates the path.
		if (!tmp.exists()) {
			clearTempImages();
			tmp.mkdirs();
		}
		return new File(tempPath,
				shash);
	}

	private static void clearTempImages() {
		String tempPath = Environment.getExternalStorageDirectory() + "/sohuodong/imagetemp";
		File f = new File(tempPath);
		if (f.exists()) {
			deleteRecursively(f);
		}
	}

	private static void deleteRecursively(File f) {
		if (f.isFile()) {
			f.delete();
		} else if (f.isDirectory()) {
			File[] flist = f.listFiles();
			if (flist != null && flist.length != 0) {
				for (File subf : flist) {
					deleteRecursively(subf);
				}
				f.delete();// 注意必须先删除子文件及文件夹后，才能删除目录本身
			} else {
				f.delete();
			}
		}
	}

}
