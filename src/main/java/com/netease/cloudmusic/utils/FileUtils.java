/*
 * Copies, reads and writes files. Both copy methods stream through a 100 KB buffer, compare
 * destination length with source length, and delete the destination on any I/O failure. copyFile
 * recurses into folders, and copyFileTransformed passes each chunk through
 * NeteaseMusicUtils.transformBuffer before writing it. Text goes through readStream and
 * String.getBytes, which both use the platform default charset. Most failures are reported by
 * returning false or null after printing the stack trace.
 */
package com.netease.cloudmusic.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	/**
	 * Creates a file named after the current time in milliseconds and checks that it exists. The
	 * finally block deletes it whether or not creation worked. A path that is not a directory, or
	 * an IOException, gives false.
	 */
	public static boolean isDirectoryWritable(String dir) {
		final boolean result;
		File file = new File(dir);
		if (file.isDirectory()) {
			File dummyFile = new File(dir, String.valueOf(System
					.currentTimeMillis()));
			try {
				dummyFile.createNewFile();
				result = dummyFile.exists();
			} catch (IOException e) {
				return false;
			} finally {
				dummyFile.delete();
			}
		} else {
			return false;
		}
		return result;
	}

	public static boolean copyFileTransformed(String src, String dst, boolean override) {
		FileInputStream in = null;
		FileOutputStream out = null;
		File dstFile = null;
		boolean success = false;

		try {
			File srcFile = new File(src);
			// override only decides whether an empty source, or a missing one, which reports
			// length 0, is copied. An existing destination is always truncated by
			// FileOutputStream.
			if (!override && srcFile.length() == 0) {
				return false;
			}

			dstFile = new File(dst);
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(dstFile);
			byte[] buff = new byte[1024 * 100];
			int n;
			while ((n = in.read(buff)) > 0) {
			    // The buffer is written straight afterwards, so the transform must work in place
			    // on the first n bytes and leave exactly n bytes to write.
			    NeteaseMusicUtils.transformBuffer(buff, n);
				out.write(buff, 0, n);
			}
			
			out.flush();
			// Compares on-disk sizes after flushing. A mismatch becomes an IOException, so the
			// catch deletes the partial destination and false is returned.
			if (srcFile.length() != dstFile.length()) {
				throw new IOException("Failed to copy full contents from '"
                        + src + "' to '" + dst + "'");
			}
			success = true;
		} catch (IOException e) {
			e.printStackTrace();
			if (dstFile != null) {
				dstFile.delete();
			}
		} finally {
			StreamUtils.closeQuietly(in);
			StreamUtils.closeQuietly(out);
		}

		return success;
	}
	
	public static boolean copyFile(String src, String dst, boolean override) {
        // A folder (the raw lyrics in the lyric folder, the image cache in the cache folder) is
        // copied with all that it holds.
        String[] names = new File(src).isDirectory() ? new File(src).list() : null;
        // An empty folder still creates the destination folder and returns true. The first failing
        // entry stops the walk and returns false, and entries already copied stay in place.
        if (names != null) {
            if (!new File(dst).isDirectory() && !new File(dst).mkdirs()) {
                return false;
            }
            for (String name : names) {
                if (!copyFile(src + File.separator + name, dst + File.separator + name, override)) {
                    return false;
                }
            }
            return true;
        }
        FileInputStream in = null;
        FileOutputStream out = null;
        File dstFile = null;
        boolean success = false;

        try {
            File srcFile = new File(src);
            if (!override && srcFile.length() == 0) {
                return false;
            }

            dstFile = new File(dst);
            in = new FileInputStream(srcFile);
            out = new FileOutputStream(dstFile);
            byte[] buff = new byte[1024 * 100];
            int n;
            while ((n = in.read(buff)) > 0) {
                out.write(buff, 0, n);
            }
            
            out.flush();
            if (srcFile.length() != dstFile.length()) {
                throw new IOException("Failed to copy full contents from '"
                        + src + "' to '" + dst + "'");
            }
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            if (dstFile != null) {
                dstFile.delete();
            }
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
        }

        return success;
    }
	
	/**
	 * A blank path or any IOException, including a missing file, gives null. readStream closes the
	 * stream it is given.
	 */
	public static String readFileText(String path) {
	    String result = null;
	    if (!StringUtils.isBlank(path)) {
			try {
				result = readStream(new FileInputStream(path));
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
		return result;
	}
	
	/**读一段InputStream**/
	public static String readStream(InputStream in) {
		String result = null;
		BufferedInputStream bin = null;
		
		try {
			bin = new BufferedInputStream(in, 8000);
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			int readCount = 0;
			byte[] buffer2 = new byte[8000];
			while ( (readCount = bin.read(buffer2)) != -1 ) {
				// The collected bytes are decoded once with the platform default charset.
				buffer.write(buffer2, 0, readCount);
			}
			result = buffer.toString();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeQuietly(bin);
		}
		
		return result;
	}
	
	public static String readInternalFile(Context cnt, String path) {
		String result = null;
		try {
			// openFileInput looks the name up in the app's private files folder. If the file is
			// absent it throws FileNotFoundException, which is caught here as an IOException.
			result = readStream(cnt.openFileInput(path));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean writeInternalFile(Context cnt, String path, String content) {
	    OutputStream out = null;
	    boolean result = false;
		try {
			// MODE_PRIVATE replaces any earlier content instead of appending to it.
			out = cnt.openFileOutput(path, Context.MODE_PRIVATE);
			out.write(content.getBytes());
		    result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			StreamUtils.closeQuietly(out);
		}
		return result;
	}
	
	public static boolean writeFile(String path, String content) {
		return writeFileBytes(path, content.getBytes());
	}
	
	public static boolean writeFileBytes(String path, byte[] content) {
		boolean result = false;
		BufferedOutputStream ostream = null;
		
		// A blank path or null content returns false without touching the file. Otherwise the file
		// is created or truncated.
		if (!StringUtils.isBlank(path) && content != null) {
			try {
				File file = new File(path);
				ostream = new BufferedOutputStream(new FileOutputStream(file));
				ostream.write(content);
				ostream.flush();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			} finally {
				StreamUtils.closeQuietly(ostream);
			}
		}
		
		return result;
	}
	
	public static boolean isFileNonEmpty(File file) {
		// A missing file also reports length 0, so it counts as empty, like null.
		return (file == null || file.length() <= 0) ? false : true;
	}
	
	public static String getFileExtension(File file) {
		return getExtension(file.getAbsolutePath());
	}
	
	/**
	 * Calls getFileExtension(File), which calls the String overload, so the two File overloads do
	 * not call each other in a loop.
	 */
	public static String getExtension(File file) {
		return getFileExtension(file);
	}

	public static boolean isFileExists(File file) {
		return file != null && file.exists();
	}

	public static boolean isFileExists(String path) {
		return path != null && new File(path).exists();
	}

	public static String getExtension(String path) {
		// Takes the text after the last dot and lowercases it: "Song.MP3" gives "mp3", "a.tar.gz"
		// gives "gz", and a name with no dot gives an empty string.
		int dot = path.lastIndexOf(".");
		return (dot >= 0) ? path.substring(dot + 1).toLowerCase() : "";
	}

	public static String getFileName(String pathandname){
		// With no separator, lastIndexOf returns -1, so the whole string is returned;
		// "/sdcard/a.mp3" gives "a.mp3".
		return StringUtils.isBlank(pathandname)?"":pathandname.substring(pathandname.lastIndexOf(File.separator)+1);
	}

	/**
	 * Null, empty or dot-less names give null rather than the name itself; "a.b.c" gives "a.b" and
	 * ".lrc" gives an empty string.
	 */
	public static String removeExtension(String fileName) {
		String result = null;
		if (fileName != null) {
			try {
				if (fileName.length() > 0) {
					int suffixIdex = fileName.lastIndexOf('.');
					if (suffixIdex > -1 && suffixIdex < fileName.length()) {
						result = fileName.substring(0, suffixIdex);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	

	public static boolean isEmpty(String path) {
		return StringUtils.isEmpty(path);
	}

	public static boolean isWritable(String dir) {
		return isDirectoryWritable(dir);
	}
}
