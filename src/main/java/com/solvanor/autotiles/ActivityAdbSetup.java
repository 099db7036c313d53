/*
 * Builds a fixed intro of seven slides, each made by SlideFragment's factory from a title string,
 * a message string and a drawable. The AppIntro base class handles paging, the buttons and the bar
 * colour. All slides are added in onCreate, before the screen is shown, and pressing done closes
 * the screen.
 */
package com.solvanor.autotiles;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;


/**
 * Shows the slides that explain to users how to set up the app through ADB.
 */
public final class ActivityAdbSetup extends AppIntro {

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no skip button, the user reaches the end only by paging through every slide with
        // the progress button, or leaves with back.
        showSkipButton(false);
        setVibrate(true);
        setFlowAnimation();
        setBarColor(ContextCompat.getColor(this, R.color.colorPrimaryLight));

        // Shows the next/done button that pages forward; on the last slide it triggers
        // onDonePressed.
        setProgressButtonEnabled(true);


        // Slides appear in the order added, 00 through 06.
        SlideFragment.SlideFragmentFactory factory = SlideFragment.factory;

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_00),
                getString(R.string.slide_root_message_00),
                R.drawable.ic_launcher_legacy));

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_01),
                getString(R.string.slide_root_message_01),
                R.drawable.slide_root_01));

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_02),
                getString(R.string.slide_root_message_02),
                R.drawable.slide_root_02));

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_03),
                getString(R.string.slide_root_message_03),
                R.drawable.slide_root_03));

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_04),
                getString(R.string.slide_root_message_04),
                R.drawable.slide_root_04));

        // The sixth message is a format string whose placeholder is filled with this app's package
        // name, so the text matches whichever package is installed.
        String stringValue = String.format(getString(R.string.slide_root_message_05), getPackageName());
        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_05),
                stringValue,
                R.drawable.slide_root_05));

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_06),
                getString(R.string.slide_root_message_06),
                R.drawable.slide_root_06));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        // Lets the base class handle the press first; finish then closes the screen so it does not
        // stay on the back stack.
        super.onDonePressed(currentFragment);
        finish();
    }
}
