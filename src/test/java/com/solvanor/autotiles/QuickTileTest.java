/*
 * Tests the Quick Settings tile services against two toast tiles stored before each test: id 1
 * named A and id 2 named B. Each service is built with Robolectric.setupService and driven by
 * onTileAdded, onClick and onTileRemoved. Results are checked in three places: the label, icon and
 * state of the service's Tile; toasts, seen as started ActivityInvisible intents carrying the
 * payload extra; and toggle counts, read from the home screen's row for the tile or from TileUtils
 * stats. Rebuild tests check which tile each service slot holds afterwards.
 */
package com.solvanor.autotiles;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.solvanor.autotiles.services.Tile1;
import com.solvanor.autotiles.services.Tile2;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The Quick Settings tile services: added, clicked and toggled, each on its own stored tile. */
@RunWith(RobolectricTestRunner.class)
public class QuickTileTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private TileStorage storage;

    @Before
    public void twoStoredTiles() throws Exception {
        // Frames run only when a test moves the clock, as in the other test classes.
        ShadowChoreographer.setPaused(true);
        storage = new TileStorage(app);
        // Saved with a null second argument; the auto-collapse test saves tile 1 again passing 1.
        storage.saveTile(TestTiles.toastTile(1, "A"), null);
        storage.saveTile(TestTiles.toastTile(2, "B"), null);
    }

    /** The message of the next toast an action asked ActivityInvisible to show, or null. */
    private String nextToast() {
        // getNextStartedActivity removes the intent it returns, so successive calls walk through
        // the started activities and give null once none remain.
        Intent started = shadowOf(app).getNextStartedActivity();
        return started == null ? null : started.getStringExtra(ActivityInvisible.getPayloadKey());
    }

    private static void assertShows(Tile tile, String label, int icon, int state) {
        assertEquals(label, tile.getLabel());
        // Compared by resource id, so the icon must be one made from a resource.
        assertEquals(icon, tile.getIcon().getResId());
        assertEquals(state, tile.getState());
    }

    private String toggles(ActivityHome home, int tileId) {
        RecyclerView rows = home.findViewById(R.id.tiles_recycler);
        // The row is found by the tile id as its tag; if no row has that tag the lookup returns
        // null and the next line throws.
        View row = rows.findViewWithTag(tileId);
        return ((TextView) row.findViewById(R.id.tile_stat_toggles)).getText().toString();
    }

    @Test
    public void clickRunsItsOwnTilesActionsAndFlipsItsLabelIconAndToggleCount() {
        TileService service = Robolectric.setupService(Tile2.class);
        service.onTileAdded();
        Tile tile = service.getQsTile();
        // Before any click the tile shows the active state: label "B on", the Wi-Fi icon and
        // STATE_ACTIVE.
        assertShows(tile, "B on", R.drawable.ic_wifi_black_24dp, Tile.STATE_ACTIVE);

        service.onClick();
        // The click runs the other state's actions exactly once: a single toast, then none.
        assertEquals("B off ran", nextToast());
        assertNull(nextToast());
        assertShows(tile, "B off", R.drawable.ic_clear_black_24dp, Tile.STATE_INACTIVE);

        service.onClick();
        assertEquals("B on ran", nextToast());
        assertShows(tile, "B on", R.drawable.ic_wifi_black_24dp, Tile.STATE_ACTIVE);

        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // A 100 ms idle lets the home list bind its rows before the counts are read.
        StartAndHomeTest.idle(100);
        // Two clicks on tile 2 count 2 toggles; tile 1 was never clicked and shows 0.
        assertEquals(app.getString(R.string.tile_stats_toggled, 2), toggles(home, 2));
        assertEquals(app.getString(R.string.tile_stats_toggled, 0), toggles(home, 1));
    }

    @Test
    public void addingOrRemovingTheTileBringsBackTheActiveState() {
        TileService service = Robolectric.setupService(Tile1.class);
        // The Tile is fetched before onTileAdded and then checked after later calls, so those
        // calls update this same object.
        Tile tile = service.getQsTile();
        service.onTileAdded();
        service.onClick();
        assertShows(tile, "A off", R.drawable.ic_clear_black_24dp, Tile.STATE_INACTIVE);

        // Removal puts the tile back to the active state's label, icon and state.
        service.onTileRemoved();
        assertShows(tile, "A on", R.drawable.ic_wifi_black_24dp, Tile.STATE_ACTIVE);
        service.onClick();
        service.onTileAdded();
        // The click between removal and re-adding does not show: after onTileAdded the tile again
        // reads "A on".
        assertShows(tile, "A on", R.drawable.ic_wifi_black_24dp, Tile.STATE_ACTIVE);
    }

    @Test
    public void aSlotThatIsNotTheListPositionKeepsItsOwnTileUntilARebuildMovesIt() {
        // With tile 1 removed, B is first in the list, yet the Tile2 service below still shows B.
        storage.removeTile(1);
        TileService second = Robolectric.setupService(Tile2.class);
        second.onTileAdded();
        assertShows(second.getQsTile(), "B on", R.drawable.ic_wifi_black_24dp, Tile.STATE_ACTIVE);
        second.onClick();
        assertEquals("B off ran", nextToast());
        assertShows(second.getQsTile(), "B off", R.drawable.ic_clear_black_24dp, Tile.STATE_INACTIVE);
        // The toggle statistic is kept per tile id: tile 2 has 1.
        assertEquals(1, TileUtils.getStatCount(2, TileUtils.getToggleStatType(),
                android.preference.PreferenceManager.getDefaultSharedPreferences(app)));

        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_rebuild);
        // After the rebuild the only relationship maps tile 2 to slot 1; Tile1 is enabled and
        // Tile2 disabled.
        assertEquals(2, storage.getRelationships().get(0).first);
        assertEquals(1, storage.getRelationships().get(0).second);
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, Tile1.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                pm.getComponentEnabledSetting(new ComponentName(app, Tile2.class)));
        TileService first = Robolectric.setupService(Tile1.class);
        first.onTileAdded();
        // The Tile1 service now shows tile B.
        assertShows(first.getQsTile(), "B on", R.drawable.ic_wifi_black_24dp, Tile.STATE_ACTIVE);
    }

    @Test
    public void aClickWhileTheTileIsUnavailableRunsNothing() {
        TileService service = Robolectric.setupService(Tile1.class);
        service.onTileAdded();
        // The state is set on the service's Tile directly; the click then starts nothing and
        // leaves label and state as they were.
        service.getQsTile().setState(Tile.STATE_UNAVAILABLE);
        service.onClick();
        assertNull(nextToast());
        assertEquals(Tile.STATE_UNAVAILABLE, service.getQsTile().getState());
        assertEquals("A on", service.getQsTile().getLabel());
    }

    @Test
    public void withAutoCollapseAClickFirstShowsHome() throws Exception {
        // Tile 1 is rebuilt with the auto-collapse flag set and stored again under id 1.
        JSONObject tile = TestTiles.toastTile(1, "A").put(AppConstants.getAutoCollapseKey(), true);
        storage.saveTile(tile, 1);
        TileService service = Robolectric.setupService(Tile1.class);
        service.onTileAdded();
        service.onClick();
        // Started activities come back newest first: the toast, then the home screen before it.
        assertEquals("A off ran", nextToast());
        Intent first = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityInvisible.class.getName(), first.getComponent().getClassName());
        // Defaults to 0 when the action extra is missing, so the assertion needs the show-home
        // action to be set.
        assertEquals(ActivityInvisible.getShowHomeAction(), first.getIntExtra(ActivityInvisible.getActionKey(), 0));
    }
}
