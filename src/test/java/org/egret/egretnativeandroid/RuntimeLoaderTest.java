/*
 * Checks under Robolectric that RuntimeLoader.prepareRuntimeJar puts runtime-dex.jar in the files
 * directory, leaves an unchanged copy untouched, and restores one whose bytes were changed.
 */
package org.egret.egretnativeandroid;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RuntimeLoaderTest {

    @Test
    public void keepsAnUnchangedRuntimeAndReplacesAChangedOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File runtime = new File(context.getFilesDir(), "runtime-dex.jar");
        assertTrue(RuntimeLoader.prepareRuntimeJar(context));
        byte[] asset = Files.readAllBytes(runtime.toPath());
        // A set modification time reveals any rewrite: the second call finds the jar unchanged and
        // must keep it.
        assertTrue(runtime.setLastModified(1000000L));

        assertTrue(RuntimeLoader.prepareRuntimeJar(context));
        assertEquals(1000000L, runtime.lastModified());
        assertFalse(new File(context.getFilesDir(), "runtime-dex.jar_temp").exists());

        // Three bytes make the jar differ from the asset, so the third call must bring the asset's
        // bytes back.
        Files.write(runtime.toPath(), new byte[] {1, 2, 3});
        assertTrue(RuntimeLoader.prepareRuntimeJar(context));
        assertArrayEquals(asset, Files.readAllBytes(runtime.toPath()));
    }
}
