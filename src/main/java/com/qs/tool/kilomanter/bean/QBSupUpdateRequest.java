package com.qs.tool.kilomanter.bean;

/** The update-check request sent to the backend as JSON. */
public class QBSupUpdateRequest {
    /**
     * There are no getters; Gson writes these private fields directly, so their names are the JSON
     * keys.
     */
    private String appSource;
    private String channelName;
    private String configKey;

    public void setAppSource(String appSource) { this.appSource = appSource; }

    public void setChannelName(String channelName) { this.channelName = channelName; }

    public void setConfigKey(String configKey) { this.configKey = configKey; }
}
