// Stand-in for SafeDK's CreativeInfoManager (the SafeDK ad-monitoring SDK), which watches the
// file streams an SDK opens. This stand-in monitors nothing and hands the stream back.
package com.safedk.android.analytics.brandsafety.creatives;

import java.io.FileOutputStream;

public class CreativeInfoManager {
    public static FileOutputStream a(String sdkPackage, String path, FileOutputStream stream) {
        return stream;
    }
}
