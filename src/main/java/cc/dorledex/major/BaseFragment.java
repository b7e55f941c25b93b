/*
 * Base fragment whose subclasses supply a layout id, view setup and a lazyLoad hook. onCreateView
 * inflates the layout and hands it to initViews. lazyLoad is then driven by visibility changes
 * once a view exists and by every resume while the fragment is marked visible, so it can run more
 * than once and must tolerate repeats.
 */
package cc.dorledex.major;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cc.dorledex.major.common.util.AnalyticsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Fragment 基类：由子类给出布局和初始化，页面对用户可见或隐藏时回调 lazyLoad
 */
public abstract class BaseFragment extends Fragment {

    protected String logTag = getClass().getSimpleName();

    protected Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must be an Activity; otherwise this cast throws ClassCastException.
        activity = (Activity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutId(), container, false);
        initViews(view, savedInstanceState);
        return view;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Pagers can set the hint before the view is created; this guard leaves the first load to
        // onResume.
        if (getView() != null) {
            lazyLoad(isVisibleToUser);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            lazyLoad(true);
        }
    }

    protected abstract int getLayoutId();

    protected abstract void initViews(View view, Bundle savedInstanceState);

    protected abstract void lazyLoad(boolean isVisibleToUser);

    /**
     * 上报广告点击事件，页面随后自行打开广告链接
     */
    protected void reportAdClick(String name, String url, String placementId) {
        Map<String, Object> properties = new HashMap<>();
        properties.put("ad_name", name);
        properties.put("ad_url", url);
        properties.put("slot_id", placementId);
        // Uses the activity stored in onAttach, so call it only while the fragment is attached.
        AnalyticsUtil.trackEvent(activity, "AdClick", properties);
    }
}
