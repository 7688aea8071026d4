// Stand-in for ML Kit's recognised text (see TextRecognizer): blocks of lines of words.
package com.google.mlkit.vision.text;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps only the text of each block, line and word; ML Kit's Text also gives whole-page text,
 * bounding boxes and corner points.
 */
public class Text {
    private final List<TextBlock> m_blocks;

    Text(List<TextBlock> blocks) {
        m_blocks = blocks;
    }

    public List<TextBlock> getTextBlocks() {
        return m_blocks;
    }

    public static class TextBlock {
        private final List<Line> m_lines;

        TextBlock(List<Line> lines) {
            m_lines = lines;
        }

        public String getText() {
            List<String> lines = new ArrayList<>();
            for (Line line : m_lines) {
                lines.add(line.getText());
            }
            return String.join("\n", lines);
        }

        public List<Line> getLines() {
            return m_lines;
        }
    }

    public static class Line {
        private final List<Element> m_elements;

        Line(List<Element> elements) {
            m_elements = elements;
        }

        public String getText() {
            List<String> words = new ArrayList<>();
            for (Element element : m_elements) {
                words.add(element.getText());
            }
            return String.join(" ", words);
        }

        public List<Element> getElements() {
            return m_elements;
        }
    }

    public static class Element {
        private final String m_text;

        Element(String text) {
            m_text = text;
        }

        public String getText() {
            return m_text;
        }
    }
}
