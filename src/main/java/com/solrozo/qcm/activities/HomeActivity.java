/*
 * Home screen with a single workspace page, a create-project button and an upload action. The
 * button runs a storage-permission check before opening the project picker; when a storage dialog
 * is needed, a tap shows a workspace bottom sheet instead. The upload menu item is visible only
 * while the preferences hub counts pending items, and it carries a badge with that count.
 * showUploadDialog backs those items up and reports the outcome through a returned Promise. accept
 * handles in-app links that refresh or reselect the workspace, open the picker or open settings,
 * and dialogs that pick a workspace pause the page's refresh-on-resume while they are open.
 */
package com.solrozo.qcm.activities;

import callbacks.ResultCallback2;
import tasks.Task;
import badge.BadgeShape;
import badges.BadgeAttacher;

import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.dialog.ProgressDialogFragment;

import app.io2.DeferredPromise;
import app.io2.DelegatingPromise;
import app.io2.FileAccess;
import app.io2.Triplet;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import com.solrozo.qcm.engines.QcmMaker;

import app.resources3.ColorIds;
import app.resources3.DrawableIds;
import app.resources3.MenuIds;
import app.resources2.PluralIds;
import app.resources3.StringIds;
import app.resources3.StringResources;

import app.dialogs2.QcmDialogs;
import app.dialogs2.WorkspaceMenuBottomSheet;

import app.feedback.WorkspaceStorage;

import app.licence.LicenceStatus;

import app.qcm.fileui.ContentListFragment;
import app.qcm.fileui.WorkspaceFragment;

import adapters.TabPagerAdapter;

import badges.BadgeDrawable;

import promise.Promise;

import utils.Haptics;

import java.util.List;

public class HomeActivity extends HomeActivity2 implements ContentListFragment.ListListener<List>
{
    /**
     * The one workspace page. It is set by the pager adapter or looked up lazily by
     * getPagerFragment, so it can be null early on.
     */
    WorkspaceFragment pagerFragment;

