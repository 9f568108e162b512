/*
 * Bottom sheet that shows whether the file open in the editor has a background sound, and edits
 * that sound. A popup menu can play, record, pick a file, enter a URL or delete. Each choice goes
 * through the SoundAccessor. For a new value, it writes the resource into the file's ResEditor
 * through saveResource and writeResource and records the path in the editor's added and removed
 * resource lists. With autoCommit on, it then commits the file. The editor field must be set
 * before the view is created, because initSoundAccessor refreshes the summary right away and
 * ensureFileLoaded dismisses the sheet when no file is there.
 */
package app.dialogs;

import app.core.AudioSource;

import callbacks.ResultCallback2;

import app.io2.AppUtils;
import app.io2.ParcelableValueHolder;
import app.io2.ResourceMediaDataSource;

import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.MipmapIds;
import app.resources2.StringIds2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.FileEditor;
import com.android.qmaker.core.providers.QcmFileContentProvider;
import com.android.quasatro.core.uis.views.ToastUtils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.DirectoryFileIoInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.dialog.UrlDialogs;
import app.media2.QcmMediaUtils;

import app.functions.Getter;
import app.functions.Setter;

import utils.DialogHelper;
import utils.StringUtils;

public class SoundSettingsDialog extends BottomSheetDialogFragment {

