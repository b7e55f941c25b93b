/*
 * Holds the app's VPN line lists in one shared instance, split into a domestic list (abroad 0) and
 * an overseas list (abroad 1), each with its groups. Lines come from the server through
 * refreshLines or fetchLinesFromServer, which keep the Android lines, rebuild the lists with
 * applyLines and store them as JSON preferences; loadCachedLines fills empty lists back from those
 * preferences. Speed tests ping each line through ThreadUtil.execute and report progress to
 * Handlers registered under a tab key, while selectBestLines pings a filtered overseas list and
 * reports the first success through LineTestCallback. Once lines are loaded, fetchRuleFiles
 * collects each line's rule URLs, passes them to DbUtils and downloads the URLs it returns.
 * Counters written by worker threads are updated under a lock on the class object.
 */
package cc.dorledex.major.ui.vpnline;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cc.dorledex.major.InVpnApplication;
import cc.dorledex.major.common.ServerApi;
import cc.dorledex.major.common.http.HttpClient;
import cc.dorledex.major.common.util.AccountUtil;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.Constants;
import cc.dorledex.major.common.util.DeviceUtil;
import cc.dorledex.major.common.util.JsonUtils;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.ServicePath;
import cc.dorledex.major.common.util.ThreadUtil;
import cc.dorledex.major.common.util.TimeUtils;
import cc.dorledex.major.common.util.UserSession;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.db.DbUtils;
import cc.dorledex.major.entity.GroupLine;
import cc.dorledex.major.entity.RepMsg;
import cc.dorledex.major.entity.ServiceData;
import cc.dorledex.major.entity.VpnLine;

import com.net.test.TestSDK;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 线路、速度测试管理
 */
public class VpnLineManager {
    /**
     * Tag for the per-ping delay log and the rule-URL log lines.
     */
    private static final String logTag = VpnLineManager.class.getSimpleName();

    public static final String tabChina = "TabChina";
    public static final String tabOther = "TabOther";
    public static final String tabUser = "TabUser";

    /**
     * Key for the overseas tab: testLineSpeed counts results against otherLines only for this tab
     * or "fragmentA", compared ignoring case.
     */
    public static final String fragmentBTag = "fragmentB";

    /**
     * Created eagerly when the class loads, so getInstance never returns null and every caller
     * shares the same lists, flags and handlers.
     */
    private static VpnLineManager instance = new VpnLineManager();
    /**
     * Set to true only while fetchRuleFiles gathers URLs and checks them with DbUtils. It returns
     * to false before any download it starts has finished.
     */
    private boolean rulesLoading = false;

    /**
     * Set by applyLines, or by loadCachedLines when either list holds at least one line.
     */
    private boolean linesAvailable = false;
    private boolean overseasAvailable = false;

    public static VpnLineManager getInstance() {
        return instance;
    }

    /**
     * The two lists are live and shared: getLines hands them out directly, and speed-test threads
     * write the test text and signal into the line objects they hold.
     */
    private List<VpnLine> chinaLines = new ArrayList<VpnLine>();
    private List<VpnLine> otherLines = new ArrayList<VpnLine>();

    /**
     * Results finished in the current test round for each tab. startLineTest resets them to 0, and
     * testLineSpeed compares them with the list size to spot the last result.
     */
    private int chinaTestedCount;
    private int otherTestedCount;

    /**
     * One Handler per tab key. Registering the same key again replaces the older handler.
     * testLineSpeed sends what 0 to it after each line and what 2 after the last line of the
     * round.
     */
    private Map<String, Handler> handlers = new HashMap<>();

    public void registerHandler(String key, Handler handler) {
        handlers.put(key, handler);
        Logger.logError("#####", "registHandler");
    }

    public void unregisterHandler(String key) {
        handlers.remove(key);
        Logger.logError("#####", "unRegistHandler");
    }

    /**
     * Only the exact string "fragmentA" selects the domestic list. Any other value, null included,
     * gets the overseas list.
     */
    public List<VpnLine> getLines(String tab) {
        if ("fragmentA".equals(tab)) {
            return chinaLines;
        } else {
            return otherLines;
        }
    }

    public boolean isLinesAvailable() {
        return linesAvailable;
    }

    public boolean isOverseasAvailable() {
        return overseasAvailable;
    }

