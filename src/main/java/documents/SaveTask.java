package documents;

import com.quasatro.core.io.QcmFile;

import tasks.BackgroundTask;

/**
 * Writes a quiz file back to its source, off the main thread; the task ends with what was saved.
 */
public class SaveTask extends BackgroundTask<SaveTask.Result> {

    final QcmFile file;

    public SaveTask(QcmFile file) {
        this.file = file;
    }

    @Override
    protected Result doInBackground(PromiseArgs args) throws Exception {
        file.save();
        return new Result(file, file.getQcmCount(), System.currentTimeMillis());
    }

    /**
     * A saved file: the file, its number of questions and when it was written.
     */
    public static class Result {
        final QcmFile file;
        final int qcmCount;
        final long savedAt;

        public Result(QcmFile file, int qcmCount, long savedAt) {
            this.file = file;
            this.qcmCount = qcmCount;
            this.savedAt = savedAt;
        }

        public QcmFile getFile() {
            return file;
        }

        public int getQcmCount() {
            return qcmCount;
        }
    }
}
