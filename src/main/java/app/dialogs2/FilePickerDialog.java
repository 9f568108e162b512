/*
 * Runs a dialog that asks for a project name and a save location, then creates a new .qcm project
 * there and reports it to the listener. When a workspace folder is configured and its spinner
 * entry is chosen, the positive button builds a child URI in that folder, rejects a taken name and
 * starts an import directly. Otherwise it launches a system create-document or folder-tree picker,
 * and the flow resumes in onActivityResult. Every path ends in runImportTask, which runs
 * createImportTask on the shared executor behind a cancelable waiting dialog; buildQcmFile
 * produces the QcmFile that onQcmReady hands to notifySuccess.
 */
package app.dialogs2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import callbacks.ResultCallback2;
import data.DataManager;
import app.dialog.AlertDialogFragment2;
import app.dialog.DialogUtils;
import app.feedback.WorkspaceStorage;
import app.io.DocumentHandle;
import document.DocumentRef;
import app.io2.AppUtils;
import app.io2.DocumentFileUtils;
import app.io2.FileAccess;
import app.io2.ParcelableValueHolder;
import app.io2.Triplet;
import app.io2.UriUtils;
import app.io2.WaitingPromise;
import promise.Promise;
import app.res.StringRes;
import app.resources3.DrawableIds;
import app.resources3.LayoutIds;
import app.resources3.StringIds;
import app.resources3.StringResources;
import app.resources3.StyleIds;
import tasks.BackgroundTask;
import app.ui.DialogHolder;
import links.LinkDialog;
import utils.Haptics;
import app.util.UriMapper;

import com.android.quasatro.core.uis.views.ToastUtils;
import com.solrozo.qcm.activities.SettingActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Bundle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Also listens to the name field and the location spinner, so the positive button's enabled state
 * and label follow the input.
 */