    /**
     * With permission, the picker opens at once. Android 11 (R) and later show a dialog, while
     * earlier versions ask for the permission directly; both use request code 123.
     */
    private void requestStoragePermission(){
        if(FileAccess.hasStoragePermission(this)){
           openProjectPicker();
        }
        else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            QcmDialogs.showSimpleDialog(this,123);
        }
        else{
            FileAccess.requestStoragePermission(this,123);
        }
    }
    /**
     * Vibrates for 45 ms before running the action. Returning true marks the long click as
     * consumed.
     */
    private boolean onFabLongClick(Runnable fn,View v){
        Haptics.vibrate(this,45);
        fn.run();
        return true;
    }

    /**
     * The argument is ignored; any completion just reloads the page.
     */
    private void refreshList(Object v){
        pagerFragment.reload();
    }

    private boolean onImportChoice(DialogInterface v, int which, Promise task){
        // Only choice 2 reloads the list, once its task completes; other choices leave the list as
        // is.
        if(which==2){
            task.thenOn(this::refreshList);
        }
        return false;
    }

    private void onFabClick(Runnable fn,View v){
        // A long click always runs fn directly, while a tap first checks whether a storage dialog
        // is needed.
        if(!FileAccess.needsStorageDialog()){
            fn.run();
        }
        else{
            WorkspaceMenuBottomSheet.create(this,this::onImportChoice);
        }
    }

    /**
     * Refresh on resume is off while the dialog is shown and comes back 800 ms after it is
     * dismissed, not at once.
     */
    private void attachDialogListeners(AlertDialogFragment2 registration){
        registration.addShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialogInterface)
            {
                pagerFragment.setRefreshOnResume(false);
            }
        });
        registration.setDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialogInterface)
            {
                QcmMaker.postToMainDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pagerFragment.setRefreshOnResume(true);
                    }
                },800);
            }
        });
    }

    /**
     * Asks to back up the pending items, with their count shown in a plural message. The returned
     * Promise resolves with the licence summary once the result dialog is closed, and is rejected
     * with the error once the error dialog is dismissed. It is cancelled when the dialog is
     * cancelled or a button other than the positive one is pressed.
     */
    public Promise showUploadDialog(){
        DeferredPromise deferred = new DeferredPromise();
        int sendList=QcmMaker.getPreferencesHub().count();
        Integer emoji=DrawableIds.ic_upload;
        String title=getString(StringResources.upload_title);
        String msg=getResources().getQuantityString(PluralIds.upload_count,sendList,sendList)+"\n\n"+getString(StringResources.upload_message);
        AlertDialogFragment2 registration=DialogUtils.buildMessageDialog(this,emoji,title,msg,new String[]{getString(StringResources.button_confirm),getString(StringResources.button_cancel)},new AlertDialogFragment2.ButtonClickListener() {
            @Override
            public void onClick(AlertDialogFragment2 dialog, int which)
            {
                if(which == DialogInterface.BUTTON_POSITIVE) {
                    // The progress dialog cannot be cancelled; it closes only when the backup
                    // promise is done.
                    ProgressDialogFragment p = ProgressDialogFragment.showProgress(HomeActivity.this, getString(StringResources.please_wait));
                    p.setCancelable(false);

                    QcmMaker.getPreferencesHub().createBackup()
                            .whenDone(new Promise.PromiseCallback<Promise>()
                            {
                                @Override
                                public void onPromise(Promise promise)
                            {
                                // Once the backup promise is done, the progress dialog closes if
                                // it is still showing.
                                if (p.isDialogShowing())
                                    p.cancelDialog();
                                onBackupDone();
                            }
                           }).onError(new Promise.PromiseCallback<Throwable>() {
                        @Override
                        public void onPromise(Throwable error)
                        {
                            error.printStackTrace();
                            DialogUtils.createMessageDialog(HomeActivity.this, DrawableIds.ic_error, getString(StringResources.error_title), getString(StringResources.error_message))
                                    .setDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialogInterface) {
                                            // Rejecting only on dismissal keeps the caller waiting
                                            // until the error dialog is gone.
                                            deferred.reject(error);
                                        }
                                    });
                        }
                    }).onSuccess(new Promise.PromiseCallback<LicenceStatus.Summary>() {
                        @Override
                        public void onPromise(LicenceStatus.Summary result)
                        {
                            // The page is refreshed before the result dialog opens; the Promise
                            // resolves only when a button of that dialog is pressed.
                            pagerFragment.refreshIfAllowed(262);
                            QcmDialogs.showResultDialog(HomeActivity.this, result, new AlertDialogFragment2.ButtonClickListener() {
                                @Override
                                public void onClick(AlertDialogFragment2 resultDialog, int button) {
                                    deferred.resolve(result);
                                }
                            });
                        }
                    });
                }

                else{
                    deferred.cancel();
                }
            }
        });


        registration.setCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                deferred.cancel();
            }
        });
        // Callers get a delegate wrapping the deferred promise, not the deferred itself.
        return new DelegatingPromise(deferred);
    }

    /**
     * A backup changes how many items wait for upload: the menu's upload badge is redrawn.
     */
    void onBackupDone(){
        supportInvalidateOptionsMenu();
    }

    /**
     * Looks up page 0 only while the field is still null; it returns null if that page is missing
     * or is not a WorkspaceFragment.
     */
    public WorkspaceFragment getPagerFragment(){
        if(pagerFragment==null){
            Fragment d=getFragment(0);
            if(d instanceof WorkspaceFragment)
                pagerFragment=(WorkspaceFragment)d;
        }
        return pagerFragment;
    }

    @Override
    public void onListLoaded(List list)
    {
        // Once the page's list has loaded, dismissLoading refreshes the menu manager's current
        // page, if there is a menu manager.
        dismissLoading();
    }

    public void dismissLoading()
    {
        if (menuManager != null) {
            menuManager.refreshCurrentPage();
        }
    }

    @Override
    protected TabPagerAdapter createPagerAdapter(){

        // The adapter has one page only, which is why the tab strip is hidden in onCreate.
        return new TabPagerAdapter(HomeActivity.this){

            @Override
            public int getCount()
            {
               return 1;
            }


            @Override
            public Fragment getItem(int position)
            {
                 // Reuses the existing page instead of building a second one.
                 if(pagerFragment==null){
                     pagerFragment=WorkspaceFragment.newInstance();
                 }
                 return pagerFragment;
            }

            @Override
            protected void onFragmentInstantiated(ViewGroup container, Fragment page,int position)
            {
                // Keeps the field on the instance actually placed in the pager, which can differ
                // from the one getItem built, for example one restored by the fragment manager.
                if(page instanceof WorkspaceFragment){
                    pagerFragment = (WorkspaceFragment) page;
                }
             }
        };
    }

    @Override
    protected void onAfterSetup()
    {
         // Needs the workspace page to exist by now; a null from getPagerFragment would throw
         // here.
         getPagerFragment().setListener(this);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        tabLayout.setVisibility(View.GONE);
        if(createProjectButton!=null){
            createProjectButton.show();
            Runnable fn=()->requestStoragePermission();
            createProjectButton.setOnLongClickListener(v->onFabLongClick(fn,v));
            createProjectButton.setOnClickListener(v->onFabClick(fn,v));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(MenuIds.menu_home, menu);
        // While search is expanded, extra, edit and upload are hidden. On collapse, edit reappears
        // and upload returns only if items are pending, but extra stays hidden.
        MenuItemCompat.setOnActionExpandListener(menu.findItem(StringIds.action_search), new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item)  {
                boolean hasUpload= QcmMaker.getPreferencesHub().count()>0;
                menu.findItem(StringIds.action_edit).setVisible(true);
                menu.findItem(StringIds.action_upload).setVisible(hasUpload);
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                menu.findItem(StringIds.action_extra).setVisible(false);
                menu.findItem(StringIds.action_edit).setVisible(false);
                menu.findItem(StringIds.action_upload).setVisible(false);
                return true;
            }
        });

        // Edit starts hidden and first shows after a search collapses.
        menu.findItem(StringIds.action_edit).setVisible(false);
        return true;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // Unregisters so the page no longer calls back into this destroyed activity.
        ContentListFragment fragment= getPagerFragment();
        if(fragment!=null)
            fragment.removeListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent){
         // Only a null intent or the onboarding and finish actions reach the superclass; any other
         // new intent is ignored here.
         if(intent==null||"action_play_onboarding".equals(intent.getAction())||"action_finish".equals(intent.getAction()))
         super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if(item.getItemId()==StringIds.action_upload){
            showUploadDialog();
        }
        // The superclass still sees every item, upload included.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPageSelected(int position){
        super.onPageSelected(position);
        // The create-project button is shown again on every page change.
        createProjectButton.show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem=menu.findItem(StringIds.action_upload);
        if(menuItem!=null){
            // For example, 3 pending items show the item with a badge reading 3, scaled to .55 at
            // the bottom end, while 0 hides the item.
            int count=QcmMaker.getPreferencesHub().count();
            if(count>0){
                menuItem.setVisible(true);
                BadgeShape badgeStyle = BadgeShape.of(.55f, Gravity.BOTTOM | Gravity.END);
                BadgeDrawable.Spec builder = new BadgeDrawable.Spec(badgeStyle,
                        getResources().getColor(ColorIds.badge_background), getResources().getColor(ColorIds.badge_text));
                BadgeAttacher.attach(menuItem,builder).setCount(count);
            }
            else {
                menuItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Link names are matched ignoring case, except the settings scheme, which must equal
     * "settings" exactly. Links that match none of these are ignored.
     */
    public void accept(String link)
    {
        if("projectPage".equalsIgnoreCase(link)) {
            // Opens the picker directly, without the storage-permission check the button uses.
            openProjectPicker();
        }
        else if("#refresh".equalsIgnoreCase(link)){
            // Without storage permission and without a workspace URI, a dialog obtains a folder
            // first and the page refreshes once it completes; otherwise the page refreshes now.
            if(!FileAccess.hasStoragePermission(this)&&!QcmMaker.getWorkspace().hasWorkspaceUri()) {
                attachDialogListeners(QcmDialogs.showDialog(HomeActivity.this, new ResultCallback2<Uri>() {
                    @Override
                    public void onComplete(Uri result) {
                        pagerFragment.refreshIfAllowed(86);
                    }
                }));
            }
            else{
                pagerFragment.refreshIfAllowed(86);
            }
        }
        else if("#select".equalsIgnoreCase(link)) {
            final Uri primaryUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
            // Starts the picker at the default workspace URI until a folder has been granted, and
            // at the primary external storage root after that.
            final Uri uri = !QcmMaker.getWorkspace().hasGrantedFolders() ? WorkspaceStorage.getDefaultUri() : primaryUri;
               attachDialogListeners(DialogUtils.pickDocumentFrom(this, new ResultCallback2<Triplet<Uri, Integer, FileAccess.PersistResult>>() {
                @Override
                public void onComplete(Triplet<Uri, Integer, FileAccess.PersistResult> result) {
                    pagerFragment.refreshIfAllowed(86);
                }
            }, uri));
        }
        else if("settings".equals(Uri.parse(link).getScheme())){
            SettingActivity.startWithLink(this,link);
        }
    }

    /**
     * The new-project dialog (the project picker) last opened from this screen.
     */
    app.dialogs2.PackageActionDialog newProjectDialog;

    @Override
    public app.dialogs2.PackageActionDialog openProjectPickerWithCallback(app.dialogs2.PackageActionDialog.PackageActionListener listener) {
        // Remembers the dialog so getNewProjectDialog can return it.
        return newProjectDialog = super.openProjectPickerWithCallback(listener);
    }

    /**
     * The new-project dialog last opened here, or null before the first one.
     */
    public AlertDialogFragment2 getNewProjectDialog() {
        return newProjectDialog;
    }
}
