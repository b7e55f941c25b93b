/*
 * Read-only share content holding a title, content text and url, exposed through getters only.
 */
package cc.dorledex.major.entity;

/**
 * 分享内容
 */
public class ShareMsgInfo {

    private String title;

    private String content;

    private String url;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getUrl() {
        return url;
    }
}
