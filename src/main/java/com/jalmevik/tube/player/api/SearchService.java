package com.jalmevik.tube.player.api;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norledor.base.navigation.HttpHelper;
import com.norledor.base.utils.Logger;
import com.jalmevik.tube.player.entity.Song;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Blocking calls to the online music service, so run them off the UI thread. A failed call gives
 * an empty list.
 */
public class SearchService {

    /**
     * Songs asked for per page. SearchFragment stops paging after a page with fewer.
     */
    public static final int PAGE_SIZE = 20;

    public static ArrayList<Song> searchTracks(String text, int offset) {
        return get("tracks?q=", text, "&offset=" + offset + "&limit=" + PAGE_SIZE, new TypeToken<ArrayList<Song>>() {});
    }

    public static ArrayList<Song> searchTracksByGenre(String genre, int offset) {
        return get("tracks?genre=", genre, "&offset=" + offset + "&limit=" + PAGE_SIZE, new TypeToken<ArrayList<Song>>() {});
    }

    public static List<String> getSearchSuggestions(String text) {
        return get("suggestions?q=", text, "", new TypeToken<ArrayList<String>>() {});
    }

    private static <T> ArrayList<T> get(String path, String value, String paging, TypeToken<ArrayList<T>> type) {
        try {
            String url = AppClientManager.getInstance().getBaseUrl() + path + URLEncoder.encode(value, "UTF-8") + paging;
            return new Gson().fromJson(HttpHelper.readStringFromUrl(url), type.getType());
        } catch (Exception e) {
            Logger.error("Request failed: " + e.getMessage());
            return new ArrayList<>();
        }
    }
}
