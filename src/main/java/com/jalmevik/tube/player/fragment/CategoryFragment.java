/*
 * Shows the genre names from a string-array resource as a plain list and, on a tap, passes the
 * chosen name to the hosting MainActivity's showGenres.
 */
package com.jalmevik.tube.player.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norledor.base.fragment.BaseFragment;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;

public class CategoryFragment extends BaseFragment {
    private ListView listView;
    private String genres[];

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_category;
    }

    @Override
    protected void initViews(View rootView) {
        // genres is loaded in initViews so the click handler can index it by the tapped position.
        genres = getResources().getStringArray(R.array.genres_list);
        listView = rootView.findViewById(R.id.listView);
    }

    @Override
    protected void bindData(View rootView) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, genres);
        listView.setAdapter(adapter);
        // The host activity must be a MainActivity, or the cast in this handler throws on the
        // first tap.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ((MainActivity)getActivity()).showGenres(genres[i]);
            }
        });
    }

    public static CategoryFragment newInstance() {
        return new CategoryFragment();
    }
}
