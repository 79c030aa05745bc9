/*
 * Base for the screens that share the navigation drawer. Subclasses supply a layout and a way to
 * reload their last update time, and this class sets up the toolbar, progress bar, HTTP cache and
 * drawer. While the screen is visible it stays bound to GamesService and asks it for a refresh
 * each time the connection comes up and when the refresh menu item is chosen. The binding is made
 * in onStart and dropped in onStop, where the HTTP cache is also flushed.
 */
package com.dorrirex.azscore.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.dorrirex.azscore.FinishedActivity;
import com.dorrirex.azscore.GamesService;
import com.dorrirex.azscore.LiveActivity;
import com.dorrirex.azscore.MyGamesActivity;
import com.dorrirex.azscore.NotStartedActivity;
import com.dorrirex.azscore.PredictionsActivity;
import com.dorrirex.azscore.R;
import com.dorrirex.azscore.TodayActivity;
import com.dorrirex.azscore.TomorrowActivity;
import com.dorrirex.azscore.YesterdayActivity;
import com.dorrirex.azscore.network.HttpCache;

public abstract class BaseDrawerActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout drawerLayout;
    protected ProgressBar progressBar;
    /**
     * Null until onServiceConnected runs, so subclasses must check it before use.
     */
    protected GamesService service;
    private boolean serviceBound = false;

    /**
     * Set as the content view; it must contain the toolbar, progressBar, drawer_layout and
     * nav_view ids, because onCreate looks them up.
     */
    protected abstract int getLayoutId();
    /**
     * Called when refresh is chosen; its return value is ignored here.
     */
    protected abstract long getLastUpdateTime();

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iservice) {
            // The cast relies on the service returning its LocalBinder for a binding within the
            // same process.
            GamesService.LocalBinder binder = (GamesService.LocalBinder) iservice;
            service = binder.getService();
            // A refresh is requested on every connection, so each return to a screen triggers one.
            service.requestRefresh();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass layout must be set before any of the findViewById calls below.
        setContentView(getLayoutId());

        HttpCache.installCache(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        progressBar = findViewById(R.id.progressBar);

        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.setDrawerListener(toggle);
        // syncState makes the toolbar icon match the drawer's current open or closed state.
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer and leaves the screen only when the drawer is already
        // closed.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }

        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // A refresh tapped before the service has connected only rereads the screen, because the
        // service is still null then. The progress bar is shown here, and the subclass is
        // expected to hide it.
        if (id == R.id.action_refresh) {
            progressBar.setVisibility(View.VISIBLE);
            if (service != null) {
                service.requestRefresh();
            }
            getLastUpdateTime();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        Intent intent;

        // Each known item starts its screen on top of the current one without finishing it;
        // unknown ids only close the drawer.
        if (id == R.id.predictions) {
            intent = new Intent(this, PredictionsActivity.class);
        } else if (id == R.id.livescore) {
            intent = new Intent(this, LiveActivity.class);
        } else if (id == R.id.today) {
            intent = new Intent(this, TodayActivity.class);
        } else if (id == R.id.yesterday) {
            intent = new Intent(this, YesterdayActivity.class);
        } else if (id == R.id.not_started) {
            intent = new Intent(this, NotStartedActivity.class);
        } else if (id == R.id.finished) {
            intent = new Intent(this, FinishedActivity.class);
        } else if (id == R.id.tomorrow) {
            intent = new Intent(this, TomorrowActivity.class);
        } else if (id == R.id.my_games) {
            intent = new Intent(this, MyGamesActivity.class);
        } else {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }

        startActivity(intent);
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, GamesService.class);
        // bindService returns true once binding has started, before the connection arrives, so
        // serviceBound can be true while service is still null.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding without a live binding would throw, so the serviceBound flag guards it. The
        // flag is set by the bind in onStart, so a stop before the service connects unbinds too.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        // Runs on every stop, whether or not a binding was open.
        HttpCache.flushCache();
    }
}
