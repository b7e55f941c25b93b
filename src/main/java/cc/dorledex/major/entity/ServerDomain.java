/*
 * Holds only a ws address string, read through getWs and never set by any shown code.
 */
package cc.dorledex.major.entity;

/**
 * 服务器域名配置
 */
public class ServerDomain {

    private String ws;

    public String getWs() {
        return ws;
    }
}
