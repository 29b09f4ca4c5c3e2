/*
 * Resolves app cache directories and reads and writes files. getSubDirPath uses the external cache
 * directory when external storage is mounted and the internal cache directory otherwise; it adds a
 * subdirectory with a trailing separator, creates it, and returns null if that fails. writeFile
 * and readJsonArray work on any path: writing either appends to a file or replaces it, and reading
 * parses the whole file as one JSON array. The class has no instance state, so any instance
 * behaves the same.
 */
package com.prirorel.tech2real.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONArray;

/** 
 * 应用缓存操作
 */
public class CacheUtil {
	public static final String DOWNLOAD_DIR = "download";
	public static final String CACHE_DIR = "cache";
	public static final String PICS_DIR = "pics";
	
	/** 
	 * 外部SD卡是否可用
	 * @return boolean
	 */
	public boolean isExternalStorageMounted() {
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return true;
		return false;
	}
	
	/**
	 * 获取下载存储路径
	 * @param context
	 * @return
	 */
	public String getDownloadPath(Context context) {
		return getSubDirPath(DOWNLOAD_DIR, context);
	}
	
	/**
	 * 获取缓存存储路径
	 * @param context
	 * @return
	 */
	public String getCachePath(Context context) {
		return getSubDirPath(CACHE_DIR, context);
	}
	
	/**
	 * 获取图片缓存存储路径
	 * @param context
	 * @return
	 */
	public String getPicsPath(Context context) {
		return getSubDirPath(PICS_DIR, context);
	}
	
	/**
	 * 获取缓存子目录存储路径
	 * @param subDir
	 * @param context
	 * @return
	 */
	public String getSubDirPath(String subDir, Context context) {
		StringBuilder builder = new StringBuilder();
		if (isExternalStorageMounted())
			builder.append(context.getExternalCacheDir());
		else
			builder.append(getInternalCachePath(context));
		builder.append(File.separator);
		builder.append(subDir);
		builder.append(File.separator);
		String subPath = builder.toString();
		// Returns null when the directory cannot be created, so callers must check before building
		// file paths.
		if (!ensureDirExists(subPath))
			return null;
		return subPath;
	}
	
	/** 
	 * 获取应用内部缓存路径
	 * @param context
	 * @return String
	 */
	public String getInternalCachePath(Context context) {
		File dir = context.getCacheDir();
		if(dir == null)
			return null;
		else
			return dir.getAbsolutePath()+"/";
	}
	
	public boolean ensureDirExists(String path) {
		File file = new File(path);
		// An existing directory gives true; otherwise the result of mkdirs, which is false if, for
		// example, a regular file already occupies the path.
		return (file.exists() && file.isDirectory()) ? true
				: file.mkdirs();
	}
	
	/**
	 * 写文件
	 * @param data
	 * @param filePath
	 * @param append
	 * @return
	 */
	public boolean writeFile(byte[] data, String filePath, boolean append) {
		boolean result = false;
		File file = new File(filePath);
		try {
			// With append false, an existing file is deleted and recreated empty; a missing file
			// is created in either mode.
			if (file.exists()) {
				if (!append){
					file.delete();
					file.createNewFile();
				}
			} else {
				file.createNewFile();
			}
			if (file.canWrite()) {
				try (RandomAccessFile rf = new RandomAccessFile(file, "rw")) {
					// Writing starts at the current length. After the reset above that length is
					// 0, so non-append mode fully replaces the contents.
					rf.seek(rf.length());
					rf.write(data);
					result = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public JSONArray readJsonArray(String filePath) {
		String jsonStr = "";
		JSONArray jsonArray = new JSONArray();
		File file = new File(filePath);
		// A missing file reports length 0, so both a missing and an empty file return an empty
		// JSONArray without opening anything.
		if (file.length() > 0) {
			try (RandomAccessFile rf = new RandomAccessFile(file, "r")) {
				rf.seek(0);
				// The whole file is read into one array and decoded as UTF-8.
				byte[] data = new byte[(int)rf.length()];
				rf.read(data);
				jsonStr = new String(data, "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			// Parse errors are printed and an empty array is returned, so this method never
			// returns null.
			if(!jsonStr.equals(""))
				jsonArray = new JSONArray(jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonArray;
	}
}
