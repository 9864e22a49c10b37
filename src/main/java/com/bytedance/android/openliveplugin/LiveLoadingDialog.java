/*
 * Shows and hides one loading dialog shared through a static field. show builds a transparent,
 * undimmed dialog from a layout for the given activity, or re-shows the stored one when that same
 * activity owns it. dismiss closes it and clears the field.
 */
package com.bytedance.android.openliveplugin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import com.priratra.chengziqipao.s77f00ffc98044e4d950369c58914de2e.R;

public class LiveLoadingDialog {
    public static Dialog loadingDialog;

    /**
     * Returns true only when a showing dialog was closed; the field is cleared either way, so the
     * next show builds a new dialog.
     */
    public static boolean dismiss() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            return true;
        }
        loadingDialog = null;
        return false;
    }

    public static void show(Activity owner) {
        if (owner == null) {
            return;
        }
        // Kept static while its owner shows it; another owner gets a dialog of its own.
        if (loadingDialog == null || loadingDialog.getOwnerActivity() != owner) {
            float density = owner.getResources().getDisplayMetrics().density;
            AlertDialog.Builder builder = new AlertDialog.Builder(owner);
            builder.setCancelable(true);
            View contentView = owner.getLayoutInflater().inflate(R.layout.live_init_progress_dialog, null);
            View cancel = contentView.findViewById(R.id.live_progress_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cancel goes through the SDK's hideLoading rather than closing the dialog
                    // here.
                    LiveOpenPlatform.getSDK().hideLoading(true);
                }
            });
            builder.setView(contentView);
            loadingDialog = builder.create();
            loadingDialog.setOwnerActivity(owner);
            if (loadingDialog.getWindow() == null) {
                // The dialog stays stored unshown; a later show from the same owner reaches the
                // else branch.
                return;
            }
            loadingDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            loadingDialog.getWindow().setDimAmount(0);
            loadingDialog.show();
            // Sized after show to 92 by 80 dp, e.g. density 2.0 gives 184 by 160 pixels.
            loadingDialog.getWindow().setLayout(Math.round(92 * density), Math.round(80 * density));
        } else if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }
}
