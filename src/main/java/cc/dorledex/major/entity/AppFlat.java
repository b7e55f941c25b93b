/*
 * Holds one ad's id, title, target address and image list, exposed through getters only.
 */
package cc.dorledex.major.entity;

import java.util.List;

/**
 * 换量广告位中的一个广告
 */
public class AppFlat {

    private String appId;

    // 广告名称，打开网页时作为标题
    private String name;

    // 点击打开的地址，speedin:// 开头的为应用内跳转
    private String url;

    // 广告图片
    private List<String> imgUrls;

    public String getAppId() {
        return appId;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /**
     * The stored list itself is returned without a copy, so changes made through it change this
     * ad.
     */
    public List<String> getImgUrls() {
        return imgUrls;
    }
}
