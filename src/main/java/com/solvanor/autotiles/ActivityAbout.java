package com.solvanor.autotiles;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

/**
 * The activity showing information about the app: its name, its version and the bundled
 * about page.
 */
public final class ActivityAbout extends AppCompatActivity {

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        String mAppName;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        // ***** CONFIGURE ACTION BAR
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }


        final TextView nameView = findViewById(R.id.about_name);
        final TextView versionView = findViewById(R.id.about_version);
        final WebView webView = findViewById(R.id.about_webview);

        // Defaults to the free name; the full name needs both the intent flag and a full build.
        mAppName = getString(R.string.app_free_version);

        final Intent startingIntent = this.getIntent();
        if (startingIntent != null &&
                startingIntent.hasExtra(AppConstants.INSTANCE.getKeepTileConfigurationKey())) {
            // This flag is the hideAds value that ActivitySplash.startMain puts under the same
            // key.
            boolean userIsSubscribed = getIntent().getExtras().getBoolean(AppConstants
                    .INSTANCE.getKeepTileConfigurationKey());
            if (userIsSubscribed && BuildConfig.FULL_VERSION) {
                mAppName = getString(R.string.app_full_version);
            }
        }


        nameView.setText(mAppName);
        versionView.setText("1.0.0");
        // Transparent background so the layout behind the page shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);

        final InputStream stream = getResources().openRawResource(R.raw.about);
        String data;
        // Read the whole page as UTF-8 text, closing the reader afterwards
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(stream, StandardCharsets.UTF_8), 8192)) {
            final StringWriter writer = new StringWriter();
            final char[] buffer = new char[8192];
            int read;
            // read returns -1 only at end of stream, which ends the loop.
            while ((read = reader.read(buffer)) >= 0) {
                writer.write(buffer, 0, read);
            }
            data = writer.toString();
        } catch (IOException e) {
            // An I/O error reading the bundled page propagates unchecked and aborts onCreate.
            throw sneakyThrow(e);
        }
        // The page was decoded as UTF-8, so it is declared as UTF-8 here too. Passed as plain text:
        // loadData would read it as a URL, cut at '#' and garbled at '%'.
        webView.loadDataWithBaseURL(null, data, "text/html; charset=utf8", "UTF-8", null);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen; every item is reported as handled, even unmatched ones.
        if (item != null && item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    // Rethrows the exception unchanged without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write throw sneakyThrow(e); this method never
        // returns.
        throw (T) thrown;
    }
}
