package com.telrovan;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Android's part for Retrofit: it picks its platform once per class loader, by the VM's name, and
 * on a device (Dalvik/ART) answers enqueued calls on the main thread, as the chat's callbacks
 * expect. Robolectric's VM has another name, so before the first application of each sandbox is
 * created, Retrofit is made to see the device's.
 */
public final class DalvikPlatform implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        try {
            new retrofit2.Retrofit.Builder();
        } finally {
            System.setProperty("java.vm.name", vm);
        }
    }
}
