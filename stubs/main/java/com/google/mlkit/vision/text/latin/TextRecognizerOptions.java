// Stand-in for ML Kit's Latin text recogniser options (the recogniser is a native Android library
// that can't load on the JVM): see TextRecognizer.
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
