/*
 * Displays Markdown from the intent data in a MarkdownView. showText sets text directly.
 * showStream downloads the document with a background task run by MemoryStore, then hands the
 * string to showContent or the error to onLoadError. The view's state is saved and restored with
 * the activity.
 */
package com.solrozo.qcm.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.resources3.LayoutIds;
import app.resources3.StringIds;

import com.mukesh.MarkdownView;

import processing.MemoryStore;
import promise.Promise;

import tasks.BackgroundTask;

import java.io.IOException;
import java.net.URL;

import utils.DataUriDecoder;
import utils.StringUtils;

public class MarkdownActivity extends IntentDataActivity
{

    MarkdownView markdownView;
    UrlLoadTask loadTask;

    /**
     * Takes the Uri as argument 0 and reads it through java.net.URL, so a scheme that URL does not
     * support fails with MalformedURLException, an IOException.
     */
    static class UrlLoadTask extends BackgroundTask{
        @Override
        protected Object doInBackground(Promise.PromiseArgs args) throws IOException
        {
            URL url=new URL(args.get(0, Uri.class).toString());
            return DataUriDecoder.readString(url.openStream());
        }
    }

    public static void startWithTitle(Activity ctx,String title,String markdownLink){
        Intent i=new Intent(ctx, MarkdownActivity.class);
        // A blank title is left out of the intent.
        if(!StringUtils.isBlank(title)){
            i.putExtra("title",title);
        }
        i.setData(Uri.parse(markdownLink));
        ctx.startActivity(i);
    }

    public static void startWithUri(Context ctx,Uri uri){
        Intent i=new Intent(ctx, MarkdownActivity.class);
        i.setData(uri);
        ctx.startActivity(i);
    }


    public static void startWithString(Context ctx,String md){
        // The Markdown text itself is parsed as the intent's data URI.
        startWithUri(ctx, Uri.parse(md));
    }

    @Override
    protected void showText(String text)
    {
        markdownView.setMarkDownText(text);
        // Links tapped in the rendered text open in a browser.
        markdownView.setOpenUrlInBrowser(true);
    }

    @Override
    protected void showStream(Uri uri)
    {
        // A new download starts only when none is running, so repeated calls while loading are
        // ignored.
        if(loadTask==null||!loadTask.isRunning()){
            (loadTask=new UrlLoadTask()).onSuccess(result->showContent((String)result)).onError(error->onLoadError((Throwable) error));
            MemoryStore.getInstance().execute(loadTask,uri);
        }
    }
    @Override
    protected void initViews()
    {
        markdownView=(MarkdownView)findViewById(StringIds.markdown_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
         setContentView(LayoutIds.activity_markdown);
    }



    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // Null-checked because initViews may not have run yet.
        if(markdownView!=null)
            markdownView.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
         super.onSaveInstanceState(outState);
         if(markdownView!=null)
             markdownView.saveState(outState);
    }
}
