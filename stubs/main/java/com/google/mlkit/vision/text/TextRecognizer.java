// Stand-in for ML Kit's text recogniser, whose engine is a native Android library that can't load
// on the JVM: it hands the page image on to Debian's tesseract and builds the Text from the
// blocks, lines and words of its TSV output.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognizer implements Closeable {
    // TSV columns: level page_num block_num par_num line_num word_num left top width height conf text
    private static final int BLOCK = 2, PARAGRAPH = 3, LINE = 4, TEXT = 11;

    public Task<Text> process(InputImage image) {
        File png = null;
        try {
            png = File.createTempFile("page", ".png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                image.getBitmapInternal().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            ProcessBuilder builder = new ProcessBuilder("tesseract", png.getPath(), "stdout", "tsv");
            builder.environment().put("OMP_THREAD_LIMIT", "1");
            Process tesseract = builder.start();

            Map<String, List<List<Text.Element>>> blocks = new LinkedHashMap<>();
            Map<String, List<Text.Element>> lines = new LinkedHashMap<>();
            try (BufferedReader tsv = new BufferedReader(
                    new InputStreamReader(tesseract.getInputStream(), StandardCharsets.UTF_8))) {
                tsv.readLine(); // header
                for (String row; (row = tsv.readLine()) != null; ) {
                    String[] cols = row.split("\t");
                    if (cols.length <= TEXT || cols[TEXT].trim().isEmpty()) {
                        continue;
                    }
                    String block = cols[BLOCK];
                    String line = block + "." + cols[PARAGRAPH] + "." + cols[LINE];
                    if (!lines.containsKey(line)) {
                        lines.put(line, new ArrayList<>());
                        blocks.computeIfAbsent(block, b -> new ArrayList<>()).add(lines.get(line));
                    }
                    lines.get(line).add(new Text.Element(cols[TEXT]));
                }
            }
            String errors = new String(tesseract.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
            if (tesseract.waitFor() != 0) {
                throw new IOException("tesseract failed: " + errors.trim());
            }

            List<Text.TextBlock> textBlocks = new ArrayList<>();
            for (List<List<Text.Element>> block : blocks.values()) {
                List<Text.Line> blockLines = new ArrayList<>();
                for (List<Text.Element> words : block) {
                    blockLines.add(new Text.Line(words));
                }
                textBlocks.add(new Text.TextBlock(blockLines));
            }
            return Tasks.forResult(new Text(textBlocks));
        } catch (IOException | InterruptedException e) {
            return Tasks.forException(e);
        } finally {
            if (png != null) {
                png.delete();
            }
        }
    }

    // Each process call runs its own tesseract, so nothing is held between calls.
    @Override
    public void close() {
    }
}
