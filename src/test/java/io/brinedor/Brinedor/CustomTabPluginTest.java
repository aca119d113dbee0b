/*
 * Checks the CustomTab plug-in. open starts a view intent carrying the given address and resolves,
 * and a call without url is rejected. With activity lookup enforced, an address no app can handle
 * is rejected with that address in the reason, and nothing is started.
 */
package io.brinedor.Brinedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomTabPluginTest {

    private final Page page = new Page();

    @After
    public void close() {
        page.close();
    }

    @Test
    public void openStartsAViewIntentForTheUrl() {
        final var call = page.call("CustomTab", "open", "{url: 'https://example.com/a'}");
        assertEquals(1, call.getResolutions().size());
        final var intent = page.application.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/a", intent.getDataString());
    }

    @Test
    public void openRejectsNoUrlAndAUrlNoAppCanOpen() {
        assertEquals("No URL was given to open.",
                page.call("CustomTab", "open", "{}").getRejection());
        // From here on, Robolectric throws for any intent that no registered activity resolves, so
        // the launch below fails.
        page.application.checkActivities(true);
        final var call = page.call("CustomTab", "open", "{url: 'https://example.com/a'}");
        assertEquals("No app on this phone can open https://example.com/a", call.getRejection());
        // Null shows that neither the call without url nor the failed launch left a started intent
        // behind.
        assertNull(page.application.getNextStartedActivity());
    }
}
