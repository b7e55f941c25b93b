/*
 * Manual test screen whose buttons exercise MainTabDialog. Button a shows the line-prompt variant,
 * whose sure callback dismisses it; button b shows the new-version variant with sample content
 * text; button c does nothing. Each dialog first gets its model from setDialogModel and is then
 * configured through chained setters.
 */
package cc.dorledex.major.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.view.sweetalert.MainTabDialog;

/*
* 为了测试某些功能进行的临时性界面
* */
public class TestFuncActivity extends Activity implements View.OnClickListener {
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_func_test);
        setupButtons();
    }

    private void setupButtons() {
        findViewById(R.id.id_test_a).setOnClickListener(this);
        findViewById(R.id.id_test_b).setOnClickListener(this);
        findViewById(R.id.id_test_c).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_test_a:
                showLinePromptDialog();
                break;

            case R.id.id_test_b:
                showNewVersionDialog();
                break;

            case R.id.id_test_c:
                break;
        }
    }

    private void showLinePromptDialog() {
        //进入提示弹窗
        final MainTabDialog dialog = new MainTabDialog(this);
        dialog.setDialogModel(MainTabDialog.DialogType.LinePrompt)
                .setLinePromptClickListener(new MainTabDialog.OnLinePromptClickListener() {
                    @Override
                    public void onSure() {
                        dialog.dismiss();
                    }
                });
        // show is skipped once the activity is finishing, because a dialog cannot be attached to a
        // closing window.
        if (!isFinishing()) {
            dialog.show();
        }
    }

    private void showNewVersionDialog() {
        MainTabDialog dialog = new MainTabDialog(this);
        dialog.setDialogModel(MainTabDialog.DialogType.NewVersion)
                .setContentText("更新内容")
                .setNewVersionClickListener(new MainTabDialog.OnNewVersionClickListener() {
                    @Override
                    public void onSure() {
                        // The catch keeps a failed start, such as no app handling the view intent,
                        // from crashing the screen; the error is only printed.
                        try {
                            Uri uri = Uri.parse("http:www.baidu.com");
                            Intent it = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(it);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onLater() {
                    }
                    // Ignore stores a fixed marker under ignore_check_update; the sure and later
                    // choices leave that preference unchanged.
                    @Override
                    public void onIgnore() {
                        //记录一个不检查的版本
                        Utils.setStringPreference(getApplicationContext(), "ignore_check_update", "ffe.es");
                    }
                }).show();
    }
}
