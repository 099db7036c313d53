/*
 * Robolectric tests drive the create screen through its own widgets, on a fixed phone-size
 * configuration. Helpers press add, tap a row in the action list dialog, fill the config dialog
 * and confirm. Results are then read back as "number title: description" strings from the active
 * state's RecyclerView, and compared with activeActions or with the JSON that TileStorage holds
 * after a save. The choreographer is paused, so layout and animation advance only when frame() or
 * settle() move the main looper's clock, and every UI step is followed by settle(). Drags and
 * swipes are built from MotionEvents dispatched to the list. The Picked provider answers the
 * contact and sound lookups.
 */
package com.solvanor.autotiles;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.solvanor.autotiles.ActionRegistry.ActionIds;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The actions of a state on the create screen: add, configure, edit, reorder, remove. A phone's screen. */
@Config(qualifiers = "w360dp-h740dp")
@RunWith(RobolectricTestRunner.class)
public class ActionListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The path comes from the SU_STATUS environment variable; new File(null) throws
     * NullPointerException, so the tests cannot even be constructed without it.
     */
    private final File suStatus = new File(System.getenv("SU_STATUS"));
    private ActivityCreateEdit activity;

    /** Opens the create screen as home's FAB does; the tours were seen before. */
    @Before
    public void openTheCreateScreen() {
        ShadowChoreographer.setPaused(true);
        // Written with commit, so both flags are stored synchronously before open() builds the
        // activity.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(AppConstants.getTourShownCreatorActivity(), true)
                .putBoolean(AppConstants.getTourFirstActionAdded(), true).commit();
        open(false);
    }

    @After
    public void rootedAgain() {
        // Runs after every test; where no test wrote the file, delete just returns false.
        suStatus.delete();
    }

    private void open(boolean premium) {
        // The premium flag travels as the keep-tile-configuration extra; only
        // tappingARowOfAScrolledListEditsThatRow opens with true, rebuilding the activity after
        // setup.
        activity = Robolectric.buildActivity(ActivityCreateEdit.class, new Intent(app, ActivityCreateEdit.class)
                .putExtra(AppConstants.getKeepTileConfigurationKey(), premium)).setup().get();
        settle();
    }

    /** One frame: idleFor jumps the clock, and a frame asks for the next one after it. */
    private static void frame() {
        // Runs every main-looper task due within the next 20 ms of the moved clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** 40 frames, then a drawing of the screen: ItemTouchHelper drops a finished drag as it draws. */
    private void settle() {
        // 40 frames of 20 ms each move the clock 800 ms, so dialogs and list animations have
        // finished before the next step reads the screen.
        for (int i = 0; i < 40; i++) {
            frame();
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor's current size; Bitmap.createBitmap rejects a zero width or
        // height, so the decor must already be laid out.
        decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private static Dialog top() {
        // The most recently shown dialog, which the helpers take to be the one the previous click
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    private void ok() {
        ((AlertDialog) top()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Presses add and taps the action's row in the list of actions. */
    private void pick(int actionId) {
        activity.findViewById(R.id.add_action).performClick();
        settle();
        RecyclerView list = top().findViewById(R.id.actions_recycler);
        // The row index is the action's position in ActionRegistry.getItems(), the same order the
        // dialog's list shows.
        int row = ActionRegistry.getItems().indexOf(ActionRegistry.findItem(actionId));
        // Scrolling first and settling makes the row laid out; findViewHolderForAdapterPosition
        // returns null for a row that is not, and the click below would throw.
        list.scrollToPosition(row);
        settle();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        settle();
    }

    private void addToast(String message) {
        pick(ActionIds.showToast());
        ((EditText) top().findViewById(R.id.message_contents)).setText(message);
        ok();
    }

    /** Adds a toast, a timer of 1 h 2 min 3 s and Wi-Fi on. */
    private void addThree() {
        addToast("Lights on");
        pick(ActionIds.timer());
        // With value i + 1 the pickers read hours 1, minutes 2, seconds 3, which the timer row
        // describes as "01:02:03".
        int[] pickers = {R.id.number_picker_hours, R.id.number_picker_minutes, R.id.number_picker_seconds};
        for (int i = 0; i < 3; i++) {
            ((NumberPicker) top().findViewById(pickers[i])).setValue(i + 1);
        }
        ok();
        // No ok() follows: Wi-Fi on is added on the pick alone, as the expected rows show.
        pick(ActionIds.wifiOn());
    }

    private FragmentActions state(int type) {
        // Looks through every fragment for the FragmentActions of the given type; null if none is
        // attached.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FragmentActions && ((FragmentActions) fragment).getType() == type) {
                return (FragmentActions) fragment;
            }
        }
        return null;
    }

    private RecyclerView list() {
        // Type 0 is the state whose rows the tests compare with activeActions and with the saved
        // active state.
        return state(0).actionsRecycler;
    }

    private String row(int actionId, String description) {
        // Expected row text without the counter: the localised title of the action, a colon, then
        // the description.
        return app.getString(ActionRegistry.findItem(actionId).getTitleRes()) + ": " + description;
    }

    /**
     * Built once per test instance from the registry titles; Wi-Fi on has an empty description, so
     * its string ends in ": ".
     */
    private final String toast = row(ActionIds.showToast(), "Lights on");
    private final String timer = row(ActionIds.timer(), "01:02:03");
    private final String wifi = row(ActionIds.wifiOn(), "");

    /** The active state's rows on screen, top to bottom, as "number title: description". */
    private List<String> rows() {
        // Settles first so a change just made is laid out before the rows are read.
        settle();
        List<String> rows = new ArrayList<>();
        RecyclerView list = list();
        List<View> shown = new ArrayList<>();
        // The visibility check makes a hidden list, as after the last action is swiped away, give
        // no rows at all.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            shown.add(list.getChildAt(i));
        }
        // Children are sorted by their top edge so the result follows screen order rather than
        // child index, which need not match after a move.
        shown.sort(Comparator.comparingInt(View::getTop));
        for (View row : shown) {
            TextView[] texts = {row.findViewById(R.id.action_counter), row.findViewById(R.id.action_title),
                    row.findViewById(R.id.action_description)};
            // Joins counter, title and description as "1 title: description", the shape the toast,
            // timer and wifi fields are compared in.
            rows.add(texts[0].getText() + " " + texts[1].getText() + ": " + texts[2].getText());
        }
        return rows;
    }

    private View rowAt(int position) {
        // Throws NullPointerException if that position is not laid out, so callers scroll to it
        // first when needed.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger down at (x, y) on the list, moved by (dx, dy) in steps a frame apart, lifted. */
    private void gesture(float x, float y, float dx, float dy, int steps) {
        // One down time is shared by every event of the gesture, as MotionEvent expects for a
        // single touch sequence.
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x, y);
        // A move at the down point, before any frame passes, starts the gesture in place.
        touch(down, MotionEvent.ACTION_MOVE, x, y);
        for (int s = 1; s <= steps; s++) {
            frame();
            // Moves in equal parts: with dy of 2.25 rows and 9 steps each frame adds a quarter
            // row, reaching the full distance at step 9.
            touch(down, MotionEvent.ACTION_MOVE, x + dx * s / steps, y + dy * s / steps);
        }
        // With steps 0 the loop does nothing, so a tap is down, move and up at one point.
        touch(down, MotionEvent.ACTION_UP, x + dx, y + dy);
        settle();
    }

    private void touch(long down, int action, float x, float y) {
        // Each event is obtained with meta state 0 and handed straight to the list's
        // dispatchTouchEvent.
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Drags the row at position by its handle, the action icon, down by the given number of rows. */
    private void drag(int position, float rows, int steps) {
        View row = rowAt(position);
        View handle = row.findViewById(R.id.action_icon);
        // Adds the handle's left and top to the row's, taking them as relative to the row, and
        // aims at the handle's centre; the finger then moves straight down by rows times the row
        // height.
        gesture(row.getLeft() + handle.getLeft() + handle.getWidth() / 2f, row.getTop() + handle.getTop()
                + handle.getHeight() / 2f, 0, rows * row.getHeight(), steps);
    }

    private void swipe(int position) {
        View row = rowAt(position);
        // Starts at a quarter of the row's width and moves right by 70% of it over 6 frames: a
        // 360-pixel row goes from x 90 to x 342, at the row's vertical middle.
        gesture(row.getWidth() / 4f, row.getTop() + row.getHeight() / 2f, row.getWidth() * 0.7f, 0, 6);
    }

    private void tap(int position) {
        View row = rowAt(position);
        // No distance and no steps: down, move and up at the row's centre.
        gesture(row.getWidth() / 2f, row.getTop() + row.getHeight() / 2f, 0, 0, 0);
    }

    /** Names the tile, gives each state a label and an icon, the inactive one Wi-Fi off; saves. */
    private JSONObject save() {
        activity.findViewById(R.id.tile_name).performClick();
        settle();
        ((EditText) top().findViewById(R.id.rename_input)).setText("Lights");
        ((android.support.v7.app.AlertDialog) top()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Type 0 then type 1: each tab is selected before its fragment's label and icon are set.
        for (int type = 0; type < 2; type++) {
            ((TabLayout) activity.findViewById(R.id.editor_tabs)).getTabAt(type).select();
            settle();
            ((EditText) state(type).getView().findViewById(R.id.state_label)).setText("State " + type);
            state(type).iconButton.performClick();
            settle();
            ((RecyclerView) top().findViewById(R.id.icons_recycler)).getChildAt(0).performClick();
            settle();
        }
        // The loop ended on tab 1, so Wi-Fi off is added to the inactive state.
        pick(ActionIds.wifiOff());
        shadowOf(activity).clickMenuItem(R.id.action_save);
        settle();
        // The activity finishing after save is the sign the save went through; the tile is then
        // read back from storage under id 1.
        assertTrue(activity.isFinishing());
        return new TileStorage(app).getTileById(1);
    }

    /** The saved active actions as "action id config", in order. */
    private static List<String> savedActive(JSONObject tile) throws Exception {
        // Reads the active state's actions array and renders each as "id config", with the config
        // in JSONObject's string form.
        JSONArray actions = tile.getJSONObject(AppConstants.getActiveState()).getJSONArray(AppConstants.getActionsKey());
        List<String> saved = new ArrayList<>();
        for (int i = 0; i < actions.length(); i++) {
            JSONObject action = actions.getJSONObject(i);
            saved.add(action.getInt(AppConstants.getActionIdKey()) + " " + action.getJSONObject(AppConstants.getConfigKey()));
        }
        return saved;
    }

    private static String saved(int actionId, Object... config) throws Exception {
        JSONObject json = new JSONObject();
        // Takes config as key/value pairs; an odd count throws ArrayIndexOutOfBoundsException. The
        // strings are compared whole, so keys must be given in the order the saved config lists
        // them.
        for (int i = 0; i < config.length; i += 2) {
            json.put((String) config[i], config[i + 1]);
        }
        return actionId + " " + json;
    }

    @Test
    public void addedActionsShowInOrderWithTheirDescriptionsAndAreSavedWithTheirConfigs() throws Exception {
        addThree();
        // Counters number rows from 1 in the order they were added.
        assertEquals(Arrays.asList("1 " + toast, "2 " + timer, "3 " + wifi), rows());
        assertEquals(Arrays.asList(saved(ActionIds.showToast(), AppConstants.getMessageKey(), "Lights on"),
                saved(ActionIds.timer(), AppConstants.getHoursKey(), 1, AppConstants.getMinutesKey(), 2,
                        AppConstants.getSecondsKey(), 3),
                saved(ActionIds.wifiOn())), savedActive(save()));
    }

    @Test
    public void tappingTheToastRowEditsItsMessageInItsRow() {
        pick(ActionIds.wifiOn());
        addToast("Lights on");
        // The toast is second, after Wi-Fi on, so position 1 is tapped.
        tap(1);
        EditText message = top().findViewById(R.id.message_contents);
        assertEquals("Lights on", message.getText().toString());
        message.setText("Lights off");
        ok();
        assertEquals(Arrays.asList("1 " + wifi, "2 " + row(ActionIds.showToast(), "Lights off")), rows());
        // The edited message reaches activeActions as well, not just the row's text.
        assertEquals("Lights off", activity.activeActions.get(1).getConfig().optString(AppConstants.getMessageKey()));
    }

    @Test
    public void draggingByTheHandleAndSwipingReorderAndRemoveRowsNumbersAndTheSavedTile() throws Exception {
        addThree();
        // Dragging row 0 down 2.25 rows in 9 steps carries the toast past both other rows, so it
        // lands last.
        drag(0, 2.25f, 9);
        assertEquals(Arrays.asList("1 " + timer, "2 " + wifi, "3 " + toast), rows());
        // Removes the row at position 0, which after the drag is the timer.
        swipe(0);
        assertEquals(Arrays.asList("1 " + wifi, "2 " + toast), rows());
        assertEquals(Arrays.asList(saved(ActionIds.wifiOn()),
                saved(ActionIds.showToast(), AppConstants.getMessageKey(), "Lights on")), savedActive(save()));
    }

    @Test
    public void swipingTheLastActionAwayShowsTheEmptyMessage() {
        addToast("Lights on");
        // The empty message starts hidden while one action exists, then shows when the swipe
        // empties the list.
        View empty = state(0).getView().findViewById(R.id.action_list_empty);
        assertEquals(View.GONE, empty.getVisibility());
        swipe(0);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertTrue(activity.activeActions.isEmpty());
    }

    /** Answers the picked contact and sound with the columns asked for. */
    public static class Picked extends ContentProvider {
        static final Uri CONTACT = Uri.withAppendedPath(Phone.CONTENT_URI, "7");
        static final Uri SOUND = Uri.withAppendedPath(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "12");

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor has exactly the columns asked for and one row; columns this provider does
            // not fill stay null.
            MatrixCursor cursor = new MatrixCursor(projection);
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // Fills the display name and number only for the contact URI, and the title only
                // for the sound URI; any other URI gets a row of nulls.
                row[i] = uri.equals(CONTACT) && projection[i].equals(Phone.DISPLAY_NAME) ? "Ada Lovelace"
                        : uri.equals(CONTACT) && projection[i].equals(Phone.NUMBER) ? "+44 20 7946 0000"
                        : uri.equals(SOUND) && projection[i].equals(MediaStore.MediaColumns.TITLE) ? "Chime" : null;
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void aContactAndASoundPickedThroughThePickersGoIntoTheirConfigs() throws Exception {
        // The same class is registered under the contacts authority and the MediaStore authority,
        // so both pickers' lookups reach it.
        Robolectric.setupContentProvider(Picked.class, Picked.CONTACT.getAuthority());
        Robolectric.setupContentProvider(Picked.class, MediaStore.AUTHORITY);
        // A sound the device can play: RingtoneManager.getRingtone opens it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Picked.SOUND), new ShadowMediaPlayer.MediaInfo());
        // Granted up front so the call action does not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);

        pick(ActionIds.callContact());
        top().findViewById(R.id.current_contact).performClick();
        ShadowActivity.IntentForResult contact = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, contact.intent.getAction());
        assertEquals(Phone.CONTENT_URI, contact.intent.getData());
        // Hands the picked contact URI back as the picker's result, as the system contact picker
        // would.
        shadowOf(activity).receiveResult(contact.intent, Activity.RESULT_OK, new Intent().setData(Picked.CONTACT));
        ok();

        pick(ActionIds.playSound());
        top().findViewById(R.id.current_sound).performClick();
        ShadowActivity.IntentForResult sound = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, sound.intent.getAction());
        shadowOf(activity).receiveResult(sound.intent, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Picked.SOUND));
        ok();

        // The contact row shows the name, a line break, and the number in parentheses; the sound
        // row shows the title.
        assertEquals(Arrays.asList("1 " + row(ActionIds.callContact(), "Ada Lovelace\n(+44 20 7946 0000)"),
                "2 " + row(ActionIds.playSound(), "Chime")), rows());
        JSONObject called = activity.activeActions.get(0).getConfig();
        JSONObject played = activity.activeActions.get(1).getConfig();
        assertEquals("Ada Lovelace", called.getString(AppConstants.getLabelKey()));
        assertEquals("+44 20 7946 0000", called.getString(AppConstants.getValueKey()));
        // The sound's value is the picked URI as a string; its label is the title the provider
        // returned.
        assertEquals(Picked.SOUND.toString(), played.getString(AppConstants.getValueKey()));
        assertEquals("Chime", played.getString(AppConstants.getLabelKey()));
    }

    @Test
    public void aRootActionWhenSuSaysNotRootedShowsTheErrorAndAddsNothing() throws Exception {
        // The status is written before the pick, so it is already in place when the action is
        // chosen; rootedAgain removes it after the test.
        Files.write(suStatus.toPath(), "255".getBytes());
        pick(ActionIds.mobileDataOn());
        AlertDialog error = (AlertDialog) top();
        assertEquals(app.getString(R.string.action_root_required_title), shadowOf(error).getTitle().toString());
        assertEquals(app.getString(R.string.action_root_required_message), shadowOf(error).getMessage().toString());
        // The error dialog is all that results: no row and no action.
        assertTrue(rows().isEmpty());
        assertTrue(activity.activeActions.isEmpty());
    }

    // The rules and error paths under the jobs

    /** A fast finger passes two rows between frames: ItemTouchHelper reports one move from 0 to 2. */
    @Test
    public void aFastDragOverTwoRowsMovesTheRowAndTheActionsFollowTheScreen() {
        addThree();
        // One step puts the whole 2.25-row move into a single frame.
        drag(0, 2.25f, 1);
        assertEquals(Arrays.asList("1 " + timer, "2 " + wifi, "3 " + toast), rows());
        assertEquals(Arrays.asList(ActionIds.timer(), ActionIds.wifiOn(), ActionIds.showToast()),
                Arrays.asList(activity.activeActions.get(0).getType(), activity.activeActions.get(1).getType(),
                        activity.activeActions.get(2).getType()));
    }

    @Test
    public void tappingARowOfAScrolledListEditsThatRow() {
        // Rebuilds the activity with the premium extra before adding eight actions.
        open(true);
        for (int n = 0; n < 7; n++) {
            pick(ActionIds.wifiOn());
        }
        addToast("Last one");
        // The toast is the eighth row, position 7; the list is scrolled there and settled so its
        // view holder exists before the tap.
        list().scrollToPosition(7);
        settle();
        tap(7);
        assertEquals("Last one", ((TextView) top().findViewById(R.id.message_contents)).getText().toString());
    }

    @Test
    public void okWithNoContactOrSoundPickedAddsNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        pick(ActionIds.callContact());
        // Each dialog is confirmed with nothing picked.
        ok();
        pick(ActionIds.playSound());
        ok();
        assertTrue(rows().isEmpty());
        assertTrue(activity.activeActions.isEmpty());
    }
}