    private List<GroupLine> chinaGroups = new ArrayList<>();
    private List<GroupLine> otherGroups = new ArrayList<>();

    /**
     * The counter has to be reset before testLineList starts the worker tasks, because each
     * finished task increments it and checks it against the list size.
     */
    public void startLineTest(String tab) {
        Logger.logError("#####", "开始测试线路延迟");
        if ("fragmentA".equals(tab)) {
            chinaTestedCount = 0;
            testLineList(tab, chinaLines);
        } else {
            otherTestedCount = 0;
            testLineList(tab, otherLines);
        }
    }

    /**
     * Always posts exactly one message, 200 ms later: what = 1 when lines are usable, 0 when none
     * are. When the cache is older than 24 hours, the network request runs on the calling thread.
     * With vpnConnected or cacheOnly set, what is 1 even if the cache turns out empty.
     */
    public void refreshLines(Context context, boolean cacheOnly, Handler handler) {
        // Taking the message from the handler sets that handler as its target, so
        // sendMessageDelayed at the end delivers it there.
        Message msg = handler.obtainMessage();
        // No network request is made while the VPN is connected or when cacheOnly is set. Only the
        // cache is loaded, and its result is ignored for msg.what.
        if (InVpnApplication.vpnConnected || cacheOnly) {
            msg.what = 1;
            // 调试模式读缓存
            loadCachedLines(context);
        } else {
            // The server is asked only when the last successful save is more than 24 hours old.
            // Otherwise the lists come from memory or preferences.
            if (isLinesExpired(context)) {
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("os", "ANDROID");
                params.put("clientVersion", DeviceUtil.getVersionName(context));
                params.put("edition", "MAJOR");
                params.put("time", TimeUtils.formatCurrentTimestamp());
                params.put("lang", Utils.getLanguageCode(context));

                ServerApi serverApi = new ServerApi();
                ServiceData lineData = serverApi.requestService(context, ServicePath.UrlTypeEnum.VpnLines, params);
                // A reply counts only with status 1 and a non-empty line list. Anything else goes
                // to the failure branch, which sends an analytics event and falls back to the
                // cache.
                if (lineData != null && lineData.getStatus() == 1
                        && lineData.getFields() != null && lineData.getFields().getLines() != null
                        && lineData.getFields().getLines().size() > 0) {
                    List<VpnLine> resultList = lineData.getFields().getLines();
                    List<GroupLine> groupLines = lineData.getFields().getGroups();

                    // Only lines whose os is "android" (any case) are kept. contains uses
                    // VpnLine's equals, so lines that are equal under it are kept once, in
                    // first-seen order.
                    List<VpnLine> androidList = new ArrayList<>();
                    for (VpnLine line : resultList) {
                        if ("android".equalsIgnoreCase(line.getOs())) {
                            if (!androidList.contains(line)) {
                                androidList.add(line);
                            }
                        }
                    }

                    // A null group list is swapped for an empty one so the group loops in
                    // applyLines can run.
                    List<GroupLine> cacheList = groupLines;
                    if (groupLines == null) {
                        cacheList = new ArrayList<>();
                    }

                    // With no Android lines the timestamp is not written, so the next call asks
                    // the server again instead of waiting 24 hours.
                    if (androidList.size() > 0) {
                        applyLines(androidList, cacheList);
                        saveManagedLines(context);
                        saveGroups(context);
                        // Writing the time only after both saves means a failed request never
                        // delays the next attempt.
                        Utils.setLongPreference(context, "lasttime_request_line", System.currentTimeMillis());
                        msg.what = 1;
                    } else {
                        msg.what = loadCachedLines(context) ? 1 : 0;
                    }
                } else {
                    Map<String, Object> failParams = new HashMap<>();
                    failParams.put("smart_mode", AccountUtil.isSmartModelSwitchOn(context) ? 1 : 0);
                    // With no reply at all the event reports status 0 and an empty msg. Otherwise
                    // it reports the server's status and message, with null turned into "".
                    if (lineData == null) {
                        failParams.put("status", 0);
                        failParams.put("msg", "");
                    } else {
                        String message = lineData.getMsg();
                        failParams.put("status", lineData.getStatus());
                        failParams.put("msg", message == null ? "" : message);
                    }
                    AnalyticsUtil.trackEvent(context, "FailRequestLine", failParams);
                    AnalyticsUtil.logSimpleEvent(context, "FailRequestLine");

                    msg.what = loadCachedLines(context) ? 1 : 0;
                }
            } else {
                msg.what = loadCachedLines(context) ? 1 : 0;
            }
        }

        // Here the rule check runs on the calling thread. Only the downloads themselves go to a
        // worker.
        fetchRuleFiles(context);
        // The message is posted 200 ms later on every path, including the cache-only and failure
        // paths.
        handler.sendMessageDelayed(msg, 200);
    }