public class FilePickerDialog extends PackageActionDialog
      implements TextWatcher, AdapterView.OnItemSelectedListener {

   /**
    * Chooses which system picker the fallback path opens: FILE sends ACTION_CREATE_DOCUMENT with
    * request code 2, DIRECTORY sends ACTION_OPEN_DOCUMENT_TREE with request code 3.
    */
   public enum PickerMode {
      FILE, DIRECTORY
   }

   /**
    * Builds the QcmFile descriptor for safeName at selectedUri with a default config: smart choice
    * on, the device language upper-cased, and a duration of 60000. The location is rewritten only
    * for a non-SAF workspace with a file: URI, so an existing file is not reused.
    */
   static QcmFile buildQcmFile(Context context, String safeName, Uri selectedUri
   ) throws IOException {
      final Locale language = Locale.getDefault();
      final Author author = DataManager.getUser();
      final QSummary.Config config = new QSummary.Config();

      config.setSmartChoiceEnable(true);
      config.setLanguage(language.getLanguage().toUpperCase());
      config.setDuration(60000);

      final Bundle metadatas = new Bundle();
      final WorkspaceStorage workspace = QcmMaker.getWorkspace();
      final boolean saf = workspace.requiresSaf();

      // When the resolved file already exists, sibling names are probed until one is free: with
      // safeName "quiz" and both quiz.qcm and quiz(1).qcm present, the loop stops at quiz(2).qcm.
      if (!saf && UriUtils.isFileUri(selectedUri)) {
         File buff = UriUtils.getFile(context, selectedUri);

         if (buff != null) {
            final File folder = buff.getParentFile();

            // Normalizes the URI to a plain file: form when the parent folder is present.
            if (folder.exists()) {
               selectedUri = Uri.fromFile(buff);
            }

            if (buff.exists()) {
               String name = safeName + ".qcm";
               int i = 1;

               while (new File(folder, name).exists()) {
                  name = safeName + "(" + i + ")" + ".qcm";
                  i++;
               }

               // The free name replaces selectedUri, so the project is created beside the existing
               // file rather than at its location.
               selectedUri = Uri.parse("file://" + new File(folder, name).getAbsolutePath());
            }
         }
      }

      // The metadata bundle is passed empty; only the config carries settings.
      return Quasatro.newQcmFile(selectedUri.toString(), author, safeName, config, metadatas);
   }

   /**
    * Set in onBeforeShow; createDocumentFile and the cancel toast in onActivityResult read it, so
    * they depend on the dialog having been shown.
    */
   FragmentActivity hostActivity;
   /**
    * Null until onCreate fills it from the workspace's SAF requirement; a value set before
    * onCreate is kept.
    */
   PickerMode pickerMode;
   /**
    * Holds the workspace path at position 0 and the picker entry at the last position; it is
    * hidden when no workspace URI exists.
    */
   Spinner locationSpinner;

   /**
    * Starts a background task that maps uri through mapper when one is given, records the URI it
    * settled on, and builds the QcmFile off the UI thread. Success goes to onQcmReady, failure to
    * onImportError with the recorded URI, and the finish handler shows a toast.
    */
   private Promise createImportTask(final FragmentActivity hostActivity, final String safeName, final Uri uri, final UriMapper mapper, final boolean deleteOnCancel) {
      // Carries the URI chosen on the worker thread to the failure handler, so an error reports
      // the created document rather than its folder.
      final ParcelableValueHolder binder = new ParcelableValueHolder();

      final BackgroundTask<QcmFile> task = new BackgroundTask<QcmFile>() {
         // Set only when a mapper ran, so cancel cleanup targets the document the mapper created
         // and never the caller's uri.
         Uri mappedUri;

         // Deletes the mapped document through its storage system and drops it from DataManager;
         // exceptions are printed and swallowed so cleanup cannot throw during cancellation.
         private void deleteImportedFile() {
            try {
               if (mappedUri != null) {
                  final String path = mappedUri.toString();
                  Quasatro.resolveQSystem(path).delete(path);

                  DataManager.getInstance().remove(path);
               }
            } catch (Exception err) {
               err.printStackTrace();
            }
         }

         @Override
         protected QcmFile doInBackground(Promise.PromiseArgs promiseArgs) throws IOException {
            // The assignment inside the conditional stores the mapper's result in mappedUri; a
            // missing mapper or a null mapping falls back to the original uri.
            Uri normalizedUri = mapper != null ? mappedUri = mapper.map(uri) : null;

            if (normalizedUri == null) {
               normalizedUri = uri;
            }

            binder.setValue(normalizedUri);

            return buildQcmFile(hostActivity, safeName, normalizedUri);
         }

         @Override
         protected void onCancel() {
            super.onCancel();
            // Cleanup runs only when a mapper created a new document and the caller asked for
            // deletion, as importNewDocument does; the delete runs on a separate thread so storage
            // work stays off the caller's thread.
            if (deleteOnCancel && (mapper != null)) {
               new Thread(new Runnable() {
                  @Override
                  public void run() {
                     deleteImportedFile();
                  }
               }).start();
            }
         }
      };
      DataManager.getTaskExecutor().execute(task);

      task.onSuccess(FilePickerDialog.this::onQcmReady)
            .onFailure(throwable -> onImportError(binder, safeName, uri, throwable))
            .onFinished(o -> showToast(hostActivity, o));

      return task;
   }

   /**
    * Handles a folder chosen in the tree picker: persists the granted permission and, if the
    * folder resolves, imports a child named after the input text plus .qcm.
    */
   private void importQcmFromIntent(FragmentActivity activity, Intent data) {
      final Uri dedicatedUri = data.getData();
      FileAccess.persistUri(activity, dedicatedUri, data.getFlags());

      final DocumentHandle documentHandle = DocumentHandle.find(activity, dedicatedUri);
      if (documentHandle != null) {
         final String safeName = getInputText();
         final Uri fileUri = DocumentFileUtils.getChildDocumentUri(dedicatedUri,
               safeName + ".qcm"
         );

         importUri(safeName, fileUri);
      }
   }

   /**
    * Handles a document created through ACTION_CREATE_DOCUMENT. A missing name, or one without the
    * .qcm suffix, is treated as a dropped extension, and the user is sent back to the dialog
    * instead of importing.
    */
   private void handlePickedDocument(FragmentActivity activity, Intent data) {
      final Uri selectedUri = data.getData();
      FileAccess.persistUri(activity, selectedUri, data.getFlags());

      final DocumentHandle documentHandle = DocumentHandle.obtain(activity, selectedUri);
      if (documentHandle != null) {
         final String ref = documentHandle.getName();

         if (ref == null || !ref.endsWith(".qcm")) {
            showExtensionRemovedDialog(activity, documentHandle);
         } else {
            importUri(getInputText(), selectedUri);
         }
      }
   }

   /**
    * Logs the event and releases the handle, then shows a one-button message whose confirmation
    * puts the picked name back into the input and reopens this dialog.
    */
   private void showExtensionRemovedDialog(final FragmentActivity context, final DocumentHandle handle) {
      QcmMaker.getUserStorage().logSimpleEvent("create_extension_removed");
      final String fileName = handle.getName();
      handle.release();

      MessageDialog2.showDialog(context, LayoutIds.B0,
            context.getString(StringResources.Jj),
            context.getString(StringResources.U7),
            new String[]{context.getString(StringResources.s0)},
            new ResultCallback2<Integer>() {
               public void onConfirmed(Integer result) {
                  setInputText(fileName);
                  showDialog(context);
               }

               // Completion is handled like confirmation, so closing the message also reopens the
               // picker dialog.
               @Override
               public void onComplete(Integer result) {
                  onConfirmed(result);
               }
            }
      );
   }

   /**
    * SAF path: the mapper creates fileName inside folder uri on the worker thread, and the task is
    * flagged to delete that document if the user cancels.
    */
   private void importNewDocument(final String safeName, final String fileName, final Uri uri) {
      final UriMapper uriMapper = newUri -> createDocumentFile(uri, fileName, safeName, newUri);
      runImportTask(safeName, uri, uriMapper, true);
   }

   /**
    * Non-SAF path: imports straight at the child URI of the folder, with no mapper and no cleanup
    * on cancel.
    */
   private void importFileFromUri(String safeName, String name, Uri selectedDirectory) {
      final Uri fileUri = DocumentFileUtils.getChildDocumentUri(
            selectedDirectory, name
      );

      importUri(safeName, fileUri);
   }

   private Promise importUri(String safeName, Uri uri) {
      return importUriWithHandler(safeName, uri, null);
   }

   private Promise importUriWithHandler(final String safeName, final Uri uri, final UriMapper mapper) {
      return runImportTask(safeName, uri, mapper, false);
   }

   /**
    * Starts the import and attaches a waiting dialog through WaitingPromise; an outside touch does
    * not close it, and cancelling it cancels the promise.
    */
   private Promise runImportTask(final String safeName, final Uri uri, final UriMapper mapper, final boolean deleteOnCancel) {
      // Every caller shown runs this before dismiss(), while getActivity() still returns the host.
      final FragmentActivity context = getActivity();
      final Promise promise = createImportTask(context, safeName, uri, mapper, deleteOnCancel);
      final AlertDialogFragment2 builder = DialogUtils.createBaseDialog().setCanceledOnTouchOutside(false);
      builder.addCancelListener(dlg -> cancelImportTask(promise, dlg));
      WaitingPromise.attachPromise(context, promise, new Triplet<>(new DialogHolder(builder), null, 500L));

      return promise;
   }

   private void onQcmReady(QcmFile qcmFile) {
      notifySuccess(qcmFile);
   }

   /**
    * Reports the URI the worker recorded when one was set, otherwise the original uri; the two
    * differ after mapping.
    */
   private void onImportError(ParcelableValueHolder binder, String safeName, Uri uri, Throwable throwable) {
      final Uri createdUri = binder.getIfInstanceOf(Uri.class);
      notifyError(safeName, createdUri != null ? createdUri : uri, throwable);
   }

   /**
    * Called from the finish handler; the toast is skipped once the host activity is finishing.
    */
   private static void showToast(FragmentActivity hostActivity, Void vo) {
      if (!hostActivity.isFinishing()) {
         ToastUtils.makeToastFromResource(
               hostActivity, StringResources.P3, Toast.LENGTH_SHORT
         ).show();
      }
   }

   /**
    * Creates fileName in folderUri with a generic binary MIME type. A null result becomes an
    * exception on the worker thread, which reaches onImportError through the task's failure
    * handler.
    */
   private Uri createDocumentFile(Uri folderUri, String fileName, String safeName, Uri result) {
      final DocumentRef documentHandle = DocumentFileUtils.createFileWithMime(hostActivity, folderUri, fileName, "application/octet-stream");
      if (documentHandle == null) {
         throw new UnsupportedOperationException(
               "Unable to create Document at location: " + folderUri + ", with fileName=" + fileName + ", for the project named=" + safeName);
      }

      return documentHandle.getUri();
   }

   private static void cancelImportTask(Promise task, DialogInterface dialog) {
      task.cancel();
   }

   /**
    * Sets the layout and icon, makes the input visible, stores the listener and shows the dialog
    * at once under the tag "QDialog", so the caller receives an instance that is already showing.
    */
   public static FilePickerDialog newInstance(final FragmentActivity activity, PackageActionDialog.PackageActionListener listener) {
      final FilePickerDialog dialog = new FilePickerDialog();
      dialog.setContentLayout(StyleIds.l0);
      dialog.listener = listener;

      dialog.setIconResource(LayoutIds.Z);
      dialog.setInputVisible(true);

      dialog.showDialog(activity, "QDialog");

      return dialog;
   }

   /**
    * With no target, the picker starts at the external storage provider's primary root; a tree URI
    * is turned into a document URI before it is used as the initial location.
    */
   private void openTreePicker(Uri targetUri) {
      if (targetUri == null) {
         targetUri = DocumentsContract.buildDocumentUri("com.android.externalstorage.documents", "primary:");
      }

      if (DocumentFileUtils.isTreeUri(targetUri)) {
         targetUri = DocumentFileUtils.normalizeDocumentUri(targetUri);
      }

      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
      intent.putExtra(DocumentsContract.EXTRA_EXCLUDE_SELF, true);
      intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
      if (targetUri != null) {
         intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, targetUri);
      }
      startActivityForResult(intent, 3);
   }

   /**
    * The system create-document screen is prefilled with the input name plus .qcm when the name is
    * not empty. The grant flags request read, write and persistable access, and the result comes
    * back with request code 2.
    */
   private void openCreateDocumentIntent(Uri targetUri) {
      final String safeName = getInputText();

      if (targetUri == null) {
         targetUri = DocumentsContract.buildDocumentUri(
               "com.android.externalstorage.documents", "primary:"
         );
      }
      if (DocumentFileUtils.isTreeUri(targetUri)) {
         targetUri = DocumentFileUtils.normalizeDocumentUri(targetUri);
      }

      final Intent creationIntent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      creationIntent.addCategory(Intent.CATEGORY_OPENABLE);
      creationIntent.setType("application/octet-stream");
      if (!TextUtils.isEmpty(safeName)) {
         creationIntent.putExtra(Intent.EXTRA_TITLE, safeName + ".qcm");
      }
      creationIntent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, targetUri);

      creationIntent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
      creationIntent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);

      creationIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      creationIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

      startActivityForResult(creationIntent, 2);
   }


   @Override
   public void afterTextChanged(Editable editable) {
      // A blank or whitespace-only name disables the positive button. Otherwise the label depends
      // on the location: with no workspace, or with the last spinner entry chosen, it reads as the
      // picker action; with the workspace folder chosen, it reads as the direct save.
      if (editable != null && String.valueOf(editable).trim().length() > 0) {
         final WorkspaceStorage storage = QcmMaker.getWorkspace();
         final boolean writableWorkspace = storage.hasWorkspaceUri();
         final Button positiveButton = getButton(DialogInterface.BUTTON_POSITIVE);
         positiveButton.setEnabled(true);

         if (writableWorkspace) {
            final boolean pickerSelected = locationSpinner.getSelectedItemPosition() == locationSpinner.getCount() - 1;
            positiveButton.setText(getString(pickerSelected ? StringResources.v : StringResources.F));
         } else {
            positiveButton.setText(getString(StringResources.v));
         }

      } else {
         getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
      }
   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {
   }

   /**
    * Request code 2 comes from the create-document picker, and any other code is handled as the
    * tree picker. Only on success is the dialog dismissed and the location kind logged; a
    * cancelled or empty result shows a toast.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);

      if (resultCode == Activity.RESULT_OK && data != null) {
         // Falls back to getHostActivity() when the fragment is no longer attached.
         final FragmentActivity activity = (getActivity() != null) ? getActivity() : getHostActivity();

         if (requestCode == 2) {
            handlePickedDocument(activity, data);
         } else {
            importQcmFromIntent(activity, data);
         }

         dismiss();
         QcmMaker.getUserStorage().logSimpleEvent("custom_location_qcm_" + ((requestCode == 2) ? "file" : "dir"));
      } else {
         ToastUtils.makeToastFromResource(hostActivity, StringRes.A, Toast.LENGTH_SHORT).show();
      }
   }

   /**
    * Fills the location spinner: with no workspace it is hidden and the message explains the
    * setup; with one it lists the workspace path and then a picker entry. The positive button
    * starts disabled unless a name is already present.
    */
   @Override
   protected void onViewsReady(View rootView) {
      super.onViewsReady(rootView);

      locationSpinner = rootView.findViewById(StringIds.M3);

      final FragmentActivity hostActivity = getActivity();
      final List<Map<String, String>> _items = new ArrayList<>();

      final Uri directory = QcmMaker.getWorkspace().getWorkspaceUri();
      final boolean configured = directory != null;

      final float messageTextSize;

      if (!configured) {
         locationSpinner.setVisibility(View.GONE);
         getMessageView().setText(Html.fromHtml(getString(StringResources.e6)));

         messageTextSize = getResources().getDimension(DrawableIds.r);

      } else {
         messageTextSize = getResources().getDimension(DrawableIds.p);
         _items.add(new HashMap<String, String>() {
            {
               put("path", AppLinkUtils.getDisplayPathForString(getContext(), directory.toString()));
            }
         });

         _items.add(new HashMap<String, String>() {
            {
               put("path", getString(StringResources.Jm) + "...");
            }
         });
      }

      // getDimension returns pixels, so dividing by density gives a density-independent size: a
      // 32px dimension at density 2.0 sets a size of 16.
      getMessageView().setTextSize(messageTextSize / getResources().getDisplayMetrics().density);
      SimpleAdapter adapter = new SimpleAdapter(getContext(), _items,
            StyleIds.p0,
            new String[]{"path"},
            new int[]{android.R.id.text1}
      );

      locationSpinner.setAdapter(adapter);
      locationSpinner.setOnItemSelectedListener(this);

      getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);

      // Read once while the views are built; the click handler uses this snapshot, not the live
      // workspace state.
      final boolean hasTargetUri = QcmMaker.getWorkspace().hasWorkspaceUri();
      final boolean isFilenameEntered = !TextUtils.isEmpty(inputText) ||
            !TextUtils.isEmpty(getInputView().getText());

      getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(isFilenameEntered);
      getInputView().addTextChangedListener(this);

      getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The direct-save branch runs when a workspace exists and the chosen entry is not the
            // last one; every other case opens a system picker.
            if (hasTargetUri &&
                  locationSpinner.getSelectedItemPosition() != locationSpinner.getCount() - 1
            ) {
               final String safeName = AppUtils.toFileSafeName(FilePickerDialog.this.getInputText());
               final String fileName = safeName + ".qcm";
               final WorkspaceStorage workspace = QcmMaker.getWorkspace();
               final Uri fileUri = DocumentFileUtils.getChildDocumentUri(directory, fileName);

               // Existence is checked against DataManager's documents under SAF and against the
               // file system otherwise. A taken name puts an error on the input and leaves the
               // dialog open.
               if (fileUri != null) {
                  final boolean exists;

                  if (workspace.requiresSaf()) {
                     exists = DataManager.getInstance().hasDocument(fileUri.toString());
                  } else {
                     final File buff = UriUtils.getFile(hostActivity, fileUri);
                     exists = buff != null && buff.exists();
                  }

                  if (exists) {
                     FilePickerDialog.this.getInputView().setError(getString(StringResources.W7));
                     return;
                  }
               }

               if (workspace.requiresSaf()) {
                  importNewDocument(safeName, fileName, directory);
               } else {
                  importFileFromUri(safeName, fileName, directory);
               }

               final EditText inputView = FilePickerDialog.this.getInputView();
               if (inputView != null) {
                  Haptics.hideSoftKeyboard(inputView);
               } else if (FilePickerDialog.this.getActivity() != null) {
                  Haptics.hideSoftKeyboard(FilePickerDialog.this.getActivity());
               }
               // The listener is told about the click before the dialog closes; the import
               // continues behind its own waiting dialog.
               notifyButtonClick(DialogInterface.BUTTON_POSITIVE);
               dismiss();

            } else {
               try {
                  if (pickerMode == PickerMode.FILE) {
                     openCreateDocumentIntent(directory);
                  } else {
                     openTreePicker(directory);
                  }

               } catch (Exception err) {
                  QcmMaker.getUserStorage().logSystemErrorWithCause("failed_start_file_picker", err);
                  DialogUtils.buildMessageDialog(hostActivity, LayoutIds.y0,
                        hostActivity.getString(StringResources.wi),
                        hostActivity.getString(StringResources.D6),
                        new String[]{hostActivity.getString(StringResources.s0)}, null
                  );
               }
            }
         }
      });
   }

   @Override
   protected void onBeforeShow(View view) {
      super.onBeforeShow(view);
      // Stores the activity for later callbacks that read hostActivity.
      hostActivity = getActivity();
   }

   @Override
   public void onCreate(android.os.Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Sets the picker mode only when it has not been set, then the title, message, hint and
      // button labels; the positive label differs when a workspace is configured.
      if (pickerMode == null) {
         pickerMode = QcmMaker.getWorkspace().requiresSaf() ? PickerMode.FILE : PickerMode.DIRECTORY;
      }

      try {
         final boolean configured = QcmMaker.getWorkspace().hasWorkspaceUri();

         setTitle(getString(StringResources.el));
         setMessage(getString(StringResources.d6));
         setInputHint(getString(StringResources.Qg) + '.' + "..");
         setPositiveButtonText(getString(configured ? StringResources.F : StringResources.L1));
         setNegativeButtonText(getString(StringResources.s));

         setLinkClickListener(new LinkDialog.LinkClickListener() {
            @Override
            public void onLongClick(String link) {
            }

            // Tapping a link hides the keyboard, opens settings at the link's path and closes this
            // dialog.
            @Override
            public void onLinkClicked(String link, LinkDialog.LinkType type, String path) {
               Haptics.hideSoftKeyboard(getInputView());
               SettingActivity.start(getActivity(), path);

               dismiss();
            }
         });

      } catch (Exception err) {
         err.printStackTrace();
      }
   }

   @Override
   public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
      // Position 0 is the workspace folder; any other position gets the picker label. The input
      // error is cleared because it referred to the previously chosen location.
      getButton(DialogInterface.BUTTON_POSITIVE).setText(position == 0 ? StringResources.F : StringResources.v);

      final EditText inputView = getInputView();
      inputView.setError(null);
   }

   @Override
   public void onNothingSelected(AdapterView<?> adapterView) {

   }

   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {
   }
}
