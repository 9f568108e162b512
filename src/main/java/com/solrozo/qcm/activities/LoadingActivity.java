/*
 * Shows a full-screen loader of the style named by the "type" extra, and closes itself when the
 * static pendingTask finishes or after the optional "timeout" milliseconds. pendingTask and
 * instance are static, so they outlive any one instance, and pendingTask is cleared only when the
 * activity really finishes.
 */
package com.solrozo.qcm.activities;

import tasks.Task;
import promise.Promise;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;
import app.dialogs2.QcmDialogs;
import app.resources3.StringResources;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

public class LoadingActivity extends AppCompatActivity
{

    Handler handler=new Handler();
    /**
     * Read once in onCreate; if it is null, no task result closes the activity.
     */
    static Task pendingTask;
    static LoadingActivity instance;
    public enum LoadingType{
        DIALOG_BOX_LOADER,TRANSLUCENT_LOADER,SPLASH
    }

    private void finishIfNotFinishing(){
        if(!isFinishing()){
            finish();
        }
    }

    /**
     * Cancels the pending timeout, dismisses the loader only while it is resumed, then finishes.
     */
    private void onTaskResult(DialogFragment loader, Promise.PromiseResult result){
         handler.removeCallbacksAndMessages(null);
         if(loader.isResumed())
         loader.dismiss();
         finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
         super.onCreate(savedInstanceState);
         instance=this;
         long delay=-1;
         Serializable type=null;
         Intent intent=getIntent();
         // A missing timeout, or one of zero or below, sets no timer.
         delay = intent.getLongExtra("timeout",-1);
         type = intent.getSerializableExtra("type");
         DialogFragment loader=null;
         if(delay>0){
             handler.postDelayed(this::finishIfNotFinishing,delay);
         }
         // The enum is compared by identity, which holds for a deserialized enum constant. A
         // missing or unknown type finishes at once.
         if(type==LoadingType.TRANSLUCENT_LOADER){
             AlertDialogFragment2 l=DialogUtils.createLoadingDialog(this);
             l.setDismissOnStart(true);
             l.setLockOrientation(true);
             l.setCanceledOnTouchOutside2(false);
             l.setCancelable(false);
             loader=l;
         }
         else  if(type==LoadingType.SPLASH){
             // show splash dialog
             AlertDialogFragment2 l=QcmDialogs.showSplashDialog(this,null,delay,pendingTask);
             l.setDismissOnStart(true);
             l.setLockOrientation(true);
             l.setCanceledOnTouchOutside2(false);
             l.setCancelable(false);

             loader=l;
         }
         else if(type==LoadingType.DIALOG_BOX_LOADER){
             String message=intent.getStringExtra("message");
             ProgressDialogFragment l=ProgressDialogFragment.showProgress(this, TextUtils.isEmpty(message)?getString(StringResources.please_wait):message);
             l.setDismissOnPause(true);
             l.setLockOnShow(true);
             l.setCanceledOnTouchOutside(false);
             l.setCancelable(false);
             loader=l;
         }
         else{
               finish();
               return;
         }
          if(pendingTask!=null){
              DialogFragment f=loader;
              pendingTask.onFinally(result->onTaskResult(f,(Promise.PromiseResult) result));
          }

    }

    @Override
     protected void onDestroy()
    {
           super.onDestroy();
           instance=null;
           // A recreation for a configuration change keeps the task; only a real finish drops it.
           if(isFinishing()){
               pendingTask=null;
           }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }
}
