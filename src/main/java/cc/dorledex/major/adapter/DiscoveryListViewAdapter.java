/*
 * Feeds a ListView with discovery news rows and native ad rows, choosing one of four layouts for
 * each item from its ad flag and how many thumbnails it has. getView either inflates a layout and
 * stores a new holder in the row's tag, or reuses the holder from a recycled row, and then binds
 * the title, date, author and Glide images. Read state is shared through one string preference in
 * which each clicked key is followed by "#". setViewNewsTitleColor reads that list to pick the
 * title colour, and setReadNewsTitleColor appends to it when a row is clicked.
 */
package cc.dorledex.major.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dorledex.major.R;
import cc.dorledex.major.common.util.AnalyticsUtil;
import cc.dorledex.major.common.util.Logger;
import cc.dorledex.major.common.util.Utils;
import cc.dorledex.major.entity.DiscoveryNews;
import cc.dorledex.major.ui.WebActivity;

import com.bumptech.glide.Glide;
import com.facebook.ads.NativeAdView;

import in.ads.AdsConst;
import in.ads.NativeAds;
import in.ads.View.InNativeAdView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the caller's list and ad map by reference and copies neither, so changes the caller makes
 * appear at the next bind once the ListView is told the data changed.
 */
public class DiscoveryListViewAdapter extends BaseAdapter {
    private static final String TAG = DiscoveryListViewAdapter.class.getSimpleName();

    private Context mContext;
    private List<DiscoveryNews> mNewsData;
    /**
     * Ads are keyed by the unique key of the placeholder DiscoveryNews item that marks their row.
     * The map is only read, during ad row binding.
     */
    private Map<String, NativeAds> mAdsMap;
    /**
     * Sent to WebActivity as the page title and to analytics as click_position.
     */
    private String titleName;

    // viewType 标签
    private final int NEWS_ONE = 0;
    private final int NEWS_TWO = 1;
    private final int NEWS_THREE = 2;
    /**
     * These values double as ListView view types, so each must stay below getViewTypeCount.
     * AD_TYPE is tested before any thumbnail, so an ad item never gets a news layout.
     */
    private final int AD_TYPE = 3;

    /**
     * Neither the list nor the map is checked for null here, and the methods below use both
     * directly, so a caller must pass both non-null.
     */
    public DiscoveryListViewAdapter(Context mContext, List<DiscoveryNews> mNewsData, String titleName, Map<String, NativeAds> mAdsMap) {
        this.mContext = mContext;
        this.mNewsData = mNewsData;
        this.titleName = titleName;
        this.mAdsMap = mAdsMap;
    }

    /**
     * 返回当前视图的代表数值
     */
    @Override
    public int getItemViewType(int position) {
        // Every call reads the item again, so a changed item can move to another layout on the
        // next bind.
        DiscoveryNews item = mNewsData.get(position);
        if (item.isAds()) {
            Logger.logError(TAG, "广告：" + item.getUniquekey());
            return AD_TYPE;
        }

        // The third thumbnail is tested first. An item with s03 set gets NEWS_THREE even when s02
        // is empty, an item with only s02 set gets NEWS_TWO, and an item with neither gets
        // NEWS_ONE.
        int itemCount = 0; // 0代表一个图
        if (!TextUtils.isEmpty(item.getThumbnail_pic_s03())) {
            itemCount = 2;   // 2代表3个图
        } else if (!TextUtils.isEmpty(item.getThumbnail_pic_s02())) {
            itemCount = 1;   // 1代表2个图
        }
        return itemCount;
    }

    /**
     * 返回的视图类型的数量
     */
    @Override
    public int getViewTypeCount() {
        // ListView needs every value from getItemViewType to be below this count. The values
        // returned are 0 to 3.
        return 6;
    }

    @Override
    public int getCount() {
        return mNewsData.size();
    }

