/*
 * Keeps at most one progress dialog, tied to the context it was built on. A new context replaces
 * the old dialog, while the same context only gets new text; cancelProgress hides the dialog but
 * keeps it for reuse.
 */
package cc.dorledex.major.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import cc.dorledex.major.R;

/**
 * 加载提示框
 * One progress message per owner: showProgress puts it up (or only changes its text when it is
 * already up on the same screen), cancelProgress takes it down. The back key also closes it.
 */
public class AppMessage {

    private Dialog progressDialog;
    private TextView progressText;
    /**
     * Context the current dialog was built on; any other context makes showProgress build a new
     * dialog.
     */
    private Context owner;

    public void showProgress(Context context, String msg) {
        // A finishing screen can no longer show a window.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        // Example: two calls from the same screen reuse one dialog and only change the text; a
        // call from a different screen dismisses the old dialog and builds a new one.
        if (progressDialog == null || owner != context) {
            cancelProgress();
            owner = context;
            progressDialog = new Dialog(context);
            progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progressDialog.setContentView(R.layout.dialog_app_message);
            // Touches outside do not close it; cancelable is left as is, so the back key still
            // can.
            progressDialog.setCanceledOnTouchOutside(false);
            progressText = progressDialog.findViewById(R.id.id_tv_progress_msg);
        }
        progressText.setText(msg);
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    public void cancelProgress() {
        // Does nothing when no dialog exists or it is already hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
