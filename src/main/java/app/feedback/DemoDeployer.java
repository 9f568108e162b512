/*
 * Builds a demo questionnaire file named Demo.qcm and saves it either into a document workspace or
 * into a qcm-files disk cache, depending on the workspace's requiresSaf() flag. create()
 * constructs the deployer and runs init(), which may start a deployment on its own. deployTo()
 * submits a DeployTask to the NamedService under a fixed id, which isDemoPackage() and isDemoId()
 * also compare against. Each task fills a template from a JSON info resource and a parsed
 * questions resource, saves it, indexes it in DataManager, and only then stores demo version 10 in
 * the cache store.
 */
package app.feedback;

import app.json.JsonDecoder;
import app.json.JsonRecord;

import app.io2.DocumentFileUtils;
import app.io2.FileAccess;

import app.resources3.IntegerIds;

import android.content.Context;
import android.net.Uri;

import cache.DiskCache;
import processing.ProcessExecutor;
import promise.Promise;
import data.DataManager;
import document.DocumentRef;
import service.NamedService;
import task.PromiseTask;
import utils.DataUriDecoder;
import utils.StringUtils;

import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AnalyticsLogger;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QxtParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class DemoDeployer {
    // Set to 2 by init(); a deployment started there later sets 1 (not failed) or 0.
    int demoState;
    QcmMaker maker;
    NamedService taskRunner;

    private DemoDeployer(QcmMaker maker) {
        this.maker = maker;
        this.taskRunner = new NamedService();
    }

    public static final DemoDeployer create(QcmMaker maker) {
        DemoDeployer deployer = new DemoDeployer(maker);
        deployer.init();
        return deployer;
    }

    private void init() {
        // The two version checks use different defaults: with no stored key, isFirstLaunch sees -1
        // and isDemoOutdated sees 0 < 10, so the demo is deployed. With a stored version of 5, it
        // is redeployed only if Demo.qcm already exists in the cache. With 10, nothing happens.
        if (FileAccess.isReady(this.maker) && isDemoOutdated() && (isFirstLaunch() || hasDemoFile())) {
            deploy().whenDone(new Promise.PromiseCallback() {
                @Override
                public void onPromise(Object promise) {
                    applyResult((Promise) promise);
                }

                void applyResult(Promise promise) {
                    demoState = !promise.isFailed() ? 1 : 0;
                }
            });
        }

        demoState = 2;
    }

    private boolean hasDemoFile() {
        return DiskCache.open(maker, "qcm-files").getFile("Demo.qcm").exists();
    }

    private boolean isFirstLaunch() {
        return this.maker.getCacheStore().getInt("last_know_demo_version", -1) == -1;
    }

    private boolean isDemoOutdated() {
        return this.maker.getCacheStore().getInt("last_know_demo_version", 0) < 10;
    }

    public DeployTask deploy() {
        return deployTo(null);
    }

    public DeployTask deployTo(Uri destination) {
        // The destination is passed on as task argument 0; CacheDeployTask ignores it, so deploy()
        // and deployTo(uri) behave the same there.
        DeployTask deployTask = (QcmMaker.getWorkspace().requiresSaf()) ? new WorkspaceDeployTask() : new CacheDeployTask();
        try {
            this.taskRunner.executeNamed("d9f890ee-677e-4d72-895d-f84813d5e150", deployTask, destination);
        } catch (ProcessExecutor.ExecutorException e) {
            e.printStackTrace();
            Promise promise = this.taskRunner.getExecutor().getProcess("d9f890ee-677e-4d72-895d-f84813d5e150");
            if (promise instanceof DeployTask) {
                return (DeployTask) promise;
            } else if (promise != null) {
                promise.cancel();
                return deployTo(destination);
            }
        }

        return deployTask;
    }

    /**
     * True whenever the executor holds a process under the demo id, which may mean deployment is
     * in progress rather than finished.
     */
    public boolean isDeployed() {
        return this.taskRunner.getExecutor().hasProcess("d9f890ee-677e-4d72-895d-f84813d5e150");
    }

    /**
     * Null-safe, so callers can pass a package that failed to load.
     */
    public boolean isDemoPackage(QPackage qPackage) {
        return qPackage != null && "d9f890ee-677e-4d72-895d-f84813d5e150".equals(qPackage.getSummary().getId());
    }

    public boolean isDemoId(String id) {
        return "d9f890ee-677e-4d72-895d-f84813d5e150".equals(id);
    }

    public static abstract class DeployTask extends PromiseTask {
        // Copies the parsed entity labels and texts onto the questionnaire; blank or "null" values become "".
        public static void copyEntityTexts(Questionnaire demo, List<Qcm> demoEntityResources) {
            // Pairs parsed questions with questionnaire questions by index, stopping at the
            // shorter list, so extra entries on either side are ignored.
            for (int i = 0; i < Math.min(demoEntityResources.size(), demo.getQuestionCount()); i++) {
                Qcm question = demoEntityResources.get(i);
                Qcm demoQuestion = demo.getQcm(i);
                List<Qcm.QcmEntity> demoEntities = question.getEntities();
                List<Qcm.QcmEntity> entities = demoQuestion.getEntities();
                // A question whose parsed entities are missing or whose first label is blank is
                // skipped entirely, leaving the template's entities as they were.
                if (demoEntities.isEmpty() || StringUtils.isEmpty(demoEntities.get(0).getLabel()))
                    continue;
                for (int a = 0; a < Math.min(demoEntities.size(), entities.size()); a++) {
                    String label = demoEntities.get(a).getLabel();
                    String text = demoEntities.get(a).getText();
                    // Values are tested trimmed but stored untrimmed: "  null " becomes "", while
                    // " B " is kept as " B ".
                    entities.get(a).setLabel((label == null || label.trim().isEmpty() || "null".equals(label.trim())) ? "" : label);
                    entities.get(a).setText((text == null || text.trim().isEmpty() || "null".equals(text.trim())) ? "" : text);
                }
            }
        }

        void applyEntities(QcmFile qcmFile, List<Qcm> demoEntityResources) {
            DeployTask.copyEntityTexts(qcmFile.getQuestionnaire(), demoEntityResources);
        }

        void writeDemoFile(Context context, String path) throws IOException {
            // This stream is opened before the template and JSON are read, and it is closed only
            // in populateAndSave.
            InputStream is = context.getResources().openRawResource(IntegerIds.demoQuestions);
            QcmFile qcmFile = Quasatro.read("assets:///demo.qcm");
            // The info resource must be a JSON object containing every key read below; each value
            // is taken with asString().
            JsonRecord json = JsonDecoder.decode(DataUriDecoder.readString(context.getResources().openRawResource(IntegerIds.demoInfo))).asObject();
            qcmFile.getSummary().setTitle(json.get("quiz_title").asString());
            qcmFile.getSummary().setDescription(json.get("quiz_description").asString());
            qcmFile.getSummary().getLevel().setTitle(json.get("knowledge_level_title").asString());
            qcmFile.getSummary().getLevel().setDescription(json.get("knowledge_level_description").asString());
            qcmFile.getSummary().getSubject().setTitle(json.get("subject_title").asString());
            qcmFile.getSummary().getSubject().setDescription(json.get("subject_description").asString());
            qcmFile.getConfig().setLanguage(json.get("quiz_language").asString());
            populateAndSave(is, path, qcmFile);
        }

        void populateAndSave(InputStream demoFileDefinition, String path, QcmFile qcmFile) throws IOException {
            // Parsing must come before close(), and the entities are applied before saveAs, so the
            // saved file contains the resource texts.
            applyEntities(qcmFile, QxtParser.parse(demoFileDefinition));
            demoFileDefinition.close();
            qcmFile.saveAs(path);
        }
    }

    public class WorkspaceDeployTask extends DeployTask {
        @Override
        protected void onExecute(Promise.PromiseArgs args) throws IOException {
            // An explicit Uri in argument 0 takes precedence over the configured workspace URI.
            Uri workspace = args.has(0) ? (Uri) args.get(0) : QcmMaker.getWorkspace().getWorkspaceUri();
            if (workspace == null) {
                throw new IllegalArgumentException("There is no workspace directory to deploy the demo file");
            }
            // A null result means the document could not be created, and it is reported as a
            // failure instead of writing to a missing target.
            DocumentRef destFile = DocumentFileUtils.createFile(DemoDeployer.this.maker, workspace, "Demo.qcm");
            if (destFile == null) {
                throw new IllegalStateException("Unable to create the destination document file at uri: " + workspace);
            }
            Uri destUri = destFile.getUri();
            writeDemoFile(DemoDeployer.this.maker, destUri.toString());
            DataManager.getInstance().indexPath(destUri.toString());
            // The version is recorded only after the write and the indexing succeed. A failed run
            // leaves the old value, so init() can retry on a later launch.
            DemoDeployer.this.maker.getCacheStore().putInt("last_know_demo_version", 10);
            notifySucceed(destUri);
        }
    }

    public class CacheDeployTask extends DeployTask {
        @Override
        protected void onExecute(Promise.PromiseArgs args) throws IOException {
            DiskCache cache = DiskCache.create(DemoDeployer.this.maker, QcmMaker.getWorkspace().getChildFile("qcm-files"));
            File demoFile = cache.getFile("Demo.qcm");
            // If the cache resolves to a path inside the app's cache directory, the demo is not on
            // external storage, and this is logged for analytics before writing anyway.
            if (demoFile.getAbsolutePath().contains(DemoDeployer.this.maker.getCacheDir().getAbsolutePath())) {
                AnalyticsLogger.getInstance(DemoDeployer.this.maker).logNoSdcardForDemo();
            }
            writeDemoFile(DemoDeployer.this.maker, demoFile.getAbsolutePath());
            DataManager.getInstance().indexFile(demoFile);
            DemoDeployer.this.maker.getCacheStore().putInt("last_know_demo_version", 10);
            notifySucceed(Uri.parse("file://" + demoFile.getAbsolutePath()));
        }
    }
}
