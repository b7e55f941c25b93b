/*
 * Describes one installed app by name, package and sort key. Identity is the package name alone,
 * so entries with the same package count as one in sets and in contains checks.
 */
package cc.dorledex.major.entity;

/**
 * 本机已安装的应用，智能模式下选择要加速的应用
 * 同一包名即为同一应用
 */
public class AppInfo {

    private String appName;

    private String packageName;

    // 排序：选中的应用为1
    private int sortKey;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getSortKey() {
        return sortKey;
    }

    public void setSortKey(int sortKey) {
        this.sortKey = sortKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppInfo)) {
            return false;
        }
        AppInfo appInfo = (AppInfo) o;
        // appName and sortKey are ignored, so an entry with sortKey 1 equals one with 0 for the
        // same package; two null package names are equal.
        return packageName == null ? appInfo.packageName == null : packageName.equals(appInfo.packageName);
    }

    @Override
    public int hashCode() {
        // Consistent with equals: a null package hashes to 0.
        return packageName == null ? 0 : packageName.hashCode();
    }
}
