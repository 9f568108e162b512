package com.quasatro.core.io;

import com.quasatro.core.engines.Quasatro;
import com.quasatro.core.engines.QSystem;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Questionnaire;
import com.quasatro.core.security.SecurityManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A package to read and edit: its title, icon, qcms and resources, its protections, saved back
 * to its uri.
 */
public class QcmFile extends QPackageImpl {

    public QcmFile(QSystem system, String uriString, QSummary summary, List<Qcm> qcms) {
        super(system, uriString, summary, qcms);
    }

    /**
     * The same package as file, sharing its state.
     */
    protected QcmFile(QcmFile file) {
        super(file.system, file.uriString, file.summary, file.getQcmList());
        questionnaire = file.questionnaire;
        encryptedQuestionnaire = file.encryptedQuestionnaire;
        encryptionOpened = file.encryptionOpened;
        loadedLastModified = file.loadedLastModified;
    }

    public String getId() {
        return summary.getId();
    }

    public String getTitle() {
        return summary.getTitle();
    }

    public void setTitle(String title) {
        summary.setTitle(title);
    }

    public QSummary.Config getConfig() {
        return summary.getConfig();
    }

    public String getIconUri() {
        return summary.getIconUri();
    }

    public void setIconUri(String iconUri) {
        summary.setIconUri(iconUri);
    }

    /**
     * Removes the icon, and its entry when it is inside the package.
     */
    public void clearIcon() {
        getResEditor().deleteByType("images");
    }

    public List<Qcm> getQcmList() {
        return questionnaire.getQcms();
    }

    public void setQcmList(List<Qcm> qcms) {
        questionnaire = new Questionnaire(summary, qcms != null ? new ArrayList<>(qcms) : new ArrayList<>());
    }

    public int getQcmCount() {
        return isEncryptionProtectionOpened() ? questionnaire.getQuestionCount() : summary.getConfig().getTotalQuestionCount();
    }

    public void clearQcm() {
        questionnaire.getQcms().clear();
    }

    public boolean isUserHasPermission(int permissionCode) {
        return summary.isUserHasPermission(permissionCode);
    }

    public boolean requestPermission(int permissionCode, String password) {
        return summary.getConfig().requestPermission(permissionCode, password);
    }

    /**
     * Sets the reading password: the questionnaire is encrypted with it on save. A null or empty
     * password writes it in clear.
     */
    public void protect(String password) {
        SecurityManager.checkPermission(summary, QSummary.Config.PERMISSION_ALL);
        if (!isEncryptionProtectionOpened())
            throw new SecurityManager.SecurityException("The encryption protection must be opened before it is changed");
        QSummary.Config config = summary.getConfig();
        if (password == null || password.isEmpty()) {
            disableEncryptionProtection();
            return;
        }
        config.setEncryptionAlgorithm(SecurityManager.ENCRYPTION_ALGORITHM_DEFAULT);
        config.setUserPassword(password);
        encryptedQuestionnaire = null;
        encryptionOpened = true;
    }

    /**
     * Writes the questionnaire in clear on save; the protection must be opened.
     */
    public void disableEncryptionProtection() {
        if (!isEncryptionProtected())
            return;
        SecurityManager.checkPermission(summary, QSummary.Config.PERMISSION_ALL);
        if (!isEncryptionProtectionOpened())
            throw new SecurityManager.SecurityException("The encryption protection must be opened before it is disabled");
        summary.getConfig().setEncryptionAlgorithm(null);
        summary.getConfig().setUserPassword(null);
        encryptedQuestionnaire = null;
        encryptionOpened = false;
    }

    public boolean openAndDisableEncryptionProtection(String password) {
        if (!openEncryptionProtection(password))
            return false;
        disableEncryptionProtection();
        return true;
    }

    public void save() throws IOException {
        save(true);
    }

    /**
     * Writes the package to its uri; checkPermission first asks for the edit permission.
     */
    public void save(boolean checkPermission) throws IOException {
        if (checkPermission)
            SecurityManager.checkPermission(summary, QSummary.Config.PERMISSION_ALL);
        system.save(this);
    }

    public void commitChanges() throws IOException {
        save();
    }

    /**
     * Writes a copy of the package at uri and gives it, opened as this one is.
     */
    public QcmFile saveAs(String uri) throws IOException {
        SecurityManager.checkPermission(summary, QSummary.Config.PERMISSION_ALL);
        QSystem target = Quasatro.resolveQSystem(uri);
        QcmFile copy = target.write(this, uri);
        copy.summary.getConfig().setUserPassword(summary.getConfig().getUserPassword());
        if (isEncryptionProtected() && isEncryptionProtectionOpened())
            copy.openEncryptionProtection(summary.getConfig().getUserPassword());
        copy.summary.getConfig().requestPermission(QSummary.Config.PERMISSION_ALL, summary.getConfig().getOwnerPassword());
        return copy;
    }

