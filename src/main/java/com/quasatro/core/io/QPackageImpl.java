/*
 * Holds a package's summary and questionnaire in memory and stages entry edits in a temporary
 * working folder until the package is written. loadQuestionnaire takes the questionnaire bytes as
 * read, keeping them encrypted when the summary says so. openEncryptionProtection later parses
 * them with a password, and encodeQuestionnaire re-encrypts or reuses them. buildEntries gathers
 * the questionnaire, every referenced resource that still exists, and the summary for a writer;
 * onWritten then drops the staged state. Entry lookups try the working folder, then the deletion
 * set, then the package uri through the system's IOInterface.
 */
package com.quasatro.core.io;

import com.google.gson.reflect.TypeToken;
import com.quasatro.core.engines.IOHandler;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.QFileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import crypto.Md5Hasher;
import json.JsonConverter;

/**
 * A package read from (or made for) a uri of a QSystem. The file holds "summary.json", then
 * "questionnaire.json" (encrypted with the reading password when the package is encryption
 * protected) and the resource entries under "res/".
 */
public class QPackageImpl implements QPackage {
    public static final String ENTRY_SUMMARY = "summary.json";
    public static final String ENTRY_QUESTIONNAIRE = "questionnaire.json";

    QSystem system;
    String uriString;
    QSummary summary;
    Questionnaire questionnaire;
    /**
     * The questionnaire entry's bytes as read or last encrypted; while the protection is closed
     * they are the only form of the questions.
     */
    byte[] encryptedQuestionnaire;
    /**
     * True once a password decrypted the bytes or protect set one; unprotected packages count as
     * opened without it.
     */
    boolean encryptionOpened;
    final Resource resource = new Resource(this);
    /**
     * Paths deleted since the last write; they hide entries still present at the uri until
     * writeEntry stages the path again.
     */
    final Set<String> deletedEntries = new HashSet<>();
    /**
     * Created lazily by getWorkDir and removed by clearWorkDir; null means nothing has been staged
     * or materialized.
     */
    File workDir;
    /**
     * The source's modification time as of the last load or write; QcmFile.lastModifiedAt(false)
     * returns it.
     */
    long loadedLastModified;

    protected QPackageImpl(QSystem system, String uriString, QSummary summary, List<Qcm> qcms) {
        this.system = system;
        this.uriString = uriString;
        this.summary = summary;
        this.questionnaire = new Questionnaire(summary, qcms);
    }

    /**
     * Takes the questionnaire entry as read: parsed, or kept encrypted until the protection is
     * opened.
     */
    public void loadQuestionnaire(byte[] content) {
        // The encrypted bytes are kept and the questions stay an empty list until
        // openEncryptionProtection succeeds.
        if (summary.isEncryptionProtected()) {
            encryptedQuestionnaire = content;
            encryptionOpened = false;
            questionnaire = new Questionnaire(summary, new ArrayList<>());
        } else {
            questionnaire = new Questionnaire(summary, parseQcms(content));
        }
        // The signature hashes the bytes as stored, so for a protected package it covers the
        // ciphertext, as buildEntries does.
        summary.setLastComputedSignature(computeSignature(content));
        loadedLastModified = lastModifiedAt();
    }

    /**
     * After the package was written at its uri: what was pending is now in the package.
     */
    public void onWritten() {
        // Staged entries and deletions are now part of the written package, so both are dropped
        // and reads go to the uri again.
        clearWorkDir();
        loadedLastModified = lastModifiedAt();
    }

    static List<Qcm> parseQcms(byte[] content) {
        // Parses a JSON array of Qcm using Gson type information; a null result becomes an empty
        // list.
        List<Qcm> qcms = new JsonConverter().fromJson(new String(content, StandardCharsets.UTF_8), new TypeToken<List<Qcm>>() {
        }.getType());
        return qcms != null ? qcms : new ArrayList<>();
    }

    static String computeSignature(byte[] content) {
        return Md5Hasher.hash(content);
    }

