/*
 * Copies the runtime-dex.jar asset into the app's files directory, replacing the stored copy only
 * when the content differs. The asset is streamed to a temp file first and FileMd5.of hashes it.
 * Matching hashes keep the old file and drop the temp; otherwise the old file is deleted and the
 * temp is renamed into place and made executable for all users.
 */
package org.egret.egretnativeandroid;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RuntimeLoader {

    static boolean prepareRuntimeJar(Context context) {
        File cacheDir = new File(context.getFilesDir().getAbsolutePath());
        File tempDest = new File(cacheDir.getAbsolutePath(), "runtime-dex.jar_temp");
        if (tempDest.exists()) {
            tempDest.delete();
        }
        try (InputStream is = context.getAssets().open("runtime-dex.jar");
             FileOutputStream fos = new FileOutputStream(tempDest)) {
            byte[] buffer = new byte[1024];
            int c = is.read(buffer);
            while (c > 0) {
                fos.write(buffer, 0, c);
                c = is.read(buffer);
            }
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
            // Only a failed asset copy returns false; the hash and rename steps report true
            // whatever renameTo returns.
            return false;
        }

        String md5 = FileMd5.of(tempDest);
        File dest = new File(cacheDir.getAbsolutePath(), "runtime-dex.jar");
        if (dest.exists()) {
            String oldMd5 = FileMd5.of(dest);
            if (oldMd5.equals(md5)) {
                tempDest.delete();
                return true;
            } else {
                dest.delete();
            }
        }

        tempDest.renameTo(dest);
        dest.setExecutable(true, false);
        return true;
    }
}
