/*
 * Runs the document scanner, hands back the scanned PDF as a content URI, and on Android 13 and
 * later tries to take a document title from text recognised on the first page images. onCreate
 * builds the scanner options, registers the result callback, then asks for the scan intent and
 * launches it. The callback stores the PDF URI in uriAtomic and, from the recognition callbacks, a
 * title in nameAtomic. setResultAndFinish reads both, uses the current time as the title when none
 * was found, and finishes. Cancellation and scanner failure finish with no result set.
 */
package com.jalralio.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class DocumentScannerActivity extends AppCompatActivity {
    private static final String  TAG = "reMarkable";
    /**
     * An empty string means no title yet. It is set to "" in onCreate before the scan starts,
     * because a fresh AtomicReference holds null and the isEmpty check in the page loop would then
     * throw.
     */
    private                 AtomicReference<String> nameAtomic = new AtomicReference<>();
    /**
     * Stays null when the scan returns no PDF, in which case setResultAndFinish sets no result.
     */
    private                 AtomicReference<Uri> uriAtomic = new AtomicReference<>();

    /**
     * A title must be longer than minTitleLength, so at least 3 characters. A line longer than
     * maxTitleLength is cut down to whole words once the built text reaches 30 characters.
     */
    static final int maxTitleLength = 30;
    static final int minTitleLength = 2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "DocumentScannerActivity::onCreate");

        nameAtomic.set("");

        GmsDocumentScannerOptions options;

        // JPEG pages for title recognition are only requested on Android 13 and later
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // JPEG pages are requested next to the PDF so that the text recognizer has images to
            // read.
            options = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(false)
                .setPageLimit(50)
                    .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF, GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                    .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();
        } else {
            options = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(false)
                .setPageLimit(30)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_PDF)
                .setScannerMode(2)
                .build();
        }

        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);
        // The launcher is registered inside onCreate because registerForActivityResult has to be
        // called before the activity is started.
        ActivityResultLauncher<IntentSenderRequest> scannerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                if (result.getResultCode() == RESULT_OK) {
                    GmsDocumentScanningResult scanResult = GmsDocumentScanningResult.fromActivityResultIntent(result.getData());
                    Log.d(TAG, "Scanner result == RESULT_OK");

                    if (scanResult.getPdf() != null) {
                        // The scanner gives a file URI. Its path is turned into a content URI
                        // through the FileProvider whose authority is the package name plus
                        // ".provider". getUriForFile throws IllegalArgumentException if that
                        // provider does not cover the file.
                        File externalPdf = new File(scanResult.getPdf().getUri().getPath());
                        Uri pdfUri = FileProvider.getUriForFile(DocumentScannerActivity.this, getPackageName() + ".provider", externalPdf);
                        uriAtomic.set(pdfUri);
                    }

                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) { // Android 13
                        setResultAndFinish(); // We can't do title-guessing on Android 12 or lower
                    } else {
                        List<GmsDocumentScanningResult.Page> pages = scanResult.getPages(); // JPEG only

                        // Look for a title on the first two pages
                        for (int i = 0; i < 2; i++) {
                            if (pages.size() > i && nameAtomic.get().isEmpty()) {
                                GmsDocumentScanningResult.Page page = pages.get(i);
                                Uri imgUri = page.getImageUri();
                                InputImage inImg;
                                try {
                                    inImg = InputImage.fromFilePath(getApplicationContext(), imgUri);
                                } catch (IOException e) {
                                    Log.w(TAG, "Unable to read document-scanned JPEG image file");
                                    e.printStackTrace();
                                    // The PDF is still returned, under the fallback title.
                                    setResultAndFinish();
                                    return;
                                }

                                // Recognition runs asynchronously. The activity finishes from the
                                // success or failure listener, not from this loop.
                                TextRecognizer recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                                recognizer.process(inImg)
                                    .addOnSuccessListener(new OnSuccessListener<Text>() {
                                        @Override
                                        public void onSuccess(Text text) {
                                            String name = "";
                                            // Skip blocks too short to hold a title
                                            Log.d(TAG, "visionText.getTextBlocks().size: " + text.getTextBlocks().size());
                                            // The first block longer than minTitleLength whose
                                            // lines give a non-empty title supplies the name.
                                            for (Text.TextBlock block : text.getTextBlocks()) {
                                                if (block.getText().length() <= minTitleLength)
                                                    continue;

                                                name = extractTitleFromBlock(block);
                                                if (!name.isEmpty())
                                                    break; // If there's no usable text in one block, look in the next
                                            }

                                            // Final filter. "Invoice" is kept; "ab" fails the
                                            // length test; "123" and "4.5" are rejected as
                                            // numeric, leaving the time-based fallback title.
                                            if (name.length() > minTitleLength && !isNumeric(name))
                                                nameAtomic.set(name);

                                            // The recognizer is closed on both the success and
                                            // failure paths before finishing.
                                            recognizer.close();
                                            setResultAndFinish();
                                        }
                                    })
                                    .addOnFailureListener(new OnFailureListener() {
                                        @Override
                                        public void onFailure(@NonNull Exception e) {
                                            Log.w(TAG, "Text recognizer failed");
                                            recognizer.close();
                                            setResultAndFinish();
                                        }
                                    });
                            }
                        }
                    }
                } else {
                    // Without setResult the caller receives the default RESULT_CANCELED.
                    Log.d(TAG, "Scanner activity cancelled? Result: " + result.getResultCode());
                    finish();
                }
            });
        // The scan intent is fetched asynchronously. The scanner UI opens only after it arrives,
        // and a failure finishes with no result.
        scanner.getStartScanIntent(this)
            .addOnSuccessListener(intentSender -> {
                scannerLauncher.launch(new IntentSenderRequest.Builder(intentSender).build());
            })
            .addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    Log.w(TAG, "Document scanner failed");
                    finish();
                }
            });
    }

    /**
     * Takes the first usable line. Example: "42" is too short and is cleared, so the next line is
     * tried; "Meeting notes" (13 characters) is returned. An over-long line with several words
     * keeps words until the length reaches 30: "Quarterly report on regional" is 28, adding "
     * sales" makes 34, so the loop stops there. An over-long single word is discarded.
     */
    private String extractTitleFromBlock(Text.TextBlock block) {
        String name = "";

        for (Text.Line line : block.getLines()) {
            // A non-empty name here can only come from the word-trimming branch, since short lines
            // that pass exit through the break below and short lines that fail are cleared.
            if (!name.isEmpty())
                break; // Found title, stop looking

            name = line.getText();
            if (name.length() > maxTitleLength) {
                if (line.getElements().size() > 1) {
                    name = "";
                    for (Text.Element element : line.getElements()) {
                        if (!name.isEmpty()) {
                            name += " ";
                        }

                        name += element.getText();

                        if (name.length() >= maxTitleLength)
                            break;
                    }
                } else {
                    name = "";
                }
            } else {
                if (name.length() > minTitleLength && !isNumeric(name))
                    break;

                name = "";
            }
        }

        return name;
    }

    /**
     * Anything Double.parseDouble accepts counts as numeric, so "3.14" and "1e5" are numeric but
     * "A1" is not.
     */
    private boolean isNumeric(String string) {
        try {
            Double.parseDouble(string);
        } catch (NumberFormatException nfe) {
            return false;
        }

        return true;
    }

    /**
     * With no PDF URI no result is set, so finishing returns RESULT_CANCELED. Otherwise the
     * fallback title is the current time rendered by Date.toString.
     */
    private void setResultAndFinish() {
        if (uriAtomic.get() != null) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("filepath", uriAtomic.get().toString()); // Android Content URI
            String tempTitle = nameAtomic.get();
            if (tempTitle == null || tempTitle.isEmpty())
                tempTitle = Calendar.getInstance().getTime().toString();
            resultIntent.putExtra("name", tempTitle);
            setResult(RESULT_OK, resultIntent);
        }

        finish();
    }
}