    @Override
    public Object getItem(int i) {
        return mNewsData.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so an id stays tied to its row slot rather than to its
        // news item when the list changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Declared final so the click listeners built below capture the item at this position.
        final DiscoveryNews item = mNewsData.get(position);
        int type = getItemViewType(position);
        // A null convertView means no row of this type can be reused. The layout is inflated, a
        // holder is built and stored in the tag, and the item is bound.
        if (convertView == null) {
            switch (type) {
                case NEWS_ONE:
                    final NewsOneViewHolder holder = new NewsOneViewHolder();
                    convertView = View.inflate(mContext, R.layout.discovery_fragment_news_one, null);
                    holder.parent = convertView.findViewById(R.id.discovery_fragment_news_one_parent);
                    holder.title = convertView.findViewById(R.id.discovery_fragment_news_one_title_tv);
                    holder.image = convertView.findViewById(R.id.discovery_fragment_news_one_iv);
                    holder.time = convertView.findViewById(R.id.discovery_fragment_news_one_time_tv);
                    holder.source = convertView.findViewById(R.id.discovery_fragment_news_one_source_tv);
                    // The title colour is reset on each bind, so the row's read state comes from
                    // the stored list alone.
                    setViewNewsTitleColor(holder.title, item.getUniquekey());
                    if (item.getTitle() != null) {
                        holder.title.setText(item.getTitle());
                    }
                    if (item.getThumbnail_pic_s() != null) {
                        Glide.with(mContext).load(item.getThumbnail_pic_s()).into(holder.image);
                    }
                    if (item.getDate() != null) {
                        holder.time.setText(item.getDate());
                    }
                    if (item.getAuthor_name() != null) {
                        holder.source.setText(item.getAuthor_name());
                    }
                    // A click does nothing unless both the url and the unique key are present.
                    // Otherwise it greys the title and records the key as read, opens the url in
                    // WebActivity, and reports the click to analytics.
                    holder.parent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.getUrl() != null && item.getUniquekey() != null) {
                                setReadNewsTitleColor(holder.title, item.getUniquekey());
                                WebActivity.start(mContext, titleName, item.getUrl());
                                uploadReadEvent(item.getTitle());
                            }
                        }
                    });
                    convertView.setTag(holder);
                    break;
                case NEWS_TWO:
                    final NewsTwoViewHolder twoViewHolder = new NewsTwoViewHolder();
                    convertView = View.inflate(mContext, R.layout.discovery_fragment_news_two, null);
                    twoViewHolder.parent = convertView.findViewById(R.id.discovery_fragment_news_two_parent);
                    twoViewHolder.leftImage = convertView.findViewById(R.id.discovery_fragment_news_two_left_iv);
                    twoViewHolder.rightImage = convertView.findViewById(R.id.discovery_fragment_news_two_right_iv);
                    twoViewHolder.title = convertView.findViewById(R.id.discovery_fragment_news_two_title_tv);
                    twoViewHolder.time = convertView.findViewById(R.id.discovery_fragment_news_two_time_tv);
                    twoViewHolder.source = convertView.findViewById(R.id.discovery_fragment_news_two_resource_tv);
                    setViewNewsTitleColor(twoViewHolder.title, item.getUniquekey());
                    if (item.getTitle() != null) {
                        twoViewHolder.title.setText(item.getTitle());
                    }
                    if (item.getDate() != null) {
                        twoViewHolder.time.setText(item.getDate());
                    }
                    if (item.getAuthor_name() != null) {
                        twoViewHolder.source.setText(item.getAuthor_name());
                    }
                    // Both thumbnails must be non-null. If either is null, neither image is
                    // loaded.
                    if (item.getThumbnail_pic_s() != null && item.getThumbnail_pic_s02() != null) {
                        Glide.with(mContext).load(item.getThumbnail_pic_s()).into(twoViewHolder.leftImage);
                        Glide.with(mContext).load(item.getThumbnail_pic_s02()).into(twoViewHolder.rightImage);
                    }
                    twoViewHolder.parent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.getUrl() != null && item.getUniquekey() != null) {
                                setReadNewsTitleColor(twoViewHolder.title, item.getUniquekey());
                                WebActivity.start(mContext, titleName, item.getUrl());
                                uploadReadEvent(item.getTitle());
                            }
                        }
                    });
                    convertView.setTag(twoViewHolder);
                    break;
                case NEWS_THREE:
                    final NewsThreeViewHolder threeViewHolder = new NewsThreeViewHolder();
                    convertView = View.inflate(mContext, R.layout.discovery_fragment_news_three, null);
                    threeViewHolder.parent = convertView.findViewById(R.id.discovery_fragment_news_three_parent);
                    threeViewHolder.leftImage = convertView.findViewById(R.id.discovery_fragment_news_three_left_iv);
                    threeViewHolder.centerImage = convertView.findViewById(R.id.discovery_fragment_news_three_center_iv);
                    threeViewHolder.rightImage = convertView.findViewById(R.id.discovery_fragment_news_three_right_iv);
                    threeViewHolder.title = convertView.findViewById(R.id.discovery_fragment_news_three_title_tv);
                    threeViewHolder.time = convertView.findViewById(R.id.discovery_fragment_news_three_time_tv);
                    threeViewHolder.source = convertView.findViewById(R.id.discovery_fragment_news_three_resource_tv);
                    setViewNewsTitleColor(threeViewHolder.title, item.getUniquekey());
                    if (item.getTitle() != null) {
                        threeViewHolder.title.setText(item.getTitle());
                    }
                    if (item.getDate() != null) {
                        threeViewHolder.time.setText(item.getDate());
                    }
                    if (item.getAuthor_name() != null) {
                        threeViewHolder.source.setText(item.getAuthor_name());
                    }
                    // All three thumbnails must be non-null before any of them is loaded.
                    if (item.getThumbnail_pic_s() != null && item.getThumbnail_pic_s02() != null && item.getThumbnail_pic_s03() != null) {
                        Glide.with(mContext).load(item.getThumbnail_pic_s()).into(threeViewHolder.leftImage);
                        Glide.with(mContext).load(item.getThumbnail_pic_s02()).into(threeViewHolder.centerImage);
                        Glide.with(mContext).load(item.getThumbnail_pic_s03()).into(threeViewHolder.rightImage);
                    }
                    threeViewHolder.parent.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (item.getUrl() != null && item.getUniquekey() != null) {
                                setReadNewsTitleColor(threeViewHolder.title, item.getUniquekey());
                                WebActivity.start(mContext, titleName, item.getUrl());
                                uploadReadEvent(item.getTitle());
                            }
                        }
                    });
                    convertView.setTag(threeViewHolder);
                    break;
                // An ad row has no text of its own. Its container only ever gets a rendered ad
                // view.
                case AD_TYPE:
                    final AdViewHolder adViewHolder = new AdViewHolder();
                    convertView = View.inflate(mContext, R.layout.item_news_ads, null);
                    adViewHolder.container = convertView.findViewById(R.id.id_ads_container);
                    // An ad is shown only when the map holds a NativeAds for this key that is
                    // ready and reports the platform it loaded from.
                    if (mAdsMap.containsKey(item.getUniquekey())) {
                        NativeAds nativeAds = mAdsMap.get(item.getUniquekey());
                        if (nativeAds != null && nativeAds.isReady() && nativeAds.getLoadFrom() != null) {
                            AdsConst.AdsPlatform adsPlatform = nativeAds.getLoadFrom();
                            View adView = null;
                            // Only the Google and Facebook platforms are rendered. Any other
                            // platform leaves adView null and does not touch the container.
                            if (AdsConst.AdsPlatform.google.equals(adsPlatform)) {
                                adView = InNativeAdView.renderGoogleNative(mContext, nativeAds);
                            } else if (AdsConst.AdsPlatform.facebook.equals(adsPlatform)) {
                                adView = InNativeAdView.renderFbNative(mContext, nativeAds, NativeAdView.Type.HEIGHT_100);
                            }
                            if (adView != null) {
                                adViewHolder.container.setVisibility(View.VISIBLE);
                                // The container is emptied before adding, so it holds this ad view
                                // and nothing else.
                                adViewHolder.container.removeAllViews();

                                adViewHolder.container.addView(adView);
                            }
                        }
                    }
                    convertView.setTag(adViewHolder);
                    break;
            }
        } else {
            // A recycled row: ListView passes back only views of the same view type, so the tag
            // holds the holder built for this type. Fields are rebound and listeners replaced,
            // because the old listeners captured the item the row showed before.
            switch (type) {
                case NEWS_ONE:
                    NewsOneViewHolder holder = (NewsOneViewHolder) convertView.getTag();
                    if (holder != null) {
                        setViewNewsTitleColor(holder.title, item.getUniquekey());
                        if (item.getTitle() != null) {
                            holder.title.setText(item.getTitle());
                        }
                        if (item.getThumbnail_pic_s() != null) {
                            Glide.with(mContext).load(item.getThumbnail_pic_s()).into(holder.image);
                        } else {
                            // The clear call cancels any pending Glide load and removes the
                            // picture of the previous item from the reused image view.
                            Glide.clear(holder.image);
                        }
                        if (item.getDate() != null) {
                            holder.time.setText(item.getDate());
                        }
                        if (item.getAuthor_name() != null) {
                            holder.source.setText(item.getAuthor_name());
                        }
                        // The new listener replaces the old one, which still points at the item
                        // this row showed before.
                        holder.parent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.getUrl() != null && item.getUniquekey() != null) {
                                    setReadNewsTitleColor(holder.title, item.getUniquekey());
                                    WebActivity.start(mContext, titleName, item.getUrl());
                                    uploadReadEvent(item.getTitle());
                                }
                            }
                        });
                    }
                    break;
                case NEWS_TWO:
                    // Binding follows the same rules as a fresh NEWS_TWO row. The difference is
                    // the else branch below, which clears old pictures.
                    NewsTwoViewHolder twoViewHolder = (NewsTwoViewHolder) convertView.getTag();
                    if (twoViewHolder != null) {
                        setViewNewsTitleColor(twoViewHolder.title, item.getUniquekey());
                        if (item.getTitle() != null) {
                            twoViewHolder.title.setText(item.getTitle());
                        }
                        if (item.getDate() != null) {
                            twoViewHolder.time.setText(item.getDate());
                        }
                        if (item.getAuthor_name() != null) {
                            twoViewHolder.source.setText(item.getAuthor_name());
                        }
                        // When a thumbnail is missing, the recycled image views are cleared of the
                        // pictures of the item they showed before.
                        if (item.getThumbnail_pic_s() != null && item.getThumbnail_pic_s02() != null) {
                            Glide.with(mContext).load(item.getThumbnail_pic_s()).into(twoViewHolder.leftImage);
                            Glide.with(mContext).load(item.getThumbnail_pic_s02()).into(twoViewHolder.rightImage);
                        } else {
                            Glide.clear(twoViewHolder.leftImage);
                            Glide.clear(twoViewHolder.rightImage);
                        }
                        twoViewHolder.parent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.getUrl() != null && item.getUniquekey() != null) {
                                    setReadNewsTitleColor(twoViewHolder.title, item.getUniquekey());
                                    WebActivity.start(mContext, titleName, item.getUrl());
                                    uploadReadEvent(item.getTitle());
                                }
                            }
                        });
                    }
                    break;
                case NEWS_THREE:
                    // Binding follows the same rules as a fresh NEWS_THREE row. All three images
                    // are cleared when any thumbnail is missing.
                    NewsThreeViewHolder threeViewHolder = (NewsThreeViewHolder) convertView.getTag();
                    if (threeViewHolder != null) {
                        setViewNewsTitleColor(threeViewHolder.title, item.getUniquekey());
                        if (item.getTitle() != null) {
                            threeViewHolder.title.setText(item.getTitle());
                        }
                        if (item.getDate() != null) {
                            threeViewHolder.time.setText(item.getDate());
                        }
                        if (item.getAuthor_name() != null) {
                            threeViewHolder.source.setText(item.getAuthor_name());
                        }
                        if (item.getThumbnail_pic_s() != null && item.getThumbnail_pic_s02() != null && item.getThumbnail_pic_s03() != null) {
                            Glide.with(mContext).load(item.getThumbnail_pic_s()).into(threeViewHolder.leftImage);
                            Glide.with(mContext).load(item.getThumbnail_pic_s02()).into(threeViewHolder.centerImage);
                            Glide.with(mContext).load(item.getThumbnail_pic_s03()).into(threeViewHolder.rightImage);
                        } else {
                            Glide.clear(threeViewHolder.leftImage);
                            Glide.clear(threeViewHolder.centerImage);
                            Glide.clear(threeViewHolder.rightImage);
                        }
                        threeViewHolder.parent.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (item.getUrl() != null && item.getUniquekey() != null) {
                                    setReadNewsTitleColor(threeViewHolder.title, item.getUniquekey());
                                    WebActivity.start(mContext, titleName, item.getUrl());
                                    uploadReadEvent(item.getTitle());
                                }
                            }
                        });
                    }
                    break;
                case AD_TYPE:
                    AdViewHolder adViewHolder = (AdViewHolder) convertView.getTag();
                    adViewHolder.container = convertView.findViewById(R.id.id_ads_container);
                    // The same rules apply as for a fresh ad row. The recycled container is
                    // emptied first, so it shows no ad when no ready ad is found.
                    adViewHolder.container.removeAllViews();
                    if (mAdsMap.containsKey(item.getUniquekey())) {
                        NativeAds nativeAds = mAdsMap.get(item.getUniquekey());
                        if (nativeAds != null && nativeAds.isReady() && nativeAds.getLoadFrom() != null) {
                            AdsConst.AdsPlatform adsPlatform = nativeAds.getLoadFrom();
                            View adView = null;
                            if (AdsConst.AdsPlatform.google.equals(adsPlatform)) {
                                adView = InNativeAdView.renderGoogleNative(mContext, nativeAds);
                            } else if (AdsConst.AdsPlatform.facebook.equals(adsPlatform)) {
                                adView = InNativeAdView.renderFbNative(mContext, nativeAds, NativeAdView.Type.HEIGHT_100);
                            }
                            if (adView != null) {
                                adViewHolder.container.setVisibility(View.VISIBLE);
                                adViewHolder.container.removeAllViews();
                                adViewHolder.container.addView(adView);
                            }
                        }
                    }
                    break;
            }
        }
        return convertView;
    }

    /**
     * Caches the views of one inflated layout so that rebinding skips findViewById. It is stored
     * in the row's tag.
     */
    private class NewsOneViewHolder {
        private RelativeLayout parent;
        private TextView time;
        private TextView source;
        private ImageView image;
        private TextView title;
    }

    private class NewsTwoViewHolder {
        private RelativeLayout parent;
        private TextView time;
        private TextView source;
        private ImageView leftImage;
        private ImageView rightImage;
        private TextView title;
    }

    private class NewsThreeViewHolder {
        private RelativeLayout parent;
        private TextView time;
        private TextView source;
        private ImageView leftImage;
        private ImageView centerImage;
        private ImageView rightImage;
        private TextView title;
    }

    /**
     * Only the container is kept. The ad view inside it is replaced whenever an ad is rendered.
     */
    private class AdViewHolder {
        private LinearLayout container;
    }

    /**
     * Both colours are set explicitly, so a recycled TextView never keeps the previous item's
     * colour. Example: with "k1#k2#" stored and the key "k2", the search for "k2#" succeeds and
     * the title turns cl999999. Nothing happens when the view or the key is null.
     */
    private void setViewNewsTitleColor(TextView title, String uniquekey) {
        if (title != null && uniquekey != null) {
            String keyList = Utils.getStringPreference(mContext, "key_discovery_news_read", null);//已读列表
            Logger.logError(TAG, "readList:" + keyList + "key item:" + uniquekey);
            // A stored value of null means nothing has been read yet, so the title gets the unread
            // colour.
            if (keyList != null && keyList.contains(uniquekey + "#")) {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.cl999999));
            } else {
                title.setTextColor(ContextCompat.getColor(mContext, R.color.cl333333));
            }
        }
    }

    /**
     * Called only from click listeners, after they have checked that the key is non-null.
     */
    private void setReadNewsTitleColor(TextView title, String uniquekey) {
        if (title != null && uniquekey != null) {

            String readList = Utils.getStringPreference(mContext, "key_discovery_news_read", "");
            // The key and "#" are appended on every click without checking for an earlier entry,
            // so the stored string grows each time an item is opened.
            Utils.setStringPreference(mContext, "key_discovery_news_read", readList + uniquekey + "#");

            // The title is greyed at once, so the row shows as read without waiting for the next
            // bind.
            title.setTextColor(ContextCompat.getColor(mContext, R.color.cl999999));
        }
    }

    /**
     * 文章点击上报
     */
    private void uploadReadEvent(String title) {
        // Sends a CustomizedClick event with the page "find", this adapter's titleName and the
        // article title. The map is sized for exactly these three entries.
        Map<String, Object> event = new HashMap<>(3);
        event.put("click_page", "find");
        event.put("click_position", titleName);
        event.put("click_content", title);
        AnalyticsUtil.trackEvent(mContext, "CustomizedClick", event);
    }
}
