/*
 * Checks that addSuppressedQuietly attaches a second failure to the first, ignores a null one and
 * keeps the first error's message.
 */
package com.jalroza.inventory;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivitySuppressedHelperTest {
    @Test
    public void addsTheSuppressedErrorAndSwallowsANullOne() {
        Exception error = new Exception("save failed");
        Exception closeFailure = new Exception("close failed");
        MainActivitySuppressedHelper.addSuppressedQuietly(error, closeFailure);
        // A null must not throw, and afterwards the suppressed array holds only closeFailure.
        MainActivitySuppressedHelper.addSuppressedQuietly(error, null);
        assertArrayEquals(new Throwable[]{closeFailure}, error.getSuppressed());
        assertEquals("save failed", error.getMessage());
    }
}
