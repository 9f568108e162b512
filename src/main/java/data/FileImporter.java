package data;

import android.net.Uri;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.IOException;

/**
 * Brings qcm files into the workspace. Runs on the calling thread: call it off the main thread.
 */
public class FileImporter {

    /**
     * Writes a copy of the file at the location (a uri or path; null: "name.qcm" in the workspace
     * folder), indexes it and gives it; with move, the original is deleted afterwards.
     */
    public QPackage importFile(QcmFile file, String location, boolean move) throws IOException {
        String target = location;
        if (target == null) {
            String name = file.getName();
            if (!name.toLowerCase().endsWith(".qcm"))
                name = name + ".qcm";
            File dest = QcmMaker.getWorkspace().getChildFile(name);
            if (dest == null)
                throw new IOException("There is no workspace folder to import into");
            target = Uri.fromFile(dest).toString();
        }
        QPackage copy = file.saveAs(target);
        DataManager.getInstance().indexPackage(copy);
        if (move && !copy.getUriString().equals(file.getUriString()))
            file.delete();
        return copy;
    }
}
