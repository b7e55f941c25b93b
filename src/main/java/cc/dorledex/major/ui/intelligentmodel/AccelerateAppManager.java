/*
 * Keeps one shared in-memory record of which installed apps go through the VPN. It holds three
 * pieces of state: the installed apps found by a scan, the apps the user selected, and icons
 * cached by package name. Callers get the single instance from getInstance, fill the installed
 * list with loadInstalledApps, then read, search or change the selection. Adding or removing a
 * selected app writes the whole selection as JSON to the "accelerate_app_list" preference and
 * reapplies the app filter rule on the VPN controller. The getters return the internal lists
 * themselves, so callers and this class share one state.
 */
package cc.dorledex.major.ui.intelligentmodel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AppScanner;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.AppInfo;

import com.wifiin.inesdk.INEControler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * app管理管理类
 *
 */
public class AccelerateAppManager {

	private static final String TAG = AccelerateAppManager.class.getSimpleName();

	/**
	 * volatile lets the double-checked locking in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile AccelerateAppManager instance = null;

	private AccelerateAppManager() {
	}

	/**
	 * The outer check skips the lock once the instance exists. The inner check, under the lock,
	 * stops two threads that both saw null from each building an instance.
	 */
	public static AccelerateAppManager getInstance() {
		if (instance == null) {
			synchronized (AccelerateAppManager.class) {
				if (instance == null) {
					instance = new AccelerateAppManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 已安装应用列表
	 */
	private List<AppInfo> installedApps = new ArrayList<>();
	/**
	 * 选中的应用列表
	 */
	private List<AppInfo> selectedApps = new ArrayList<>();

	/**
	 * 资源图标缓存
	 */
	private Map<String, Drawable> iconCache = new HashMap<>();

	/**
	 * vpn控制器
	 */
	private INEControler ineControler = InVpnApplication.getInstance()
			.getVpnController();

	/**
	 * 替换图标缓存
	 * 
	 * @param icons
	 */
	public void replaceIconCache(Map<String, Drawable> icons) {
		// Clearing first means icons for packages absent from the new map do not stay cached.
		iconCache.clear();
		if (iconCache != null) {
			iconCache.putAll(icons);
		}
	}

	/**
	 * 获取应用图标
	 * 
	 * @param packageName
	 *            需要获取图标的应用包名
	 * @return 如果能找到，返回图标，反之返回默认图标
	 */
	public Drawable getIcon(Context context, String packageName) {
		// A null context gives null. A null or empty package name, or a name with no cached icon,
		// gives the default logo, loaded again on each call.
		if (context == null) {
			return null;
		} else {
			if (packageName == null || packageName.length() == 0) {
				return ContextCompat.getDrawable(context,R.drawable.pic_default_logo);
			}
			if (iconCache.containsKey(packageName)) {
				return iconCache.get(packageName);
			} else {
				return ContextCompat.getDrawable(context,R.drawable.pic_default_logo);
			}
		}
	}

	/**
	 * 存入图标缓存数据
	 * @param packageName
	 * @param drawable
	 */
	public void putIcon(String packageName, Drawable drawable) {
		// Empty names and null drawables are ignored, so this method never stores a null icon.
		if (packageName != null && packageName.length() > 0 && drawable != null) {
			iconCache.put(packageName,drawable);
		}
	}

	/**
	 * 加载本地已安装的APP
	 *
	 * @return true代表有缓存，false代表无缓存
	 */
	public boolean loadInstalledApps(Context context) {
		// The stored list is replaced only when the scan finds at least one app. A null or empty
		// scan result keeps the previous list and returns false.
		boolean hasCache = false;
		if (context != null) {
			List<AppInfo> list = AppScanner.getInstalledApps(context.getApplicationContext());
			Logger.logError(TAG,"install apps:"+list);
			if (list != null && list.size() > 0) {
				installedApps.clear();
				installedApps.addAll(list);
				hasCache = true;
			}
		}
		return hasCache;
	}

	/**
	 * 获得安装应用列表
	 * @return
	 */
	public List<AppInfo> getInstalledApps() {
		return installedApps;
	}

	/**
	 * 获得选中的应用列表
	 * @return
	 */
	public List<AppInfo> getSelectedApps() {
		return selectedApps;
	}

	/**
	 * 设置选中的应用列表
	 * @param appInfos
	 */
	public void setSelectedApps(List<AppInfo> appInfos) {
		// Copies into the existing list instead of replacing it, so a list already obtained from
		// getSelectedApps shows the new selection.
		this.selectedApps.clear();
		this.selectedApps.addAll(appInfos);
	}

	/**
	 * 是否有选中应用数据
	 * @return
	 */
	public boolean hasSelectedApps() {
		return selectedApps.size() > 0;
	}

	/**
	 * 添加选中的应用
	 * @param appInfo
	 */
	public void addSelectedApp(Context context, AppInfo appInfo) {
		// contains uses AppInfo.equals, so an app already selected is skipped and no preference
		// write or VPN update happens. The selection is saved before the filter rule is reapplied,
		// and both use the updated list.
		if (appInfo!=null && !selectedApps.contains(appInfo)) {
			selectedApps.add(appInfo);
			//保存数据
			Utils.setStringPreference(context, "accelerate_app_list", JsonUtils.toJsonWithoutIdFields(selectedApps));
			//重新设置VPN
			Utils.applyAppFilterRule(context,ineControler,selectedApps);
		}
	}

	/**
	 * 移除选中的应用
	 * @param appInfo
	 */
	public void removeSelectedApp(Context context, AppInfo appInfo) {
		// Only an app that is actually selected is removed. The same save-then-reapply order as in
		// addSelectedApp follows.
		if (appInfo!=null && selectedApps.contains(appInfo)) {
			selectedApps.remove(appInfo);
			//保存数据
			Utils.setStringPreference(context, "accelerate_app_list", JsonUtils.toJsonWithoutIdFields(selectedApps));
			//重新设置VPN
			Utils.applyAppFilterRule(context,ineControler,selectedApps);
		}
	}

	/**
	 * 清除所有的缓存数据
	 */
	public void clearAll() {
		// Empties only the in-memory lists and icons; the saved "accelerate_app_list" preference
		// and the VPN filter rule are left as they are.
		Logger.logError(TAG,"清除缓存数据");
		selectedApps.clear();
		installedApps.clear();
		iconCache.clear();
	}

	/**
	 * Returns installed apps whose name contains the keyword as a case-sensitive substring,
	 * skipping apps with no name. For example, "Map" matches "Maps" but not "maps".
	 */
	public List<AppInfo> searchApps(String keyword) {
		List<AppInfo> matches = new ArrayList<>();
		for(AppInfo appInfo : installedApps) {
			String name = appInfo.getAppName();
			if (name != null && name.contains(keyword)) {
				matches.add(appInfo);
			}
		}
		// Selected results get sort key 1 and the others 0, set on the shared AppInfo objects
		// themselves, so a key from an earlier search does not stay.
		for(AppInfo appInfo : matches) {
			appInfo.setSortKey(selectedApps.contains(appInfo) ? 1 : 0);
		}
		return matches;
	}

}