    /**
     * 从服务器请求获取线路
     *
     * @param context
     */
    public boolean fetchLinesFromServer(final Context context) {
        // While the VPN is connected nothing is requested and false is returned, so
        // selectBestLines then relies on the cache alone.
        if (InVpnApplication.vpnConnected) {
            return false;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("os", "ANDROID");
        params.put("clientVersion", DeviceUtil.getVersionName(context));
        params.put("edition", "MAJOR");
        params.put("time", TimeUtils.formatCurrentTimestamp());
        params.put("lang", Utils.getLanguageCode(context));

        ServerApi serverApi = new ServerApi();
        ServiceData lineData = serverApi.requestService(context, ServicePath.UrlTypeEnum.VpnLines, params);
        // Unlike refreshLines, a failed or empty reply here sends no analytics event and leaves
        // the current lists untouched.
        if (lineData != null && lineData.getStatus() == 1) {
            if (lineData.getFields() != null && lineData.getFields().getLines() != null) {
                if (lineData.getFields().getLines().size() > 0) {
                    List<VpnLine> resultList = lineData.getFields().getLines();
                    List<GroupLine> groupLines = lineData.getFields().getGroups();

                    List<VpnLine> androidList = new ArrayList<>();
                    for (VpnLine line : resultList) {
                        if ("android".equalsIgnoreCase(line.getOs())) {
                            if (!androidList.contains(line)) {
                                androidList.add(line);
                            }
                        }
                    }
                    if (groupLines == null) {
                        groupLines = new ArrayList<>();
                    }

                    if (androidList.size() > 0) {
                        applyLines(androidList, groupLines);
                        saveManagedLines(context);
                        saveGroups(context);
                        Utils.setLongPreference(context, "lasttime_request_line", System.currentTimeMillis());

                        // The VPN state is checked again after the request. If it is still off,
                        // speed tests for both tabs start, which resets both tested counters.
                        if (!InVpnApplication.vpnConnected) {
                            startLineTest("fragmentA");
                            startLineTest(fragmentBTag);
                        }

                        // Rule files are fetched on a worker thread here, so this method returns
                        // as soon as the tests and that task have been started.
                        ThreadUtil.execute(new Runnable() {
                            @Override
                            public void run() {
                                fetchRuleFiles(context);
                            }
                        });
                        // True only when Android lines were applied and saved. Every other path
                        // returns false and leaves the lists as they were.
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * 从本地缓存获取线路
     *
     * @param context
     */
    public boolean loadCachedLines(Context context) {
        // Preferences are read only when both lists are empty. If either list holds lines, the
        // in-memory data wins and the stored JSON is ignored.
        if (chinaLines.size() <= 0 && otherLines.size() <= 0) {
            String chinaLineJson = Utils.getStringPreference(context, "managered_line_china", "");
            if (!TextUtils.isEmpty(chinaLineJson)) {
                List<VpnLine> stored = JsonUtils.jsonToList(chinaLineJson, VpnLine[].class);
                if (stored != null && stored.size() > 0) {
                    chinaLines.addAll(stored);
                }
            }

            // This preference key must match the one written in saveManagedLines character for
            // character, or the overseas cache is never found.
            String otherLineJson = Utils.getStringPreference(context, "managered_line_ohter", "");
            if (!TextUtils.isEmpty(otherLineJson)) {
                List<VpnLine> stored = JsonUtils.jsonToList(otherLineJson, VpnLine[].class);
                if (stored != null && stored.size() > 0) {
                    otherLines.addAll(stored);
                }
            }
        }

        // 加载groups
        loadGroups(context);

        // Both flags are recomputed from the lists on every call, so a call that loads nothing
        // still reports what is already in memory.
        overseasAvailable = otherLines.size() > 0;
        linesAvailable = chinaLines.size() > 0 || otherLines.size() > 0;

        return linesAvailable;
    }

    /**
     * 应用新线路数据到当前环境
     *
     * @param lineList
     * @param groupLines
     */
    private void applyLines(List<VpnLine> lineList, List<GroupLine> groupLines) {
        // The lists and their groups are rebuilt from scratch. A line whose abroad value is
        // neither 0 nor 1 lands in neither list.
        linesAvailable = true;

        // Clearing first means the domestic and overseas lists and their groups all come from this
        // one server reply.
        otherLines.clear();
        chinaLines.clear();
        otherGroups.clear();
        chinaGroups.clear();

        List<Integer> chinaGroupIds = new ArrayList<>();
        List<Integer> otherGroupIds = new ArrayList<>();

        for (VpnLine line : lineList) {
            if (line.getAbroad() == 1) {
                // defaultOrder is the 1-based position inside the line's own list. For lines
                // abroad 1, 0, 1, the first and third get 1 and 2 in the overseas list and the
                // second gets 1 in the domestic list.
                line.setDefaultOrder(otherLines.size() + 1);
                otherLines.add(line);
            } else if (line.getAbroad() == 0) {
                line.setDefaultOrder(chinaLines.size() + 1);
                chinaLines.add(line);
            }

            // Only the first group with a matching id is used: it gives the line its icon URL, is
            // marked as a parent, and the break stops the search.
            for (GroupLine group : groupLines) {
                if (group.getGroupId() == line.getGroupId()) {
                    line.setClientGroupImgUrlZ(group.getIconUrl());
                    group.setClientParentZ(true);

                    if (line.getAbroad() == 1) {
                        if (!otherGroupIds.contains(group.getGroupId())) {
                            otherGroupIds.add(group.getGroupId());
                        }
                    } else if (line.getAbroad() == 0 && line.getMode() != 0) {
                        if (!chinaGroupIds.contains(group.getGroupId())) {
                            //加入父线路的groupId
                            chinaGroupIds.add(group.getGroupId());
                        }
                    }
                    break;
                }
            }
        }

        overseasAvailable = otherLines.size() > 0;

        // Groups are added in the server's group order, not in line order. A group used by both an
        // overseas line and a domestic line with nonzero mode ends up in both lists.
        for (GroupLine group : groupLines) {
            if (chinaGroupIds.contains(group.getGroupId())) {
                chinaGroups.add(group);
            }

            if (otherGroupIds.contains(group.getGroupId())) {
                otherGroups.add(group);
            }
        }
    }

    /**
     * 存储所有线路及分支线路
     *
     * @param context
     */
    public void saveManagedLines(Context context) {
        // One scratch list is reused. It is cleared before the overseas lines go in, which is safe
        // because the domestic JSON string has already been written.
        List<VpnLine> cacheList = new ArrayList<>();
        if (chinaLines != null) {
            cacheList.addAll(chinaLines);
            Utils.setStringPreference(context, "managered_line_china", JsonUtils.toJson(cacheList));
        }

        if (otherLines != null) {
            cacheList.clear();
            cacheList.addAll(otherLines);
            Utils.setStringPreference(context, "managered_line_ohter", JsonUtils.toJson(cacheList));
        }
    }

    /**
     * Groups are stored under their own keys, and loadGroups reads them back only when both group
     * lists are empty.
     */
    private void saveGroups(Context context) {
        if (chinaGroups != null) {
            List<GroupLine> cacheList = new ArrayList<>();
            cacheList.addAll(chinaGroups);
            Utils.setStringPreference(context, "line_group_china", JsonUtils.toJson(cacheList));
        }

        if (otherGroups != null) {
            List<GroupLine> cacheList = new ArrayList<>();
            cacheList.addAll(otherGroups);
            Utils.setStringPreference(context, "line_group_other", JsonUtils.toJson(cacheList));
        }
    }

    private void loadGroups(Context context) {
        // Same rule as for lines: stored groups are read only when memory holds none.
        if (chinaGroups.size() <= 0 && otherGroups.size() <= 0) {
            String chinaGroupJson = Utils.getStringPreference(context, "line_group_china", "");
            if (!TextUtils.isEmpty(chinaGroupJson)) {
                List<GroupLine> stored = JsonUtils.jsonToList(chinaGroupJson, GroupLine[].class);
                if (stored != null && stored.size() > 0) {
                    chinaGroups.addAll(stored);
                }
            }

            String otherGroupJson = Utils.getStringPreference(context, "line_group_other", "");
            if (!TextUtils.isEmpty(otherGroupJson)) {
                List<GroupLine> stored = JsonUtils.jsonToList(otherGroupJson, GroupLine[].class);
                if (stored != null && stored.size() > 0) {
                    otherGroups.addAll(stored);
                }
            }
        }
    }

    private boolean isLinesExpired(Context context) {
        // A missing preference reads as 0, so the first run always counts as expired. The limit is
        // 86,400,000 ms: a save at 10:00 expires just after 10:00 the next day.
        long lastTime = Utils.getLongPreference(context, "lasttime_request_line", 0L);
        return System.currentTimeMillis() - lastTime > 24 * 60 * 60 * 1000L;
    }

    /**
     * 开启线程测试速度
     *
     * @param tab
     * @param lines
     */
    private void testLineList(final String tab, List<VpnLine> lines) {
        // Old results are cleared first, so a line shows no stale value while its new ping is
        // still running.
        for (VpnLine line : lines) {
            if (line != null) {
                line.setClientTestSpeed("");
            }
        }

        // Each line gets its own ThreadUtil task, so results arrive in whatever order the pings
        // finish.
        for (int i = 0; i < lines.size(); i++) {
            testLineSpeed(tab, lines.get(i));
        }
    }

    /**
     * 执行全部线路ping，回调最先成功的线路：1代表成功，0代表全部失败
     *
     * @param lines
     * @param callback
     */
    private void testAllLines(List<VpnLine> lines, LineTestCallback callback) {
        // These two fields are shared by every ping in the batch and are reset here, before any
        // ping task is started.
        firstSuccessSent = 0;
        failedPingCount = 0;

        for (int i = 0; i < lines.size(); i++) {
            pingLine(lines.get(i), callback, lines.size());
        }
    }

    private int failedPingCount;
    private int firstSuccessSent;

    /**
     * total is the batch size, and the failure count is compared with it. With an empty batch no
     * task runs, so the callback is never called.
     */
    private void pingLine(final VpnLine line, final LineTestCallback callback, final int total) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                TestSDK.switchLog(false);
                TestSDK testSDK = new TestSDK();
                // -1 from pingServer is treated as failure. Any other value counts as a reply, and
                // it is logged with the host.
                int result = testSDK.pingServer(line.getHost());
                Logger.logError(logTag, "line:" + line.getHost() + "," + "delay:" + result);
                if (result != -1) {
                    // A successful line waits its configured delay before it can claim first
                    // place. If two lines reply together with delays 0 and 300, the line with 0 is
                    // reported.
                    if (line.getDelay() > 0) {
                        try {
                            Thread.sleep(line.getDelay());
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    // The flag is checked and set under the lock, so the batch reports at most one
                    // success. The callback runs on the worker thread while the lock is held.
                    synchronized (VpnLineManager.class) {
                        if (firstSuccessSent == 0) {
                            firstSuccessSent = 1;
                            callback.onResult(1, line);
                        }
                    }
                } else {
                    // Code 0 is sent only when every line in the batch failed. A single success
                    // prevents it. The batch's pool threads count under one lock, so no failure
                    // is lost and only the last one reports.
                    synchronized (VpnLineManager.class) {
                        failedPingCount++;
                        if (failedPingCount == total) {
                            callback.onResult(0, null);
                        }
                    }
                }
            }
        });
    }

    /**
     * 单线路测速
     *
     * @param tab
     * @param line
     */
    private void testLineSpeed(final String tab, final VpnLine line) {
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                TestSDK.switchLog(false);
                TestSDK testSDK = new TestSDK();
                int result = testSDK.pingServer(line.getHost());
                // A timeout shows "超时P". Otherwise the value shown adds the line's delay to the
                // ping result: a result of 80 with a delay of 20 shows "100P".
                if (result == -1) {
                    line.setClientTestSpeed("超时P");
                } else {
                    int speed = result + line.getDelay();
                    line.setClientTestSpeed(speed + "P");
                }

                boolean refreshAvailable = false;
                if (tab != null) {
                    // 全部测完后刷新这个fragment的全部数据
                    // The tab's pool threads count under one lock, so no result is lost.
                    synchronized (VpnLineManager.class) {
                        if (tab.equalsIgnoreCase("fragmentA")) {
                            chinaTestedCount++;
                            // clientSignal records the order in which this line finished within
                            // its tab's round: the first result gets 1, the next 2.
                            line.setClientSignal(chinaTestedCount);
                            if (chinaTestedCount == chinaLines.size()) {
                                refreshAvailable = true;
                            }
                        } else if (tab.equalsIgnoreCase(fragmentBTag)) {
                            otherTestedCount++;
                            line.setClientSignal(otherTestedCount);
                            if (otherTestedCount == otherLines.size()) {
                                refreshAvailable = true;
                            }
                        }
                    }
                }

                // The handler is looked up only after counting. Each result sends what 0, and the
                // last result of the round also sends what 2 right after it.
                Handler handler = handlers.get(tab);
                if (handler != null) {
                    handler.sendEmptyMessage(0);
                    if (refreshAvailable) {
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        });
    }

    /**
     * 下载并缓存rule文件
     *
     * @param context
     */
    private void fetchRuleFiles(final Context context) {
        if (rulesLoading) {
            return;
        }
        rulesLoading = true;

        // The DbUtils instance is captured by the download task, which uses it later to store
        // downloaded rule text.
        final DbUtils dbUtils = new DbUtils(context, Constants.dbPathFormat);
        List<VpnLine> allLines = new ArrayList<>();

        final Map<String, VpnLine> downloadUrls = new HashMap<>();

        allLines.addAll(chinaLines);
        allLines.addAll(otherLines);

        // Both lists are scanned together. The URL map keeps the first line seen for each URL, and
        // that line is named in failure reports. A line with both URLs empty is reported twice.
        for (VpnLine line : allLines) {
            if (line != null) {
                if (!TextUtils.isEmpty(line.getRuleUrl())) {
                    if (!downloadUrls.containsKey(line.getRuleUrl())) {
                        downloadUrls.put(line.getRuleUrl(), line);
                    }
                } else {
                    reportEmptyRuleUrl(context, line);
                }

                if (!TextUtils.isEmpty(line.getDefaultRuleUrl())) {
                    if (!downloadUrls.containsKey(line.getDefaultRuleUrl())) {
                        downloadUrls.put(line.getDefaultRuleUrl(), line);
                    }
                } else {
                    reportEmptyRuleUrl(context, line);
                }
            }
        }

        // The returned map decides what is downloaded: each key is fetched as a URL, and its value
        // is the line reported if that download fails.
        final Map<String, VpnLine> ruleFiles = dbUtils.syncLineRules(downloadUrls);
        Logger.logError(logTag, "需要跟新规则文件urls:" + ruleFiles);
        if (ruleFiles != null && ruleFiles.size() > 0) {
            // 更新规则文件
            ThreadUtil.execute(new Runnable() {
                @Override
                public void run() {
                    Set<String> urls = ruleFiles.keySet();
                    for (String url : urls) {
                        HttpClient httpClient = new HttpClient();
                        RepMsg repMsg = httpClient.getMessage(url);

                        // Text is saved only for HTTP 200 with a non-empty body. Any other outcome
                        // is reported along with the line mapped to that URL.
                        if (repMsg.getState() == HttpURLConnection.HTTP_OK && !TextUtils.isEmpty(repMsg.getStrA())) {
                            dbUtils.saveRuleFile(url, repMsg.getStrA());
                        } else {
                            reportRuleDownloadFailure(context, ruleFiles.get(url), url, repMsg);
                        }
                    }
                }
            });
        }

        // The flag is cleared right after the download task is scheduled, so a later call can
        // start while those downloads are still running.
        rulesLoading = false;
    }

    /**
     * Status 4097 marks a missing URL for reportRuleDownloadFailure, which then sends the attached
     * text as the msg value.
     */
    private void reportEmptyRuleUrl(Context context, VpnLine line) {
        RepMsg repMsg = new RepMsg();
        repMsg.setState(4097);
        repMsg.setStrA("地址为空");
        reportRuleDownloadFailure(context, line, "", repMsg);
    }

    /**
     * The msg value depends on the status: 200 with an empty body sends "内容为空", 200 with a body
     * sends no msg, 4097 sends the attached text, and any other status, such as 404, sends the
     * number itself.
     */
    private void reportRuleDownloadFailure(Context context, VpnLine line, String url, RepMsg msg) {
        Map<String, Object> params = new HashMap<>();
        if (msg.getState() == HttpURLConnection.HTTP_OK) {
            if (TextUtils.isEmpty(msg.getStrA())) {
                params.put("msg", "内容为空");
            }
        } else if (msg.getState() == 4097) {
            params.put("msg", msg.getStrA());
        } else {
            params.put("msg", msg.getState());
        }

        params.put("smart_mode", AccountUtil.isSmartModelSwitchOn(context) ? 1 : 0); //是否为智能模式
        params.put("line", line.getHost());
        params.put("port", line.getPort());
        params.put("line_name", AnalyticsUtil.formatLineName(line.getLineName()));
        params.put("download_url", url);
        AnalyticsUtil.trackEvent(context, "FailDownloadRulesFile", params);
    }

    /**
     * 回调结果：1表示可用，0表示全部线路不通，-1表示context为空，-2表示没有线路信息
     */
    public interface LineTestCallback {
        /**
         * Callers may be called on a worker thread, and for code 1 while the class lock is held,
         * so UI work has to be posted to the main thread.
         */
        void onResult(int code, VpnLine line);
    }

    /**
     * 测试线路的智能选线，总是会选择出境线路
     *
     * @param context
     * @param callback
     */
    public void selectBestLines(final Context context, final LineTestCallback callback) {
        // The whole selection runs off the calling thread, so every result code reaches the
        // callback on a worker thread.
        ThreadUtil.execute(new Runnable() {
            @Override
            public void run() {
                if (context == null) {
                    callback.onResult(-1, null);
                    return;
                }

                // The cache is tried first and the server only when memory and preferences hold no
                // lines. The second loadCachedLines call reports whether either step produced
                // lines.
                if (!loadCachedLines(context)) {
                    fetchLinesFromServer(context);
                }

                // 还是获取不到线路
                if (!loadCachedLines(context)) {
                    callback.onResult(-2, null);
                } else {
                    List<VpnLine> lines = new ArrayList<>();

                    // The overseas tab is stored as the auto-selection tab before any ping starts,
                    // whatever the outcome of the test.
                    Utils.setStringPreference(context, "auto_select_tab", VpnLineManager.tabOther);

                    // 优先匹配境外线路
                    lines.addAll(otherLines);
                    // Only overseas lines are tried. If there are none, the batch is empty and
                    // testAllLines sends no callback at all.
                    if (lines.size() > 0) {
                        // 移除测速线路
                        List<VpnLine> allAutoLines = new ArrayList<>();
                        allAutoLines.addAll(lines);
                        Iterator<VpnLine> autoIterator = allAutoLines.iterator();
                        while (autoIterator.hasNext()) {
                            VpnLine autoLine = autoIterator.next();
                            // Lines with auto 0 are dropped, but only if some line remains. For
                            // three lines all with auto 0, all three are still tested.
                            if (autoLine != null && autoLine.getAuto() == 0) {
                                //不允许自动选线路。测速线路
                                Logger.logError(logTag, "不允许测速线路:" + autoLine);
                                autoIterator.remove();
                            }
                        }

                        if (allAutoLines.size() > 0) {
                            lines.clear();
                            lines.addAll(allAutoLines);
                        }

                        // 非付费用户不允许自动选择VIP线路
                        if (!UserSession.getInstance().isVip(context)) {
                            // For non-VIP users, lines with mode 1 are dropped under the same
                            // rule: if every remaining line has mode 1, the list is kept as it is.
                            List<VpnLine> freeLines = new ArrayList<>();
                            freeLines.addAll(lines);

                            Iterator<VpnLine> freeIterator = freeLines.iterator();
                            while (freeIterator.hasNext()) {
                                VpnLine freeLine = freeIterator.next();
                                if (freeLine != null && freeLine.getMode() == 1) {
                                    freeIterator.remove();
                                }
                            }

                            if (freeLines.size() > 0) {
                                lines.clear();
                                lines.addAll(freeLines);
                            }
                        }
                    }

                    // The callback gets code 1 with the first line whose ping succeeds, or code 0
                    // once every ping in the batch has failed.
                    testAllLines(lines, callback);
                }
            }
        });
    }
}
