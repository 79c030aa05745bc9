/*
 * Drives the main screen's drawer and menu. Each drawer item must start its own screen, and back
 * must close an open drawer before it finishes the screen. The refresh action must sync changed
 * API data into the database and later into the list. With no active network, a screen must show a
 * toast.
 */
package com.dorrirex.azscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Menu;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DrawerTest extends AppTestBase {

    @Test
    public void drawerItemsOpenTheirScreens() {
        MainActivity screen = show(MainActivity.class);
        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        // The two arrays are paired by index, so a new item needs its screen at the same index in
        // screens.
        int[] items = {R.id.predictions, R.id.livescore, R.id.today, R.id.yesterday, R.id.not_started, R.id.finished, R.id.tomorrow, R.id.my_games};
        Class<?>[] screens = {PredictionsActivity.class, LiveActivity.class, TodayActivity.class, YesterdayActivity.class,
                NotStartedActivity.class, FinishedActivity.class, TomorrowActivity.class, MyGamesActivity.class};
        for (int i = 0; i < items.length; i++) {
            screen.onNavigationItemSelected(menu.findItem(items[i]));
            // getNextStartedActivity removes the intent it returns, so each round sees only what
            // its own selection started.
            assertEquals(screens[i].getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void backClosesAnOpenDrawerBeforeLeaving() {
        MainActivity screen = show(MainActivity.class);
        DrawerLayout drawer = screen.findViewById(R.id.drawer_layout);
        // Passing false opens the drawer at once, without the slide animation, so it is already
        // open when back is pressed.
        drawer.openDrawer(GravityCompat.START, false);
        screen.onBackPressed();
        // Robolectric draws no frames: the closing slide is stepped on by hand.
        idleSeconds(1);
        drawer.computeScroll();
        idleSeconds(1);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // The first back only closed the drawer, so the screen must still be running. The second
        // back below finishes it.
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void refreshActionMakesTheServiceSync() throws Exception {
        MainActivity screen = show(MainActivity.class);
        setGame(1004, "score1", "2");
        shadowOf(screen).clickMenuItem(R.id.action_refresh);
        awaitSync();
        // Checked right after the sync, which shows the database has the new score before the list
        // has redrawn.
        assertEquals("2", dbValue("SELECT score1 FROM games WHERE server_id=1004"));
        // The list reloads only after game_refresh_interval_fast seconds of main-looper time. The
        // row then shows the new score1 of 2 against the unchanged 0.
        idleSeconds(RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.game_refresh_interval_fast));
        assertEquals("34'      Northfield Uni. 2-0 Riverside Athl.", rows(screen).get(1));
    }

    @Test
    public void withoutNetworkAScreenSaysSo() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes NetworkUtils.isNetworkAvailable return false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        show(TodayActivity.class);
        assertEquals("No Network. Please check your internet connection.", ShadowToast.getTextOfLatestToast());
    }
}
