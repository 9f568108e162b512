/*
 * Makes sure the app's database file exists by copying a bundled raw resource to the database path
 * when it is missing. Each copy attempt records its outcome as an integrity flag in the cache
 * store. A successful copy also stamps a creation time in a private preferences file.
 */
package app.feedback;

import android.content.Context;
import android.content.SharedPreferences;

import com.solrozo.qcm.engines.QcmMaker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import utils.DataUriDecoder;

import app.time.TimeUtils;

import app.resources3.IntegerIds;

public class DatabaseInstaller {

    QcmMaker maker;
    private DatabaseInstaller(QcmMaker maker){
        this.maker = maker;
    }

    private boolean createDatabaseFile(File destination){
        // The parent folders are made first because FileOutputStream cannot create them; the
        // mkdirs result is not checked, so a failure shows up as an IOException below.
        if(!destination.getParentFile().exists()) destination.getParentFile().mkdirs();

        try {
            /**
             * Coppier le fichier ressource vers ce nouveau fichier
             * */
            try (InputStream stream = maker.getResources().openRawResource(IntegerIds.database);
                 FileOutputStream out = new FileOutputStream(destination)) {
                DataUriDecoder.copy(stream, out);
            }

            // Reached only after both streams close without error, so a copy that fails partway
            // goes to the catch and is flagged false.
            setIntegrityState(true);

        } catch (IOException e) {
            e.printStackTrace();
            setIntegrityState(false);
            return false;
        }

        return true;
    }

    public static final DatabaseInstaller create(QcmMaker maker){
        DatabaseInstaller installer = new DatabaseInstaller(maker);
        // The constructor is private, so every instance has run this check once.
        installer.ensureDatabase();
        return installer;
    }

    private void ensureDatabase(){
        File dbFile = maker.getDatabasePath("quasatro.db");
        // An existing file is kept whatever its content, and the integrity flag is left untouched.
        if(!dbFile.exists()){
            // On tente de coppier le fichier a partir du dossier ressources
            createDatabaseFile(dbFile);

        }
    }

    public void setIntegrityState(boolean flag){
        maker.getCacheStore().putBoolean("db_integrity_state", flag);
        // Only success writes a timestamp; a false flag keeps any earlier creation time.
        if(flag){
            // The preferences file name becomes "quasatro.dbdb_file".
            String name = "quasatro.db".replace("/", "")+ "db_file";
            SharedPreferences prefs = maker.getSharedPreferences(name, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("creation_time", TimeUtils.currentTimestamp());

            editor.apply();
        }
    }
}
