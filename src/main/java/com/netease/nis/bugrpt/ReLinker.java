package com.netease.nis.bugrpt;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Loads a native library, and when the system loader can't find it (an install that didn't unpack
 * it), copies lib/&lt;abi&gt;/lib&lt;name&gt;.so out of the apk into the app's own folder and
 * loads that copy.
 */
public final class ReLinker {

    public static void loadLibrary(Context context, String name) {
        try {
            System.loadLibrary(name);
            return;
        } catch (UnsatisfiedLinkError e) {
            // falls back to the copy from the apk
        }
        String fileName = System.mapLibraryName(name);
        File dir = context.getDir("bugrpt_lib", Context.MODE_PRIVATE);
        File lib = new File(dir, fileName);
        if (!extract(context, fileName, lib)) {
            throw new UnsatisfiedLinkError("no " + fileName + " in the apk");
        }
        System.load(lib.getAbsolutePath());
    }

    @SuppressWarnings("deprecation")
    private static boolean extract(Context context, String fileName, File target) {
        String[] abis = Build.VERSION.SDK_INT >= 21 ? Build.SUPPORTED_ABIS : new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        ZipFile apk = null;
        try {
            apk = new ZipFile(context.getApplicationInfo().sourceDir);
            for (String abi : abis) {
                ZipEntry entry = abi != null ? apk.getEntry("lib/" + abi + "/" + fileName) : null;
                if (entry == null) {
                    continue;
                }
                // A whole copy made after the apk was installed is loaded as it is: another process
                // may have it loaded, and rewriting it in place would pull it from under that process.
                if (target.length() == entry.getSize() && target.lastModified() >= new File(apk.getName()).lastModified()) {
                    return true;
                }
                InputStream in = apk.getInputStream(entry);
                FileOutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
                target.setReadable(true, false);
                target.setExecutable(true, false);
                return true;
            }
        } catch (Exception e) {
            target.delete();
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (Exception ignored) {
                }
            }
        }
        return false;
    }
}
