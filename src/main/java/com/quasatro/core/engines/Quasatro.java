package com.quasatro.core.engines;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.solrozo.qcm.engines.QcmMaker;

import com.quasatro.core.entities.Author;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.RatingPolicyDefinition;
import com.quasatro.core.interfaces.Evaluator;
import com.quasatro.core.interfaces.MarksPolicyDefinition;
import com.quasatro.core.interfaces.QSystemProvider;
import com.quasatro.core.interfaces.QcmTypeHandler;
import com.quasatro.core.interfaces.RatingPolicy;
import com.quasatro.core.io.IOInterface;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QPackageImpl;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.security.SecurityManager;
import com.quasatro.core.utils.Bundle;
import com.quasatro.core.utils.DirectoryFileIoInterface;
import com.quasatro.core.utils.QFileUtils;
import com.quasatro.core.utils.RatingPolicyCompat;
import com.quasatro.core.utils.SimpleRatingPolicy;
import com.quasatro.core.utils.ZipFileIoInterface;
import com.quasatro.core.utils.ZipURLIoInterface;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import utils.DataUriDecoder;

/**
 * Entry point of the package engine: finds the QSystem of a uri (file://, plain paths,
 * content://, assets://, http(s):// or one a registered provider answers for), reads and writes
 * packages, and holds the evaluators, type handlers and rating policies of the quiz model.
 */
public class Quasatro {
    /**
     * The build tools version written into the packages this engine saves.
     */
    public static final float BUILD_TOOLS_VERSION = 9.3f;

    /**
     * Asked in list order by resolveQSystem; copy-on-write lets providers be added or removed
     * while a lookup iterates.
     */
    static final List<QSystemProvider> PROVIDERS = new CopyOnWriteArrayList<>();
    /**
     * Shared instances: every uri resolved to the same kind gets the same QSystem, so listeners
     * registered on one of them hear about every package it serves.
     */
    static final QSystem ZIP_FILE_SYSTEM = new QSystem(new ZipFileIoInterface());
    static final QSystem DIRECTORY_SYSTEM = new QSystem(new DirectoryFileIoInterface());
    static final QSystem URL_SYSTEM = new QSystem(new ZipURLIoInterface());
    static final QSystem ANDROID_SYSTEM = new QSystem(new AndroidStreamIoInterface());
    /**
     * A single worker, so syncAsync tasks run one at a time in submission order.
     */
    static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(Quasatro::daemon);

    /**
     * Plain HashMaps filled only in the static block; lookups elsewhere never modify them.
     */
    static final Map<String, Evaluator> EVALUATORS = new HashMap<>();
    static final Map<String, QcmTypeHandler> TYPE_HANDLERS = new HashMap<>();
    static final Map<String, RatingPolicy.Factory> RATING_POLICY_FACTORIES = new HashMap<>();

