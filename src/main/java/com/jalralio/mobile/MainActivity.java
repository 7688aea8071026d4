/*
 * Android activity that hosts the Qt app and bridges it to platform services: importing documents,
 * sharing files, vibration, web links, keyboard and network state. Static methods reach the
 * running activity through m_instance, which onCreate sets, so onCreate must run before any of
 * them. Documents arrive from share intents, the file picker or the scanner activity, and all meet
 * in openPathFromURI. That method copies the content into the cache directory and passes the
 * copy's path to the native fileSelected. Results flow back to native code only through the native
 * methods, and each platform answer is routed by request code in onActivityResult.
 */
package com.jalralio.mobile;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.qtproject.qt.android.bindings.QtActivity;

/**
 * Extends the Qt activity, so the Qt runtime is started by the superclass calls in the lifecycle
 * methods.
 */
public class MainActivity extends QtActivity
{
    private static final String TAG = "reMarkable";

    private static final String PDF_TYPE = "application/pdf";
    private static final String EPUB_TYPE = "application/epub";
    private static final String EPUB_ZIP_TYPE = "application/epub+zip";
    private static final String WWF_TYPE = "application/x-wwf";
    private static final String GZPDF_TYPE = "application/x-gzpdf";
    private static final String BZPDF_TYPE = "application/x-bzpdf";

    /**
     * Serves twice: as EXTRA_MIME_TYPES for the picker and as the allow-list in
     * isSupportedMimeType. Matching is exact, so a type with parameters or other letter case is
     * rejected.
     */
    private static final String[] SUPPORTED_MIMETYPES = {
        PDF_TYPE,
        EPUB_TYPE,
        EPUB_ZIP_TYPE,
        WWF_TYPE,
        GZPDF_TYPE,
        BZPDF_TYPE,
    };

    private static final String[] STORAGE_PERMS = {
        Manifest.permission.READ_EXTERNAL_STORAGE,
    };

    /**
     * These request codes tell results apart in onActivityResult; STORAGE_REQUEST is also reused
     * for the permission dialog.
     */
    private static final int STORAGE_REQUEST = 1338;
    private static final int OPEN_PDF_REQUEST = 1339;
    private static final int SHARE_FILE_REQUEST = 1340;
    private static final int SCAN_DOC_REQUEST = 1341;

    /**
     * Set only in onCreate and never cleared; each static entry point dereferences it, so calling
     * one before the activity exists throws NullPointerException.
     */
    private static MainActivity m_instance;

    /**
     * Static wrappers let callers with no activity reference start the picker or scanner on the
     * current instance.
     */
    static void openDocument()
    {
        m_instance.startFilePickerIntent();
    }

    static void scanDocument()
    {
        m_instance.startScanDocIntent();
    }

    /**
     * Share intents that reach an already running activity arrive here and are handled at once,
     * unlike the launch intent, which waits for onQtCompleted.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Log.w(TAG, "MainActivity::onNewIntent");
        handleIntent(intent);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        Log.w(TAG, "MainActivity::onStop");
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
        Log.w(TAG, "MainActivity::onRestart");
    }

    /**
     * Ends the whole process, so no static state, including m_instance, outlives the activity; a
     * later launch starts a fresh process.
     */
    @Override
    public void onDestroy()
    {
        Log.w(TAG, "MainActivity::onDestroy");
        System.exit(0);
    }

