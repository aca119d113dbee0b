/*
 * Checks that the no-argument m gives a builder whose build result is not null, and that m, given
 * a string and a parent loader, returns a loader reporting that parent.
 */
package com.google.firebase;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OutlineTest {

    @Test
    public void mGivesATracingConfigBuilderAndADelegateLastClassLoader() {
        assertNotNull(Timestamp$$ExternalSyntheticApiModelOutline0.m().build());
        final var parent = getClass().getClassLoader();
        final var loader = Timestamp$$ExternalSyntheticApiModelOutline0.m("", parent);
        assertSame(parent, loader.getParent());
    }
}
