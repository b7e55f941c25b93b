/*
 * Builds one no-title dialog from dialog_main_tab and switches its texts and its set of buttons by
 * DialogType in setDialogModel. Each model has its own listener field. onClick reads the stored
 * type to pick the listener and the method, so setDialogModel has to run before the dialog is
 * shown. Setters return the dialog for chaining.
 */
package cc.dorledex.major.view.sweetalert;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cc.dorledex.major.R;

/**
 * 首页弹窗
 * One dialog with four models: the line prompt before the first connect, the optional update,
 * the rating request and the VIP offer. Each button reports to the listener of its model and
 * then closes the dialog.
 */
public class MainTabDialog extends Dialog implements View.OnClickListener {

    /**
     * Selects which texts, buttons and listener setDialogModel and onClick use.
     */
    public enum DialogType {
        LinePrompt, NewVersion, Score, VIP
    }

    /**
     * Null until setDialogModel is called; a null type makes onClick use the rating and VIP
     * listener.
     */
    private DialogType dialogType;
    private TextView titleView;
    private TextView contentView;
    private TextView sureButton;
    private TextView laterButton;
    private TextView ignoreButton;
    private OnLinePromptClickListener linePromptClickListener;
    private OnNewVersionClickListener newVersionClickListener;
    private OnScoreAndPrivilegeClickListener scoreAndPrivilegeClickListener;

    public MainTabDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_main_tab);
        titleView = findViewById(R.id.id_tab_dlg_title);
        contentView = findViewById(R.id.id_tab_dlg_content);
        sureButton = findViewById(R.id.id_tab_dlg_sure);
        laterButton = findViewById(R.id.id_tab_dlg_later);
        ignoreButton = findViewById(R.id.id_tab_dlg_ignore);
        sureButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        ignoreButton.setOnClickListener(this);
    }

    /**
     * Sets the texts and buttons of the model: the line prompt has one button, the update three
     * (update, later, ignore this version), rating and VIP two (sure, later).
     */
    public MainTabDialog setDialogModel(DialogType type) {
        this.dialogType = type;
        // Visibility is set for every model, so reusing the dialog with another type leaves no
        // stale buttons.
        laterButton.setVisibility(type == DialogType.LinePrompt ? View.GONE : View.VISIBLE);
        ignoreButton.setVisibility(type == DialogType.NewVersion ? View.VISIBLE : View.GONE);
        switch (type) {
            case LinePrompt:
                titleView.setText(R.string.tab_dlg_line_title);
                contentView.setText(R.string.tab_dlg_line_content);
                sureButton.setText(R.string.tab_dlg_line_sure);
                break;
            case NewVersion:
                titleView.setText(R.string.tab_dlg_update_title);
                // The update model has no fixed message: clearing it drops text from an earlier
                // model, and its text comes only from a setContentText call made after this one.
                contentView.setText("");
                sureButton.setText(R.string.tab_dlg_update_sure);
                break;
            case Score:
                titleView.setText(R.string.tab_dlg_score_title);
                contentView.setText(R.string.tab_dlg_score_content);
                sureButton.setText(R.string.tab_dlg_score_sure);
                break;
            case VIP:
                titleView.setText(R.string.tab_dlg_vip_title);
                contentView.setText(R.string.tab_dlg_vip_content);
                sureButton.setText(R.string.tab_dlg_vip_sure);
                break;
        }
        return this;
    }

    /**
     * Call after setDialogModel, because every model overwrites the message there.
     */
    public MainTabDialog setContentText(String text) {
        contentView.setText(text);
        return this;
    }

    public MainTabDialog setLinePromptClickListener(OnLinePromptClickListener listener) {
        this.linePromptClickListener = listener;
        return this;
    }

    public MainTabDialog setNewVersionClickListener(OnNewVersionClickListener listener) {
        this.newVersionClickListener = listener;
        return this;
    }

    public MainTabDialog setScoreAndPrivilegeClickListener(OnScoreAndPrivilegeClickListener listener) {
        this.scoreAndPrivilegeClickListener = listener;
        return this;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the sure button is visible for the line prompt, so any click counts as sure.
        if (dialogType == DialogType.LinePrompt) {
            if (linePromptClickListener != null) {
                linePromptClickListener.onSure();
            }
        } else if (dialogType == DialogType.NewVersion) {
            if (newVersionClickListener != null) {
                // With no update listener set, all three buttons only close the dialog.
                if (id == R.id.id_tab_dlg_sure) {
                    newVersionClickListener.onSure();
                } else if (id == R.id.id_tab_dlg_later) {
                    newVersionClickListener.onLater();
                } else {
                    newVersionClickListener.onIgnore();
                }
            }
        } else if (scoreAndPrivilegeClickListener != null) {
            if (id == R.id.id_tab_dlg_sure) {
                scoreAndPrivilegeClickListener.onSure();
            } else {
                scoreAndPrivilegeClickListener.onCancel();
            }
        }
        // A listener may already have dismissed the dialog, so dismiss runs only while it still
        // shows.
        if (isShowing()) {
            dismiss();
        }
    }

    public interface OnLinePromptClickListener {
        void onSure();
    }

    public interface OnNewVersionClickListener {
        void onSure();

        void onLater();

        /** 忽略此版本 */
        void onIgnore();
    }

    /** Shared by the rating and the VIP models. */
    public interface OnScoreAndPrivilegeClickListener {
        void onSure();

        void onCancel();
    }
}
