/*
 * Shows a dialog with a title, a message and sure and cancel buttons, plus either a VIP head or a
 * native ad. Text setters return the dialog, so calls can be chained. Both buttons call the
 * listener and then dismiss the dialog, and the back key reaches onCancel through the dialog's
 * cancel listener.
 */
package cc.dorledex.major.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.facebook.ads.NativeAdView;

import cc.dorledex.major.R;
import in.ads.AdsConst;
import in.ads.NativeAds;
import in.ads.View.InNativeAdView;

/**
 * 新用户礼包弹窗
 * A title, a message and two buttons, in one of two styles: the VIP style with its VIP head, or
 * the ad style that shows a loaded native ad under the message. Each button, like the back key
 * (as cancel), reports to the listener and closes the dialog.
 */
public class InVpnDialog extends Dialog implements View.OnClickListener {

    /**
     * The VIP head and the ad container are the two style parts; the ad style hides the head.
     */
    private View vipHead;
    private ViewGroup adContainer;
    private TextView titleView;
    private TextView contentView;
    private TextView sureButton;
    private TextView cancelButton;
    private onBtnClickListener btnClickListener;

    public InVpnDialog(Context context) {
        super(context);
        // The title feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_invpn);
        vipHead = findViewById(R.id.id_invpn_dlg_vip_head);
        adContainer = findViewById(R.id.id_invpn_dlg_ad);
        titleView = findViewById(R.id.id_invpn_dlg_title);
        contentView = findViewById(R.id.id_invpn_dlg_content);
        sureButton = findViewById(R.id.id_invpn_dlg_sure);
        cancelButton = findViewById(R.id.id_invpn_dlg_cancel);
        sureButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        // Runs on the back key or cancel() but not on dismiss(), so the buttons' own dismiss does
        // not report a second cancel.
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (btnClickListener != null) {
                    btnClickListener.onCancel();
                }
            }
        });
    }

    public void setVipStyleDialog(boolean vipStyle) {
        // Only toggles the head; an ad already shown stays.
        vipHead.setVisibility(vipStyle ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the loaded ad of the platform named by source ("google" or "facebook") in the
     * dialog; any other source leaves the dialog without an ad.
     */
    public void setADDialogStyle(String source, NativeAds nativeAds) {
        View adView = null;
        // Compared with the enum's toString, so source must match exactly, case included.
        if (AdsConst.AdsPlatform.google.toString().equals(source)) {
            adView = InNativeAdView.renderGoogleNative(getContext(), nativeAds);
        } else if (AdsConst.AdsPlatform.facebook.toString().equals(source)) {
            adView = InNativeAdView.renderFbNative(getContext(), nativeAds, NativeAdView.Type.HEIGHT_300);
        }
        if (adView != null) {
            vipHead.setVisibility(View.GONE);
            // Old ad views are removed first, so calling this again shows only the newest ad.
            adContainer.removeAllViews();
            adContainer.addView(adView);
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    public InVpnDialog setTitleText(String text) {
        titleView.setText(text);
        return this;
    }

    public InVpnDialog setContentText(String text) {
        contentView.setText(text);
        return this;
    }

    public InVpnDialog setSureBtnText(String text) {
        sureButton.setText(text);
        return this;
    }

    public InVpnDialog setCancelBtnText(String text) {
        cancelButton.setText(text);
        return this;
    }

    /**
     * With no listener the buttons still close the dialog.
     */
    public InVpnDialog setBtnClickListener(onBtnClickListener listener) {
        this.btnClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        if (btnClickListener != null) {
            // Any other clicked view, which here can only be the cancel button, counts as cancel.
            if (v.getId() == R.id.id_invpn_dlg_sure) {
                btnClickListener.onSure();
            } else {
                btnClickListener.onCancel();
            }
        }
        // Runs after the listener, so the listener acts while the dialog is still showing.
        dismiss();
    }

    public interface onBtnClickListener {
        void onSure();

        void onCancel();
    }
}
