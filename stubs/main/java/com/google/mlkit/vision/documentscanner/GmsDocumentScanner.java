// Stand-in for ML Kit's document scanner client (not served: the scanner is a camera device run by
// a Play service). The start intent asks the device for a scan with the options as extras
// (EXTRA_*); the device answers with that intent, the PDF under EXTRA_PDF and the page JPEGs under
// EXTRA_PAGES, as file URIs in the app's cache dir (see GmsDocumentScanningResult).
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
    public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";
    public static final String EXTRA_RESULT_FORMATS = "resultFormats";
    public static final String EXTRA_PAGE_LIMIT = "pageLimit";
    public static final String EXTRA_SCANNER_MODE = "scannerMode";
    public static final String EXTRA_GALLERY_IMPORT = "galleryImport";
    public static final String EXTRA_PDF = "pdf";
    public static final String EXTRA_PAGES = "pages";

    private final GmsDocumentScannerOptions m_options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        m_options = options;
    }

    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent scan = new Intent(ACTION_SCAN)
            .putExtra(EXTRA_RESULT_FORMATS, m_options.m_resultFormats)
            .putExtra(EXTRA_PAGE_LIMIT, m_options.m_pageLimit)
            .putExtra(EXTRA_SCANNER_MODE, m_options.m_scannerMode)
            .putExtra(EXTRA_GALLERY_IMPORT, m_options.m_galleryImportAllowed);
        PendingIntent pending = PendingIntent.getActivity(activity, 0, scan,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        return Tasks.forResult(pending.getIntentSender());
    }
}
