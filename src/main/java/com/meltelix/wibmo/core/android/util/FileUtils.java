/*
 * Reports whether a path names an existing file holding at least one byte.
 */
package com.meltelix.wibmo.core.android.util;

import java.io.File;

public final class FileUtils {
  public static boolean isNonEmptyFile(String filePath) {
    File f = new File(filePath);
    return f.exists() && f.length() > 0;
  }
}
