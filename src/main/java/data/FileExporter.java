package data;

import android.net.Uri;

import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.File;
import java.io.IOException;

import app.io2.DocumentFileUtils;
import document.DocumentRef;

/**
 * Writes copies of qcm files to a chosen place and indexes them.
 */
public class FileExporter {

    /**
     * Saves the file at the destination: a ".qcm" uri is the file itself, any other uri is the
     * folder that receives "name.qcm". With a new id, the copy gets it. Gives the saved copy.
     */
    public QPackage export(QcmFile file, String destination, String name, String newId) throws IOException {
        String target = destination;
        if (!destination.toLowerCase().endsWith(".qcm")) {
            Uri folder = Uri.parse(destination);
            if ("content".equals(folder.getScheme())) {
                DocumentRef created = DocumentFileUtils.createFile(DataManager.getAppContext(), folder, name + ".qcm");
                if (created == null) {
                    throw new IOException("Unable to create " + name + ".qcm in " + destination);
                }
                target = created.getUri().toString();
            } else {
                String path = folder.getPath() != null ? folder.getPath() : destination;
                target = new File(path, name + ".qcm").toURI().toString();
            }
        }
        String oldId = file.getSummary().getId();
        if (newId != null) {
            file.getSummary().setId(newId);
        }
        QPackage copy;
        try {
            copy = file.saveAs(target);
        } finally {
            file.getSummary().setId(oldId);
        }
        DataManager.getInstance().indexPackage(copy);
        return copy;
    }
}
