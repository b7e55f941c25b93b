/*
 * Generic server response wrapper: callers such as TicketsListFragment check status, show msg as a
 * toast and read their data from fields. Only msg can be set from client code.
 */
package cc.dorledex.major.entity;

/**
 * 服务器返回的数据：{status, msg, fields}
 * status为1表示成功，msg为提示信息，fields为返回的数据
 */
public class ServiceData {

    private int status;

    private String msg;

    private Fields fields;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Fields getFields() {
        return fields;
    }
}
