/*
 * Not an assertion test. It launches MainActivity the same way Page does and prints the loaded
 * plug-in names and the web view margins, so the start-up state can be read in the test output.
 */
package io.brinedor.Brinedor;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: Robolectric, the Android host here, launches MainActivity as the launcher
 * would, and this prints what started.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        // Closing the controller at the end of the block destroys the activity.
        try (var activity = Robolectric.buildActivity(MainActivity.class).setup()) {
            final var bridge = activity.get().getBridge();
            final var margins = (ViewGroup.MarginLayoutParams) bridge.getWebView().getLayoutParams();
            System.out.println("Plug-ins loaded: " + bridge.getPluginNames());
            // No insets have been dispatched here, so these are the margins the activity has right
            // after start.
            System.out.println("Web view margins (left, top, right, bottom): " + margins.leftMargin
                    + ", " + margins.topMargin + ", " + margins.rightMargin + ", "
                    + margins.bottomMargin);
        }
    }
}
