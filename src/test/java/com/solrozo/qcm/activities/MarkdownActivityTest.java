/*
 * Checks that MarkdownActivity renders Markdown into its MarkdownView, either from a file URI with
 * a title extra or from text in the data extra, that a new intent replaces the shown document, and
 * that a recreate shows it again. The rendered HTML is read from Robolectric's record of the last
 * loadDataWithBaseURL call on the view, which is a WebView.
 */
package com.solrozo.qcm.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import com.mukesh.MarkdownView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.resources3.StringIds;

@RunWith(RobolectricTestRunner.class)
public class MarkdownActivityTest {

    @Test
    public void aMarkdownDocumentIsReadFromItsAddressAndShownRenderedUnderItsTitle() throws Exception {
        File help = new File(RuntimeEnvironment.getApplication().getFilesDir(), "help.md");
        // A heading and bold text, so the rendered HTML can be checked for h1 and strong tags.
        Files.write(help.toPath(), "# Help\n\nTap **Play** to start.".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MarkdownActivity.class)
                .setData(Uri.fromFile(help)).putExtra("title", "Help page");

        MarkdownActivity activity = Robolectric.buildActivity(MarkdownActivity.class, intent).setup().get();
        MarkdownView view = activity.findViewById(StringIds.markdown_view);
        String html = null;
        // Polls up to 500 times, 10 ms apart, idling the looper until a load is recorded; if none
        // ever is, html stays null and the assertion below fails.
        for (int i = 0; i < 500 && html == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null)
                html = shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
        }

        assertEquals("Help page", activity.getTitle().toString());
        // html is passed as the assertion message so a failure shows what was rendered.
        assertTrue(html, html.contains("<h1>Help</h1>") && html.contains("<strong>Play</strong>"));
    }

    @Test
    public void aDocumentHandedToTheOpenScreenReplacesTheOneShown() {
        ActivityController<MarkdownActivity> controller = Robolectric.buildActivity(MarkdownActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownActivity.class).putExtra("data", "# First")).setup();
        // newIntent delivers the second text to the same running activity, and the last load must
        // hold the new heading.
        controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MarkdownActivity.class).putExtra("data", "# Second"));
        WebView view = controller.get().findViewById(StringIds.markdown_view);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<h1>Second</h1>"));
    }

    @Test
    public void theDocumentIsShownAgainAfterTheScreenTurns() {
        ActivityController<MarkdownActivity> controller = Robolectric.buildActivity(MarkdownActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MarkdownActivity.class).putExtra("data", "# First")).setup();
        // recreate destroys and rebuilds the activity, and the document from the original intent
        // must be rendered again.
        controller.recreate();
        WebView view = controller.get().findViewById(StringIds.markdown_view);
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("<h1>First</h1>"));
    }
}
