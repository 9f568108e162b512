/*
 * Turns unsaved editor drafts into question files and writes them back to their original
 * locations. start creates the single instance and, if the maker's draft store has entries,
 * registers an ActivityListener. That listener reaches the private work through the static bridges
 * recoverAsync, scheduleCopy and showConfirm. Recovery runs in a ProcessPromise: it picks the I/O
 * interface for a draft's URI and builds a recovery file from the draft's question list, unless
 * the archive already holds a res/, qcmbin or qcmsum entry. copyRecoveredFile later streams that
 * file over the original URI.
 */
package app.access;

import errors.AlreadyRunningException;

import callbacks.ActivityLifecycleAdapter;
import promise.Promise;

import cache.DiskCache;

import com.quasatro.core.utils.DirectoryFileIoInterface;

import app.io2.ProcessPromise;

import android.net.Uri;

import androidx.fragment.app.FragmentActivity;

import com.android.qmaker.core.app.editor.DraftStore;
import com.android.qmaker.core.app.editor.EditorSource;
import com.solrozo.qcm.activities.MarkdownActivity;
import com.solrozo.qcm.engines.QcmMaker;
import com.solrozo.qcm.utils.AppLinkUtils;
import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.Pair;
import com.quasatro.core.utils.ZipFileIoInterface;

import app.resources3.LayoutIds;
import app.resources3.StringResources;

import app.feedback.FeedbackManager;

import app.dialog.CheckBoxDialog;

import links.LinkDialog;

