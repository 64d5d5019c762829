/*
 * Stand-in for the image library's ImageUtil, which no reachable registry serves: only getPath(),
 * the folder that saved pictures go to, a sub-folder of the device's public Pictures folder.
 */
package org.wysaid.myUtils;

import android.os.Environment;

import java.io.File;

public class ImageUtil {

    public static String getPath() {
        return new File(Environment.getExternalStorageDirectory(),
                Environment.DIRECTORY_PICTURES + File.separator + "PhotoEditor").getPath();
    }
}
