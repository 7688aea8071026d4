/*
 * Launches the app once and checks its start-up work. Stale remarkable_*.pdf files are removed
 * from the cache while other files stay, the native side gets a setKeyboardY call, and the system
 * bar colours are set again after a configuration change.
 */
package com.jalralio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launchCleansStalePdfsAndReportsKeyboardY() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File stale = new File(context.getCacheDir(), "remarkable_1.pdf");
        File other = new File(context.getCacheDir(), "remarkable_2.epub");
        // createNewFile is true only for a file that did not exist yet, so both files must be made
        // fresh here.
        assertTrue(stale.createNewFile() && other.createNewFile());

        MainActivity activity = AppHost.launch();

        assertFalse(stale.exists());
        assertTrue(other.exists());
        assertTrue(AppHost.nativeCalls().stream().anyMatch(call -> call.startsWith("setKeyboardY(")));

        // System bars are drawn by the app, again after a configuration change
        activity.getWindow().setStatusBarColor(Color.RED);
        // The status bar was set to red just before, so a transparent colour afterwards shows that
        // the configuration change reset it.
        activity.onConfigurationChanged(new Configuration());
        assertEquals(Color.TRANSPARENT, activity.getWindow().getStatusBarColor());
        assertEquals(Color.BLACK, activity.getWindow().getNavigationBarColor());
    }
}
