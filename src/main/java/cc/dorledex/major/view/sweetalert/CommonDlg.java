/*
 * Builds a no-title dialog from dialog_common whose setters return the dialog, so they can be
 * chained before show. Texts come only from the setters: the message row hides for an empty
 * message, and the cancel button appears with its first text. Button clicks are routed through
 * onClick by view id.
 */
package cc.dorledex.major.view.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cc.dorledex.major.R;

/**
 * 通用提示框
 * A title, an optional message and one or two buttons. The cancel button shows only once
 * setCancelText gives it a text. Confirm hands over to the OnSureClickListener, which decides
 * when the dialog goes; with no listener confirm just closes it. Cancel always closes it.
 */
public class CommonDlg extends Dialog implements View.OnClickListener {

    private View rootView;
    private TextView titleView;
    private TextView contentView;
    private TextView confirmButton;
    private TextView cancelButton;
    private OnSureClickListener sureClickListener;
    private OnCancelClickListener cancelClickListener;

    public CommonDlg(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_common);
        rootView = findViewById(R.id.id_dlg_root);
        titleView = findViewById(R.id.id_dlg_title);
        contentView = findViewById(R.id.id_dlg_content);
        confirmButton = findViewById(R.id.id_dlg_confirm);
        cancelButton = findViewById(R.id.id_dlg_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    public CommonDlg setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public CommonDlg setContentText(String text) {
        contentView.setText(text);
        // Null or empty text hides the message row, so the title sits alone.
        contentView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
        return this;
    }

    public CommonDlg setConfirmText(String text) {
        confirmButton.setText(text);
        return this;
    }

    public CommonDlg setCancelText(String text) {
        cancelButton.setText(text);
        // Showing the button is tied to setting its text; nothing hides it again.
        cancelButton.setVisibility(View.VISIBLE);
        return this;
    }

    public CommonDlg setSureClickListener(OnSureClickListener listener) {
        this.sureClickListener = listener;
        return this;
    }

    public CommonDlg setCancelClickListener(OnCancelClickListener listener) {
        this.cancelClickListener = listener;
        return this;
    }

    /**
     * Fades the dialog out, then dismisses it.
     */
    public void dismissWithAnimation() {
        // Animates rootView rather than the window: alpha to 0 and scale to 90% over 200 ms.
        rootView.animate().alpha(0f).scaleX(0.9f).scaleY(0.9f).setDuration(200)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog may already be gone when the animation ends, so dismiss runs
                        // only while it still shows.
                        if (isShowing()) {
                            dismiss();
                        }
                    }
                }).start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_dlg_confirm) {
            if (sureClickListener != null) {
                // The listener gets the current message text and must close the dialog itself, for
                // example with dismissWithAnimation.
                sureClickListener.onSure(contentView.getText().toString());
            } else {
                dismiss();
            }
        } else if (v.getId() == R.id.id_dlg_cancel) {
            if (cancelClickListener != null) {
                // The cancel listener runs before dismiss, so it sees the dialog still open.
                cancelClickListener.onCancel();
            }
            dismiss();
        }
    }

    /**
     * @see #setSureClickListener; receives the dialog's message text
     */
    public interface OnSureClickListener {
        void onSure(String content);
    }

    public interface OnCancelClickListener {
        void onCancel();
    }
}
