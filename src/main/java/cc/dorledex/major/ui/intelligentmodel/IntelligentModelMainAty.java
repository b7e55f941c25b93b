/*
 * Smart mode screen: a switch for smart routing, the count of accelerated apps and the rule lines
 * in effect for the selected line. onResume reads the switch state and app count again each time,
 * so changes made in EditAccelerateAppsAty show on return. Toggling the switch saves the
 * preference and reloads the rules. loadSelectedApps is shared with EditAccelerateAppsAty and
 * fills the AccelerateAppManager singleton from saved preferences only when it is empty.
 */
package cc.dorledex.major.ui.intelligentmodel;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.adapter.IntelliMyRuleAdapter;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.AppInfo;
import cc.dorledex.major.entity.VpnLine;
import cc.dorledex.major.iniResolve.IneRule;
import cc.dorledex.major.iniResolve.IniUtil;
import cc.dorledex.major.iniResolve.Leaf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 智能模式：开关智能分流（仅国内线路可用，海外线路会被重置为关闭），
 * 进入加速应用编辑，查看所选线路当前生效的规则
 */
public class IntelligentModelMainAty extends BaseActivity implements View.OnClickListener {

    private SwitchCompat smartSwitch;
    private TextView accelerateCountView;
    /**
     * Each row is a map with a single "address" key holding one rule line, the shape
     * IntelliMyRuleAdapter is given.
     */
    private List<Map<String, String>> rules = new ArrayList<>();
    private IntelliMyRuleAdapter ruleAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_intelligent_model_main);

        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.intelli_title);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);
        findViewById(R.id.id_rl_accelerate_apps).setOnClickListener(this);
        accelerateCountView = findViewById(R.id.id_tv_accelerate_count);
        smartSwitch = findViewById(R.id.id_switch_intelli);

        ruleAdapter = new IntelliMyRuleAdapter(this, rules);
        ((ListView) findViewById(R.id.id_lv_intelli_rules)).setAdapter(ruleAdapter);

        // Loads the saved selection before onResume reads its size for the count.
        loadSelectedApps(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 海外线路不支持智能模式
        VpnLine line = Utils.getSelectedLine(getApplicationContext());
        // The listener is removed before setChecked, so restoring the stored state doesn't trigger
        // a save and reload.
        smartSwitch.setOnCheckedChangeListener(null);
        smartSwitch.setChecked(AccountUtil.isSmartModelSwitchOn(getApplicationContext()));
        // Disabled only when a line is selected and its abroad value is 1; with no selected line
        // the switch stays enabled.
        smartSwitch.setEnabled(line == null || line.getAbroad() != 1);
        smartSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the new state, then reloads the rules so the list follows the setting.
                Utils.setBooleanPreference(getApplicationContext(), Constants.smartModelsSwitchKey, isChecked);
                showRules();
            }
        });
        accelerateCountView.setText(String.valueOf(AccelerateAppManager.getInstance().getSelectedApps().size()));
        showRules();
    }

    /**
     * 所选线路在当前模式下的规则文件，每条规则一行
     */
    private void showRules() {
        rules.clear();
        // Parses the rule text for the current line and VPN controller; a null parse result or a
        // missing rule section leaves the list empty.
        IneRule rule = IniUtil.parse(Utils.getVpnRule(getApplicationContext(),
                InVpnApplication.getInstance().getVpnController()));
        Leaf leaf = rule == null ? null : rule.getLeaf(IneRule.SECTION_RULE);
        if (leaf != null) {
            // Copies leaf.rules so appending finalRule doesn't change the parsed leaf; rules [a,
            // b] with final rule f show as a, b, f.
            List<String> lines = new ArrayList<>(leaf.rules);
            if (leaf.finalRule != null) {
                lines.add(leaf.finalRule);
            }
            for (String address : lines) {
                Map<String, String> item = new HashMap<>();
                item.put("address", address);
                rules.add(item);
            }
        }
        // Runs even when nothing was parsed, so stale rows are cleared from the screen.
        ruleAdapter.notifyDataSetChanged();
    }

    /**
     * 加速应用只保存在配置中，内存中没有时从配置读取
     */
    static void loadSelectedApps(Context context) {
        AccelerateAppManager manager = AccelerateAppManager.getInstance();
        // Loads only when the manager holds no selection, so an in-memory selection is never
        // overwritten by the saved copy.
        if (!manager.hasSelectedApps()) {
            // Falls back to an empty string when nothing is saved; a null result from jsonToList
            // leaves the manager unchanged.
            List<AppInfo> saved = JsonUtils.jsonToList(Utils.getStringPreference(context, Constants.accelerateAppListKey, ""), AppInfo[].class);
            if (saved != null) {
                manager.setSelectedApps(saved);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionbar_back_btn:
                finish();
                break;
            case R.id.id_rl_accelerate_apps:
                startActivity(new Intent(this, EditAccelerateAppsAty.class));
                break;
        }
    }
}
