package com.jalralio.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.google.mlkit.common.internal.MlKitInitProvider;
import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.jalralio.mobile.stubs.ShadowDocumentEditor;
import com.jalralio.mobile.stubs.ShadowMainActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The host part of a run, as Android and the Qt side would do it: `mvn test -Dtest=AppHost`
 * launches the app from the launcher, or with -Dshare=FILE with that file shared to it, and prints
 * what reached the native side.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static final String PROVIDER = "com.jalralio.mobile.provider";

    /** Android starts ML Kit's init provider and the activity, then the Qt side calls onQtCompleted. */
    static MainActivity launch(Intent intent) throws Exception {
        forgetProviderRoots();
        ShadowDocumentEditor.reset(); // a fresh native side, as in a new process
        try {
            MlKitContext.getInstance();
        } catch (IllegalStateException e) {
            // Once per process, which Robolectric keeps across tests
            Robolectric.buildContentProvider(MlKitInitProvider.class).create("com.jalralio.mobile.mlkitinitprovider");
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        MainActivity.onQtCompleted();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static MainActivity launch() throws Exception {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** FileProvider keeps the roots of an earlier run's directories. */
    private static void forgetProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A file as another app shares it: a content URI. */
    static Uri shared(File file) throws Exception {
        forgetProviderRoots();
        Context context = RuntimeEnvironment.getApplication();
        File copy = new File(context.getFilesDir(), file.getName());
        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return FileProvider.getUriForFile(context, PROVIDER, copy);
    }

    static List<String> nativeCalls() {
        List<String> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(ShadowMainActivity.NATIVE)) {
            calls.add(item.msg);
        }
        return calls;
    }

    @Test
    public void start() throws Exception {
        String share = System.getProperty("share");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (share != null) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared(new File(share)));
        }
        launch(intent);
        for (String call : nativeCalls()) {
            System.out.println("native: " + call);
        }
    }
}
