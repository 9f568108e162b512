// Stand-in for ML Kit's TextRecognition (text recognition, not served); see TextRecognizer.
package com.google.mlkit.vision.text;

public class TextRecognition {
    private TextRecognition() {
    }

    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        return new TextRecognizer();
    }
}
