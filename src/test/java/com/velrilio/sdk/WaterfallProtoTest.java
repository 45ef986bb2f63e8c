package com.velrilio.sdk;

import android.content.res.AssetManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class WaterfallProtoTest {
    @Test
    public void proto() throws Exception {
        System.err.println("APP LIST: " + Arrays.toString(RuntimeEnvironment.getApplication().getAssets().list("velrilio_strategy")));
        System.err.println("APP LIST root: " + Arrays.toString(RuntimeEnvironment.getApplication().getAssets().list("")));
        File zip = File.createTempFile("assets", ".apk");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("assets/velrilio_strategy/x.pb"));
            out.write(new byte[]{1, 2, 3});
            out.closeEntry();
        }
        AssetManager am = new AssetManager();
        System.err.println("ADD: " + am.addAssetPath(zip.getPath()));
        System.err.println("LIST: " + Arrays.toString(am.list("velrilio_strategy")));
        System.err.println("OPEN: " + am.open("velrilio_strategy/x.pb").available());
        File dir = new File("/tmp/wfproto/assets/velrilio_strategy"); dir.mkdirs();
        new FileOutputStream(new File(dir, "y.pb")).close();
        AssetManager am2 = new AssetManager();
        System.err.println("ADD dir: " + am2.addAssetPath("/tmp/wfproto"));
        System.err.println("LIST dir: " + Arrays.toString(am2.list("velrilio_strategy")));
    }
}
