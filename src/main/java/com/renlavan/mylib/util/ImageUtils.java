/*
 * Chooses where image files go and handles a cropped photo returned in an Intent: the photo is
 * shown in an ImageView, written to a file as PNG and returned as PNG bytes.
 */
package com.renlavan.mylib.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	/**
	 * 图片文件的完整路径：应用的外部文件目录，没有时用缓存目录。
	 */
	public static String initImagePath(Context context, String fileName) {
		// getExternalFilesDir gives null when external storage is unavailable, so the path then
		// points into the cache directory.
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getCacheDir();
		}
		return new File(dir, fileName).getAbsolutePath();
	}

	/**
	 * 显示裁剪结果（extras里的"data"图片），保存为PNG到path，并返回PNG字节；没有图片时返回null。
	 */
	public byte[] setImageToView(Context context, Intent data, ImageView imageView, String path) {
		Bundle extras = data.getExtras();
		Bitmap photo = extras == null ? null : (Bitmap) extras.getParcelable("data");
		if (photo == null) {
			return null;
		}
		imageView.setImageBitmap(photo);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 is ignored.
		photo.compress(Bitmap.CompressFormat.PNG, 100, bos);
		byte[] bytes = bos.toByteArray();
		if (path != null) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(path);
				out.write(bytes);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bytes;
	}
}