    /**
     * Saves the package at uri and deletes it from its former place; this file then stands for
     * the new one.
     */
    public boolean moveAndSaveChangeTo(String uri) {
        try {
            QSystem target = Quasatro.resolveQSystem(uri);
            target.write(this, uri);
            String former = uriString;
            QSystem formerSystem = system;
            uriString = uri;
            system = target;
            clearWorkDir();
            if (!Objects.equals(former, uri))
                formerSystem.delete(former);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the package again from its uri, keeping an opened protection and granted
     * permissions.
     */
    public void sync() {
        QcmFile read;
        try {
            read = system.read(uriString);
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        String userPassword = summary.getConfig().getUserPassword();
        String ownerPassword = summary.getConfig().getOwnerPassword();
        summary = read.summary;
        questionnaire = read.questionnaire;
        encryptedQuestionnaire = read.encryptedQuestionnaire;
        encryptionOpened = false;
        loadedLastModified = read.loadedLastModified;
        clearWorkDir();
        if (userPassword != null && isEncryptionProtected())
            openEncryptionProtection(userPassword);
        if (ownerPassword != null)
            summary.getConfig().requestPermission(QSummary.Config.PERMISSION_ALL, ownerPassword);
    }

    /**
     * fromSource: the time of the file now; otherwise the time it had when this was read or
     * written.
     */
    public long lastModifiedAt(boolean fromSource) {
        return fromSource ? lastModifiedAt() : loadedLastModified;
    }

    public ResEditor getResEditor() {
        return new ResEditor(this, summary.getUriMap());
    }

    public QcmResEditor getQcmResEditor(int index) {
        return new QcmResEditor(this, getQcmList().get(index));
    }

    /**
     * Edits the media of one holder (the summary, a qcm entity): each media type ("images",
     * "sounds") maps to a uri, an entry of the package ("res/images/name") or an outside url.
     */
    public static class ResEditor {
        final QcmFile host;
        final Map<String, String> uriMap;

        ResEditor(QcmFile host, Map<String, String> uriMap) {
            this.host = host;
            this.uriMap = uriMap;
        }

        public QcmFile getHost() {
            return host;
        }

        public Map<String, String> getUriMap() {
            return uriMap;
        }

        /**
         * Points the type at an outside url; gives the url.
         */
        public String set(String type, String url) {
            uriMap.put(type, url);
            return url;
        }

        /**
         * Writes the content as the entry "res/type/name" and points the type at it; gives the
         * entry path.
         */
        public String set(String type, InputStream content, String name) throws IOException {
            String path = "res/" + type + "/" + name;
            host.getResource().getEntry(path).writeStream(content);
            uriMap.put(type, path);
            return path;
        }

        public void setImage(InputStream content, String name) throws IOException {
            set("images", content, name);
        }

        /**
         * The local file of the entry "res/type/name".
         */
        public File getResEntry(String type, String name) {
            String path = "res/" + type + "/" + name;
            try {
                if (host.entryExists(path))
                    return host.materializeEntry(path);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            return host.workFile(path);
        }

        public QPackage.Section.Entry getResEntry(String uri) {
            return host.getResource().getEntry(uri);
        }

        public QPackage.Section.Entry getImageResEntry() {
            String uri = uriMap.get("images");
            return uri != null ? host.getResource().getEntry(uri) : null;
        }

        /**
         * Unmaps the type and deletes its entry; gives the path it had, or null.
         */
        public String deleteByType(String type) {
            String uri = uriMap.remove(type);
            if (uri != null && uri.startsWith("res/"))
                host.getResource().getEntry(uri).delete();
            return uri;
        }

        /**
         * Deletes the entry at path (or the one of the type named path) and unmaps it.
         */
        public boolean deleteByPath(String path) {
            if (uriMap.containsKey(path))
                return deleteByType(path) != null;
            boolean deleted = host.getResource().getEntry(path).delete();
            Iterator<Map.Entry<String, String>> it = uriMap.entrySet().iterator();
            while (it.hasNext()) {
                if (Objects.equals(it.next().getValue(), path))
                    it.remove();
            }
            return deleted;
        }
    }

    public static class QcmEntityResEditor extends ResEditor {
        QcmEntityResEditor(QcmFile host, Qcm.QcmEntity entity) {
            super(host, entity.getUriMap());
        }
    }

    /**
     * The media editors of one qcm's entities.
     */
    public static class QcmResEditor {
        final QcmFile host;
        final Qcm qcm;

        QcmResEditor(QcmFile host, Qcm qcm) {
            this.host = host;
            this.qcm = qcm;
        }

        public QcmEntityResEditor getEntityResEditor(Qcm.QcmEntity entity) {
            return new QcmEntityResEditor(host, entity);
        }

        public QcmEntityResEditor getQuestionResEditor() {
            return getEntityResEditor(qcm.getQuestion());
        }
    }
}
