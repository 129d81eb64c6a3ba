/*
 * Shows a chart of top-hit songs, fetched as JSON over Volley and parsed with Gson into a list
 * adapter. bindData needs listView, which initViews sets, so initViews has to run first. It
 * installs an empty adapter and then starts the request, whose response replaces the adapter's
 * rows. Tapping a row hands that song's name to MainActivity's search.
 */
package com.jalmevik.tube.player.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.norledor.base.fragment.BaseFragment;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.adapter.TopHitSongAdapter;
import com.jalmevik.tube.player.api.AppClientManager;
import com.jalmevik.tube.player.entity.TopHitSong;
import com.jalmevik.tube.player.helper.RequestQueueManager;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Top hits chart of the online music service. A tap opens the search for that song.
 */
public class AllMusicFragment2 extends BaseFragment {
    private ListView listView;
    private TopHitSongAdapter adapter;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_all_music;
    }

    @Override
    protected void initViews(View rootView) {
        listView = rootView.findViewById(R.id.lvList);
    }

    @Override
    protected void bindData(View rootView) {
        // The adapter starts with no rows and stays empty until a response arrives.
        adapter = new TopHitSongAdapter(activity, new ArrayList<TopHitSong>());
        listView.setAdapter(adapter);
        // The cast means the fragment works only inside MainActivity; the row's song name becomes
        // the search text.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainActivity) activity).showSearch(adapter.getItem(i).getSongName());
            }
        });
        loadTopHits();
    }

    private void loadTopHits() {
        // The path is appended with no separator, so the base URL has to end in whatever separator
        // the server expects.
        String url = AppClientManager.getInstance().getBaseUrl() + "top_hits";
        // A failed request leaves the list empty.
        StringRequest request = new StringRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The anonymous TypeToken subclass keeps the generic type List<TopHitSong> at run
                // time, which Gson needs in order to build TopHitSong items; JSON keys are matched
                // to the fields imageUrl, songName and artist.
                Type listType = new TypeToken<List<TopHitSong>>(){}.getType();
                List<TopHitSong> topHits = new Gson().fromJson(response, listType);
                // Clearing first makes each response replace the rows instead of adding to them;
                // Volley calls onResponse on the main thread, where the adapter may be changed.
                adapter.clear();
                adapter.addAll(topHits);
            }
        }, null);
        // Uses the app-wide request queue from RequestQueueManager rather than a queue of its own.
        RequestQueueManager.getInstance(activity).getRequestQueue().add(request);
    }

    public static AllMusicFragment2 newInstance() {
        return new AllMusicFragment2();
    }
}
