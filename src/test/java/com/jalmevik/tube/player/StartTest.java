/*
 * Checks which screen the app opens on and which items its navigation drawer lists, depending on
 * the country given to startApp. An unlisted country ("vn") opens on search with the online
 * screens; a listed one ("us") or none (null) opens on the song library with local screens only.
 * currentScreen is also used by SearchTest to tell which screen is showing.
 */
package com.jalmevik.tube.player;

import static com.jalmevik.tube.player.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.fragment.AllMusicFragment;
import com.jalmevik.tube.player.fragment.SearchFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * The h1000dp screen height makes the drawer tall enough for every item to be laid out as a view,
 * so drawerItems can find all of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StartTest {

    @Test
    public void unlistedCountryStartsOnSearchWithOnlineScreens() {
        MainActivity activity = startApp("vn");
        assertTrue(currentScreen(activity) instanceof SearchFragment);
        assertEquals("Search", activity.getSupportActionBar().getTitle());
        assertEquals(List.of("Search", "Download", "Top hits", "Genres", "Playlists", "All songs",
                "My directory", "Sleep mode"), drawerItems(activity));
    }

    @Test
    public void listedOrUnknownCountryStartsOnLibraryWithLocalScreens() {
        // null stands for a country that is not known; it must behave like a listed one.
        for (String country : new String[]{"us", null}) {
            MainActivity activity = startApp(country);
            assertTrue(currentScreen(activity) instanceof AllMusicFragment);
            assertEquals("All songs", activity.getSupportActionBar().getTitle());
            assertEquals(List.of("All songs", "My directory", "Playlists", "Sleep mode"), drawerItems(activity));
        }
    }

    /**
     * The fragment in the content frame is the screen the user sees.
     */
    static Fragment currentScreen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Names of the drawer's items, in their order on screen. */
    static List<String> drawerItems(MainActivity activity) {
        List<String> names = new ArrayList<>();
        // Starts at the drawer's RecyclerView and gathers name texts from the rows laid out under
        // it.
        collect(activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_recycler_view), names);
        return names;
    }

    private static void collect(View view, List<String> names) {
        // Name views are matched by id; any other group is searched child by child, depth first,
        // which keeps the order on screen.
        if (view.getId() == com.mikepenz.materialdrawer.R.id.material_drawer_name) {
            names.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), names);
            }
        }
    }
}
