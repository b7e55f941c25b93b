/*
 * One VPN line from the server, plus client-only fields for ordering, speed test results and the
 * group icon. equals and hashCode use only host and port, so two entries for the same server count
 * as one line in sets and list lookups whatever their name, mode or group. compareTo puts favorite
 * lines first and then orders by defaultOrder. The client must call setDefaultOrder before
 * sorting, or every non-favorite line has order 0 and they all tie.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * VPN线路
 * 同一服务器(host、port)即为同一条线路；排序时置顶的线路在前，其余按服务器返回的顺序
 */
public class VpnLine implements Comparable<VpnLine> {

    // 系统，只保留android的线路
    private String os;

    // 1 境外线路，0 中国线路
    private int abroad;

    private int groupId;

    // 0 免费线路，1 VIP线路
    private int mode;

    private String host;

    private int port;

    // 测速时附加的延迟(毫秒)
    private int delay;

    // 0 不参与自动选线
    private int auto;

    // 提供者，WS 使用另一种连接方式
    private String provider;

    // 规则文件地址
    private String ruleUrl;

    private String defaultRuleUrl;

    // 各语言的线路名称
    private List<VpnLineName> lineName;

    // 大于0为置顶
    private int favorite;

    // 客户端字段：在所属列表中的默认顺序，从1开始
    private int defaultOrder;

    // 客户端字段：测速结果，如 100P
    private String clientTestSpeed;

    // 客户端字段：测速结果返回的次序
    private int clientSignal;

    // 客户端字段：所属分组的图标
    private String clientGroupImgUrlZ;

    public String getOs() {
        return os;
    }

    public int getAbroad() {
        return abroad;
    }

    public int getGroupId() {
        return groupId;
    }

    public int getMode() {
        return mode;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getDelay() {
        return delay;
    }

    public int getAuto() {
        return auto;
    }

    public String getProvider() {
        return provider;
    }

    public String getRuleUrl() {
        return ruleUrl;
    }

    public String getDefaultRuleUrl() {
        return defaultRuleUrl;
    }

    public List<VpnLineName> getLineName() {
        return lineName;
    }

    public int getFavorite() {
        return favorite;
    }

    public void setFavorite(int favorite) {
        this.favorite = favorite;
    }

    public void setDefaultOrder(int defaultOrder) {
        this.defaultOrder = defaultOrder;
    }

    public String getClientTestSpeed() {
        return clientTestSpeed;
    }

    public void setClientTestSpeed(String clientTestSpeed) {
        this.clientTestSpeed = clientTestSpeed;
    }

    public int getClientSignal() {
        return clientSignal;
    }

    public void setClientSignal(int clientSignal) {
        this.clientSignal = clientSignal;
    }

    public String getClientGroupImgUrlZ() {
        return clientGroupImgUrlZ;
    }

    public void setClientGroupImgUrlZ(String clientGroupImgUrlZ) {
        this.clientGroupImgUrlZ = clientGroupImgUrlZ;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VpnLine)) {
            return false;
        }
        VpnLine line = (VpnLine) o;
        // Compares host null-safely, so two lines with a null host and the same port are equal.
        return port == line.port && (host == null ? line.host == null : host.equals(line.host));
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only host and port; for example a null host with port 443
        // hashes to 443.
        return 31 * (host == null ? 0 : host.hashCode()) + port;
    }

    @Override
    public int compareTo(VpnLine another) {
        // 置顶的在前
        boolean stick = favorite > 0;
        // Only whether favorite is positive counts, not its size. Favorite 2 against 0 returns -1,
        // while favorites 1 and 5 fall through to defaultOrder.
        if (stick != another.favorite > 0) {
            return stick ? -1 : 1;
        }
        // Ascending defaultOrder: order 3 against 5 gives -2, so 3 sorts first, and unset orders
        // of 0 tie.
        return defaultOrder - another.defaultOrder;
    }
}