    /**
     * Makes the status bar transparent with dark icons. API 30 and later use the insets
     * controller; older releases use the light-status-bar visibility flag. onConfigurationChanged
     * calls it again.
     */
    public void setUIColors() {
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.BLACK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set right after super so later code in this method and any static call can use the
        // instance.
        m_instance = this;

        // Runs at every start, removing PDF copies that earlier imports left in the cache.
        cleanCache();

        Log.w(TAG, "MainActivity::onCreate");

        // Draw the system bar backgrounds ourselves
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        final View decorView = getWindow().getDecorView();
        // Stable and fullscreen layout lets content draw under the status bar, which is why
        // setUIColors makes that bar transparent and getStatusBarHeight exists.
        decorView.setSystemUiVisibility(
            decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        // Notify when keyboard is shown to determine screen real estate
        decorView.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The visible frame's bottom rises when the soft keyboard opens: on a 2000 px
                    // tall screen with an 800 px keyboard it becomes about 1200. It is sent on
                    // every layout pass, not only when the keyboard changes.
                    Rect displayFrame = new Rect();
                    decorView.getWindowVisibleDisplayFrame(displayFrame);
                    MainActivity.setKeyboardY(displayFrame.bottom);
                }
            }
        );

        setUIColors();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.w(TAG, "MainActivity::onConfigurationChanged");
        setUIColors();
    }

    /**
     * Acts only on SEND and SEND_MULTIPLE intents that carry EXTRA_STREAM. A null action or a
     * missing stream returns early, so an ordinary launcher intent does nothing. compareTo
     * returning 0 means the strings are equal.
     */
    private void handleIntent(Intent intent)
    {
        String action = intent.getAction();

        if (action == null)
        {
            Log.w(TAG, "No action on new intent:");
            return;
        }

        if (!intent.hasExtra(Intent.EXTRA_STREAM))
        {
            Log.w(TAG, "No Uri provided for SEND action");
            return;
        }

        if (action.compareTo(Intent.ACTION_SEND) == 0)
        {
            Uri filePath = (Uri)intent.getExtras().get(Intent.EXTRA_STREAM);
            openPathFromURI(getApplicationContext(), filePath);
        }
        else if(action.compareTo(Intent.ACTION_SEND_MULTIPLE) == 0)
        {
            // Each Uri is imported separately, so a failure on one sends its own error and the
            // rest are still tried.
            ArrayList<Uri> filePaths = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            for (Uri path : filePaths)
            {
                openPathFromURI(getApplicationContext(), path);
            }
        }
        else
        {
            Log.w(TAG, "Unhandled action: " + action);
        }
    }

    /**
     * Deletes only files directly in the cache directory whose text after the last dot is ".pdf",
     * e.g. "remarkable_42.pdf". Any exception, including one from a name without a dot, is logged
     * and ends the scan.
     */
    private void cleanCache()
    {
        try
        {
            File[] files = getApplicationContext().getCacheDir().listFiles();

            if (files == null)
            {
                return;
            }

            for (File f : files)
            {
                String filepath = f.toString();

                String ext = filepath.substring(filepath.lastIndexOf("."));

                if (ext.equals(".pdf"))
                {
                    Log.d(TAG, "Removing file from cache: " + f.toString());
                    f.delete();
                }
            }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Failed to clean cache");
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    private boolean hasPermission(String permission)
    {
        return (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * A null type, which getType returns when the provider knows no type, counts as unsupported.
     */
    private boolean isSupportedMimeType(String mimeType)
    {
        if (mimeType == null)
        {
            return false;
        }

        for (String type: SUPPORTED_MIMETYPES)
        {
            if (mimeType.equals(type))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Asks only when the permission is missing. The answer comes later through
     * onRequestPermissionsResult; when it is already granted, storageRequestComplete is not
     * called.
     */
    public static void requestReadStorage()
    {
        if (!m_instance.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE))
        {
            m_instance.requestPermissions(STORAGE_PERMS, STORAGE_REQUEST);
        }
    }

    /**
     * Only type 1 is handled, as a predefined heavy click; other values are logged. Failures from
     * the vibrator are caught and logged, not thrown to the caller.
     */
    public static void vibrate(int vibrationType) {
        Vibrator vibrator =
            (Vibrator)m_instance.getApplicationContext()
                            .getSystemService (Context.VIBRATOR_SERVICE);

        if (vibrator == null)
        {
            Log.w(TAG, "Failed to get vibrator service");
            return;
        }

        if (!vibrator.hasVibrator())
        {
            Log.w(TAG, "Vibrator service doesn't have vibrator");
            return;
        }

        try
        {
            switch(vibrationType) {
                case 1:
                    vibrator.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_HEAVY_CLICK));
                    break;
                default:
                    Log.w(TAG, "Unsupported vibration type");
                    break;
                }
        }
        catch (Exception e)
        {
            Log.w(TAG, "Failed to vibrate: " + e.getMessage());
        }
    }

    /**
     * Turns each path into a content Uri with the app's FileProvider authority. A path outside the
     * provider's configured roots makes getUriForFile throw, and the catch reports "Unable to
     * share file".
     */
    public static void share(String[] filePaths)
    {
        Log.d(TAG, "filePaths: " + Arrays.toString(filePaths));

        Context context = m_instance.getApplicationContext();

        ArrayList<Uri> uris = new ArrayList<Uri>();
        try
        {
            for (String filepath : filePaths) {
                uris.add(FileProvider.getUriForFile(context, "com.jalralio.mobile.provider", new File(filepath)));
            }

            // Reached when filePaths is empty.
            if (uris.size() < 1)
            {
                sendErrorMessage("Unable to share file");
                return;
            }

            String name;

            if (uris.size() > 1)
            {
                // The width of 2 pads single digits: 3 files give " 3 items", 12 give "12 items".
                name = String.format("%2d items", uris.size());
            }
            else
            {
                name = new File(filePaths[0]).getName();
            }

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND_MULTIPLE);
            // Read permission on the Uris lets the receiving app open the content; the intent is
            // SEND_MULTIPLE with the PDF type even for one file.
            intent.setFlags(
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType(PDF_TYPE);
            intent.putExtra(Intent.EXTRA_SUBJECT, name);
            intent.putExtra(Intent.EXTRA_TEXT, "Shared from my reMarkable");

            Intent shareIntent = null;

            // Above Android P the chooser can hide this activity through EXTRA_EXCLUDE_COMPONENTS.
            // Older releases instead build an explicit intent for every other app that resolves
            // the share.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
            {
                // Prevent this app from showing up on the list of apps
                // to share with
                List<ComponentName> exclude = new ArrayList<ComponentName>();
                exclude.add(new ComponentName(context, MainActivity.class));

                Parcelable[] extraIntents = exclude.toArray(new Parcelable[exclude.size()]);

                shareIntent = Intent.createChooser(intent, "Sharing " + name);
                shareIntent.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, extraIntents);
            }
            else
            {
                // Find all other applications' intents which might handle PDF files.
                final List<Intent> extraIntents = new ArrayList<Intent>();
                final List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(intent, 0);

                if (!resInfo.isEmpty()) {
                    for (ResolveInfo info : resInfo) {
                        String packageName = info.activityInfo.packageName;

                        // Skips every package whose lowercased name contains the app's package id,
                        // which keeps this app out of the list.
                        if (packageName.toLowerCase().contains("com.jalralio.mobile")) {
                            continue;
                        }

                        Intent extraIntent = new Intent(intent);
                        extraIntent.setComponent(
                            new ComponentName(packageName, info.activityInfo.name));
                        extraIntents.add(extraIntent);
                    }
                }

                // And setup the chooser associating it with uris.
                shareIntent = Intent.createChooser(extraIntents.remove(0), "Sharing " + name);

                // Combine what's received from filtered extra intents, less the chooser's own one
                Parcelable[] parcels = extraIntents.toArray(new Parcelable[extraIntents.size()]);
                shareIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, parcels);
            }
            // The result comes back as SHARE_FILE_REQUEST, which onActivityResult only logs.
            m_instance.startActivityForResult(shareIntent, SHARE_FILE_REQUEST);
        }
        catch (Exception e)
        {
            sendErrorMessage("Unable to share file");
            Log.w(TAG, "Failed on share");
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Handles the launch intent once native code signals it is ready, so a document shared at cold
     * start reaches fileSelected after the receiver exists.
     */
    public static void onQtCompleted()
    {
        Intent startIntent = m_instance.getIntent();
        if (startIntent != null) {
            m_instance.handleIntent(startIntent);
        }
    }

    /**
     * The permission request is not awaited: the picker opens while the dialog's answer is still
     * pending. setType gives the base type, and EXTRA_MIME_TYPES widens it to every supported
     * type.
     */
    private void startFilePickerIntent()
    {
        requestReadStorage();

        // select document
        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(PDF_TYPE);
        intent.putExtra(Intent.EXTRA_MIME_TYPES, SUPPORTED_MIMETYPES);
        startActivityForResult(Intent.createChooser(intent, "Select Document"),
                               OPEN_PDF_REQUEST);
    }

    /**
     * The scanner returns "filepath" and "name" extras, read in the SCAN_DOC_REQUEST branch of
     * onActivityResult.
     */
    private void startScanDocIntent()
    {
        Intent intent = new Intent(m_instance, DocumentScannerActivity.class);
        startActivityForResult(intent, SCAN_DOC_REQUEST);
    }

    /**
     * Passes "" so the name is taken from the provider, and marks the import as not scanned.
     */
    public void openPathFromURI(Context context, Uri uri)
    {
        openPathFromURI(context, uri, "", false);
    }

    public void openPathFromURI(Context context, Uri uri, String fileName, boolean isScanned)
    {
        Cursor cursor = null;
        try
        {
            Log.d(TAG, "UriAuthority:" + uri.getAuthority());
            Log.d(TAG, "Uri:" + uri);
            // Read before the name query; an unknown type is rejected only after the name is
            // resolved.
            String mimetype = getContentResolver().getType(uri);

            // attempt to get display name from file descriptor
            // There are 2 field names supported, _DISPLAY_NAME and TITLE
            cursor = getContentResolver().query(
                uri,
                new String[] {
                    OpenableColumns.DISPLAY_NAME,
                    MediaStore.MediaColumns.TITLE
                },
                null,
                null,
                null);

            // The provider is queried for a name only when fileName is the "" literal passed by
            // the one-argument overload. DISPLAY_NAME is tried first and TITLE second.
            if (fileName == "" && (cursor != null) && cursor.moveToFirst())
            {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                fileName = cursor.getString(index);

                if (fileName == null)
                {
                    index = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
                    fileName = cursor.getString(index);
                }
            }

            // Also covers a scanner result whose "name" extra is absent.
            if (fileName == null)
            {
                fileName = "Imported file";
                Log.d(TAG, "Unable to resolve file name from provider");
            }

            if (!isSupportedMimeType(mimetype))
            {
                // The message reaches the user through the catch, as "Unable to import file:"
                // followed by this text.
                throw new Exception("Unsupported document type");
            }

            // Only the PDF type gets ".pdf"; every other supported type, gzpdf and bzpdf included,
            // is saved with ".epub".
            String ext = mimetype.equals(PDF_TYPE) ? ".pdf" : ".epub";
            InputStream in = context.getContentResolver().openInputStream(uri);
            // createTempFile adds a unique number, e.g. "remarkable_12345.pdf", so repeated
            // imports never overwrite one another; cleanCache removes the ".pdf" copies at the
            // next start.
            File file = File.createTempFile("remarkable_", ext, context.getCacheDir());
            // Both streams close on every path, so a failed copy holds no descriptors
            try (in; FileOutputStream out = new FileOutputStream(file))
            {
                // Copies in 16 KiB chunks until read returns -1, so files of any size pass without
                // being held in memory.
                byte[] buf = new byte[16 * 1024];
                int len;

                while ((len = in.read(buf, 0, buf.length)) != -1)
                {
                    out.write(buf, 0, len);
                }
            }

            // Native code receives a "file:" prefixed absolute path, not the original content Uri.
            String filePath = "file:" + file.getAbsolutePath();

            // remove file extension from the displayed file name
            if (fileName.toLowerCase().endsWith(".pdf") || fileName.toLowerCase().endsWith(".epub"))
            {
                fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            }

            Log.d(TAG, "Filepath:" + filePath);
            Log.d(TAG, "Filename:" + fileName);

            fileSelected(filePath, fileName, isScanned);
        }
        catch (Exception e)
        {
            sendErrorMessage("Unable to import file:\n" + e.getMessage());
            Log.w(TAG, "Failed on getPathFromURI");
            Log.w(TAG, Log.getStackTraceString(e));
        }

        // Runs after both success and the caught failure, so the cursor is closed on every path
        // that reaches here.
        if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Dispatches on request code; super runs last for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data)
    {
        if (requestCode == OPEN_PDF_REQUEST)
        {
            if (resultCode == RESULT_OK)
            {
                // result should be content: uri
                openPathFromURI(getApplicationContext(), data.getData());
            }
        }
        else if (requestCode == STORAGE_REQUEST)
        {
            // Native code receives the result as the text "true" or "false".
            storageRequestComplete(resultCode == RESULT_OK ? "true" : "false");
        }
        else if (requestCode == SHARE_FILE_REQUEST)
        {
            Log.w(TAG, "Finished sharing file " + resultCode);
        }
        else if (requestCode == SCAN_DOC_REQUEST)
        {
            Log.w(TAG, "Scanner activity finished with result code: " + resultCode);
            // Any result other than cancel is treated as a finished scan; a non-empty path is
            // parsed as a Uri and imported as scanned with the scanner's name.
            if (resultCode != RESULT_CANCELED)
            {
                String path = data.getStringExtra("filepath");

                if (!path.isEmpty())
                {
                    String fileName = data.getStringExtra("name");
                    Uri uri = Uri.parse(path);
                    openPathFromURI(getApplicationContext(), uri, fileName, true);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Android answers requestPermissions here; its STORAGE_REQUEST branch tells the native side.
        if (requestCode == STORAGE_REQUEST)
        {
            // A dismissed dialog gives an empty array and counts as denied; only the first
            // permission is checked, matching STORAGE_PERMS. data is null, which the
            // STORAGE_REQUEST branch never reads.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            onActivityResult(requestCode, granted ? RESULT_OK : RESULT_CANCELED, null);
        }
    }

    // The action that custom-tabs browsers declare their service under
    private static final String CUSTOMTABS_SERVICE = CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION;
    /**
     * Custom tabs are used only when the package named here offers the custom-tabs service; other
     * browsers go through the plain view intent.
     */
    private static final String CHROME_PACKAGE = "com.android.chrome";

    /**
     * Asks the package manager for services answering the custom-tabs action inside
     * CHROME_PACKAGE; an empty result means that package is absent or lacks the service.
     */
    private static boolean isChromeCustomTabsSupported() {
        Context ctx = m_instance.getApplicationContext();
        Intent serviceIntent = new Intent(CUSTOMTABS_SERVICE);
        serviceIntent.setPackage(CHROME_PACKAGE);
        List<ResolveInfo> resolveInfos =
          ctx
            .getPackageManager()
            .queryIntentServices(serviceIntent, 0);

        return resolveInfos != null && !resolveInfos.isEmpty();
    }

    /**
     * The custom-tab path launches the Uri without checking it; the fallback requires an absolute
     * Uri, one with a scheme. NEW_TASK is set because the fallback starts from the application
     * context, not the activity.
     */
    public static void openUrl(String url) {
        Uri webpage = Uri.parse(url);

        if (isChromeCustomTabsSupported())
        {
            CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
            builder.setToolbarColor(Color.BLACK);
            CustomTabsIntent customTabsIntent = builder.build();
            customTabsIntent.launchUrl(m_instance, webpage);
        }
        else if (webpage.isAbsolute())
        {
            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            m_instance.getApplicationContext().startActivity(intent);
        }
        else
        {
            Log.w(TAG, url + " is not valid");
        }
    }

    /**
     * Returns the default input method's component string as the system stores it, e.g.
     * "package/.ServiceClass".
     */
    public static String getKeyboardType()
    {
        return Settings.Secure.getString(m_instance.getApplicationContext().getContentResolver(),
                                         Settings.Secure.DEFAULT_INPUT_METHOD);
    }

    public static boolean isCurrentKeyboard(String packageName)
    {
        // A substring match, so a package name anywhere in the component string counts as current.
        return getKeyboardType().contains(packageName);
    }

    /**
     * Implemented in native code and bound through JNI; Java only calls them.
     */
    public static native void connectivityChanged();
    public static native void fileSelected(String filePath, String fileName, boolean isScanned);
    public static native void sendErrorMessage(String msg);
    public static native void storageRequestComplete(String granted);
    public static native void setKeyboardY(int y);

    /**
     * Each of the three events calls connectivityChanged with no arguments, so the receiver learns
     * only that something changed. It takes effect only after registerCustomNetworkCallback.
     */
    private static ConnectivityManager.NetworkCallback customNetworkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable( Network network ) {
            super.onAvailable( network );
            MainActivity.connectivityChanged();
        }

        @Override
        public void onLost( Network network ) {
            super.onLost( network );
            MainActivity.connectivityChanged();
        }

        @Override
        public void onCapabilitiesChanged( Network network, NetworkCapabilities networkCapabilities ) {
            super.onCapabilitiesChanged( network, networkCapabilities );
            MainActivity.connectivityChanged();
        }
    };

    /**
     * Reads the system's status-bar height in pixels; returns 0 when the resource identifier is
     * not found.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static boolean hasInternetConnection()
    {
        Context ctx = m_instance.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(
                connectivityManager.getActiveNetwork());

        // Without an active network cap is null and the result is false.
        return (cap != null && cap.hasCapability( NetworkCapabilities.NET_CAPABILITY_INTERNET ));
    }

    public static boolean internetConnectionIsMetered()
    {
        Context ctx = m_instance.getApplicationContext();

        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities cap = connectivityManager.getNetworkCapabilities(
                connectivityManager.getActiveNetwork());

        // True only when a network exists and lacks NOT_METERED; with no network the answer is
        // false, not metered.
        return (cap != null && !cap.hasCapability( NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    }

    public static void registerCustomNetworkCallback()
    {
        Context ctx = m_instance.getApplicationContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Follows the system default network, so switching networks triggers callbacks.
        connectivityManager.registerDefaultNetworkCallback( customNetworkCallback );
    }
}