    /**
     * Consulted by applyFilters before a sound resource is written; the queue is emptied in
     * onDestroyView.
     */
    ConcurrentLinkedQueue<ChangeFilter> filters = new ConcurrentLinkedQueue<>();
    DialogInterface.OnShowListener showListener;
    protected FileEditor editor;
    /**
     * Makes the show listener fire only on the first onStart, not on every restart.
     */
    boolean shown = false;
    private ImageView iconView;
    private TextView summaryView;
    private View rootView, pickerButton, menuButton;
    /**
     * The layout to inflate; it must hold the sound_icon, sound_summary, sound_picker and
     * sound_menu ids.
     */
    int layoutId = LayoutIds.sound_settings;
    Intent resultIntent;
    /**
     * When true, every change made through the accessor is committed to the file at once.
     */
    boolean autoCommit = true;
    protected DialogInterface.OnDismissListener dismissListener;
    private SoundAccessor soundAccessor;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both the picker and the menu button open the same menu, anchored on the icon view.
            if (v==pickerButton || v==menuButton) {
                showMenu(SoundSettingsDialog.this.iconView);
            }
        }
    };
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Long-pressing the picker opens the player dialog; returning false leaves the long
            // click unconsumed.
            if(pickerButton==v) playSound(soundAccessor);
            return false;
        }
    };

    /**
     * Takes relativePath out of the editor's removed-resources list when it is there, and reports
     * whether it was.
     */
    private boolean removeSoundPath(String relativePath){
        if (relativePath==null) return false;

        List currentSoundsList = editor.getRemovedResources();
        if(currentSoundsList!=null && currentSoundsList.contains(relativePath)){
            currentSoundsList.remove(relativePath);
            return true;
        }
        return false;
    }

    private void playSound(SoundAccessor accessor){

        final  FragmentActivity activity = getActivity();

        // The AudioSource turns the stored URI into a prepared data source for the player dialog.
        AudioEditDialog.newInstance(activity, new AudioSource() {
            @Override
            public MediaPlayer createMediaPlayer(String soundUri) throws IOException {

                Uri uri = Uri.parse(soundUri);
                MediaPlayer player = new MediaPlayer();

                try {
                    // A "res/" path names an entry inside the package. An entry whose URI is not a
                    // content URI of this app's package is read directly through
                    // ResourceMediaDataSource; otherwise the provider's entry URI is used.
                    if (soundUri.startsWith("res/")){

                        QPackage.Section.Entry entry = getFile().getResource().getEntry(soundUri);
                        if(!entry.getUriString().startsWith(ContentResolver.SCHEME_CONTENT+"://"+activity.getPackageName())){
                            player.setDataSource(new ResourceMediaDataSource(entry));
                        }else {
                            Uri dUri = QcmFileContentProvider.getEntryUri(activity, entry);
                            player.setDataSource(activity, dUri);
                        }


                    }else{
                        player.setDataSource(activity, uri);
                    }
                } catch (IOException | RuntimeException e) {
                    // Releases the half-built player before rethrowing, so a failed source does
                    // not leave it open.
                    player.release();
                    throw e;
                }

                return player;
            }
            
        }, (String) accessor.get(), true, new ResultCallback2<String>() {
            @Override
            public void onComplete(String queryResult) {
                onSoundPicked(queryResult);
            }
            public void onSoundPicked(String uriString){
                 accessor.set(uriString);
            }

        });
    }
    private PopupMenu createMenu(View v , SoundAccessor accessor){


        PopupMenu menu = new PopupMenu(v.getContext(), v);
        menu.inflate(MipmapIds.sound_options);
        // With no sound, Delete is hidden; with one, Play is shown. The code leaves Play's default
        // visibility to the menu resource.
        if(StringUtils.isEmpty((CharSequence) accessor.get())) {
            menu.getMenu().findItem(IdIds.action_delete).setVisible(false);
        }else{
            menu.getMenu().findItem(IdIds.action_play).setVisible(true);
        }
        menu.show();
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if(item.getItemId()==IdIds.action_play){
                    playSound(accessor);
                }else if(item.getItemId()==IdIds.action_record){
                    // Request code 2 routes the recording or picked file back into
                    // onActivityResult.
                    QcmMediaUtils.startAudioRecording(SoundSettingsDialog.this, 2);
                }else if(item.getItemId()==IdIds.action_pick_file){
                    QcmMediaUtils.pickAudio(SoundSettingsDialog.this, 2);

                }else if(item.getItemId()==IdIds.action_url){

                    editUrl(accessor);

                }else if(item.getItemId()==IdIds.action_delete){
                    accessor.set(null);
                }
                // Every item returns false, so the popup treats none of them as consumed.
                return false;
            }
        });

        return menu;


    }
    private void refreshSummary(){


        if(!ensureFileLoaded()) return;
        // Reads the state from the file summary rather than the accessor, so it shows what was
        // actually saved.
        boolean hasSound = !TextUtils.isEmpty(getFile().getSummary().getSoundUri());


        summaryView.setText(getString(StringIds2.sound_summary_format, getString(hasSound ? StringIds2.sound_present : StringIds2.sound_absent)));

        if(hasSound) {
            iconView.setImageResource(DrawableIds.ic_sound_on);
        }else{
            iconView.setImageResource(DrawableIds.ic_sound_off);
        }
    }

    /**
     * Adds relativePath to the editor's added-resources list unless it is already there; null or a
     * missing list gives false.
     */
    private boolean addResourcePath(String relativePath){
        if (relativePath==null) return false;

        List resourcesList = editor.getAddedResources();
        if(resourcesList!=null && !resourcesList.contains(relativePath)){
            resourcesList.add(relativePath);
            return true;
        }
        return false;
    }
    /**
     * Puts relativePath on the editor's removed-resources list once, without duplicates.
     */
    private boolean addSoundPath(String relativePath){
        if (relativePath==null) return false;

        List currentSoundsList = editor.getRemovedResources();
        if(currentSoundsList!=null && !currentSoundsList.contains(relativePath)){
            currentSoundsList.add(relativePath);
            return true;
        }
        return false;
    }
    /**
     * Closes the sheet with an error toast when there is no editor or file, so later steps can
     * call getFile() without a null check.
     */
    private boolean ensureFileLoaded(){
        if(getFile()==null){
            ToastUtils.makeToastFromResource(getActivity(), StringIds2.message_error, Toast.LENGTH_SHORT).show();
            dismiss();
            return false;
        }
        return true;
    }
    // Returns false as soon as one of the registered filters handled the change itself.
    private boolean applyFilters(String tag, Object o){
        if(!filters.isEmpty()){

            ParcelableValueHolder valueHolder = new ParcelableValueHolder(o);
            boolean res = true;
            for (ChangeFilter f :
                    filters) {
                // All filters run even after one has accepted; a single true from accept makes the
                // result false. With two filters where only the first accepts, res becomes false
                // and stays false.
                res &= !f.accept(editor.getQcmFile(), tag, valueHolder);
            }

            return res;
        }
        return true;
    }
    private QcmFile getFile() {
        return editor!=null ? editor.getQcmFile() : null;
    }
    private void initSoundAccessor(){
        soundAccessor = new SoundAccessor() {
            @Override
            public String get() {
                // Assumes a loaded file; unlike setSound, it does not call ensureFileLoaded first.
                return getFile().getSummary().getSoundUri();
            }

            public void setSound(String uriString) {

                if(!ensureFileLoaded()) return;

                try {

                    QcmFile file = getFile();

                    if(uriString != null){
                        // Saves under type "sounds" with the name "background_sound"; saveResource
                        // also updates the summary URI.
                        saveResource("sounds", "background_sound", uriString);
                        refreshSummary();
                    }else{
                        // Clearing deletes the "sounds" entries, lists the old URI as removed,
                        // then nulls the summary URI, in that order, since addSoundPath reads the
                        // URI before it is cleared.
                        file.getResEditor().deleteByPath("sounds");
                        addSoundPath(file.getSummary().getSoundUri());
                        file.getSummary().setSoundUri(null);
                        ToastUtils.makeToastFromResource(SoundSettingsDialog.this.getActivity(), StringIds2.message_sound_removed, Toast.LENGTH_SHORT).show();
                        refreshSummary();
                    }

                    // Commits after either branch, but only when no IOException was thrown first.
                    if(autoCommit){
                        file.commitChanges();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void set(Object value) {
                setSound((String) value);
            }

        };

        // Runs at once so the icon and summary match the file as soon as the view is ready.
        refreshSummary();

    }
    private void editUrl(final SoundAccessor field){

        final  FragmentActivity activity = getActivity();

        String uri = (String) field.get();
        // Only an http or https value is offered for editing; a local or package path prefills an
        // empty field.
        if(uri == null || !uri.startsWith("http")) uri = "";


        UrlDialogs.show(activity, DrawableIds.ic_link, getString(StringIds2.title_enter_url), uri,
                getString(StringIds2.label_url), new ResultCallback2<String>() {
                    @Override
                    public void onComplete(String queryResult) {
                        onUrlEntered(queryResult);
                    }

                    public void onUrlEntered(String url){

                        if (!url.startsWith("http")) url = "http://" + url;

                        if (url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {

                            field.set(url);
                        } else {
                            // A rejected URL shows the sound-off icon right away, and the refresh
                            // below then sets the icon from the saved state.
                            iconView.setImageResource(DrawableIds.ic_sound_off);
                            ToastUtils.makeToastFromResource(activity, StringIds2.message_invalid_url, Toast.LENGTH_LONG).show();
                        }
                        refreshSummary();                            }
                });
    }
    private void saveResource(final String resourceType, final String resourceName, final String resourceValue){

        try{
            // A filter that accepts the change takes it over, and nothing is written here.
            if(applyFilters("background_sound_resource", resourceValue)){

                String path = writeResource(getFile().getResEditor(), resourceName, resourceType, resourceValue);
                getFile().getSummary().setSoundUri(path);
                ToastUtils.makeToastFromResource(getActivity(), StringIds2.message_resource_saved, Toast.LENGTH_SHORT).show();

            }
        }catch (Exception e){
            ToastUtils.makeToastFromResource(getActivity(), StringIds2.message_error, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    // Writes (or deletes, for a null value) the resource and keeps the editor's added/removed resource lists in sync.
    private String writeResource(QcmFile.ResEditor editor, String resName, String resType, String resourceValue)
            throws IOException {

        String outcome = null;

        if(resourceValue==null){

            // A null value deletes by type, and the path that was there is put on the removed
            // list.
            outcome = editor.deleteByType(resType);
            if(outcome!=null) addSoundPath(outcome);
            return null;

        }else{

            boolean resWillBeOverridden = false;

            if (resourceValue.startsWith("http://")|| resourceValue.startsWith("https://")){
                resWillBeOverridden = Objects.equals(editor.getUriMap().get(resType),resourceValue);
                outcome = editor.set(resType, resourceValue);
            }else if (resourceValue.startsWith(ContentResolver.SCHEME_CONTENT)) {

                Uri uri = Uri.parse(resourceValue);
                File f = editor.getResEntry(resType, resName);
                // For content and file sources, an existing entry file under the same type and
                // name means the new write replaces it.
                resWillBeOverridden = f.exists();
                outcome = editor.set(resType, getContext().getContentResolver().openInputStream(uri), resName);

            } else {
                File sPath = DirectoryFileIoInterface.resolveFile(resourceValue);
                File f = editor.getResEntry(resType, resName);
                resWillBeOverridden = f.exists();
                outcome = editor.set(resType, new FileInputStream(sPath), resName);
            }

            // Only a new path is listed as added, so replacing an entry does not list the same
            // path twice.
            if(!resWillBeOverridden){
                addResourcePath(outcome);
            }
        }

        // The written path is taken off the removed list, so a path first deleted and then written
        // again is not treated as removed.
        removeSoundPath(outcome);

        return outcome;
    }

    public void setOnShowListener(DialogInterface.OnShowListener listener){
        showListener = listener;
    }

    /**
     * Opens the sound menu on the given anchor; it needs onViewCreated to have set up the
     * accessor.
     */
    public PopupMenu showMenu(View anchor){
        return this.createMenu(anchor, soundAccessor);
    }
    public boolean addFilter(ChangeFilter filter, int priority){
        return AppUtils.addToQueue(filters, filter, true, priority);
    }
    public ImageView getIconView(){
        return iconView;
    }
    /**
     * The sheet is on screen.
     */
    public boolean isShowingDialog(){
        return getDialog() != null && getDialog().isShowing();
    }

    public View getMenuButton(){
        return menuButton;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The root view is inflated once and reused, while the child views are looked up again on
        // each call.
        if (rootView == null) {
            rootView = inflater.inflate(layoutId, container, false);
        }
        iconView = rootView.findViewById(IdIds.sound_icon);
        summaryView = rootView.findViewById(IdIds.sound_summary);
        pickerButton = rootView.findViewById(IdIds.sound_picker);
        menuButton = rootView.findViewById(IdIds.sound_menu);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        pickerButton.setOnClickListener(clickListener);
        menuButton.setOnClickListener(clickListener);
        pickerButton.setOnLongClickListener(longClickListener);
        // Runs after the click listeners are set; it builds the accessor and draws the first
        // summary.
        initSoundAccessor();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        if (resultCode == Activity.RESULT_OK) {
            try {
                // The raw intent is kept; the data string is applied only when an intent came
                // back.
                resultIntent = result;
                if (result != null) {
                    soundAccessor.set(result.getDataString());
                }
            } catch (Exception e) {
                ToastUtils.makeToastFromResource(getActivity(), StringIds2.message_error, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }finally {
              // Refreshes whether saving worked or failed, so the summary always shows the file's
              // current state.
              refreshSummary();
            }
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        DialogHelper.register(getActivity());
    }
    @Override
    public void onStart() {
        super.onStart();
        // The show listener fires only once per instance, on the first start.
        if(!shown && showListener!=null) showListener.onShow(getDialog());
        shown = true;

    }
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(dismissListener!=null) dismissListener.onDismiss(dialog);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Filters do not outlast the view; a new view needs them added again.
        filters.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DialogHelper.unregister(getActivity());
    }

    public static interface ChangeFilter{

        /**
         * Returning true means the filter took over the change, and the sheet then skips writing
         * that resource.
         */
        public boolean accept(QcmFile file, String tag, ParcelableValueHolder value);
    }
    /**
     * One object reads and writes the sound URI, used by the menu, the player and the result
     * handling.
     */
    public  static interface SoundAccessor extends Getter, Setter{}
}
