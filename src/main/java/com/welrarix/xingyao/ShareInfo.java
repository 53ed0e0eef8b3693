/*
 * Serializable value object describing a shared web page; WeChatShare reads its link, title,
 * description and thumbnail URL to build the WeChat message.
 */
package com.welrarix.xingyao;

import com.google.gson.Gson;

import java.io.Serializable;

public class ShareInfo implements Serializable {
    private String webpageUrl;
    private String title;
    private String thumbUrl;
    private String description;
    private String extra;

    public String getDescription() {
        return description;
    }

    public String getThumbUrl() {
        return thumbUrl;
    }

    public String getWebpageUrl() {
        return webpageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getExtra() {
        return extra;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setWebpageUrl(String webpageUrl) {
        this.webpageUrl = webpageUrl;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Creates a new Gson on each call; under Gson's default settings, null fields are left out of
     * the JSON.
     */
    public String toJson() {
        return new Gson().toJson(this);
    }
}
