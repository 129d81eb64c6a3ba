/*
 * Drives MainActivity's navigation under Robolectric. It checks that drawer items swap the shown
 * fragment and the action-bar title, and that Back follows a fixed order: an open drawer closes
 * first, an expanded sliding panel collapses next, and only then does Back show an exit dialog
 * offering Exit or Minimize. Each test starts the app through AppTestSupport.startApp and lets
 * animations and posted work run with settle or idle before asserting. The shared helper
 * backToExitDialog reads the latest dialog Robolectric recorded, so the exit dialog must be the
 * last one shown when it is called.
 */
package com.jalmevik.tube.player;

import static com.jalmevik.tube.player.AppTestSupport.idle;
import static com.jalmevik.tube.player.AppTestSupport.settle;
import static com.jalmevik.tube.player.AppTestSupport.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.jalmevik.tube.mp3.player.R;
import com.jalmevik.tube.player.activity.MainActivity;
import com.jalmevik.tube.player.fragment.AllMusicFragment;
import com.jalmevik.tube.player.fragment.AllMusicFragment2;
import com.jalmevik.tube.player.fragment.CategoryFragment;
import com.jalmevik.tube.player.fragment.DownloadFragment;
import com.jalmevik.tube.player.fragment.MyDirectoryFragment;
import com.jalmevik.tube.player.fragment.PlaylistFragment;
import com.jalmevik.tube.player.fragment.SearchFragment;
import com.jalmevik.tube.player.fragment.SleepModeFragment;
import com.jalmevik.tube.player.media_controller.MusicPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class NavigationTest {

    @Test
    public void drawerItemsSwitchScreenAndTitle() {
        MainActivity activity = startApp("vn");
        // Maps each drawer label to the exact fragment class it must show; a label missing from
        // the map yields null, so a new drawer item without an entry fails the assertSame below.
        Map<String, Class<?>> screens = Map.of("Search", SearchFragment.class, "Download", DownloadFragment.class,
                "Top hits", AllMusicFragment2.class, "Genres", CategoryFragment.class,
                "Playlists", PlaylistFragment.class, "All songs", AllMusicFragment.class,
                "My directory", MyDirectoryFragment.class, "Sleep mode", SleepModeFragment.class);
        // Last item first, so every click leaves the screen shown before it; Search comes back last.
        List<String> items = StartTest.drawerItems(activity);
        for (int i = items.size() - 1; i >= 0; i--) {
            AppTestSupport.openScreen(activity, items.get(i));
            // The label is the failure message; assertSame on classes demands the exact class, so
            // a subclass of the mapped fragment would fail.
            assertSame(items.get(i), screens.get(items.get(i)), StartTest.currentScreen(activity).getClass());
            assertEquals(items.get(i), activity.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void backClosesDrawerThenExitDialogMinimizesOrExits() {
        MainActivity activity = startApp("us");
        // The drawer shows itself on the first start; Back closes it and shows no exit dialog (the
        // rate prompt, an AlertDialog, may show from the third start in this process on).
        assertTrue(drawerOpen(activity));
        activity.onBackPressed();
        settle(activity, 1000);
        assertFalse(drawerOpen(activity));
        // The instanceof check passes when there is no dialog (null) or when the latest dialog is
        // the rate AlertDialog; only a MaterialDialog, the exit dialog's type, fails it.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        // With the drawer now closed, this second Back is the one that reaches the exit dialog.
        MaterialDialog dialog = backToExitDialog(activity);
        assertEquals("Exit", dialog.getActionButton(DialogAction.POSITIVE).getText().toString());
        assertEquals("Minimize", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString());
        // Minimize goes home and keeps the activity and the player running.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        idle();
        // getNextStartedActivity removes the intent from Robolectric's queue, so the Exit step
        // below starts from an empty queue.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(activity.isFinishing());
        // A null here means Minimize asked the system to stop no service.
        assertNull(shadowOf(activity).getNextStoppedService());

        // Exit stops the player service and finishes.
        backToExitDialog(activity).getActionButton(DialogAction.POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        // Exit both calls stopService for MusicPlayerService and has the running service stop
        // itself, the instance startApp left in AppTestSupport.service.
        assertEquals(MusicPlayerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertTrue(shadowOf(AppTestSupport.service).isStoppedBySelf());
    }

    @Test
    public void backCollapsesExpandedPanelFirst() {
        MainActivity activity = startApp("us");
        // As in the test above, the first Back closes the drawer shown at start, so the later Back
        // presses reach the panel.
        activity.onBackPressed();
        settle(activity, 1000);
        SlidingUpPanelLayout panel = activity.findViewById(R.id.sliding_layout);
        // A tap on the player header expands the panel.
        activity.findViewById(R.id.containerPlayer).performClick();
        settle(activity, 1000);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());

        activity.onBackPressed();
        settle(activity, 1000);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        // Back with the panel expanded only collapses it; no exit dialog may appear yet.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        // Collapsed, Back asks to exit.
        backToExitDialog(activity);
    }

    /**
     * Presses Back, runs posted work, and casts the latest dialog; if that is an AlertDialog or no
     * dialog at all, the cast or the call fails the test.
     */
    private static MaterialDialog backToExitDialog(MainActivity activity) {
        activity.onBackPressed();
        idle();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static boolean drawerOpen(MainActivity activity) {
        // The drawer layout's id comes from the drawer library's own R class; START is the side
        // the drawer opens from.
        return ((DrawerLayout) activity.findViewById(com.mikepenz.materialdrawer.R.id.material_drawer_layout)).isDrawerOpen(Gravity.START);
    }
}
