/*
 * Drives the AppSettings plug-in through Page, which launches the activity and calls plug-ins over
 * its bridge. It checks both outcomes: the started intent with its package data, and the rejection
 * when activity lookup is enforced.
 */
package io.brinedor.Brinedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsPluginTest {

    private final Page page = new Page();

    @After
    public void close() {
        page.close();
    }

    @Test
    public void openShowsThisAppsSettingsPage() {
        final var call = page.call("AppSettings", "open", "{}");
        assertEquals(1, call.getResolutions().size());
        // Robolectric records started intents instead of launching them, and this takes the oldest
        // one from that record.
        final var intent = page.application.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals("package:io.brinedor.Brinedor", intent.getDataString());
    }

    @Test
    public void openRejectsWhenNoAppShowsSettings() {
        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent that
        // no registered activity resolves, which sends open down its reject path.
        page.application.checkActivities(true);
        final var call = page.call("AppSettings", "open", "{}");
        assertEquals("No app on this phone can open this app's settings.", call.getRejection());
        assertTrue(call.getResolutions().isEmpty());
    }
}
