/*
 * Hosts a dialog that plays one sound on a looping player and offers a popup menu to record, pick
 * a file, enter a URL or delete it. The static factory sets the fields and shows the fragment, and
 * the inner ContentDialog then builds the MediaPlayerController from those fields. Menu clicks go
 * first to registered listeners and then to built-in actions. Choices come back through
 * onActivityResult or the URL prompt and are reported through the callback. Deleting reports null
 * and closes the dialog.
 */
package app.dialogs;

import app.core.AudioSource;
import callbacks.MenuFilter;
import callbacks.ResultCallback2;

import app.io2.AppUtils;

import app.media.MediaPlayerController;

import app.resources2.ColorIds;
import app.resources2.DrawableIds;
import app.resources2.IdIds;
import app.resources2.LayoutIds;
import app.resources2.MipmapIds;
import app.resources2.StringIds2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.android.quasatro.core.uis.views.ToastUtils;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.dialog.UrlDialogs;
import app.media2.QcmMediaUtils;

import utils.StringUtils;

public class AudioEditDialog extends DialogFragment {

    String soundUri ;
    private boolean autoPlay;

    ResultCallback2<String> callback;
    MediaPlayerController player;
    /**
     * Checked in order before the built-in menu actions; the first listener that returns true
     * consumes the click.
     */
    final ConcurrentLinkedQueue<MenuItem.OnMenuItemClickListener> menuItemListeners = new ConcurrentLinkedQueue();
    private AudioSource playerFactory;

    /**
     * Each filter is applied to every popup menu after it is inflated and shown, so it can change
     * items.
     */
    final ConcurrentLinkedQueue<MenuFilter> menuFilters = new ConcurrentLinkedQueue();

    ContentDialog dialog;
    View contentView;
    static String FRAGMENT_TAG = "audio_edit_dialog";

    /**
     * Built-in handling runs only when no listener consumed the item, and it then always returns
     * false. Record and pick-file use request code 2, so their outcome arrives in
     * onActivityResult; delete reports null and dismisses.
     */
    private boolean onMenuItem(MenuItem item){

        for (MenuItem.OnMenuItemClickListener listener:
                menuItemListeners) {
            if(listener.onMenuItemClick(item)) return true;
        }

        if(item.getItemId()==IdIds.action_record){
            QcmMediaUtils.startAudioRecording(AudioEditDialog.this, 2);
        }else if(item.getItemId()==IdIds.action_pick_file){
            QcmMediaUtils.pickAudio(AudioEditDialog.this, 2);
        }else if(item.getItemId()==IdIds.action_url){
            pickUrl();
        }else if(item.getItemId()==IdIds.action_delete){
            if(callback!=null) callback.onComplete(null);
            dismiss();
        }

        return false;
    }
    private void pickUrl(){

        final FragmentActivity activity = getActivity();

        // The prompt is prefilled with the current sound URI, whatever its scheme.
        UrlDialogs.show(activity, DrawableIds.ic_link, getString(StringIds2.title_enter_url), soundUri, getString(StringIds2.label_url), new ResultCallback2<String>() {
            @Override
            public void onComplete(String url) {
                if (!url.startsWith("http")) url = "http://" + url;

                if (url.matches("^(https?|ftp)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]")) {

                    // A valid URL goes only to the callback; soundUri and the player are left as
                    // they were.
                    if(callback!=null) callback.onComplete(url);
                } else {
                    ToastUtils.makeToastFromResource(activity, StringIds2.message_invalid_url, Toast.LENGTH_LONG).show();
                }
            }
        });


    }
    /**
     * The fields must be assigned before `show` is called, because `ContentDialog.onCreate` reads
     * `playerFactory`, `soundUri` and `autoPlay` to build the player.
     */
    public static final AudioEditDialog newInstance(FragmentActivity activity, AudioSource audioSourceFactory, String defSound, boolean autoPlay, ResultCallback2<String> callback){
         AudioEditDialog dialog = new AudioEditDialog();
         dialog.callback = callback;
         dialog.playerFactory = audioSourceFactory;
         dialog.soundUri = defSound;
         dialog.autoPlay = autoPlay;
         dialog.show(activity.getSupportFragmentManager(), FRAGMENT_TAG);
         return dialog;
    }
    /**
     * The returned ContentDialog is kept in a field; it builds the player once its own onCreate
     * runs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        dialog = new ContentDialog(getActivity());
        return dialog;
    }

    public boolean addMenuFilter(MenuFilter filter) {
        return AppUtils.addToQueue(menuFilters, filter, true, -1);
    }
    public boolean addMenuItemListener(MenuItem.OnMenuItemClickListener listener) {
        return AppUtils.addToQueue(menuItemListeners, listener, true, -1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Only accepted results are handled. A null intent makes getDataString throw, which the
        // catch turns into an error toast.
        if (resultCode == Activity.RESULT_OK) {
            try {
                soundUri = result.getDataString();
                // Retargets the open player before the caller is told, so the dialog plays the new
                // choice.
                player.setSource(Uri.parse(soundUri));
                if(callback!=null) callback.onComplete(result.getDataString());
            } catch (Exception e) {
                ToastUtils.makeToastFromResource(getActivity(), StringIds2.message_error, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
    public void showMenu(View v) {

        PopupMenu menu = new PopupMenu(v.getContext(), v);
        menu.inflate(MipmapIds.sound_options);

        // Delete is hidden while no sound is set, since there is nothing to remove.
        if(StringUtils.isEmpty(soundUri))
            menu.getMenu().findItem(IdIds.action_delete).setVisible(false);

        menu.show();

        menu.setOnMenuItemClickListener(this::onMenuItem);

        // Filters run after the menu is shown and the listener is set, in queue order.
        for (MenuFilter f:
                menuFilters) {
            f.apply(menu);
        }
    }

    class ContentDialog extends Dialog {

        public ContentDialog(Context context) {
            super(context);

        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(LayoutIds.audio_edit_dialog);
            contentView = findViewById(IdIds.content_layout);
            contentView.setMinimumWidth(getContext().getResources().getDimensionPixelSize(ColorIds.dialog_min_width));


            // Looping is always on; the player finds its progress bar, controls and loading view
            // inside contentView by id.
            final MediaPlayerController.PlayerBuilder builder = new MediaPlayerController.PlayerBuilder()
                     .setPlayerSource(playerFactory, soundUri)
                     .setLooping(true)
                     .setProgressBarId(IdIds.progress_bar)
                     .setControlsId(IdIds.controls)
                     .setLoadingViewId(IdIds.loading_view)
                     .setRootView(contentView);

            Activity ownerActivity = getOwnerActivity();
            player = builder.build(ownerActivity);

            // Playback starts on open only when the factory was given autoPlay true.
            if(autoPlay)  player.startPlayback();
            contentView.findViewById(IdIds.menu_button).setOnClickListener(AudioEditDialog.this::showMenu);
        }



        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();

            // Cancels the player when the window goes away, so playback does not go on after the
            // dialog closes.
            if ( player!=null)  player.cancel();

        }
    }

}
