// Stand-in for ML Kit's scan result (not served). It reads the device's answer (see
// GmsDocumentScanner) and holds the options it was asked with: the PDF only where PDF was asked
// for, the pages only where JPEG was, and no more pages than the page limit.
package com.google.mlkit.vision.documentscanner;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {
    private final Pdf m_pdf;
    private final List<Page> m_pages = new ArrayList<>();

    private GmsDocumentScanningResult(Intent data) {
        int[] formats = data.getIntArrayExtra(GmsDocumentScanner.EXTRA_RESULT_FORMATS);
        Uri pdf = data.getParcelableExtra(GmsDocumentScanner.EXTRA_PDF);
        m_pdf = pdf != null && asked(formats, GmsDocumentScannerOptions.RESULT_FORMAT_PDF) ? new Pdf(pdf) : null;

        ArrayList<Uri> pages = data.getParcelableArrayListExtra(GmsDocumentScanner.EXTRA_PAGES);
        int limit = data.getIntExtra(GmsDocumentScanner.EXTRA_PAGE_LIMIT, Integer.MAX_VALUE);
        if (pages != null && asked(formats, GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)) {
            for (int i = 0; i < pages.size() && i < limit; i++) {
                m_pages.add(new Page(pages.get(i)));
            }
        }
    }

    private static boolean asked(int[] formats, int format) {
        if (formats != null) {
            for (int f : formats) {
                if (f == format) {
                    return true;
                }
            }
        }
        return false;
    }

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        return data == null ? null : new GmsDocumentScanningResult(data);
    }

    public Pdf getPdf() {
        return m_pdf;
    }

    public List<Page> getPages() {
        return m_pages;
    }

    public static class Pdf {
        private final Uri m_uri;

        Pdf(Uri uri) {
            m_uri = uri;
        }

        public Uri getUri() {
            return m_uri;
        }
    }

    public static class Page {
        private final Uri m_imageUri;

        Page(Uri imageUri) {
            m_imageUri = imageUri;
        }

        public Uri getImageUri() {
            return m_imageUri;
        }
    }
}
