/*
 * Share response wrapper whose nested ShareFields holds the list of ShareMsgInfo entries. Both
 * fields and info default to null, so callers check each level before use.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 分享接口返回的数据：{status, fields: {info}}
 */
public class ShareMsgData {

    private int status;

    private ShareFields fields;

    public int getStatus() {
        return status;
    }

    public ShareFields getFields() {
        return fields;
    }

    public static class ShareFields {

        // 分享内容
        private List<ShareMsgInfo> info;

        public List<ShareMsgInfo> getInfo() {
            return info;
        }
    }
}