    @Override
    public QSummary getSummary() {
        return summary;
    }

    @Override
    public Questionnaire getQuestionnaire() {
        return questionnaire;
    }

    @Override
    public String getUriString() {
        return uriString;
    }

    @Override
    public String getName() {
        String path = uriString.split("#")[0];
        while (path.endsWith("/"))
            path = path.substring(0, path.length() - 1);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    @Override
    public QSystem getSystem() {
        return system;
    }

    @Override
    public Resource getResource() {
        return resource;
    }

    @Override
    public int getSupportedOperationFlags() {
        return system.getIoInterface().getSupportedOperationFlags(uriString);
    }

    @Override
    public long lastModifiedAt() {
        return system.getIoInterface().getLastModifiedAt(QFileUtils.createURI(uriString));
    }

    @Override
    public long length() {
        try {
            // A size the IOInterface can't give is reported as -1 rather than thrown.
            return system.getIoInterface().getContentLength(QFileUtils.createURI(uriString));
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public boolean delete() {
        // Staged entries are discarded before the package itself is removed through its system.
        clearWorkDir();
        return system.delete(uriString);
    }

    public boolean isEncryptionProtected() {
        return summary.isEncryptionProtected();
    }

    public boolean isPermissionProtected() {
        return summary.isPermissionProtected();
    }

    public boolean isEncryptionProtectionOpened() {
        return !isEncryptionProtected() || encryptionOpened;
    }

    /**
     * Decrypts the questionnaire with password; false when it is not the reading password.
     */
    public boolean openEncryptionProtection(String password) {
        // Already opened or unprotected: nothing is decrypted again; the result is true when
        // unprotected, otherwise only for the stored reading password.
        if (isEncryptionProtectionOpened())
            return !isEncryptionProtected() || password != null && password.equals(summary.getConfig().getUserPassword());
        // A password that can't decrypt the bytes gives null here, and the protection stays
        // closed.
        List<Qcm> qcms = decryptQuestionnaire(password);
        if (qcms == null)
            return false;
        questionnaire = new Questionnaire(summary, qcms);
        // The password is kept in the config because encodeQuestionnaire encrypts with it on
        // write.
        summary.getConfig().setUserPassword(password);
        encryptionOpened = true;
        return true;
    }

    /**
     * Checks a password without opening: false when unprotected, a string compare once opened,
     * otherwise a trial decryption whose questions are discarded.
     */
    public boolean isMatchEncryptionPassword(String password) {
        if (!isEncryptionProtected())
            return false;
        if (encryptionOpened)
            return password != null && password.equals(summary.getConfig().getUserPassword());
        return decryptQuestionnaire(password) != null;
    }

    List<Qcm> decryptQuestionnaire(String password) {
        // Null without a password or without read ciphertext, such as a package built in memory.
        if (password == null || encryptedQuestionnaire == null)
            return null;
        try {
            return parseQcms(SecurityManager.decrypt(summary.getConfig().getEncryptionAlgorithm(), password, encryptedQuestionnaire));
        } catch (SecurityManager.EncryptionException e) {
            return null;
        }
    }

    /**
     * Closes an opened protection again: the questionnaire is held encrypted as it was read.
     */
    public void resetOpenedEncryptionProtection() {
        // Without ciphertext to return to (right after protect), closing would leave only an empty
        // questionnaire, so nothing happens.
        if (!isEncryptionProtected() || !encryptionOpened || encryptedQuestionnaire == null)
            return;
        encryptionOpened = false;
        // With the protection closed, encodeQuestionnaire writes the held ciphertext back
        // unchanged.
        summary.getConfig().setUserPassword(null);
        questionnaire = new Questionnaire(summary, new ArrayList<>());
    }

    /**
     * The questionnaire entry to write: JSON, encrypted with the reading password when
     * protected.
     */
    byte[] encodeQuestionnaire() {
        // The plain JSON of the current qcms: written as is when unprotected, encrypted when
        // opened.
        byte[] json = new JsonConverter().toJson(questionnaire.getQcms()).getBytes(StandardCharsets.UTF_8);
        if (!isEncryptionProtected())
            return json;
        // While closed, the questions in memory are only a placeholder, so the bytes read are
        // written back; with none, writing fails with a SecurityException.
        if (!encryptionOpened) {
            if (encryptedQuestionnaire == null)
                throw new SecurityManager.SecurityException("The encryption protection of " + uriString + " is not opened");
            return encryptedQuestionnaire;
        }
        QSummary.Config config = summary.getConfig();
        // The fresh ciphertext is kept so a later resetOpenedEncryptionProtection has bytes
        // matching what is written.
        encryptedQuestionnaire = SecurityManager.encrypt(config.getEncryptionAlgorithm(), config.getUserPassword(), json);
        return encryptedQuestionnaire;
    }

    /**
     * The entries to write, the summary last: the questionnaire, then each resource the package
     * refers to and still holds.
     */
    public List<IOHandler.QEntry> buildEntries() throws IOException {
        List<IOHandler.QEntry> entries = new ArrayList<>();
        // Encoded once and captured, so every opening of the entry's stream yields the same bytes.
        final byte[] questionnaireBytes = encodeQuestionnaire();
        entries.add(new IOHandler.QEntry(ENTRY_QUESTIONNAIRE, () -> new ByteArrayInputStream(questionnaireBytes)));
        for (String path : getReferencedResources()) {
            // Referenced paths whose entry was deleted or never existed are skipped instead of
            // failing the write.
            if (!entryExists(path))
                continue;
            // The resource is copied into the working folder if not staged there already, and its
            // entry streams that local file.
            final File file = materializeEntry(path);
            entries.add(new IOHandler.QEntry(path, () -> new FileInputStream(file)));
        }
        // While the questions are encrypted they can't be counted, so the count already stored in
        // the config is kept.
        summary.getConfig().setTotalQuestionCount(isEncryptionProtectionOpened() ? questionnaire.getQuestionCount() : summary.getConfig().getTotalQuestionCount());
        summary.setLastComputedSignature(computeSignature(questionnaireBytes));
        // The count and signature are set before this serialization, so the written summary
        // carries both values.
        final byte[] summaryBytes = new JsonConverter().toJson(summary).getBytes(StandardCharsets.UTF_8);
        entries.add(new IOHandler.QEntry(ENTRY_SUMMARY, () -> new ByteArrayInputStream(summaryBytes)));
        return entries;
    }

    /**
     * Every "res/" uri of the summary, the authors, the subject, the level and the qcms (every
     * "res/" entry of the package while its questionnaire is encrypted).
     */
    public Set<String> getReferencedResources() {
        // Starts from the summary's media map; the LinkedHashSet drops duplicates and keeps the
        // order in which entries are written.
        Set<String> uris = new LinkedHashSet<>(summary.getUriMap().values());
        for (Author author : summary.getContributors())
            uris.add(author.photoUri);
        if (summary.getAuthor() != null)
            uris.add(summary.getAuthor().photoUri);
        if (summary.getSubject() != null)
            uris.add(summary.getSubject().getIconUri());
        if (summary.getLevel() != null)
            uris.add(summary.getLevel().getIconUri());
        if (isEncryptionProtectionOpened()) {
            for (Qcm qcm : questionnaire.getQcms())
                uris.addAll(qcm.getResourceUris());
        } else {
            // The questionnaire can't be read: every entry of the package's archive is kept.
            try (ZipInputStream zip = new ZipInputStream(system.getIoInterface().openInputStream(QFileUtils.createURI(uriString)))) {
                // Every archive entry name is added, including the two JSON entries, which the
                // "res/" filter below removes.
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry())
                    uris.add(entry.getName());
            } catch (IOException e) {
                // Not an archive (a project's folder keeps its entries when written).
            }
        }
        Set<String> resources = new LinkedHashSet<>();
        // Only paths under "res/" remain; null photo or icon uris and outside urls are dropped.
        for (String uri : uris) {
            if (uri != null && uri.startsWith(resource.root))
                resources.add(uri);
        }
        return resources;
    }

    File getWorkDir() {
        if (workDir == null) {
            // Placed under the temp folder's "quasatro" directory and named by the package id plus
            // System.nanoTime(), so packages sharing an id get separate folders.
            workDir = new File(new File(System.getProperty("java.io.tmpdir"), "quasatro"), summary.getId() + "_" + System.nanoTime());
            workDir.mkdirs();
        }
        return workDir;
    }

    File workFile(String path) {
        // Calling this creates the working folder if it doesn't exist yet.
        return new File(getWorkDir(), path);
    }

    URI entryUri(String path) {
        // Entry uris follow the IOInterface form: package uri, "#", entry path.
        return QFileUtils.createURI(uriString + "#" + path);
    }

    boolean entryExists(String path) {
        // workDir is tested first so a mere lookup doesn't create the folder; a staged file wins
        // over the deletion mark and the package copy.
        if (workDir != null && workFile(path).exists())
            return true;
        return !deletedEntries.contains(path) && system.getIoInterface().exists(uriString + "#" + path);
    }

    long entryLength(String path) {
        if (workDir != null && workFile(path).exists())
            return workFile(path).length();
        // Same order as entryExists; -1 marks a deleted entry or a size the IOInterface can't
        // give.
        if (deletedEntries.contains(path))
            return -1;
        try {
            return system.getIoInterface().getContentLength(entryUri(path));
        } catch (IOException e) {
            return -1;
        }
    }

    InputStream openEntry(String path) throws IOException {
        if (workDir != null && workFile(path).exists())
            return new FileInputStream(workFile(path));
        // A deleted entry fails here instead of the stale copy at the uri being read.
        if (deletedEntries.contains(path))
            throw new IOException("The entry " + path + " was deleted from " + uriString);
        InputStream in = system.getIoInterface().openInputStream(entryUri(path));
        if (in == null)
            throw new IOException("No entry " + path + " in " + uriString);
        return in;
    }

    void writeEntry(String path, InputStream in) throws IOException {
        // Content is staged only in the working folder; parent folders such as "res/images" are
        // created first.
        File file = workFile(path);
        file.getParentFile().mkdirs();
        // The caller's input stream is closed as well, even when copying fails.
        try (InputStream input = in; OutputStream out = new FileOutputStream(file)) {
            copy(input, out);
        }
        deletedEntries.remove(path);
    }

    boolean deleteEntry(String path) {
        // Taken before anything is removed; the path is marked deleted even when nothing existed.
        boolean existed = entryExists(path);
        if (workDir != null)
            workFile(path).delete();
        deletedEntries.add(path);
        return existed;
    }

    /**
     * The entry's content in the working folder, read from the package the first time.
     */
    File materializeEntry(String path) throws IOException {
        File file = workFile(path);
        // A file already staged is returned as is, so the package's copy never overwrites newer
        // content.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            try (InputStream in = openEntry(path); OutputStream out = new FileOutputStream(file)) {
                copy(in, out);
            }
        }
        return file;
    }

    /**
     * Drops what was read or written since the package was loaded.
     */
    void clearWorkDir() {
        if (workDir != null)
            deleteTree(workDir);
        // The next staging creates a fresh folder, and clearing the deletion set makes entries at
        // the uri visible again.
        workDir = null;
        deletedEntries.clear();
    }

    static void deleteTree(File file) {
        // Children go before their folder since File.delete removes only empty folders; listFiles
        // gives null for a plain file, ending the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteTree(child);
        }
        file.delete();
    }

    static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read returns -1; neither stream is closed here.
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
    }

    @Override
    public String toString() {
        return uriString;
    }
}
