package com.wifiin.inesdk.sdkEntity;

/**
 * Stand-in for the VPN SDK's line entity (the SDK is not served by any registry): one host and
 * port pair of a tunnel.
 */
public class Line {

    private String host;
    private int port;

    public Line(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
