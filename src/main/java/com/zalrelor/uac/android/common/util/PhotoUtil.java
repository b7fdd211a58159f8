/*
 * Turns photo URLs into local file names and into paths under the device photo directory, and
 * writes photo bytes to a given file in a background task. getPhotoPath only computes a path and
 * does not touch the disk.
 */
package com.zalrelor.uac.android.common.util;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PhotoUtil {
	
	private static SparseArray<WeakReference<Bitmap>> photoCache = new SparseArray<WeakReference<Bitmap>>();
	
	public static String getFileName(String url) {
		String fileName = "";
		if (!StringUtils.isEmpty(url)) {
			int e = url.indexOf("?");
					if (e < 0) e = url.length();
			int b = url.lastIndexOf("/", e);
					if (b < 0) b = -1;
			fileName = url.substring(b+1, e);
		}
		
		return fileName;
	}
	
	/**
	 * Writes the photo bytes to the file on a background thread and returns the file's path.
	 */
	public static String saveHeadFile(final File photoFile, final byte[] resp) {
		final String loghead = "[photoFile:"+photoFile.getAbsolutePath()+"]";
		
		// The write runs asynchronously, so the path returned below can be used before the file
		// exists or is complete.
		TaskExecutor.execute(new TaskExecutor.NamedRunnable("saveHeadFile") {
			@Override
			public void execute() {
				long begin = System.currentTimeMillis();
				
				if((null == photoFile) || (null == resp)){
					return;
				}
				
				FileOutputStream fos = null;
				try {
					fos= new FileOutputStream(photoFile);
					fos.write(resp);
					fos.flush();
					long end = System.currentTimeMillis();
					long millis = end - begin;
					UacLog.info("PhotoUtil", loghead+"[millis:"+millis+"] save Photo ok");
					
				} catch (FileNotFoundException e1) {
					UacLog.error("PhotoUtil", "saveHeadFile error:"+e1);//FileNotFoundException
				}catch (IOException e) {
					UacLog.error("PhotoUtil", "saveHeadFile error:"+e);
				} catch (Exception e) {
					UacLog.error("PhotoUtil", "saveHeadFile error:"+e);
				}finally {
					try {
						if(fos != null) {
							fos.close();
							fos = null;
						}
					} catch (IOException e) {
						UacLog.error("PhotoUtil", "saveHeadFile error:"+e);//IOException
					}
					
				}
				
			}
		});
		return photoFile.getAbsolutePath();
	}
		
	
	public static  String getPhotoPath(String portraitUrl){
		String photoDir = DeviceInfo.getPhotoDir();
		StringBuffer sb = new StringBuffer();
		String fileName = "";
		// A name ending in "faceImage.jpg" uses the whole URL as the key instead of only its last
		// path segment.
		if(StringUtils.endsWith(portraitUrl, "faceImage.jpg")){
			fileName = portraitUrl;
		}else{
			fileName = getFileName(portraitUrl);
		}
		if (!StringUtils.isEmpty(fileName)) {
			sb.append(HttpClient2.toFileKey(fileName)).append(".jpg");
		}
		// When no file name can be derived, the name is empty and the result is the photo
		// directory's own path.
		File photoFile = new File(photoDir, sb.toString());
	
		return photoFile.getAbsolutePath();
	}

}
