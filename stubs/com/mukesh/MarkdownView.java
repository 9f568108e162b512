// Stand-in for MarkdownView (com.mukesh, not served): a WebView that shows markdown text,
// rendered to HTML with commonmark; links may open in the browser.
package com.mukesh;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * Null markdown renders as an empty page; with browser links on, every link starts a view activity
 * instead of loading here.
 */
public class MarkdownView extends WebView {

    public MarkdownView(Context context) {
        this(context, null);
    }

    public MarkdownView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMarkDownText(String markdownText) {
        String html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(markdownText != null ? markdownText : ""));
        loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    public void setOpenUrlInBrowser(boolean openUrlInBrowser) {
        setWebViewClient(!openUrlInBrowser ? new WebViewClient() : new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                return true;
            }
        });
    }
}
