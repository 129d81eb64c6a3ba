/*
 * Searches for songs by typed text, by a keyword passed in the arguments, or by a genre, shows
 * paged results, and hands a slice of them to the player when a row is tapped. Every new search
 * goes through resetSearch, which clears the shared songs list and offset and calls loadResults;
 * loadResults fetches one page on a worker thread and appends it on the UI thread, and the paging
 * adapter calls loadResults again for each further page. loadCount lets only the newest load's
 * results land. Typing fetches suggestions on a SuggestionThread, cancelling the previous one, and
 * onDestroy saves up to 60 songs that initSongList reloads as the starting list.
 */
package com.jalmevik.tube.player.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norledor.base.ads.AdManager;
import com.norledor.base.fragment.BaseFragment;
import com.norledor.base.utils.KeyboardUtils;
import com.norledor.base.utils.Logger;
import com.norledor.base.utils.NetworkUtils;
import com.norledor.base.utils.SharedPreferencesHelper;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.adapter.PaginatedAdapter;
import com.jalmevik.tube.player.adapter.SongAdapter2;
import com.jalmevik.tube.player.api.SearchService;
import com.jalmevik.tube.player.customview.scroll.HeaderScrollListener;
import com.jalmevik.tube.player.customview.scroll.ScrollType;
import com.jalmevik.tube.player.entity.Song;
import com.jalmevik.tube.player.helper.AppPreferences;
import com.jalmevik.tube.player.helper.ListUtils;
import com.jalmevik.tube.player.media_controller.PlayerCommands;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends BaseFragment implements View.OnClickListener {

    private ListView listView;

    private AutoCompleteTextView searchView;

    private SongAdapter2 songAdapter;

    private TextView statusText;

    private ProgressBar progressBar;

    private View clearButton;

    private ArrayAdapter<String> suggestionAdapter;

    /**
     * Set once the arguments have started their search, so a rebuilt view does not search again.
     */
    private boolean initialized;

    /**
     * The genre from the arguments; only GENRES_SEARCH loads use it.
     */
    private String genre;

    /**
     * Caps how many songs a tap hands to the player; it is separate from SearchService.PAGE_SIZE,
     * which sets how many results one fetch returns.
     */
    public static int pageSize = 50;

    /**
     * Shared by the click handler, resetSearch, loadResults and onDestroy, and given to
     * SongAdapter2 in initSongList.
     */
    private ArrayList<Song> songs;

    /**
     * Count of results already fetched for the current search; sent as the start of the next page
     * and moved on only after a full page.
     */
    private int offset;

    private AdManager adManager;

    private SuggestionThread suggestionThread;

    private SearchLoadingAdapter pagedAdapter;

    private SearchType searchType = SearchType.NORMAL_SEARCH;

    /**
     * Counts the loads started; a load's results apply only while it is the latest one.
     */
    private int loadCount;

    @Override
    protected void initViews(View view) {
        listView = view.findViewById(R.id.list_song);
        progressBar = view.findViewById(R.id.progressBar);
        statusText = view.findViewById(R.id.statusTextView);
        clearButton = view.findViewById(R.id.clearBtn);
        clearButton.setOnClickListener(this);

        View headerView = getActivity().getLayoutInflater().inflate(R.layout.view_header_placeholder, listView, false);

        // The placeholder header takes row 0, which is why list positions are one ahead of song
        // indexes everywhere below.
        listView.addHeaderView(headerView);

        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                KeyboardUtils.hideKeyboard(activity, searchView);
                // Returning false lets the list still scroll and take clicks after the keyboard is
                // hidden.
                return false;
            }
        });

        initSearch(view);

        initSongList();

        adManager = new AdManager(activity);

        adManager.showInterstitial(false);
    }

    private void initSongList() {
        // Starts from the list saved by the last onDestroy when there is one, so the previous
        // results show before any search.
        if (ListUtils.isNotEmpty(AppPreferences.getInstance(activity).getLastSongList())) {
            songs = AppPreferences.getInstance(activity).getLastSongList();
        } else {
            songs = new ArrayList<>();
        }

        songAdapter = new SongAdapter2(activity, songs);

        pagedAdapter = new SearchLoadingAdapter(songAdapter);

        pagedAdapter.setAutoLoad(false);

        listView.setAdapter(pagedAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (songs != null && songs.size() > 0) {
                    // Position 0 is the header placeholder
                    int index = position - 1;
                    ArrayList<Song> songList;
                    int songPosition = 0;
                    int length = songs.size();

                    // A list that fits in one page is passed whole with the clicked index. A
                    // longer one is cut to start at the clicked song, so songPosition stays 0.
                    // With 120 songs, tapping position 100 gives index = 99 and queues songs
                    // 99..119 (21 songs), starting at index 0.
                    if (length <= pageSize) {
                        songList = songs;
                        songPosition = index;
                    } else {
                        // Long lists are cut down to a page starting at the clicked song
                        songList = new ArrayList<>();

                        while (index < length && songList.size() < pageSize) {
                            try {
                                songList.add(songs.get(index));
                            } catch (Exception ex) {
                                Logger.info(ex.getMessage());
                            }

                            index++;
                        }
                    }

                    PlayerCommands.setSongs(activity, songList, songPosition);

                    // Marks the tapped row in the full list even when the queue sent to the player
                    // was cut.
                    songAdapter.setSelectedPosition(position - 1);

                    songAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected void bindData(View view) {
        View header = view.findViewById(R.id.header_layout);

        HeaderScrollListener scrollListener = new HeaderScrollListener.HeaderScrollBuilder(ScrollType.HEADER)
                .setHeaderView(header)
                .setOffset(-getResources().getDimensionPixelSize(R.dimen.margin_50))
                .setSticky(true)
                .build();

        listView.setOnScrollListener(scrollListener);

        Bundle bundle = getArguments();

        // Only the first bind runs the argument search; a keyword is typed into the search field,
        // which also fires the text watcher and its suggestion fetch.
        if (bundle != null && !initialized) {
            String keyword = bundle.getString("key_word", "");
            String genres = bundle.getString("genres", "");

            // A keyword wins over genres when both are set; with neither, the default
            // NORMAL_SEARCH runs with the field's current text.
            if (!TextUtils.isEmpty(keyword)) {
                searchType = SearchType.TOP_HIT_SEARCH;
                searchView.setText(keyword);
            } else if (!TextUtils.isEmpty(genres)) {
                searchType = SearchType.GENRES_SEARCH;
                genre = genres;
            }

            resetSearch(searchType);

            initialized = true;
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_music;
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    public static SearchFragment newInstance(Bundle bundle) {
        SearchFragment fragment = new SearchFragment();
        fragment.initialized = false;
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clearBtn:
                searchView.getText().clear();
                // Clearing fires the watcher, which hides this button and starts no suggestion
                // request for the empty text; the keyboard is then shown for new typing.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT);
                break;
        }
    }

    public void initSearch(View view) {
        searchView = view.findViewById(R.id.search_editText);

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;

                // Without network the action is not handled, so no results are cleared and the
                // keyboard's default handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (NetworkUtils.isNetworkAvailable(activity)) {
                        searchType = SearchType.NORMAL_SEARCH;
                        resetSearch(searchType);
                        handled = true;
                    }
                }

                return handled;
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);

                // Every keystroke starts a new suggestion request and cancels the one before.
                fetchSuggestions(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        searchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A chosen suggestion is a text search, as the keyboard search is.
                searchType = SearchType.NORMAL_SEARCH;
                resetSearch(searchType);
            }
        });

        searchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On regaining focus the button reappears only if there is text to clear.
                    clearButton.setVisibility(searchView.getText().length() > 0 ? View.VISIBLE : View.GONE);
                } else {
                    clearButton.setVisibility(View.GONE);
                }
            }
        });

        // Starts empty; each finished suggestion request replaces it with a new adapter.
        suggestionAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>());

        searchView.setAdapter(suggestionAdapter);
    }

    private void resetSearch(SearchType type) {
        // Order matters: songs and offset are reset before loadResults, whose worker reads offset
        // to ask for the first page.
        searchView.clearFocus();

        KeyboardUtils.hideKeyboard(getActivity(), searchView);

        songs.clear();

        offset = 0;

        pagedAdapter.reset();

        pagedAdapter.disableLoadMore();

        // -1 means no row is selected, so the old highlight does not carry into new results.
        songAdapter.setSelectedPosition(-1);

        progressBar.setVisibility(View.VISIBLE);

        statusText.setVisibility(View.GONE);

        loadResults(type);

        showAdIfNeeded();
    }

    // Shows an interstitial on every third search
    private void showAdIfNeeded() {
        // Stored counts of 2, 5, 8 and so on show the ad; the count goes up after every search
        // either way.
        int count = SharedPreferencesHelper.getInstance().getInt("ads_count");

        if (count % 3 == 2) {
            adManager.showInterstitial(true);
        }

        SharedPreferencesHelper.getInstance().putInt("ads_count", ++count);
    }

    public void loadResults(final SearchType type) {
        // Taken on the UI thread before the worker starts; the posted result compares against it
        // to detect a newer load.
        final int load = ++loadCount;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Song> list;

                if (type == SearchType.NORMAL_SEARCH || type == SearchType.TOP_HIT_SEARCH) {
                    // The search text and offset are read on the worker thread when it runs, not
                    // when the load was requested.
                    list = SearchService.searchTracks(searchView.getText().toString(), offset);
                } else {
                    list = SearchService.searchTracksByGenre(genre, offset);
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A newer search or page has started since; these results are stale.
                        if (load != loadCount) {
                            return;
                        }

                        progressBar.setVisibility(View.GONE);

                        // A stale load returned above, so only the newest load appends.
                        songs.addAll(list);

                        pagedAdapter.reset();

                        // An empty first page shows the status text; an empty later page only ends
                        // paging.
                        if (list.size() == 0 && offset == 0) {
                            statusText.setVisibility(View.VISIBLE);
                            pagedAdapter.disableLoadMore();
                        } else {
                            // A short page is taken as the last one; a full page moves offset by
                            // its size, for example from 0 to PAGE_SIZE, and turns on the next
                            // load.
                            if (list.size() < SearchService.PAGE_SIZE) {
                                pagedAdapter.disableLoadMore();
                            } else {
                                offset += list.size();

                                pagedAdapter.enableLoadMore();
                            }
                        }
                    }
                });
            }
        });

        t.start();
    }

    private void fetchSuggestions(final String key) {
        // The old thread is only flagged, not stopped; its network call still runs to the end.
        if (suggestionThread != null) {
            suggestionThread.setCancelled(true);
        }

        suggestionThread = new SuggestionThread(key);

        suggestionThread.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Keep at most 60 songs for the next launch
        if (songs.size() <= 60) {
            AppPreferences.getInstance(activity).setLastSongList(songs);
        } else {
            ArrayList<Song> lastSongs = new ArrayList<>();

            for (int index = 0; index < 60; index++) {
                lastSongs.add(songs.get(index));
            }

            AppPreferences.getInstance(activity).setLastSongList(lastSongs);
        }
    }

    /**
     * Wraps SongAdapter2 with a loading row; when more rows are asked for, it starts the next page
     * through loadResults with the current searchType.
     */
    public class SearchLoadingAdapter extends PaginatedAdapter {

        public SearchLoadingAdapter(ListAdapter wrapped) {
            super(wrapped, false);
        }

        @Override
        protected View createLoadingView(ViewGroup parent) {
            return activity.getLayoutInflater().inflate(R.layout.item_loading, null);
        }

        @Override
        protected boolean loadMore() throws Exception {
            SearchFragment.this.loadResults(searchType);

            // Returns at once; the page arrives later through loadResults's UI-thread callback.
            return true;
        }

        @Override
        protected void onLoadComplete() {

        }
    }

    /**
     * Carries one suggestion request; fetchSuggestions flags the previous thread as cancelled
     * before starting a new one.
     */
    private class SuggestionThread extends Thread {
        private String query = "";

        private boolean cancelled = false;

        public SuggestionThread(String key) {
            this.query = key;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }

        @Override
        public void run() {
            super.run();

            // Empty text makes no request and leaves the current suggestions in place.
            if (!TextUtils.isEmpty(query)) {
                final List<String> suggestions = SearchService.getSearchSuggestions(query);

                // The flag is checked only once the request returns; a cancelled thread's result
                // is then dropped.
                if (!cancelled) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A new adapter is built for each result rather than updating the old
                            // one.
                            suggestionAdapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, suggestions);

                            searchView.setAdapter(suggestionAdapter);

                            suggestionAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }
        }
    }

    /**
     * TOP_HIT_SEARCH runs the same text search as NORMAL_SEARCH; only GENRES_SEARCH uses the
     * genre.
     */
    private enum SearchType {
        NORMAL_SEARCH, TOP_HIT_SEARCH, GENRES_SEARCH
    }
}