    static {
        // Both labels are normalized with the expected proposition's case setting, e.g. "  Paris
        // Texas " equals "paris texas" when not case sensitive.
        Evaluator labelEquals = (expected, answer) -> normalize(expected, expected.getLabel()).equals(normalize(expected, answer.getLabel()));
        EVALUATORS.put("equals", labelEquals);
        EVALUATORS.put("label_equals", labelEquals);
        // True when the answer contains the expected text, e.g. expected "cat" accepts the answer
        // "The Cat sat" when not case sensitive.
        EVALUATORS.put("label_contains", (expected, answer) -> normalize(expected, answer.getLabel()).contains(normalize(expected, expected.getLabel())));
        // The expected label is a regular expression that must match the whole trimmed answer; a
        // null on either side gives false.
        EVALUATORS.put("label_match_pattern", (expected, answer) -> answer.getLabel() != null && expected.getLabel() != null
                && java.util.regex.Pattern.compile(expected.getLabel().trim(), expected.isCaseSensitive() ? 0 : java.util.regex.Pattern.CASE_INSENSITIVE)
                .matcher(answer.getLabel().trim()).matches());
        // Compares numbers, with a comma accepted as the decimal separator, so "3,50" equals
        // "3.5"; null or unparsable labels fall back to normalized label equality.
        EVALUATORS.put("math_label_equals", (expected, answer) -> {
            try {
                return Double.parseDouble(expected.getLabel().trim().replace(',', '.')) == Double.parseDouble(answer.getLabel().trim().replace(',', '.'));
            } catch (Exception e) {
                return labelEquals.equals(expected, answer);
            }
        });
        // These three question types share the ORDERED handler.
        TYPE_HANDLERS.put("put_in_order", QcmTypeHandler.ORDERED);
        TYPE_HANDLERS.put("match_each_column", QcmTypeHandler.ORDERED);
        TYPE_HANDLERS.put("match_all_column", QcmTypeHandler.ORDERED);
        // Two factories are registered: the simple policy and the compatibility factory used for
        // default marks definitions.
        RATING_POLICY_FACTORIES.put(SimpleRatingPolicy.TYPE_NAME, SimpleRatingPolicy.FACTORY);
        RATING_POLICY_FACTORIES.put(RatingPolicyCompat.NAME_MARKS_FACTORY_COMPAT_V2, RatingPolicyCompat.FACTORY_COMPAT_V2);
    }

