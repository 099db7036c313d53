/*
 * Robolectric tests cover the splash screen's copy of the icon database and its move to home, and
 * the home screen with no tiles. They also cover the first-run tour over the FAB, the about and
 * ADB-setup screens, the rebuild menu, and the drawables behind each icon family. The
 * choreographer is paused, so frames and delayed tasks run only when idle() moves the main
 * looper's clock. The static helpers idle, tour and tapTarget are package-visible, and
 * QuickTileTest also uses idle. The splash tests prepare icons.db in the app's files directory
 * before building the activity.
 */
package com.solvanor.autotiles;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.solvanor.autotiles.services.Tile1;
import com.solvanor.autotiles.services.Tile2;
import com.solvanor.autotiles.services.Tile3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (splash), the home screen with no tiles, its tour and its menu, and the icon database. */
@RunWith(RobolectricTestRunner.class)
public class StartAndHomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The copy the splash screen is checked against, in the app's files directory.
     */
    private final File iconsDb = new File(app.getFilesDir(), "icons.db");

    /** Home rows fade in and out forever: frames run only as a test moves the clock. */
    @Before
    public void framesFollowTheClock() {
        ShadowChoreographer.setPaused(true);
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The tour overlay shown over the activity, or null. */
    static com.a.a.d tour(android.app.Activity activity) {
        // Scans only the decor view's direct children and returns the first of that type.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof com.a.a.d) {
                return (com.a.a.d) decor.getChildAt(i);
            }
        }
        return null;
    }

    /** Taps the tour overlay at the middle of the view it points at. */
    static void tapTarget(com.a.a.d tour, View target) {
        // Both views' screen positions are read so the target's centre can be expressed in the
        // overlay's own coordinates.
        int[] own = new int[2];
        int[] at = new int[2];
        tour.getLocationOnScreen(own);
        target.getLocationOnScreen(at);
        // With the overlay at (0, 0) and a 56-pixel target at (300, 600), the tap lands at (328,
        // 628).
        float x = at[0] - own[0] + target.getWidth() / 2f;
        float y = at[1] - own[1] + target.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time form a tap.
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        tour.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void splashCopiesTheIconDatabaseThenOpensHomeAfterHalfASecond() {
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // The copy already exists, with content, once setup returns.
        assertTrue(iconsDb.length() > 0);

        // After 400 ms nothing has started; another 200 ms (600 in all) has opened home.
        idle(400);
        assertNull(shadowOf(splash).getNextStartedActivity());
        idle(200);
        Intent home = shadowOf(splash).getNextStartedActivity();
        assertEquals(ActivityHome.class.getName(), home.getComponent().getClassName());
        // The default passed here is true, so the assertion holds only if the extra is present and
        // false.
        assertFalse(home.getBooleanExtra(AppConstants.getKeepTileConfigurationKey(), true));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void splashKeepsACopyAlreadyThere() throws Exception {
        // Writes a file first; the splash screen must leave it unchanged.
        Files.write(iconsDb.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(ActivitySplash.class).setup();
        assertEquals("kept", new String(Files.readAllBytes(iconsDb.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void splashEndsWithoutHomeWhenTheIconDatabaseCannotBeCopied() throws Exception {
        // A link into a folder that does not exist: the file is missing and can't be written.
        Files.createSymbolicLink(iconsDb.toPath(), new File(app.getFilesDir(), "missing/icons.db").toPath());
        ActivitySplash splash = Robolectric.buildActivity(ActivitySplash.class).setup().get();
        // 1000 ms is well past the delay that opened home in the first test, yet nothing starts.
        idle(1000);
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void homeWithNoTilesShowsToolbarBackdropEmptyMessageFabAndBanner() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        CollapsingToolbarLayout toolbar = home.findViewById(R.id.collapsing_layout);
        assertEquals(ResourcesCompat.getFont(home, R.font.muli), toolbar.getExpandedTitleTypeface());
        assertEquals(ResourcesCompat.getFont(home, R.font.muli), toolbar.getCollapsedTitleTypeface());
        ImageView backdrop = home.findViewById(R.id.collapsing_backdrop);
        // The backdrop may be any of these six drawables; the test only requires that it is one of
        // them.
        List<Integer> backdrops = Arrays.asList(R.drawable.home_backdrop_01, R.drawable.home_backdrop_02,
                R.drawable.home_backdrop_03, R.drawable.home_backdrop_04, R.drawable.home_backdrop_05,
                R.drawable.home_backdrop_06);
        assertTrue(backdrops.contains(shadowOf(backdrop.getDrawable()).getCreatedFromResId()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.action_list_empty).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.tiles_recycler).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.fab).getVisibility());
        // The banner view must be an AdView.
        assertTrue(home.findViewById(R.id.bottom_ads) instanceof AdView);
    }

    @Test
    public void firstRunTourPointsAtTheFabWhoseTapOpensTheCreateScreenOnce() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        com.a.a.d tour = tour(home);
        assertNotNull(tour);

        tapTarget(tour, home.findViewById(R.id.fab));
        // Tapping the FAB through the overlay records the tour as shown.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
                .getBoolean(AppConstants.getTourShownAddFirstTile(), false));
        assertNull(tour(home));
        // The create screen starts only after AppConstants.getDelay() has passed, with the
        // create-tile request code.
        idle(AppConstants.getDelay());
        ShadowActivity.IntentForResult create = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(ActivityCreateEdit.class.getName(), create.intent.getComponent().getClassName());
        assertEquals(AppConstants.getCreateTileRequestCode(), create.requestCode);

        // A second home screen, built after the flag was set, shows no tour.
        assertNull(tour(Robolectric.buildActivity(ActivityHome.class).setup().get()));
    }

    @Test
    public void aboutShowsTheFreeNameVersionAndPageAndTheUpArrowClosesIt() throws Exception {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_about);
        ActivityAbout about = Robolectric.buildActivity(ActivityAbout.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        assertEquals(app.getString(R.string.app_free_version),
                ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        // The about screen is expected to show the version as "1.0.0".
        assertEquals("1.0.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
        try (InputStream page = app.getResources().openRawResource(R.raw.about)) {
            // The \A delimiter makes next() return the whole resource as one string.
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            WebView web = about.findViewById(R.id.about_webview);
            // The page holds a '#' (a CSS colour): it must reach the WebView as plain text, not as a URL
            assertTrue(html.contains("#"));
            assertEquals(html, shadowOf(web).getLastLoadDataWithBaseURL().data);
        }
        // The up arrow is delivered as the android.R.id.home menu item.
        about.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(about.isFinishing());
    }

    @Test
    public void adbSetupShowsSevenSlidesInOrderAndDoneClosesIt() {
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_adb);
        ActivityAdbSetup adb = Robolectric.buildActivity(ActivityAdbSetup.class,
                shadowOf(home).getNextStartedActivity()).setup().get();

        int[] titles = {R.string.slide_root_title_00, R.string.slide_root_title_01, R.string.slide_root_title_02,
                R.string.slide_root_title_03, R.string.slide_root_title_04, R.string.slide_root_title_05,
                R.string.slide_root_title_06};
        // Seven slides, each with its title in this order; the sixth slide's description names the
        // package.
        List<Fragment> slides = adb.getSlides();
        assertEquals(titles.length, slides.size());
        for (int n = 0; n < titles.length; n++) {
            assertEquals(app.getString(titles[n]), ((SlideFragment) slides.get(n)).getTitle());
        }
        assertTrue(((SlideFragment) slides.get(5)).getDescription().contains(app.getPackageName()));
        // Done is pressed from the last slide.
        adb.onDonePressed(slides.get(6));
        assertTrue(adb.isFinishing());
    }

    @Test
    public void adbSlidesRecreatedByTheSystemKeepTheirTitleAndImage() {
        ActivityController<ActivityAdbSetup> before = Robolectric.buildActivity(ActivityAdbSetup.class).setup();
        idle(100); // a frame lays the first slides out
        Bundle saved = new Bundle();
        // Saves state first, then pauses, stops and destroys, as the system does before
        // recreating.
        before.saveInstanceState(saved).pause().stop().destroy();
        ActivityAdbSetup adb = Robolectric.buildActivity(ActivityAdbSetup.class).setup(saved).get();
        idle(100);
        // The first restored fragment must keep the first slide's title and the legacy launcher
        // image.
        SlideFragment first = (SlideFragment) adb.getSupportFragmentManager().getFragments().get(0);
        assertEquals(app.getString(R.string.slide_root_title_00),
                ((TextView) first.getView().findViewById(R.id.slide_title)).getText().toString());
        assertEquals(R.drawable.ic_launcher_legacy, shadowOf(((ImageView) first.getView()
                .findViewById(R.id.slide_image)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void rebuildGivesTheStoredTilesSlotsOneTwoInStoredOrder() throws Exception {
        TileStorage storage = new TileStorage(app);
        // Tiles 11, 12 and 13 are stored and 11 removed, so 12 and 13 remain in that order.
        storage.saveTile(TestTiles.toastTile(11, "A"), null);
        storage.saveTile(TestTiles.toastTile(12, "B"), null);
        storage.saveTile(TestTiles.toastTile(13, "C"), null);
        storage.removeTile(11);

        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        shadowOf(home).clickMenuItem(R.id.menu_rebuild);

        assertEquals(app.getString(R.string.rebuild_tiles_ok), ShadowToast.getTextOfLatestToast());
        List<TileUtils.IntPair> slots = storage.getRelationships();
        // The rebuild maps 12 to slot 1 and 13 to slot 2; the first two services are enabled and
        // the third disabled.
        assertEquals(2, slots.size());
        assertEquals(12, slots.get(0).first);
        assertEquals(1, slots.get(0).second);
        assertEquals(13, slots.get(1).first);
        assertEquals(2, slots.get(1).second);
        PackageManager pm = app.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new android.content.ComponentName(app, Tile1.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(
                new android.content.ComponentName(app, Tile2.class)));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(
                new android.content.ComponentName(app, Tile3.class)));
    }

    @Test
    public void everyIconFamilyHasIconsEachWithItsDrawable() {
        // Each family must have at least one icon.
        for (String family : IconDatabase.getFamilyIconMap().keySet()) {
            ArrayMap<String, Integer> icons = IconDatabase.loadIconsForFamily(app, family);
            assertFalse(family, icons.isEmpty());
            for (int i = 0; i < icons.size(); i++) {
                // The failure message is the icon's name; each id must be non-zero and its
                // resource entry name must equal that name.
                assertNotEquals(icons.keyAt(i), 0, (int) icons.valueAt(i));
                assertEquals(icons.keyAt(i), app.getResources().getResourceEntryName(icons.valueAt(i)));
                // Each icon must also resolve to a drawable.
                assertNotNull(ContextCompat.getDrawable(app, icons.valueAt(i)));
            }
        }
    }
}
