package app.licence;

import app.core.ResultCallback;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.io.IOException;

import tasks.BackgroundTask;

/**
 * Opens the package at a path or uri (args: path, password or null, callback or null). With a
 * password, the package's encryption is opened with it; a wrong password fails the task. The
 * callback, when given, receives the opened package.
 */
public class PathTask extends BackgroundTask<QPackage> {

    @Override
    protected QPackage doInBackground(PromiseArgs args) throws Exception {
        String path = args.has(0) ? (String) args.get(0) : null;
        String password = args.has(1) ? (String) args.get(1) : null;
        ResultCallback<QPackage> callback = args.has(2) ? (ResultCallback<QPackage>) args.get(2) : null;
        if (path == null) {
            throw new IOException("No package path given");
        }
        QcmFile file = Quasatro.read(path);
        if (password != null && !file.openEncryptionProtection(password)) {
            throw new IOException("Wrong password for " + path);
        }
        if (callback != null) {
            callback.onResult(file);
        }
        return file;
    }
}
