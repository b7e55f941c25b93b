/*
 * Shows a failure message with a retry link inside a vertical, centred LinearLayout inflated from
 * view_metro_err. setErrState picks the message and arms retry, and onClick disarms it and
 * notifies the RetryListener, so the two alternate for each failed load.
 */
package cc.dorledex.major.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dorledex.major.R;

/**
 * 加载失败提示页
 * Tells why something could not be loaded and offers a retry. A tap on retry shows the loading
 * text and calls the RetryListener; the owner then hides the view, or calls setErrState again,
 * which offers the retry once more.
 */
public class MetroErrView extends LinearLayout implements View.OnClickListener {

    /** 线路加载失败 */
    private static final int ERR_NO_LINES = 257;

    private TextView msgText;
    private TextView retryText;
    private RetryListener retryListener;

    public MetroErrView(Context context) {
        this(context, null);
    }

    public MetroErrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        View.inflate(context, R.layout.view_metro_err, this);
        msgText = findViewById(R.id.id_tv_err_msg);
        retryText = findViewById(R.id.id_tv_err_retry);
        // The view itself handles the retry tap; msgText gets no listener.
        retryText.setOnClickListener(this);
    }

    /**
     * @param state 257: no lines could be loaded; any other state is shown as a network failure
     */
    public void setErrState(int state) {
        // Only the exact value 257 picks the no-server text; every other code, 0 and negatives
        // included, falls to the bad-network text.
        msgText.setText(state == ERR_NO_LINES ? R.string.home_no_server : R.string.common_bad_net);
        // Restores the retry label in place of the loading text that an earlier tap left.
        retryText.setText(R.string.common_retry);
        retryText.setEnabled(true);
    }

    /**
     * Until a listener is set, a tap does nothing and retry stays enabled with its label
     * unchanged.
     */
    public void setRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void onClick(View v) {
        // Retry stays disabled until the next setErrState, so one failure starts one reload.
        if (retryListener != null && retryText.isEnabled()) {
            retryText.setText(R.string.invpn_loading);
            retryText.setEnabled(false);
            retryListener.onRetry();
        }
    }

    public interface RetryListener {
        void onRetry();
    }
}
