/*
 * Returns the absolute path of a fixed subdirectory of the app's files directory, using
 * ClientMetadata's context; the directory is not created here.
 */
package com.velrilio.sdk.utils;

import com.czhj.sdk.common.ClientMetadata;

import java.io.File;

/**
 * SDK文件目录（应用files目录下，无结尾斜杠）
 */
public class StorageDirProvider {

    private static final String DIR_NAME = "windmill";

    public static String getStorageDir() {
        File dir = new File(ClientMetadata.getInstance().getContext().getFilesDir(), DIR_NAME);
        return dir.getAbsolutePath();
    }
}
