// Stand-in for ML Kit's TextRecognizerOptionsInterface (text recognition, not served).
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
}
