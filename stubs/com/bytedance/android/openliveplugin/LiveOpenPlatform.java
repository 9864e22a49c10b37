/*
 * Stand-in for the live-streaming SDK, which is outside code: only the calls that the app's
 * LiveLoadingDialog makes. hideLoading dismisses the loading dialog.
 */
package com.bytedance.android.openliveplugin;

public final class LiveOpenPlatform {
    private static final LiveOpenPlatform SDK = new LiveOpenPlatform();

    private LiveOpenPlatform() {
    }

    public static LiveOpenPlatform getSDK() {
        return SDK;
    }

    public void hideLoading(boolean cancelled) {
        LiveLoadingDialog.dismiss();
    }
}
