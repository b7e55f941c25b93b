/*
 * Cached rule-file record holding the file's address, its content and its last refresh time. Only
 * the content can be read back through this class; the address and time have setters only.
 */
package cc.dorledex.major.entity;

/**
 * 数据库中缓存的线路规则文件
 */
public class LineRuleFileState {

    // 规则文件的地址
    private String ruleUrl;

    // 规则文件的内容
    private String ruleFile;

    // 最后一次更新的时间
    private long lastTime;

    public void setRuleUrl(String ruleUrl) {
        this.ruleUrl = ruleUrl;
    }

    public String getRuleFile() {
        return ruleFile;
    }

    public void setRuleFile(String ruleFile) {
        this.ruleFile = ruleFile;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
