/*
 * Read-only message entry with an id, a title, a creation time kept as text, and a read flag
 * stored as an int rather than a boolean.
 */
package cc.dorledex.major.entity;

/**
 * 消息中心的消息
 */
public class MessageDetail {

    private long id;

    private String title;

    private String createTime;

    // 1 已读
    private int read;

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getRead() {
        return read;
    }
}
