package com.jalmevik.tube.player.api;

import com.norledor.base.application.BaseApplication;
import com.jalmevik.tube.mp3.player.R;

/**
 * Holds the settings of the online music service client: the base URL that SearchService and the
 * top hits list build their requests on, read from R.string.api_base_url.
 */
public class AppClientManager {

    private static AppClientManager instance;

    private String baseUrl;

    public static AppClientManager getInstance() {
        if (instance == null) {
            instance = new AppClientManager();
        }
        return instance;
    }

    /**
     * Called from MainApplication.onCreate, after BaseApplication has kept the application context.
     */
    public void initClient() {
        baseUrl = BaseApplication.getAppContext().getString(R.string.api_base_url);
    }

    /**
     * Sets the client up again from the kept application context when it has no settings.
     */
    public void restoreClientFromCache() {
        if (baseUrl == null) {
            initClient();
        }
    }

    public String getBaseUrl() {
        return baseUrl;
    }
}
