package com.zhy.view.flowlayout;

import android.view.View;

import java.util.List;

/**
 * Stand-in for the hongyang (com.zhy) flow layout's tag adapter (not served by any registry),
 * written from the app's callers: gives TagFlowLayout one view per item of the list.
 */
public abstract class TagAdapter<T> {

    private final List<T> datas;

    /**
     * The library's adapter also tracks selected positions and tells its layout when the data
     * changes; this one does neither, so a changed list shows only after setAdapter is called
     * again.
     */
    public TagAdapter(List<T> datas) {
        this.datas = datas;
    }

    public int getCount() {
        return datas == null ? 0 : datas.size();
    }

    public T getItem(int position) {
        return datas.get(position);
    }

    public abstract View getView(FlowLayout parent, int position, T t);
}
