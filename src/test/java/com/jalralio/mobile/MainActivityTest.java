/*
 * Robolectric tests that drive MainActivity's static entry points and intent handling, then check
 * the effects through shadowed Android services and the strings AppHost.nativeCalls() returns.
 * Most tests start with AppHost.launch(), and the static MainActivity calls are made only after
 * it. Sharing and importing use temporary or app-private files whose contents reappear in the
 * assertions. Because imported() rereads the whole call list each time, indexes into its result
 * count every import made since the test began.
 */
package com.jalralio.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Parcelable;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.browser.customtabs.CustomTabsService;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Group 1 is the path of the imported copy and group 2 is the displayed name. Only calls whose
     * last argument is false match. Both groups are greedy, so a name containing ", " still splits
     * at the last comma before ", false)".
     */
    private static final Pattern FILE_SELECTED = Pattern.compile("fileSelected\\(file:(.*), (.*), false\\)");

    /**
     * Robolectric's application context, used to reach the files directory, the package manager
     * and system services.
     */
    private final Context m_context = RuntimeEnvironment.getApplication();

    /**
     * Each call creates its own temporary directory, so equal names in one test cannot overwrite
     * each other. The file is passed to AppHost.shared to get the Uri that the intents carry.
     */
    private static Uri shared(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("shared").toFile(), name);
        Files.writeString(file.toPath(), content);
        return AppHost.shared(file);
    }

    /** Each imported copy's content and displayed name, in order. */
    private static List<String> imported() throws Exception {
        // The result is rebuilt from every recorded call, not only calls made since the last
        // check.
        List<String> imports = new ArrayList<>();
        for (String call : AppHost.nativeCalls()) {
            Matcher m = FILE_SELECTED.matcher(call);
            if (m.matches()) {
                // The imported copy must sit in a cache directory with the remarkable_ prefix,
                // never at the shared source path.
                assertTrue(m.group(1).contains("/cache/remarkable_"));
                // Joins the copy's content and the displayed name, so "pdf" plus "Report" becomes
                // "pdf:Report".
                imports.add(Files.readString(new File(m.group(1)).toPath()) + ":" + m.group(2));
            }
        }
        return imports;
    }

    @Test
    public void importsFilesSharedAtLaunchAndWhileRunning() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(Arrays.asList(shared("Report.pdf", "pdf"), shared("Novel.epub", "epub")));
        MainActivity activity = AppHost.launch(
            new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        // The displayed names lose their extension and keep the order of EXTRA_STREAM.
        assertEquals(Arrays.asList("pdf:Report", "epub:Novel"), imported());

        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("Notes.v2.PDF", "later")));
        // Index 2 because the two launch imports are still in the call list. "Notes.v2.PDF"
        // becomes "Notes.v2", so only the last extension is removed, and the upper-case PDF is
        // still accepted.
        assertEquals("later:Notes.v2", imported().get(2));
    }

    @Test
    public void importRefusesUnsupportedTypesAndDropsIntentsWithoutStream() throws Exception {
        MainActivity activity = AppHost.launch(new Intent(Intent.ACTION_SEND));
        // A SEND intent with no stream is dropped without any error message.
        assertTrue(AppHost.nativeCalls().stream().noneMatch(call -> call.startsWith("sendErrorMessage")));

        activity.onNewIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, shared("list.txt", "text")));
        // A .txt file is rejected with this exact message and nothing is imported.
        assertTrue(AppHost.nativeCalls().contains("sendErrorMessage(Unable to import file:\nUnsupported document type)"));
        assertTrue(imported().isEmpty());
    }

    @Test
    public void openDocumentPicksASupportedFile() throws Exception {
        MainActivity activity = AppHost.launch();
        MainActivity.openDocument();

        // openDocument starts a chooser for a result, and the GET_CONTENT picker is wrapped inside
        // it as EXTRA_INTENT.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent picker = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(Arrays.asList(picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)).contains("application/epub+zip"));

        // Feeds a picked Uri back through the activity-result path, which must import it like a
        // shared file.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(shared("Picked.pdf", "picked")));
        assertEquals(Arrays.asList("picked:Picked"), imported());
    }

    @Test
    public void shareOffersFilesToOtherApps() throws Exception {
        MainActivity activity = AppHost.launch();
        File[] files = new File[3];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(m_context.getFilesDir(), "doc" + i + ".pdf");
            Files.writeString(files[i].toPath(), "pdf");
        }

        MainActivity.share(new String[] { files[0].getPath() });
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Even a single file is sent as SEND_MULTIPLE, with its file name as the subject.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("doc0.pdf", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("content://com.jalralio.mobile.provider/files/doc0.pdf",
            send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0).toString());
        Parcelable[] excluded = chooser.getParcelableArrayExtra(Intent.EXTRA_EXCLUDE_COMPONENTS);
        // The chooser excludes MainActivity, so the app is never offered as a target for its own
        // files.
        assertArrayEquals(new Parcelable[] { new ComponentName(m_context, MainActivity.class) }, excluded);

        MainActivity.share(Arrays.stream(files).map(File::getPath).toArray(String[]::new));
        send = shadowOf(activity).getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
        // With several files, the subject becomes the count text instead of a file name.
        assertEquals(" 3 items", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void shareOutsideTheProviderRootsFails() throws Exception {
        MainActivity activity = AppHost.launch();
        // A path outside the provider roots starts no chooser and reports an error instead.
        MainActivity.share(new String[] { "/etc/hostname" });
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(AppHost.nativeCalls().contains("sendErrorMessage(Unable to share file)"));
    }

    @Test
    public void openUrlUsesChromeCustomTabsElseTheViewIntent() throws Exception {
        MainActivity activity = AppHost.launch();
        MainActivity.openUrl("https://example.com/help");
        // With no custom-tabs service installed, a plain VIEW intent without a session extra is
        // started from the application.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertFalse(view.hasExtra("android.support.customtabs.extra.SESSION"));

        // "help" is not an absolute URL, so nothing is started.
        MainActivity.openUrl("help");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        ComponentName chrome = new ComponentName("com.android.chrome", "CustomTabsConnectionService");
        // Registers a service under Chrome's package that answers ACTION_CUSTOM_TABS_CONNECTION.
        // After this, the URL opens as a custom tab from the activity and carries the session
        // extra.
        shadowOf(m_context.getPackageManager()).addServiceIfNotPresent(chrome);
        shadowOf(m_context.getPackageManager()).addIntentFilterForService(chrome,
            new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        MainActivity.openUrl("https://example.com/help");
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.com/help"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
    }

    @Test
    public void vibrateVibratesForTypeOneOnly() throws Exception {
        AppHost.launch();
        Vibrator vibrator = m_context.getSystemService(Vibrator.class);
        // The shadow vibrator must report hardware, or no call could vibrate.
        shadowOf(vibrator).setHasVibrator(true);
        // Only type 1 vibrates; type 2 leaves the vibrator idle.
        MainActivity.vibrate(2);
        assertFalse(shadowOf(vibrator).isVibrating());
        MainActivity.vibrate(1);
        assertTrue(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void keyboardQueriesReadTheDefaultInputMethod() throws Exception {
        AppHost.launch();
        Settings.Secure.putString(m_context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
            "com.example.keys/.KeysService");
        // The raw setting is returned unchanged, in package/.Service form.
        assertEquals("com.example.keys/.KeysService", MainActivity.getKeyboardType());
        // The check matches on the package part before the slash.
        assertTrue(MainActivity.isCurrentKeyboard("com.example.keys"));
        assertFalse(MainActivity.isCurrentKeyboard("com.example.other"));
    }

    @Test
    public void networkStateAndItsCallback() throws Exception {
        AppHost.launch();
        ConnectivityManager connectivity = m_context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // INTERNET alone counts as connected and as metered. Adding NOT_METERED to the same
        // capabilities object then makes the connection unmetered.
        assertTrue(MainActivity.hasInternetConnection());
        assertTrue(MainActivity.internetConnectionIsMetered());
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        assertFalse(MainActivity.internetConnectionIsMetered());

        // An inactive default network with null capabilities must read as no connection.
        shadowOf(connectivity).setDefaultNetworkActive(false);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        assertFalse(MainActivity.hasInternetConnection());

        MainActivity.registerCustomNetworkCallback();
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            // Losing the network through any registered callback must report connectivityChanged()
            // to the native side.
            callback.onLost(connectivity.getActiveNetwork());
        }
        assertTrue(AppHost.nativeCalls().contains("connectivityChanged()"));
    }

    @Test
    public void storagePermissionAnswerReachesTheNativeSide() throws Exception {
        MainActivity activity = AppHost.launch();
        String[] storage = { Manifest.permission.READ_EXTERNAL_STORAGE };
        // Runs a granted answer and then a denied one, so both outcomes are reported.
        for (int answer : new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }) {
            MainActivity.requestReadStorage();
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(storage, request.requestedPermissions);
            // The answer is returned with the request's own code, the same path a real permission
            // dialog takes.
            activity.onRequestPermissionsResult(request.requestCode, storage, new int[] { answer });
        }
        assertTrue(AppHost.nativeCalls().containsAll(
            Arrays.asList("storageRequestComplete(true)", "storageRequestComplete(false)")));
    }

    @Test
    public void statusBarHeightIsTheFrameworkDimen() throws Exception {
        // The height is read from the framework's status bar dimension, which is positive under
        // Robolectric.
        assertTrue(AppHost.launch().getStatusBarHeight() > 0);
    }
}
