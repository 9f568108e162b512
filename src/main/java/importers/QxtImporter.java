package importers;

import android.content.Context;
import android.net.Uri;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.utils.QxtParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import app.io2.ImportCallbacks;
import callbacks.MenuFilter;
import processing.MemoryStore;
import tasks.BackgroundTask;

/**
 * Reads the questions of a QXT text (a file path or a file/content uri) in the background.
 */
public class QxtImporter {

    final Context context;

    public QxtImporter(Context context) {
        this.context = context;
    }

    /**
     * The interceptor sees each parsed qcm, the listener each entity of each qcm; the list filter's
     * output is the task's result. The qcms that fail validation stay in the result and are kept
     * in the task's error report.
     */
    public QxtImportTask importQxt(String source, QxtParser.ParsingInterceptor interceptor, ImportCallbacks.EntityListener entityListener, MenuFilter listFilter) {
        final ImportCallbacks.ErrorReport report = new ImportCallbacks.ErrorReport();
        BackgroundTask<List<Qcm>> task = BackgroundTask.create(() -> {
            List<Qcm> qcms;
            try (InputStream stream = open(source)) {
                qcms = QxtParser.parse(stream, null, interceptor);
            }
            if (entityListener != null) {
                for (Qcm qcm : qcms) {
                    for (Qcm.QcmEntity entity : qcm.getEntities())
                        entityListener.onEntityImported(entity, true);
                }
            }
            if (listFilter != null)
                qcms = (List<Qcm>) listFilter.apply(qcms);
            report.check(qcms);
            return qcms;
        });
        MemoryStore.getDefault().execute(task);
        return new QxtImportTask(task, report);
    }

    InputStream open(String source) throws IOException {
        if (source == null)
            throw new IOException("No QXT source given");
        Uri uri = Uri.parse(source);
        if (uri.getScheme() == null)
            return new FileInputStream(source);
        if ("file".equals(uri.getScheme()))
            return new FileInputStream(uri.getPath());
        InputStream stream = context.getContentResolver().openInputStream(uri);
        if (stream == null)
            throw new IOException("Can't read " + source);
        return stream;
    }
}