    /**
     * Background work never keeps the process alive.
     */
    static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "quasatro");
        thread.setDaemon(true);
        return thread;
    }

    /**
     * A null label counts as ""; runs of whitespace collapse to one space, and lowercasing uses
     * Locale.ROOT so the result does not depend on the device locale.
     */
    static String normalize(Qcm.Proposition expected, String label) {
        String text = label == null ? "" : label.trim().replaceAll("\\s+", " ");
        return expected.isCaseSensitive() ? text : text.toLowerCase(Locale.ROOT);
    }

    /**
     * Providers are asked before the built-in systems, in their order; index places one.
     */
    public static void registerQSystemProvider(int index, QSystemProvider provider) {
        // The index is clamped into range: with two providers, -3 inserts first and 10 appends.
        PROVIDERS.add(Math.max(0, Math.min(index, PROVIDERS.size())), provider);
    }

    public static void unregisterQSystemProvider(QSystemProvider provider) {
        PROVIDERS.remove(provider);
    }

    public static QSystem resolveQSystem(String uri) {
        for (QSystemProvider provider : PROVIDERS) {
            QSystem system = provider.getQSystem(uri);
            if (system != null)
                return system;
        }
        // No scheme (a plain path) or file: an existing directory gets the directory system,
        // anything else the zip file system; content and assets go to Android; every other scheme,
        // including http(s), goes to the URL system.
        String scheme = QFileUtils.createURI(uri).getScheme();
        if (scheme == null || scheme.equals("file"))
            return DirectoryFileIoInterface.resolveFile(uri).isDirectory() ? DIRECTORY_SYSTEM : ZIP_FILE_SYSTEM;
        if (scheme.equals("content") || scheme.equals("assets"))
            return ANDROID_SYSTEM;
        return URL_SYSTEM;
    }

    public static IOInterface resolveIoInterface(String uri) {
        return resolveQSystem(uri).getIoInterface();
    }

    public static QcmFile read(String uri) throws IOException {
        return resolveQSystem(uri).read(uri);
    }

    public static QcmFile read(File file) throws IOException {
        return read(file.toURI().toString());
    }

    /**
     * A package can be read at path.
     */
    public static boolean isQcmFile(String path) {
        // Performs a full read, so listeners of the resolved system receive a read event; any
        // exception, checked or runtime, gives false.
        try {
            read(path);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A new empty package for file, written on its first save.
     */
    public static QcmFile newQcmFile(File file) {
        String uri = file.toURI().toString();
        // The title is the file name without a trailing ".qcm", e.g. "Maths.qcm" gives "Maths";
        // nothing is written.
        return resolveQSystem(uri).create(uri, new QSummary(file.getName().replaceAll("\\.qcm$", "")));
    }

    /**
     * Writes a new empty package at uri, titled with name, by author, under config.
     */
    public static QcmFile newQcmFile(String uri, Author author, String name, QSummary.Config config, Bundle metadata) throws IOException {
        QSystem system = resolveQSystem(uri);
        QSummary summary = new QSummary(name);
        QcmFile file = system.create(uri, summary);
        // Only the settings copyConfig lists are taken from config; metadata is merged into
        // extras, then save fires EVENT_CREATE when nothing existed at uri.
        if (config != null)
            copyConfig(config, summary.getConfig());
        summary.setAuthor(author);
        if (metadata != null)
            summary.getExtras().putAll(metadata);
        system.save(file);
        return file;
    }

    /**
     * Copies nine settings one by one; config values not listed here are not copied.
     */
    static void copyConfig(QSummary.Config from, QSummary.Config to) {
        to.setRandomEnable(from.isRandomEnable());
        to.setMaxQuestionCountPerSession(from.getMaxQuestionCountPerSession());
        to.setDuration(from.getDuration());
        to.setSmartChoiceEnable(from.isSmartChoiceEnable());
        to.setAutoCorrectionEnable(from.isAutoCorrectionEnable());
        to.setShowCorrectionMode(from.getShowCorrectionMode());
        to.setLanguage(from.getLanguage());
        to.setCodeVersion(from.getCodeVersion());
        to.setRatingPolicyDefinition(from.getRatingPolicyDefinition());
    }

    public static void save(QcmFile file) throws IOException {
        file.save();
    }

    /**
     * Reads the file again in the background when its source changed since it was read (always
     * with force); the future tells whether its content signature changed.
     */
    public static Future<Boolean> syncAsync(QcmFile file, boolean force) {
        return EXECUTOR.submit(() -> {
            // Without force, the task ends with false when the two modification times agree; the
            // signature is taken before sync and compared afterwards.
            if (!force && file.lastModifiedAt(true) == file.lastModifiedAt(false))
                return false;
            String signature = file.getSummary().getLastComputedSignature();
            file.sync();
            return !java.util.Objects.equals(signature, file.getSummary().getLastComputedSignature());
        });
    }

    public static boolean isEncryptionProtected(QPackage qPackage) {
        return qPackage.getSummary().isEncryptionProtected();
    }

    public static boolean isPermissionProtected(QPackage qPackage) {
        return qPackage.getSummary().isPermissionProtected();
    }

    public static boolean isEncryptionProtectionOpened(QPackage qPackage) {
        // Packages that are not QPackageImpl count as opened.
        return !(qPackage instanceof QPackageImpl) || ((QPackageImpl) qPackage).isEncryptionProtectionOpened();
    }

    public static boolean isUserHasPermission(QPackage qPackage, int permissionCode) {
        return qPackage.getSummary().isUserHasPermission(permissionCode);
    }

    public static boolean requestPermission(QPackage qPackage, String password, int permissionCode) {
        return qPackage.getSummary().getConfig().requestPermission(permissionCode, password);
    }

    /**
     * Locks editing with newPassword (the current owner password, or a granted edit permission,
     * is needed to change it); users without it keep publicPermissions.
     */
    public static void setUpPermission(QPackage qPackage, String oldPassword, String newPassword, int publicPermissions) {
        QSummary.Config config = qPackage.getSummary().getConfig();
        // A change is refused only when protection is already on and neither the old password
        // matches nor full permission is granted, so the first setup needs no old password.
        if (config.isPermissionProtected() && !config.isMatchOwnerPassword(oldPassword) && !config.isUserHasPermission(QSummary.Config.PERMISSION_ALL))
            throw new SecurityManager.IncorrectPasswordException("(hidden)");
        config.setOwnerPassword(newPassword, publicPermissions);
    }

    public static void disablePermissionProtection(QPackage qPackage, String ownerPassword) throws UnsupportedEncodingException {
        QSummary.Config config = qPackage.getSummary().getConfig();
        if (!config.isPermissionProtected())
            return;
        if (!config.isMatchOwnerPassword(ownerPassword))
            throw new SecurityManager.IncorrectPasswordException("(hidden)");
        // A null password with 0 permissions clears the protection.
        config.setOwnerPassword(null, 0);
    }

    /**
     * The evaluator of the proposition's evaluation type (label equality by default).
     */
    public static Evaluator retrievePropositionEvaluator(Qcm.Proposition proposition) {
        // A null or unregistered evaluation type falls back to "equals".
        Evaluator evaluator = proposition.getEvalType() != null ? EVALUATORS.get(proposition.getEvalType()) : null;
        return evaluator != null ? evaluator : EVALUATORS.get("equals");
    }

    public static QcmTypeHandler retrieveTypeHandler(Qcm qcm, QcmTypeHandler fallback) {
        QcmTypeHandler handler = qcm.getType() != null ? TYPE_HANDLERS.get(qcm.getType()) : null;
        return handler != null ? handler : fallback;
    }

    /**
     * The policy a definition describes; without a known definition, the default marks policy's.
     */
    public static RatingPolicy retrieveRatingPolicy(RatingPolicyDefinition definition) {
        RatingPolicy.Factory factory = definition != null ? RATING_POLICY_FACTORIES.get(definition.getType()) : null;
        if (factory == null) {
            // The default marks definition is converted into a rating policy definition, and its
            // type is looked up again among the registered factories.
            definition = RatingPolicyCompat.convertToRatingPolicyDefinition(MarksPolicyDefinition.DEFAULT);
            factory = RATING_POLICY_FACTORIES.get(definition.getType());
        }
        return factory.createPolicy(definition);
    }

    /**
     * The app's context, for content:// and assets:// packages.
     */
    static Context appContext() {
        // The context comes from QcmMaker's instance.
        return QcmMaker.getInstance();
    }

    /**
     * Zip packages behind content:// (read and written through the content resolver) and
     * assets:// (read only) uris.
     */
    static class AndroidStreamIoInterface extends ZipURLIoInterface {

        /**
         * Matches the scheme prefix, so a uri with or without a fragment is recognized.
         */
        static boolean isAsset(String uri) {
            return uri.startsWith("assets:");
        }

        /**
         * The fragment is dropped and leading slashes stripped, e.g. a scheme-specific part
         * "///quizzes/a.qcm" becomes "quizzes/a.qcm", the relative path the asset manager opens.
         */
        static String assetPath(String uri) {
            String path = QFileUtils.createURI(uri.split("#")[0]).getSchemeSpecificPart();
            return path.replaceFirst("^/+", "");
        }

        /**
         * Always opens the whole package, ignoring any fragment; assets come from the asset
         * manager, other uris from the content resolver, whose null result becomes
         * FileNotFoundException.
         */
        InputStream openPackageStream(String uri) throws IOException {
            String main = uri.split("#")[0];
            if (isAsset(main))
                return appContext().getAssets().open(assetPath(main));
            InputStream in = appContext().getContentResolver().openInputStream(Uri.parse(main));
            if (in == null)
                throw new FileNotFoundException(main);
            return in;
        }

        @Override
        public boolean exists(String uri) {
            // Existence is tested by opening and closing a stream; any exception, including the
            // IllegalStateException openInputStream throws, gives false.
            try (InputStream in = openInputStream(QFileUtils.createURI(uri))) {
                return in != null;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean isOperationSupported(String uriString, Operation operation) {
            return (getSupportedOperationFlags(uriString) & operation.flag) != 0;
        }

        @Override
        public int getSupportedOperationFlags(String uriString) {
            // Assets allow only reading; any other uri allows reading, writing and deleting.
            return isAsset(uriString) ? Operation.READ.flag : Operation.READ.flag | Operation.WRITE.flag | Operation.DELETE.flag;
        }

        @Override
        public boolean isEditable(String uri) {
            return !isAsset(uri);
        }

        @Override
        public long getLastModifiedAt(URI uri) {
            // An asset has no date; a document tells its own (0 when its provider does not).
            String main = uri.toString().split("#")[0];
            return isAsset(main) ? 0 : DocumentFile.fromSingleUri(appContext(), Uri.parse(main)).lastModified();
        }

        @Override
        public long getContentLength(URI uri) throws IOException {
            // Counts bytes by reading the stream to its end; with a fragment the ZipInputStream
            // stops at the end of that entry, so only the entry's bytes are counted.
            try (InputStream in = openInputStream(uri)) {
                long length = 0;
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    length += count;
                return length;
            }
        }

        /**
         * Without fragment, the package's stream; with one, a stream placed at that entry (at its
         * end when the package has no such entry).
         */
        @Override
        public InputStream openInputStream(URI uri) {
            // Scans the zip entries in order and returns the zip stream positioned at the first
            // entry named like the fragment; without a match the stream is closed, and any
            // IOException is rethrown as IllegalStateException.
            try {
                InputStream in = openPackageStream(uri.toString());
                if (uri.getFragment() == null)
                    return in;
                ZipInputStream zip = new ZipInputStream(in);
                ZipEntry entry;
                while ((entry = zip.getNextEntry()) != null) {
                    if (entry.getName().equals(uri.getFragment()))
                        return zip;
                }
                zip.close();
                throw new FileNotFoundException(uri.toString());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public boolean delete(String uri) {
            if (isAsset(uri))
                return false;
            try {
                // The resolver returns the number of rows removed, so only a positive count means
                // deleted; any exception gives false.
                return appContext().getContentResolver().delete(Uri.parse(uri), null, null) > 0;
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        public boolean moveTo(String src, String dest) {
            // The package is written at dest (a content or file uri), then deleted from src.
            if (isAsset(src))
                return false;
            // Mode "wt" truncates the destination before the whole package is copied; the move's
            // result is then the result of deleting src.
            try (OutputStream out = appContext().getContentResolver().openOutputStream(Uri.parse(dest.split("#")[0]), "wt")) {
                if (out == null)
                    return false;
                DataUriDecoder.copy(openPackageStream(src), out);
            } catch (Exception e) {
                return false;
            }
            return delete(src);
        }

        @Override
        public IOHandler.QWriter getWriter(QPackage qPackage) {
            // onBeginTransaction must run first, since it opens the single zip stream over the
            // truncated document; each entry then gets a new zip entry named after its uri
            // fragment on that same stream.
            return new IOHandler.QWriter(qPackage) {
                ZipOutputStream zipOutputStream;

                @Override
                protected void onBeginTransaction(QPackage qPackage, URI path) throws IOException {
                    if (isAsset(path.toString()))
                        throw new IOException("Assets are read only: " + path);
                    OutputStream out = appContext().getContentResolver().openOutputStream(Uri.parse(path.toString()), "wt");
                    if (out == null)
                        throw new FileNotFoundException(path.toString());
                    zipOutputStream = new ZipOutputStream(out);
                }

                @Override
                protected OutputStream openOutputStream(URI uri) throws IOException {
                    zipOutputStream.putNextEntry(new ZipEntry(uri.getFragment()));
                    return zipOutputStream;
                }

                @Override
                protected void onEntryWritten(IOHandler.QEntry qEntry, boolean isMain, OutputStream outputStream) throws IOException {
                    // Entry and completion hooks are forwarded to the enclosing interface's own
                    // handlers.
                    AndroidStreamIoInterface.this.onEntryWritten(qEntry, isMain, outputStream);
                }

                @Override
                protected void onTransactionEnded(QPackage qPackage, URI path, boolean success) {
                    AndroidStreamIoInterface.this.onWriteCompleted(qPackage, path, success);
                }
            };
        }
    }
}
