package com.solvanor.autotiles;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import com.github.paolorotolo.appintro.AppIntro;

import java.util.Arrays;

/**
 * Shows the slides that explain to users how to set up the app through ADB.
 */
public final class ActivityAdbSetup extends AppIntro {

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Skip is hidden, so users move through the slides with the progress button.
        showSkipButton(false);
        setVibrate(true);
        setFlowAnimation();
        setBarColor(ContextCompat.getColor(this, R.color.colorPrimaryLight));

        setProgressButtonEnabled(true);


        // Slides appear in the order added, 00 through 06; each step reads the same static
        // factory.
        SlideFragment.SlideFragmentFactory factory = SlideFragment.factory;

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_00),
                getString(R.string.slide_root_message_00),
                R.drawable.ic_launcher_legacy));

        factory = SlideFragment.factory;

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_01),
                getString(R.string.slide_root_message_01),
                R.drawable.slide_root_01));

        factory = SlideFragment.factory;

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_02),
                getString(R.string.slide_root_message_02),
                R.drawable.slide_root_02));

        factory = SlideFragment.factory;

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_03),
                getString(R.string.slide_root_message_03),
                R.drawable.slide_root_03));

        factory = SlideFragment.factory;

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_04),
                getString(R.string.slide_root_message_04),
                R.drawable.slide_root_04));

        factory = SlideFragment.factory;

        // Message 05 needs at most one format placeholder, filled with the package name; more
        // placeholders make String.format throw.
        String stringValue = getString(R.string.slide_root_message_05);
        Object[] arrayOfObjects = new Object[]{getPackageName()};
        stringValue = String.format(stringValue, Arrays.copyOf(arrayOfObjects, 1));
        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_05),
                stringValue,
                R.drawable.slide_root_05));

        factory = SlideFragment.factory;

        addSlide(factory.newInstance(
                getString(R.string.slide_root_title_06),
                getString(R.string.slide_root_message_06),
                R.drawable.slide_root_06));
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }
}
