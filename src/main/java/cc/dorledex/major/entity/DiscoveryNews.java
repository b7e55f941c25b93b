/*
 * Read-only news item for the discovery page: key, title, date as text, author, address, up to
 * three thumbnail addresses, and an ad flag.
 */
package cc.dorledex.major.entity;

/**
 * 发现页的新闻
 */
public class DiscoveryNews {

    private String uniquekey;

    private String title;

    private String date;

    private String author_name;

    private String url;

    /**
     * The three thumbnail fields are independent, and any of them is null when it was never
     * filled. Nothing here checks them.
     */
    private String thumbnail_pic_s;

    private String thumbnail_pic_s02;

    private String thumbnail_pic_s03;

    // 广告位
    private boolean ads;

    public String getUniquekey() {
        return uniquekey;
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getAuthor_name() {
        return author_name;
    }

    public String getUrl() {
        return url;
    }

    public String getThumbnail_pic_s() {
        return thumbnail_pic_s;
    }

    public String getThumbnail_pic_s02() {
        return thumbnail_pic_s02;
    }

    public String getThumbnail_pic_s03() {
        return thumbnail_pic_s03;
    }

    public boolean isAds() {
        return ads;
    }
}
