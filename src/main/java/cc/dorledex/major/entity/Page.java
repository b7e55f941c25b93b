/*
 * Read-only paging counters: current page, page size and total, all ints that default to 0.
 */
package cc.dorledex.major.entity;

/**
 * 分页信息
 */
public class Page {

    // 当前页
    private int current;

    private int pageSize;

    private int total;

    public int getCurrent() {
        return current;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getTotal() {
        return total;
    }
}
