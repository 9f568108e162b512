/*
 * Abstract alert dialog base holding a QcmFile and a listener that receives either the saved file,
 * name and uri flag, or an error.
 */
package app.dialogs2;

import app.dialog.AlertDialogFragment2;

import com.quasatro.core.io.QcmFile;

public abstract  class FileEditorDialog extends AlertDialogFragment2{

    protected QcmFile file;
    protected FileEditorListener listener;

    public interface FileEditorListener {

        void onFileSaved(QcmFile file, String filename, boolean uri);

        void onFileError(Throwable error);
    }

}
