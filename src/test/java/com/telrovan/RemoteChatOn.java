package com.telrovan;

import com.meltelix.wibmo.core.android.RemoteConfigFlags;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The remote config's answer for a test: the chat is on (its default, res/xml/remote_config_defaults,
 * is off, and no config server is here). Read by MyApplication's start and the dashboard.
 */
@Implements(RemoteConfigFlags.class)
public class RemoteChatOn {
    @Implementation
    public static boolean isKiaskEnabled() {
        return true;
    }
}
