// Stand-in for ML Kit's document scanner options (the scanner, a camera device run by a Play
// service, is not served). Only what the app sets; the options travel in the scan intent.
package com.google.mlkit.vision.documentscanner;

public class GmsDocumentScannerOptions {
    public static final int RESULT_FORMAT_PDF = 1;
    public static final int RESULT_FORMAT_JPEG = 2;
    public static final int SCANNER_MODE_FULL = 1;

    final boolean m_galleryImportAllowed;
    final int m_pageLimit;
    final int[] m_resultFormats;
    final int m_scannerMode;

    private GmsDocumentScannerOptions(Builder builder) {
        m_galleryImportAllowed = builder.m_galleryImportAllowed;
        m_pageLimit = builder.m_pageLimit;
        m_resultFormats = builder.m_resultFormats;
        m_scannerMode = builder.m_scannerMode;
    }

    public static class Builder {
        private boolean m_galleryImportAllowed = false;
        private int m_pageLimit = Integer.MAX_VALUE;
        private int[] m_resultFormats = { RESULT_FORMAT_JPEG };
        private int m_scannerMode = SCANNER_MODE_FULL;

        public Builder setGalleryImportAllowed(boolean allowed) {
            m_galleryImportAllowed = allowed;
            return this;
        }

        public Builder setPageLimit(int pageLimit) {
            m_pageLimit = pageLimit;
            return this;
        }

        public Builder setResultFormats(int format, int... moreFormats) {
            m_resultFormats = new int[moreFormats.length + 1];
            m_resultFormats[0] = format;
            System.arraycopy(moreFormats, 0, m_resultFormats, 1, moreFormats.length);
            return this;
        }

        public Builder setScannerMode(int scannerMode) {
            m_scannerMode = scannerMode;
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(this);
        }
    }
}
