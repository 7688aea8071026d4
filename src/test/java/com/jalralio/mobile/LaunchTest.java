package com.jalralio.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
        assertTrue(stale.createNewFile() && other.createNewFile());

        AppHost.launch();

        assertFalse(stale.exists());
        assertTrue(other.exists());
        assertTrue(AppHost.nativeCalls().stream().anyMatch(call -> call.startsWith("setKeyboardY(")));
    }
}
