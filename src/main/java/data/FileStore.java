package data;

import android.net.Uri;

import com.quasatro.core.engines.QSystem;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.PayLoad;

import java.io.File;

/**
 * The qcm files where they lie (file paths and documents the app may write).
 */
public class FileStore {

    /**
     * Gives the file the title and renames it "title.qcm" in its folder, then re-indexes it and
     * tells the lists that its former uri is gone (they show the package under its new uri);
     * false when the move failed (the file stays where it was).
     */
    public boolean renameFile(QcmFile file, String title) {
        Uri uri = Uri.parse(file.getUriString());
        String target;
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            File current = new File(uri.getPath());
            target = new File(current.getParentFile(), title + ".qcm").toURI().toString();
        } else {
            String path = file.getUriString();
            int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf("%2F"));
            if (slash < 0) {
                return false;
            }
            String separator = path.startsWith("%2F", slash) ? "%2F" : "/";
            target = path.substring(0, slash) + separator + Uri.encode(title + ".qcm");
        }
        String oldTitle = file.getTitle(), oldUri = file.getUriString();
        file.setTitle(title);
        if (!file.moveAndSaveChangeTo(target)) {
            file.setTitle(oldTitle);
            return false;
        }
        DataManager.getInstance().remove(oldUri);
        DataManager.getInstance().indexPackage(file);
        DataManager.getPrimaryEvents().dispatch(file.getSystem(), QSystem.EVENT_DELETE, oldUri, new PayLoad(file));
        return true;
    }
}
