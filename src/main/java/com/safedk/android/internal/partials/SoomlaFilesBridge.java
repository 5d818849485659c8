/*
 * Opens a FileOutputStream for a file after a debug log, then returns whatever
 * CreativeInfoManager.a gives back for the tag "com.soomla", the file's path and that stream.
 */
package com.safedk.android.internal.partials;

import com.safedk.android.analytics.brandsafety.creatives.CreativeInfoManager;
import com.safedk.android.utils.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SoomlaFilesBridge {
    public static FileOutputStream fileOutputStreamCtor(File file) throws FileNotFoundException {
        Logger.d("SoomlaFiles|SafeDK: Partial-Files> Lcom/safedk/android/internal/partials/SoomlaFilesBridge;->fileOutputStreamCtor(Ljava/io/File;)Ljava/io/FileOutputStream;");
        // A FileNotFoundException thrown here goes straight to the caller, so
        // CreativeInfoManager.a is never reached.
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        return CreativeInfoManager.a("com.soomla", file.getPath(), fileOutputStream);
    }
}
