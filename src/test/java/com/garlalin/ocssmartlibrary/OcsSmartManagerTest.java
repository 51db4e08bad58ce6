/*
 * Checks that getSdkVersion returns the build's VERSION_NAME, and pins that name to 1.1.14.
 */
package com.garlalin.ocssmartlibrary;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OcsSmartManagerTest {

    /** The library reports its own version. */
    @Test
    public void sdkVersionIsTheLibraryVersionName() {
        OcsSmartManager manager = new OcsSmartManager(RuntimeEnvironment.getApplication());
        assertEquals(BuildConfig.VERSION_NAME, manager.getSdkVersion());
        // This literal has to follow the library's version name.
        assertEquals("1.1.14", manager.getSdkVersion());
    }
}
