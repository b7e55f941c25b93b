package com.wifiin.inesdk.sdkEntity;

import java.util.List;

/**
 * Stand-in for the VPN SDK's connect parameters (the SDK is not served by any registry): the
 * authority (authKey, token, flow) that the app stores as Gson JSON, and the tunnel settings it
 * adds before connecting.
 */
public class ConnectParam {

    private String authKey;
    private String token;
    private long flowLimit;
    private long flowCurrent;
    private List<Line> lines;
    private boolean smart;
    private String ip;
    private int port;
    private String dns;
    private String dnsType;
    private boolean dnsOverTcp;
    private boolean udpOverTcp;

    public String getAuthKey() {
        return authKey;
    }

    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setFlowLimit(long flowLimit) {
        this.flowLimit = flowLimit;
    }

    public void setFlowCurrent(long flowCurrent) {
        this.flowCurrent = flowCurrent;
    }

    public void setLines(List<Line> lines) {
        this.lines = lines;
    }

    public void setSmart(boolean smart) {
        this.smart = smart;
    }

    public String getDns() {
        return dns;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void setDns(String dns) {
        this.dns = dns;
    }

    public void setDnsType(String dnsType) {
        this.dnsType = dnsType;
    }

    public void setDnsOverTcp(boolean dnsOverTcp) {
        this.dnsOverTcp = dnsOverTcp;
    }

    public void setUdpOverTcp(boolean udpOverTcp) {
        this.udpOverTcp = udpOverTcp;
    }
}
