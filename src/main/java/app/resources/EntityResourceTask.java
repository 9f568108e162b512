package app.resources;

import android.content.Context;
import android.net.Uri;

import com.android.qmaker.core.app.editor.EditorContext;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;

import app.media2.QcmMediaUtils;
import process.ProcessTask;

/**
 * Copies the media at a path (a file path, a content/file uri or a web url) into the editor's
 * package as the entity's resource of the given type ("images", "sounds"). Succeeds with the
 * entry path, which the editor then counts among its available paths.
 * Inputs: context, editor, (qcm, entity), type, path.
 */
public class EntityResourceTask extends ProcessTask<String> {

    @Override
    protected void onExecute(PromiseArgs args) throws Exception {
        Context context = args.get(0);
        EditorContext editor = args.get(1);
        Pair<Qcm, Qcm.QcmEntity> pair = args.get(2);
        String type = args.get(3);
        String path = args.get(4);
        QcmFile file = (QcmFile) editor.getQPackage();
        int index = file.getQcmList().indexOf(pair.first);
        if (index < 0)
            throw new IllegalArgumentException("The submitted qcm is not part of the edited package");
        if (path == null || path.isEmpty()) {
            // the entity has no media of this type (a comment saved without a sound or image)
            notifySucceed("");
            return;
        }
        String name = QcmMediaUtils.buildResourceName(pair.first, pair.second, type, path);
        String entryPath;
        try (InputStream in = open(context, path)) {
            entryPath = file.getQcmResEditor(index).getEntityResEditor(pair.second).set(type, in, name);
        }
        editor.getMissedPaths().remove(entryPath);
        if (!editor.getAvailablePaths().contains(entryPath))
            editor.getAvailablePaths().add(entryPath);
        notifySucceed(entryPath);
    }

    static InputStream open(Context context, String path) throws Exception {
        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (scheme == null)
            return new FileInputStream(path);
        if (scheme.startsWith("http"))
            return new URL(path).openStream();
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null)
            throw new java.io.FileNotFoundException(path);
        return in;
    }
}
