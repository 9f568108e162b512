package importers;

import app.io2.ImportCallbacks;
import app.io2.ProcessPromise;

/**
 * A running QXT import: its result is the list of imported qcms.
 */
public class QxtImportTask extends ProcessPromise {

    final ImportCallbacks.ErrorReport errorReport;

    QxtImportTask(processing.Promise process, ImportCallbacks.ErrorReport errorReport) {
        super(process);
        this.errorReport = errorReport;
    }

    /**
     * The imported qcms that fail validation; filled once the task succeeded.
     */
    public ImportCallbacks.ErrorReport getErrorReport() {
        return errorReport;
    }
}
