/*
 * Line group with its id and icon address, plus a flag the client sets itself.
 */
package cc.dorledex.major.entity;

/**
 * 线路分组
 */
public class GroupLine {

    private int groupId;

    // 分组图标
    private String iconUrl;

    // 客户端字段：有线路属于这个分组
    private boolean clientParentZ;

    public int getGroupId() {
        return groupId;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    /**
     * This is the only setter. The flag has no getter in this class and stays false until set.
     */
    public void setClientParentZ(boolean clientParentZ) {
        this.clientParentZ = clientParentZ;
    }
}
