/*
 * Runs a whole scan from MainActivity.scanDocument to the import and checks the names given to
 * scanned PDFs. The test plays the camera device: DocumentScannerActivity fires the scanner's
 * IntentSender, and the test answers with a PDF and a JPEG page drawn with java.awt, or cancels.
 * The scanner activity's result is then fed back to MainActivity. The expected titles come from
 * the page text: the first usable line, with numeric lines skipped and long lines cut to whole
 * words, or else a date.
 */
package com.jalralio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    /**
     * Scans are reported with a true flag, unlike the shared-file imports in MainActivityJobsTest.
     */
    private static final Pattern SCANNED = Pattern.compile("fileSelected\\(file:(.*), (.*), true\\)");
    /**
     * The shape of java.util.Date.toString: weekday, month, day of the month, time, zone and year.
     */
    private static final String DATE_NAME = "\\w{3} \\w{3} \\d{2} \\d{2}:\\d{2}:\\d{2} \\S+ \\d{4}";

    /**
     * Runs a scan as Android and the camera device would: the device answers with a PDF and one
     * page image holding these lines (or one that can't be read), or cancels when there are none.
     * Returns the imports.
     */
    private static List<String> scan(String... lines) throws Exception {
        return scan(true, lines);
    }

    private static List<String> scan(boolean readable, String... lines) throws Exception {
        // One test may run several scans, so the log is cleared so that only this scan's calls are
        // counted.
        ShadowLog.clear();
        MainActivity main = AppHost.launch();
        MainActivity.scanDocument();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        // The intent MainActivity started is the one that creates the scanner activity.
        DocumentScannerActivity scanner =
            Robolectric.buildActivity(DocumentScannerActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ShadowActivity.IntentSenderRequest request = shadowOf(scanner).getLastIntentSenderRequest();
        // Sending the recorded IntentSender starts the scan intent that the scanner client built,
        // which carries ACTION_SCAN and the options as extras.
        request.send();
        Intent scan = shadowOf(scanner).getNextStartedActivity();
        assertEquals(GmsDocumentScanner.ACTION_SCAN, scan.getAction());
        // null stands for a cancel; an empty array still gives a PDF and a blank page.
        if (lines == null) {
            shadowOf(scanner).receiveResult(scan, Activity.RESULT_CANCELED, null);
        } else {
            File pdf = new File(scanner.getCacheDir(), "scan.pdf");
            Files.writeString(pdf.toPath(), "%PDF-1.4 " + String.join(" ", lines));
            shadowOf(scanner).receiveResult(scan, Activity.RESULT_OK, new Intent(scan)
                .putExtra(GmsDocumentScanner.EXTRA_PDF, Uri.fromFile(pdf))
                .putParcelableArrayListExtra(GmsDocumentScanner.EXTRA_PAGES,
                    new ArrayList<>(Arrays.asList(Uri.fromFile(
                        readable ? page(scanner.getCacheDir(), lines) : new File(scanner.getCacheDir(), "gone.jpg"))))));
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The scanner activity must finish once it has its answer; its result code and intent are
        // then passed on to MainActivity.
        assertTrue(scanner.isFinishing());

        shadowOf(main).receiveResult(started.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        List<String> imports = new ArrayList<>();
        for (String call : AppHost.nativeCalls()) {
            Matcher m = SCANNED.matcher(call);
            if (m.matches()) {
                assertTrue(Files.readString(new File(m.group(1)).toPath()).startsWith("%PDF-1.4"));
                imports.add(m.group(2));
            }
        }
        return imports;
    }

    /** A page as the camera gives it: dark lines of text on white, as JPEG. */
    private static File page(File dir, String... lines) throws Exception {
        // The height grows by 80 pixels per line, and line i is drawn at y = 120 + 80·i; for
        // example two lines give 360 pixels, with text at y 120 and 200.
        BufferedImage image = new BufferedImage(1000, 200 + 80 * lines.length, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setColor(Color.BLACK);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 36));
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 60, 120 + 80 * i);
        }
        // The file name is fixed, so each scan overwrites the previous page.
        File file = new File(dir, "page1.jpg");
        ImageIO.write(image, "jpg", file);
        return file;
    }

    @Test
    public void scanImportsThePdfTitledFromItsFirstLine() throws Exception {
        assertEquals(Arrays.asList("Quarterly Report"), scan("Quarterly Report", "Sales rose in every region."));
    }

    @Test
    public void scanWithoutATitleIsNamedByDate() throws Exception {
        // A numbers-only line, a page without text and an unreadable page all fall back to a date
        // name.
        assertTrue(scan("12345").get(0).matches(DATE_NAME));
        assertTrue(scan().get(0).matches(DATE_NAME));
        assertTrue(scan(false, "Quarterly Report").get(0).matches(DATE_NAME));
    }

    @Test
    public void cancelledScanImportsNothing() throws Exception {
        assertTrue(scan((String[]) null).isEmpty());
    }

    @Test
    public void titleRulesSkipNumericLinesAndCutLongOnesToWholeWords() throws Exception {
        // "2024" is skipped as numeric, so the next line becomes the title.
        assertEquals(Arrays.asList("Annual Budget"), scan("2024", "Annual Budget"));
        // The 47-character line is cut after "Region", at 30 characters, and not inside a word;
        // the next word would reach 39 characters.
        assertEquals(Arrays.asList("Minutes of the Northern Region"), scan("Minutes of the Northern Region Planning Meeting"));
    }
}
