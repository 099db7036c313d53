/*
 * These Robolectric tests drive the tile editor end to end through real views and dialogs. Each
 * test launches home, taps its add button and builds the create screen from the intent home
 * started. It then fills in a name, labels, icons and actions, saves, and hands the result back to
 * home. Assertions check three things: home's rows, TileStorage's tiles and their id-to-slot
 * relationships, and whether the Tile1 to Tile3 service components are enabled. Since frames are
 * paused, every interaction ends with settle() so posted work runs before views are read.
 */
package com.solvanor.autotiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvanor.autotiles.services.Tile1;
import com.solvanor.autotiles.services.Tile2;
import com.solvanor.autotiles.services.Tile3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static com.solvanor.autotiles.StartAndHomeTest.tapTarget;
import static com.solvanor.autotiles.StartAndHomeTest.tour;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Creating, editing and removing tiles: home, the create screen and storage as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class TileEditorTest {
    /**
     * Prefs and storage below both read from this application, so anything a test writes through
     * them before home() is what the activities load.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Seeding here before home() is built makes the tiles appear as rows; reading here afterwards
     * checks what the activities saved.
     */
    private final TileStorage storage = new TileStorage(app);

    @Before
    public void framesFollowTheClock() {
        // Frame callbacks now run only as the main looper's clock is advanced, which settle() does
        // step by step.
        ShadowChoreographer.setPaused(true);
    }

    /** Runs frames one by one: a frame callback posted inside one idleFor waits for the next. */
    private static void settle() {
        // Thirty steps of 17 ms advance 510 ms of clock, about one 60 Hz frame per step, so work
        // chained over up to thirty frames has run on return.
        for (int frame = 0; frame < 30; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
        }
    }

    private static ActivityHome home() {
        // setup() takes the activity to resumed and visible; settle() then runs the frames its
        // first layout needs, so the recycler has bound its rows.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        settle();
        return home;
    }

    private static IntentForResult fab(ActivityHome home) {
        home.findViewById(R.id.fab).performClick();
        settle();
        // Null when the tap started no activity for result, which the go-pro test relies on.
        return shadowOf(home).getNextStartedActivityForResult();
    }

    private static ActivityCreateEdit open(IntentForResult started) {
        // Built from the very intent home started, so whatever home put into it reaches the create
        // screen.
        ActivityCreateEdit create = Robolectric.buildActivity(ActivityCreateEdit.class, started.intent).setup().get();
        settle();
        return create;
    }

    private static View row(RecyclerView recycler, int position) {
        // findViewHolderForAdapterPosition returns null for a position not yet laid out, so layout
        // is settled first; a missing row still throws here.
        settle();
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View tileRow(ActivityHome home, int position) {
        return row(home.findViewById(R.id.tiles_recycler), position);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int iconRes(View parent, int id) {
        // getCreatedFromResId gives the resource id the drawable came from, comparable with
        // IconDatabase.getResourceId for an icon name.
        return shadowOf(((ImageView) parent.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Presses a button of the latest dialog, framework or support AlertDialog. */
    private static void press(int which) {
        // The app shows both framework and support AlertDialogs; each has getButton but they share
        // no type declaring it, hence the instanceof branch.
        Dialog dialog = ShadowDialog.getLatestDialog();
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which)
                : ((android.support.v7.app.AlertDialog) dialog).getButton(which)).performClick();
        settle();
    }

    private static void rename(ActivityCreateEdit create, String name) {
        // Opens the rename dialog, types into its input and confirms with the positive button.
        create.findViewById(R.id.rename_tile).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.rename_input)).setText(name);
        press(BUTTON_POSITIVE);
    }

    /** Selects the state's tab (0 active, 1 inactive) and returns its FragmentActions. */
    private static FragmentActions tab(ActivityCreateEdit create, int state) {
        ((TabLayout) create.findViewById(R.id.editor_tabs)).getTabAt(state).select();
        settle();
        // Both state fragments can be attached at once, so the wanted one is found by getType()
        // rather than by position; any fragment that is not a FragmentActions makes the cast
        // throw.
        for (Fragment fragment : create.getSupportFragmentManager().getFragments()) {
            if (((FragmentActions) fragment).getType() == state) {
                return (FragmentActions) fragment;
            }
        }
        // Reached only when no attached fragment has the requested type.
        throw new AssertionError("no tab " + state);
    }

    private static EditText label(FragmentActions state) {
        return state.getView().findViewById(R.id.state_label);
    }

    /** Picks the icon at position n of the chooser and returns its name. */
    @SuppressWarnings("unchecked")
    private static String pickIcon(FragmentActions state, int n) {
        state.getView().findViewById(R.id.state_icon).performClick();
        View icon = row(ShadowDialog.getLatestDialog().findViewById(R.id.icons_recycler), n);
        // The chooser row's tag is a kotlin Pair whose first element is the icon name; it is read
        // before the click so the picked name can be returned.
        String name = ((kotlin.Pair<String, Integer>) icon.getTag()).getFirst();
        icon.performClick();
        return name;
    }

    /** Taps the add-action button and picks the action at position n of the list. */
    private static void addAction(ActivityCreateEdit create, int n) {
        create.findViewById(R.id.add_action).performClick();
        // Row n of the action chooser; create() picks rows 0 to count-1, so a state asked for two
        // actions gets the first two items.
        row(ShadowDialog.getLatestDialog().findViewById(R.id.actions_recycler), n).performClick();
    }

    private static void save(ActivityCreateEdit create) {
        // Fires the save menu item as if it were chosen from the options menu.
        shadowOf(create).clickMenuItem(R.id.action_save);
        settle();
    }

    /** Hands the create screen's result back to home. */
    private static void back(ActivityHome home, IntentForResult started, ActivityCreateEdit create) {
        // Delivers the create screen's result code and intent to home as the result for the
        // request that started it.
        shadowOf(home).receiveResult(started.intent, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        settle();
    }

    /** Creates a tile through home: per state a label, the icon at state + 1, actions 0..n-1. */
    private static String[] create(ActivityHome home, String name, String on, int onActions, String off, int offActions) {
        IntentForResult started = fab(home);
        ActivityCreateEdit create = open(started);
        rename(create, name);
        String[] icons = new String[2];
        for (int state = 0; state < 2; state++) {
            FragmentActions fragment = tab(create, state);
            label(fragment).setText(state == 0 ? on : off);
            // Icon position is state + 1, so the active state takes chooser row 1 and the inactive
            // state row 2, giving the two states different icons.
            icons[state] = pickIcon(fragment, state + 1);
            for (int n = 0; n < (state == 0 ? onActions : offActions); n++) {
                addAction(create, n);
            }
        }
        save(create);
        // With every field filled, saving finishes the create screen; home only sees the result
        // once back() hands it over.
        assertTrue(create.isFinishing());
        back(home, started, create);
        return icons;
    }

    private static void remove(ActivityHome home, int position, int button) {
        tileRow(home, position).findViewById(R.id.tile_button_remove).performClick();
        press(button);
    }

    private int enabled(Class<?> service) {
        // Reports the setting last applied to the service component.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, service));
    }

    private void seedTwo() throws Exception {
        // Tile ids 1 and 2, named A and B, each state with one toast action, labels such as "A on"
        // and "A off", and the icons ic_wifi and ic_clear.
        storage.saveTile(TestTiles.toastTile(1, "A"), null);
        storage.saveTile(TestTiles.toastTile(2, "B"), null);
    }

    /** The latest dialog is the go-pro one with its text naming the free and full limits. */
    private void assertGoPro() {
        // The go-pro text is a format taking three numbers in order: free tiles, free actions per
        // state and full tile count.
        assertEquals(String.format(app.getString(R.string.go_pro_description), AppConstants.getMaxFreeTiles(),
                AppConstants.getMaxFreeActionsPerState(), AppConstants.getMaxTiles()),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.go_full_text));
    }

    @Test
    public void twoCreatedTilesEachGetARowWithTheirTextsAndCountsAndTheirOwnSlot() {
        ActivityHome home = home();
        // icons[i] holds the names picked for tile i, active first, then inactive.
        String[][] icons = {create(home, "Morning", "Up", 1, "Down", 2), null};
        // Checked after the first create, before the second create's toast replaces it as the
        // latest.
        assertEquals(app.getString(R.string.tile_created), ShadowToast.getTextOfLatestToast());
        icons[1] = create(home, "Night", "Dark", 2, "Light", 1);

        List<TileUtils.TileDefinition> tiles = storage.getAllTiles();
        // Per row: name, active label, inactive label, active action count, inactive action count,
        // matching the create() calls above.
        String[][] expect = {{"Morning", "Up", "Down", "1", "2"}, {"Night", "Dark", "Light", "2", "1"}};
        List<TileUtils.IntPair> slots = storage.getRelationships();
        // Each relationship pairs a tile id (first) with a slot number (second); two tiles give
        // two pairs.
        assertEquals(2, slots.size());
        for (int i = 0; i < 2; i++) {
            View row = tileRow(home, i);
            int[] ids = {R.id.tile_name, R.id.label_active, R.id.label_inactive,
                    R.id.tile_stat_active_actions, R.id.tile_stat_inactive_actions};
            for (int n = 0; n < ids.length; n++) {
                assertEquals(expect[i][n], text(row, ids[n]));
            }
            assertEquals(IconDatabase.getResourceId(icons[i][0], app), iconRes(row, R.id.icon_active));
            assertEquals(IconDatabase.getResourceId(icons[i][1], app), iconRes(row, R.id.icon_inactive));
            assertEquals(expect[i][0], tiles.get(i).name);
            assertEquals(icons[i][1], tiles.get(i).inactiveState.iconName);
            // Chooser row 0 is ActionRegistry's first item, so each tile's first active action
            // carries that item's id.
            assertEquals(ActionRegistry.getItems().get(0).getActionId(), tiles.get(i).activeState.actions.get(0).getType());
            assertEquals(tiles.get(i).id, slots.get(i).first);
            // Slots count from 1 in creation order: Morning holds slot 1, Night slot 2.
            assertEquals(i + 1, slots.get(i).second);
        }
        assertNotEquals(tiles.get(0).id, tiles.get(1).id);
        // Slots 1 and 2 are taken, so Tile1 and Tile2 are enabled and Tile3 is not.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled(Tile1.class));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled(Tile2.class));
        assertNotEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled(Tile3.class));
    }

    @Test
    public void editingOneTilesInactiveLabelAndIconChangesItsRowAndStorageOnly() throws Exception {
        seedTwo();
        // Tile 2's JSON text before the edit; comparing it afterwards shows the edit left the
        // other tile untouched.
        String other = storage.getTileById(2).toString();
        ActivityHome home = home();
        // Row 0 is tile A, saved first by seedTwo().
        tileRow(home, 0).findViewById(R.id.tile_button_edit).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        ActivityCreateEdit create = open(started);
        FragmentActions off = tab(create, 1);
        assertEquals("A off", label(off).getText().toString());
        label(off).setText("A asleep");
        // Chooser row 2; checked against the seeded ic_clear so the change can be seen in the row
        // and in storage.
        String icon = pickIcon(off, 2);
        assertNotEquals("ic_clear_black_24dp", icon);
        save(create);
        back(home, started, create);

        assertEquals(app.getString(R.string.tile_edited), ShadowToast.getTextOfLatestToast());
        View row = tileRow(home, 0);
        assertEquals("A asleep", text(row, R.id.label_inactive));
        assertEquals(IconDatabase.getResourceId(icon, app), iconRes(row, R.id.icon_inactive));
        assertEquals("A on", text(row, R.id.label_active));
        assertEquals("B off", text(tileRow(home, 1), R.id.label_inactive));
        TileUtils.TileDefinition edited = storage.getAllTiles().get(0);
        assertEquals(1, edited.id);
        assertEquals("A asleep", edited.inactiveState.label);
        assertEquals(icon, edited.inactiveState.iconName);
        assertEquals("A on", edited.activeState.label);
        assertEquals("ic_wifi_black_24dp", edited.activeState.iconName);
        // The inactive toast action keeps its config through the edit.
        assertEquals("A off ran", edited.inactiveState.actions.get(0).getConfig().getString(AppConstants.getMessageKey()));
        assertEquals(other, storage.getTileById(2).toString());
        assertEquals(2, storage.getRelationships().size());
    }

    /** The default name counts as missing too; the dialog names each missing thing and nothing else. */
    @Test
    public void savingWithEmptyFieldsNamesThemAndStoresNothingUntilTheyAreFilled() {
        ActivityCreateEdit create = open(fab(home()));
        FragmentActions on = tab(create, 0);
        label(on).setText("In");
        // The active state gets a label, icon 0 and action 0; the inactive state gets an icon and
        // action but no label, and no rename is done, so the name is still the default.
        pickIcon(on, 0);
        addAction(create, 0);
        FragmentActions off = tab(create, 1);
        pickIcon(off, 1);
        addAction(create, 1);
        save(create);

        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains(app.getString(R.string.missing_tile_name)));
        assertTrue(message, message.contains(app.getString(R.string.missing_label_inactive)));
        // Each missing item is one bullet; splitting with limit -1 yields one piece more than
        // there are bullets, so exactly two items are listed.
        assertEquals(message, 2, message.split("•", -1).length - 1);
        assertTrue(storage.getAllTiles().isEmpty());
        assertFalse(create.isFinishing());

        // Closes the error dialog; the create screen stays open with its entries, so only the two
        // missing fields need filling before saving again.
        press(BUTTON_POSITIVE);
        rename(create, "Work");
        label(off).setText("Out");
        save(create);
        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        assertEquals("Work", storage.getAllTiles().get(0).name);
        assertEquals("Out", storage.getAllTiles().get(0).inactiveState.label);
    }

    @Test
    public void removingATileAsksFirstCancelKeepsItOkDropsItsRowStorageAndService() throws Exception {
        seedTwo();
        storage.saveTile(TestTiles.toastTile(3, "C"), null);
        ActivityHome home = home();
        // Cancelling leaves all three rows, all three stored tiles and the Tile1 service as they
        // were.
        remove(home, 0, BUTTON_NEGATIVE);
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.tiles_recycler)).getChildCount());
        assertEquals(3, storage.getAllTiles().size());
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled(Tile1.class));

        // Confirming removes A: B moves up to row 0, id 1 leaves storage, the first relationship
        // now names tile 2, and slot 1's service is disabled while slot 2's stays enabled.
        remove(home, 0, BUTTON_POSITIVE);
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.tiles_recycler)).getChildCount());
        assertEquals("B", text(tileRow(home, 0), R.id.tile_name));
        assertEquals(2, storage.getAllTiles().size());
        assertNull(storage.getTileById(1));
        assertEquals(2, storage.getRelationships().get(0).first);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabled(Tile1.class));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled(Tile2.class));

        // B's row moved up from 1 to 0 when A went: removing it takes its own row, C's stays
        remove(home, 0, BUTTON_POSITIVE);
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.tiles_recycler)).getChildCount());
        assertEquals("C", text(tileRow(home, 0), R.id.tile_name));
        // C, id 3, is all that remains.
        assertEquals(3, storage.getAllTiles().get(0).id);
    }

    @Test
    public void aThirdTileOpensTheGoProDialogInsteadOfTheCreateScreen() throws Exception {
        seedTwo();
        // Two seeded tiles reach the free limit here, so the add button starts no activity and
        // shows the go-pro dialog instead.
        assertNull(fab(home()));
        assertGoPro();
    }

    @Test
    public void aFourthActionInOneStateOpensTheGoProDialogTheOtherStateStillTakesOne() {
        ActivityCreateEdit create = open(fab(home()));
        FragmentActions on = tab(create, 0);
        // Three actions fill the active state; a fourth tap shows go-pro and leaves the list at
        // three.
        for (int n = 0; n < 3; n++) {
            addAction(create, n);
        }
        create.findViewById(R.id.add_action).performClick();
        assertGoPro();
        assertEquals(3, on.actionList.size());
        ShadowDialog.getLatestDialog().dismiss();
        // The limit is counted per state: the inactive list still accepts a first action.
        FragmentActions off = tab(create, 1);
        addAction(create, 0);
        assertEquals(1, off.actionList.size());
    }

    @Test
    public void theCreateScreenShowsItsTourFromTheNameTheFirstTimeOnly() {
        ActivityHome home = home();
        ActivityCreateEdit first = open(fab(home));
        // The first create screen shows an overlay, and the creator-tour pref is already set while
        // that overlay is up.
        com.a.a.d tour = tour(first);
        assertNotNull(tour);
        assertTrue(prefs.getBoolean(AppConstants.getTourShownCreatorActivity(), false));
        // Tapping the name target dismisses that overlay and the sequence shows the next target's,
        // so an overlay remains but it is a new instance.
        tapTarget(tour, first.findViewById(R.id.tile_name));
        assertNotNull(tour(first));
        assertNotEquals(tour, tour(first));

        // With the pref set, a second create screen shows no tour.
        assertNull(tour(open(fab(home))));
    }

    @Test
    public void afterTheFirstTileHomePointsItsTourAtTheNewRowOnce() {
        // With the add-first-tile tour marked done, any overlay counted below comes from creating
        // the first tile.
        prefs.edit().putBoolean(AppConstants.getTourShownAddFirstTile(), true).commit();
        ActivityHome home = home();
        create(home, "Morning", "Up", 1, "Down", 1);
        // A fresh layout pass runs before the overlays are counted.
        home.findViewById(R.id.tiles_recycler).requestLayout();
        settle();
        ViewGroup decor = (ViewGroup) home.getWindow().getDecorView();
        int overlays = 0;
        // Overlays are added as direct children of the decor view, so counting them there shows
        // exactly one, not one per layout.
        for (int i = 0; i < decor.getChildCount(); i++) {
            overlays += decor.getChildAt(i) instanceof com.a.a.d ? 1 : 0;
        }
        assertEquals(1, overlays);

        // The target is row 0's inactive view; tapping it ends the tour, sets the first-tile-added
        // pref and leaves no overlay.
        tapTarget(tour(home), tileRow(home, 0).findViewById(R.id.tile_inactive));
        assertTrue(prefs.getBoolean(AppConstants.getTourFirstTileAdded(), false));
        assertNull(tour(home));
        // With that pref set, a second tile brings no new tour.
        create(home, "Night", "Dark", 1, "Light", 1);
        assertNull(tour(home));
    }

    /** A stat is kept under the tile's id: a new tile must not show a removed tile's toggles. */
    @Test
    public void aTileCreatedAfterARemovalTakesTheFreedSlotAndNoneOfTheRemovedTilesToggles() throws Exception {
        seedTwo();
        for (int n = 0; n < 5; n++) {
            // Five toggles are counted under tile id 2 before that tile is removed.
            TileUtils.sumStatCount(2, TileUtils.getToggleStatType(), prefs);
        }
        ActivityHome home = home();
        // Removing row 1, tile B with id 2, frees slot 2 and disables Tile2.
        remove(home, 1, BUTTON_POSITIVE);
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, enabled(Tile2.class));
        create(home, "C", "C on", 1, "C off", 1);

        View row = tileRow(home, 1);
        assertEquals("C", text(row, R.id.tile_name));
        // The new tile's row shows the toggled text for 0, not B's five.
        assertEquals(app.getString(R.string.tile_stats_toggled, 0), text(row, R.id.tile_stat_toggles));
        assertEquals(storage.getAllTiles().get(1).id, storage.getRelationships().get(1).first);
        // The new tile takes the freed slot 2, so Tile2 is enabled again.
        assertEquals(2, storage.getRelationships().get(1).second);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, enabled(Tile2.class));
    }
}
