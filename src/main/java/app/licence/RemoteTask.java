package app.licence;

import app.feedback.QcmFileManager;

import com.quasatro.core.entities.Author;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import data.DataManager;
import drawer.ObjectPredicate;
import tasks.BackgroundTask;

/**
 * Hands the packages of an author over to another author (args: administrator author id, master
 * package uri or null, master file name or null, new author). Every known package authored by the
 * administrator, matching the master uri or file name when one is given, and accepted by the
 * predicate when there is one, gets the new author (and its icons) and is saved. The result is the
 * list of the packages changed.
 */
public class RemoteTask extends BackgroundTask<List<QPackage>> {
    final ObjectPredicate applyPredicate;

    public RemoteTask(ObjectPredicate applyPredicate) {
        this.applyPredicate = applyPredicate;
    }

    @Override
    protected List<QPackage> doInBackground(PromiseArgs args) throws Exception {
        String administrator = args.get(0);
        String master = args.get(1);
        String masterFilename = args.get(2);
        Author author = args.get(3);
        List<QPackage> changed = new ArrayList<>();
        for (QPackage qp : DataManager.getInstance().listScanned(null)) {
            Author current = qp.getSummary().getAuthor();
            if (administrator != null && (current == null || !Objects.equals(current.getId(), administrator))) {
                continue;
            }
            if (master != null && !Objects.equals(qp.getUriString(), master)) {
                continue;
            }
            if (masterFilename != null && !Objects.equals(qp.getName(), masterFilename)) {
                continue;
            }
            if (applyPredicate != null && !applyPredicate.test(qp)) {
                continue;
            }
            QcmFileManager.getInstance().applyAuthorAndIcon(qp, author, true);
            if (qp instanceof QcmFile) {
                ((QcmFile) qp).save();
            }
            changed.add(qp);
        }
        return changed;
    }
}
