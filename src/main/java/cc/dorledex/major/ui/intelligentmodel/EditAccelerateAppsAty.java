/*
 * Screen where the user picks which installed apps are accelerated, with a search box to filter
 * them. onCreate restores the saved selection, shows a progress dialog and scans installed apps
 * and their icons on a worker thread. When the scan ends, loadHandler closes the dialog and
 * showApps builds the sorted list. A tap toggles the app in the shared AccelerateAppManager and
 * only redraws, so rows keep their places until the next search or reload. The adapter reads
 * shownApps for rows and the manager's selection for checkboxes.
 */
package cc.dorledex.major.ui.intelligentmodel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dorledex.major.BaseActivity;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.entity.AppInfo;
import cc.dorledex.major.view.AppMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 编辑加速应用：列出本机应用（已选的在前），搜索，点击添加或移除
 */
public class EditAccelerateAppsAty extends BaseActivity implements View.OnClickListener {

    /**
     * Shared singleton, so a selection made here shows in IntelligentModelMainAty's count on its
     * next onResume.
     */
    private AccelerateAppManager manager = AccelerateAppManager.getInstance();
    /**
     * The list the adapter shows; only showApps rebuilds it, and item click positions index into
     * it.
     */
    private List<AppInfo> shownApps = new ArrayList<>();
    private AppsAdapter appsAdapter;
    private EditText searchEdit;
    private AppMessage progressMessage = new AppMessage();

    /**
     * Built on the main thread, so the worker's message is handled on the UI thread where views
     * may be changed.
     */
    private Handler loadHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            progressMessage.cancelProgress();
            showApps();
            return true;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aty_edit_accelerate_apps);

        ((TextView) findViewById(R.id.actionbar_title)).setText(R.string.intelli_accelerate_apps);
        findViewById(R.id.actionbar_back_btn).setOnClickListener(this);

        ListView listView = findViewById(R.id.id_lv_accelerate_apps);
        listView.setEmptyView(findViewById(R.id.id_tv_accelerate_empty));
        appsAdapter = new AppsAdapter();
        listView.setAdapter(appsAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppInfo app = shownApps.get(position);
                // Toggle: a selected app is removed and any other is added, with the application
                // context passed to the manager.
                if (manager.getSelectedApps().contains(app)) {
                    manager.removeSelectedApp(getApplicationContext(), app);
                } else {
                    manager.addSelectedApp(getApplicationContext(), app);
                }
                // Only redraws the checkboxes; the list is not re-sorted, so the tapped row
                // doesn't jump away.
                appsAdapter.notifyDataSetChanged();
            }
        });

        searchEdit = findViewById(R.id.id_et_search_app);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit filters and sorts again; an empty or blank box shows all installed
                // apps.
                showApps();
            }
        });

        // Restores the saved selection first so the sort and checkboxes reflect it once the list
        // appears.
        IntelligentModelMainAty.loadSelectedApps(getApplicationContext());
        progressMessage.showProgress(this, getString(R.string.common_loading));
        final Context context = getApplicationContext();
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                // 扫描应用并缓存图标
                manager.loadInstalledApps(context);
                PackageManager pm = context.getPackageManager();
                // One icon per package goes into a new map; a package the system no longer knows
                // just gets no entry.
                Map<String, Drawable> icons = new HashMap<>();
                for (AppInfo app : manager.getInstalledApps()) {
                    try {
                        icons.put(app.getPackageName(), pm.getApplicationIcon(app.getPackageName()));
                    } catch (PackageManager.NameNotFoundException e) {
                        // 应用已卸载，使用默认图标
                    }
                }
                // The whole map is handed to the manager in one call, after every icon has been
                // looked up.
                manager.replaceIconCache(icons);
                // Signals the UI thread only after both the scan and the icons are done; the
                // message carries no data.
                loadHandler.sendEmptyMessage(0);
            }
        });
    }

    /**
     * 按搜索词列出应用，已选的排在前面；点击时不重新排序
     */
    private void showApps() {
        String keyword = searchEdit.getText().toString().trim();
        // An empty keyword uses the full installed list, otherwise the manager's search result.
        List<AppInfo> apps = keyword.length() == 0 ? manager.getInstalledApps() : manager.searchApps(keyword);
        shownApps.clear();
        for (AppInfo app : apps) {
            // sortKey 1 marks selected apps for the comparator below; it is recomputed on every
            // call, so it follows the current selection.
            app.setSortKey(manager.getSelectedApps().contains(app) ? 1 : 0);
            shownApps.add(app);
        }
        Collections.sort(shownApps, new Comparator<AppInfo>() {
            @Override
            public int compare(AppInfo a, AppInfo b) {
                if (a.getSortKey() != b.getSortKey()) {
                    // Descending sortKey puts selected apps first: a selected and b not gives 0 -
                    // 1 = -1, so a comes first.
                    return b.getSortKey() - a.getSortKey();
                }
                // Within a group names compare case-insensitively, and String.valueOf turns a null
                // name into "null" instead of throwing.
                return String.valueOf(a.getAppName()).compareToIgnoreCase(String.valueOf(b.getAppName()));
            }
        });
        appsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.actionbar_back_btn) {
            finish();
        }
    }

    private class AppsAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return shownApps.size();
        }

        @Override
        public Object getItem(int position) {
            return shownApps.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is just the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Inflates only when there is no recycled row; the child views are looked up again
                // on every bind.
                convertView = LayoutInflater.from(EditAccelerateAppsAty.this).inflate(R.layout.item_accelerate_app, parent, false);
            }
            // Every bind reloads icon, name and checkbox from the manager's current state, so
            // notifyDataSetChanged after a toggle is enough to update the checkbox.
            AppInfo app = shownApps.get(position);
            ((ImageView) convertView.findViewById(R.id.id_iv_app_icon))
                    .setImageDrawable(manager.getIcon(EditAccelerateAppsAty.this, app.getPackageName()));
            ((TextView) convertView.findViewById(R.id.id_tv_app_name)).setText(app.getAppName());
            ((CheckBox) convertView.findViewById(R.id.id_cb_app_selected)).setChecked(manager.getSelectedApps().contains(app));
            return convertView;
        }
    }
}
