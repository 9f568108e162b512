// Stand-in for ML Kit's TextRecognizer (text recognition, not served): this build has no
// recognition model, so every image yields a result with no text.
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

public class TextRecognizer {
    TextRecognizer() {
    }

    public Task<Text> process(InputImage image) {
        return Tasks.forResult(new Text(""));
    }

    public void close() {
    }
}