import utils.DataUriDecoder;
import util.DateFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RecoveryOrchestrator {

    /**
     * Set once by start, and a second start throws while it is set.
     */
    static RecoveryOrchestrator instance;

    /**
     * Serves as context (content resolver, strings, cache), as the source of the draft store and
     * as the tracker of activities.
     */
    QcmMaker maker;

    RecoveryOrchestrator(QcmMaker maker) {
        this.maker = maker;
    }

    /**
     * Package-level bridges that let ActivityListener call the private instance methods.
     */
    static Promise scheduleCopy(RecoveryOrchestrator orchestrator, Pair pair, boolean recover) {
        return orchestrator.copyAsync(pair, recover);
    }

    static void showConfirm(RecoveryOrchestrator orchestrator, FragmentActivity host, EditorSource.Entry entry) {
        orchestrator.showConfirmDialog(host, entry);
    }

    static Promise recoverAsync(RecoveryOrchestrator orchestrator, List candidates) {
        return orchestrator.recoverCandidatesAsync(candidates);
    }

    /**
     * When the store returns null or an empty list, no listener is registered and no recovery ever
     * runs.
     */
    private void registerActivityCallbacks() {

        final DraftStore draftStore = maker.getDraftStore();
        final List candidates = draftStore.getEntries();
        if (candidates != null && !candidates.isEmpty()) {
            final ActivityLifecycleAdapter listener = new ActivityListener(this, candidates, draftStore);
            maker.registerActivityLifecycleCallbacks(listener);
        }
    }

    /**
     * The callable's Void result only signals that the copy finished.
     */
    private Promise copyAsync(final Pair pair, final boolean recover) {
        return ProcessPromise.fromCallable(() -> copyRecoveredFile(recover, pair));
    }

    private void showConfirmDialog(final FragmentActivity host, final EditorSource.Entry entry) {
        FeedbackManager.getInstance().markFeedbackShown();
        final CheckBoxDialog dialog = CheckBoxDialog.showCheckDialog(host, LayoutIds.recovery_notice_icon, host.getString(StringResources.recovery_notice_title), host.getString(StringResources.recovery_notice_message, DateFormatter.format(entry.getLastModified())), host.getString(StringResources.recovery_notice_link), new String[]{host.getString(StringResources.recovery_notice_ok)});
        dialog.setLinkClickListener((url, linkType, linkText) -> showRecoveryHelp(host, url, linkType, linkText));
        dialog.makeNonCancelable();
        dialog.configureToggles(host.getString(StringResources.recovery_notice_checkbox), -1);
    }

    /**
     * Handles directory-backed URIs. A missing URI and an archive that already holds a marker
     * entry both end in NoSuchElementException.
     */
    private Pair recoverFromFileIo(String uri, EditorSource.Entry entry, DirectoryFileIoInterface localFileIoInterface) throws IOException {
        if (!localFileIoInterface.exists(uri)) {
            throw new NoSuchElementException("There is no recoverable ZipDocumentFileIoInterface-File found for uri:" + uri);
        }

        // An archive holding one of these entries needs no recovery
        boolean intact = false;
        try (ZipInputStream in = new ZipInputStream(maker.getContentResolver().openInputStream(Uri.parse(uri)))) {
            ZipEntry zipEntry;

            while ((zipEntry = in.getNextEntry()) != null) {

                if (("res/".equals(zipEntry.getName())
                        || "qcmbin".equals(zipEntry.getName())
                        || "qcmsum".equals(zipEntry.getName()))) {
                    intact = true;
                    break;
                }
            }

        } catch (Exception e) {
            // Any failure while opening or reading is printed and ignored, leaving intact false,
            // so an unreadable archive is still recovered.
            e.printStackTrace();
        }

        if (intact) {
            throw new NoSuchElementException("There is no recoverable ZipDocumentFileIoInterface-File found for uri:" + uri);
        }

        final File recoveryFile = DirectoryFileIoInterface.resolveFile(uri);
        // An existing file that is recognized as a QCM file is returned unchanged; otherwise any
        // leftover file at that path is deleted and rebuilt from the draft.
        if (!recoveryFile.exists() || !Quasatro.isQcmFile(recoveryFile.getAbsolutePath())) {
            recoveryFile.delete();
            QcmFile recoverFile = Quasatro.newQcmFile(recoveryFile);
            // The title is the localized label, then the file name in "_[ ]_", then the formatted
            // date with each slash and colon replaced by an underscore.
            recoverFile.setTitle(maker.getString(StringResources.recovered_file_title) + "_[" + AppLinkUtils.getFileNameFromUriString(uri, true) + "]_" + DateFormatter.format(entry.getLastModified()).replaceAll("[/:]", "_"));
            recoverFile.setQcmList(entry.getQcmList());
            recoverFile.save();
        }

        return new Pair(entry, recoveryFile);
    }

    /**
     * Handles zip-backed URIs and always builds the recovery file in the disk cache rather than
     * next to the original.
     */
    private Pair recoverFromZipIo(String uri, EditorSource.Entry entry, ZipFileIoInterface localFileIoInterface) throws IOException {
        if (!localFileIoInterface.exists(uri)) {
            throw new NoSuchElementException("There is no recoverable ZipDocumentFileIoInterface-File found for uri:" + uri);
        }

        // An archive holding one of these entries needs no recovery
        boolean intact = false;
        try {
            if (uri.startsWith("/")) {
                uri = "file://" + uri;
            }
            try (ZipInputStream in = new ZipInputStream(new URL(uri).openStream())) {
                ZipEntry zipEntry;

                while ((zipEntry = in.getNextEntry()) != null) {

                    if (("res/".equals(zipEntry.getName())
                            || "qcmbin".equals(zipEntry.getName())
                            || "qcmsum".equals(zipEntry.getName()))) {
                        intact = true;
                        break;
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        if (!intact) {

            // Every zip recovery reuses this one cache file and deletes it first, so a newer
            // recovery replaces an older one that has not been copied back.
            final File tmpRecoverFile = DiskCache.of(maker).getFile("tmp_zip_io_recovery.qcm");
            tmpRecoverFile.delete();
            QcmFile recoverFile = Quasatro.newQcmFile(tmpRecoverFile);
            recoverFile.setTitle(maker.getString(StringResources.recovered_file_title) + "_[" + AppLinkUtils.getFileNameFromUriString(uri, true) + "]_" + DateFormatter.format(entry.getLastModified()).replaceAll("[/:]", "_"));
            recoverFile.setQcmList(entry.getQcmList());
            recoverFile.save();
            return new Pair(entry, tmpRecoverFile);
        }

        // Reached when a marker entry was found.
        throw new NoSuchElementException("There is no recoverable ZipDocumentFileIoInterface-File found for uri:" + uri);
    }

    /**
     * Must be called once; the callbacks are registered only after the instance field is assigned.
     */
    public static void start(QcmMaker maker) {
        if (instance != null) {
            throw new AlreadyRunningException("It already exists a running instance of this Orchestrator! Please call getInstance instead!");
        }
        instance = new RecoveryOrchestrator(maker);
        instance.registerActivityCallbacks();
    }

    private Void copyRecoveredFile(boolean recover, Pair pair) throws IOException {
        if (recover) {
            // Reloads the recovered file and saves it with the draft's question list, so restoring
            // an existing valid file still carries the draft's content.
            QcmFile recoverFile = Quasatro.read((File) pair.second);
            recoverFile.setQcmList(((EditorSource.Entry) pair.first).getQcmList());
            recoverFile.save();
        }

        // Mode "rwt" opens the target for read-write with truncation, so the old content is
        // replaced rather than partly overwritten.
        OutputStream outputStream = maker.getContentResolver().openOutputStream(Uri.parse(((EditorSource.Entry) pair.first).getUri()), "rwt");
        DataUriDecoder.copy(new FileInputStream((File) pair.second), outputStream);
        return null;
    }

    /**
     * Logs the view and opens the recovery documentation in MarkdownActivity; its address has a
     * language placeholder and goes through QcmMaker.sanitizeText first.
     */
    private static void showRecoveryHelp(FragmentActivity host, String url, LinkDialog.LinkType linkType, String linkText) {
        QcmMaker.getUserStorage().logSystemEvent("view_qcm_file_corruption_doc");
        MarkdownActivity.startWithString(host, QcmMaker.sanitizeText("https://docs.example/documentations/file-recovery/read-me-${app.language}.md"));
    }

    /**
     * Only the first entry that resolves to a directory or zip interface is tried, and its result
     * or exception ends the search. Entries with other interfaces are skipped, and an empty or
     * unmatched list throws NoSuchElementException.
     */
    private Pair recoverFirstCandidate(List candidates) throws IOException {
        for (EditorSource.Entry entry : (List<EditorSource.Entry>) candidates) {
            final String uri = entry.getUri();
            IOInterface ioInterface = Quasatro.resolveIoInterface(uri);
            if (ioInterface instanceof DirectoryFileIoInterface) {

                return recoverFromFileIo(uri, entry, (DirectoryFileIoInterface) ioInterface);

            } else if (ioInterface instanceof ZipFileIoInterface) {

                return recoverFromZipIo(uri, entry, (ZipFileIoInterface) ioInterface);
            }
        }
        throw new NoSuchElementException("There is no recoverable File found");
    }

    private Promise recoverCandidatesAsync(final List candidates) {

        // The promise's value is the entry-and-file Pair that ActivityListener passes to its
        // restore dialog.
        Promise async = ProcessPromise.fromCallable(() -> recoverFirstCandidate(candidates));

        return async;
    }

}
