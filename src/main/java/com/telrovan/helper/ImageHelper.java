/*
 * Lazily created, process-wide holder of a mutable map from string keys to UserData; the static
 * field is public and can also be assigned directly.
 */
package com.telrovan.helper;

import com.telrovan.models.UserData;

import java.util.HashMap;
import java.util.Map;

public class ImageHelper {
    public static ImageHelper mImageHelper;
    public Map<String, UserData> mUserMap = new HashMap<>();

    public static ImageHelper getInstance() {
        if (mImageHelper == null) {
            mImageHelper = new ImageHelper();
        }
        return mImageHelper;
    }
}
