package app.resources;

import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QcmFile;

import java.util.ArrayList;
import java.util.List;

import process.ProcessTask;

/**
 * Writes qcms into a package and saves it: they replace its qcms when overwriting, else they are
 * added after them. Succeeds with the package.
 * Inputs: qcm list, package, overwrite.
 */
public class PackageBuildTask extends ProcessTask<QcmFile> {

    @Override
    protected void onExecute(PromiseArgs args) throws Exception {
        List<Qcm> qcms = args.get(0);
        QcmFile file = args.get(1);
        List<Qcm> list = args.getBoolean(2) ? new ArrayList<>() : new ArrayList<>(file.getQcmList());
        list.addAll(qcms);
        file.setQcmList(list);
        file.save();
        notifySucceed(file);
    }
}
