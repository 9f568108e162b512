package app.io2;

import android.content.Context;

import com.quasatro.core.entities.QSummary;
import com.quasatro.core.entities.Qcm;
import com.quasatro.core.io.QPackage;
import com.quasatro.core.io.QcmFile;
import com.quasatro.core.utils.QcmUtils;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import res.StringRes;

/**
 * Checks on what is imported or played.
 */
public final class ImportCallbacks {

    private ImportCallbacks() {}

    /**
     * Trims the label of each proposition, as the editor does to the labels it saves.
     */
    public static void normalize(java.util.List<Qcm.Proposition> propositions) {
        for (Qcm.Proposition proposition : propositions) {
            String label = proposition.getLabel();
            if (label != null) proposition.setLabel(label.trim());
        }
    }

    /**
     * The state an answer was found in; its code says which.
     */
    public interface AnswerState {
        int getCode();
    }

    /**
     * The answer state of one qcm.
     */
    public interface QcmAnswerState extends AnswerState {
        Qcm getQcm();
    }

    /**
     * The qcm can be played: it has a question (a text, an image or a sound) and propositions
     * with a right answer among them; for the typed types, each right proposition holds the text
     * to type. An order needs no right answer: its propositions are the order.
     */
    public static boolean validate(Qcm qcm) {
        if (qcm == null || qcm.getQuestion() == null || qcm.getQuestion().isBlank() || !qcm.hasProposition())
            return false;

        boolean typed = QcmUtils.isRequireTextTyping(qcm);
        boolean hasTruth = false;

        for (Qcm.Proposition proposition : qcm.getPropositions()) {
            if (typed && proposition.getTruth() && (proposition.getLabel() == null || proposition.getLabel().trim().isEmpty()))
                return false;

            hasTruth |= proposition.getTruth();
        }

        return hasTruth || QcmUtils.isOrderedType(qcm);
    }

    /**
     * The editor's check: the same rules as validate(Qcm).
     */
    public static boolean isValidQcm(Qcm qcm) {
        return validate(qcm);
    }

    /**
     * The propositions that cannot be played: blank ones and, for the typed types, right ones
     * without the text to type.
     */
    public static int countErrors(Qcm qcm) {
        int count = 0;
        boolean typed = QcmUtils.isRequireTextTyping(qcm);
        for (Qcm.Proposition proposition : qcm.getPropositions()) {
            if (proposition.isBlank() || typed && proposition.getTruth() && isBlank(proposition.getLabel()))
                count++;
        }
        return count;
    }

    /**
     * Hands the question (false) and each proposition (true) to the normalizer, then checks the
     * qcm as validate(Qcm) does, telling why it fails: code 1 without a question, 889 without a
     * right answer, 2 for a missing or untyped proposition.
     */
    public static void normalizeAll(Qcm qcm, BiConsumer<Qcm.QcmEntity, Boolean> normalizer) throws ValidationException {
        if (qcm.getQuestion() != null)
            normalizer.accept(qcm.getQuestion(), false);
        for (Qcm.Proposition proposition : qcm.getPropositions())
            normalizer.accept(proposition, true);

        if (qcm.getQuestion() == null || qcm.getQuestion().isBlank())
            throw new ValidationException(ValidationException.CODE_NO_QUESTION, qcm);
        if (!validate(qcm)) {
            boolean hasTruth = false;
            for (Qcm.Proposition proposition : qcm.getPropositions())
                hasTruth |= proposition.getTruth();
            throw new ValidationException(qcm.hasProposition() && !hasTruth && !QcmUtils.isOrderedType(qcm)
                    ? ValidationException.CODE_NO_TRUTH : ValidationException.CODE_PROPOSITIONS, qcm);
        }
    }

    /**
     * A qcm that cannot be played yet.
     */
    public static class ValidationException extends Exception implements QcmAnswerState {
        public static final int CODE_NO_QUESTION = 1, CODE_PROPOSITIONS = 2, CODE_NO_TRUTH = 889;

        final int code;
        final Qcm qcm;

        public ValidationException(int code, Qcm qcm) {
            super("Invalid qcm, code " + code);
            this.code = code;
            this.qcm = qcm;
        }

        @Override
        public int getCode() {
            return code;
        }

        @Override
        public Qcm getQcm() {
            return qcm;
        }
    }

    /**
     * Checks a file before it is opened, imported or shared: its summary (see validate(QPackage))
     * and each of its questions (see validate(Qcm)). Throws with every issue found.
     */
    public static void checkup(QcmFile file) throws CheckupException {
        List<CheckupError> issues = summaryIssues(file);
        List<Qcm> qcms = file.getQcmList();
        for (int i = 0; qcms != null && i < qcms.size(); i++) {
            if (!validate(qcms.get(i)))
                issues.add(new OpenableIssue(CheckupError.CODE_INVALID_QCM, i));
        }
        if (!issues.isEmpty())
            throw new CheckupException(issues);
    }

    /**
     * Checks the summary of a package: a title, a knowledge level, a description and a rating
     * policy. Throws with every one missing.
     */
    public static void validate(QPackage qPackage) throws CheckupException {
        List<CheckupError> issues = summaryIssues(qPackage);
        if (!issues.isEmpty())
            throw new CheckupException(issues);
    }

    static List<CheckupError> summaryIssues(QPackage qPackage) {
        List<CheckupError> issues = new ArrayList<>();
        QSummary summary = qPackage.getSummary();
        if (summary == null || isBlank(summary.getTitle()))
            issues.add(new RepairIssue(CheckupError.CODE_MISSING_TITLE, -1));
        if (summary != null && summary.getLevel() == null)
            issues.add(new RepairIssue(CheckupError.CODE_MISSING_LEVEL, -1));
        if (summary != null && isBlank(summary.getDescription()))
            issues.add(new RepairIssue(CheckupError.CODE_MISSING_DESCRIPTION, -1));
        if (summary != null && (summary.getConfig() == null || summary.getConfig().getRatingPolicyDefinition() == null))
            issues.add(new RepairIssue(CheckupError.CODE_MISSING_RATING, -1));
        return issues;
    }

    static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }

    /**
     * One problem found by a checkup: its code and, for a question, the question's index.
     */
    public static class CheckupError {
        public static final int CODE_MISSING_TITLE = 1000, CODE_MISSING_LEVEL = 1001,
                CODE_MISSING_DESCRIPTION = 1004, CODE_MISSING_RATING = 1005, CODE_INVALID_QCM = 2000;

        final int code;
        final int index;

        CheckupError(int code, int index) {
            this.code = code;
            this.index = index;
        }

        public int getCode() {
            return code;
        }

        public String getMessage(Context context) {
            switch (code) {
                case CODE_MISSING_TITLE:
                    return context.getString(StringRes.error_missing_title);
                case CODE_MISSING_LEVEL:
                    return context.getString(StringRes.error_missing_level);
                case CODE_MISSING_DESCRIPTION:
                    return context.getString(StringRes.error_missing_description);
                case CODE_MISSING_RATING:
                    return context.getString(StringRes.error_missing_rating);
                default:
                    return context.getString(StringRes.error_invalid_question, index + 1);
            }
        }
    }

    /**
     * A problem of the quiz's summary: the file is repaired in the project viewer.
     */
    public static class RepairIssue extends CheckupError {
        RepairIssue(int code, int index) {
            super(code, index);
        }
    }

    /**
     * A problem of one question: the file can still be opened and the question fixed in the
     * editor.
     */
    public static class OpenableIssue extends CheckupError {
        OpenableIssue(int code, int index) {
            super(code, index);
        }
    }

    /**
     * Every issue a checkup found.
     */
    public static class CheckupException extends Exception {
        final List<CheckupError> issues;

        public CheckupException(List<CheckupError> issues) {
            super(issues.size() + " checkup issue(s)");
            this.issues = issues;
        }

        public int getIssueCount() {
            return issues.size();
        }

        public CheckupError getIssue(int index) {
            return index < issues.size() ? issues.get(index) : null;
        }

        public List<CheckupError> getErrors() {
            return issues;
        }

        public boolean isEmpty() {
            return issues.isEmpty();
        }

        public boolean containsIssue(Class<? extends CheckupError> type) {
            for (CheckupError issue : issues) {
                if (type.isInstance(issue))
                    return true;
            }
            return false;
        }

        /**
         * The issues' messages, one a line.
         */
        public String getDisplayMessage(Context context) {
            StringBuilder builder = new StringBuilder();
            for (CheckupError issue : issues) {
                if (builder.length() > 0)
                    builder.append('\n');
                builder.append(issue.getMessage(context));
            }
            return builder.toString();
        }
    }

    /**
     * Told of each entity (question, proposition, comment) of an imported qcm.
     */
    public interface EntityListener {
        void onEntityImported(Qcm.QcmEntity entity, boolean create);
    }

    /**
     * Where the items shown for review come from: how many they are, and a line per item.
     */
    public interface ImportSource {
        int count();

        String describe(FragmentActivity activity);
    }

    /**
     * The imported qcms that fail validate, with their place (from 1) in what was read.
     */
    public static class ErrorReport extends Exception implements ImportSource {
        final List<Integer> positions = new ArrayList<>();
        final List<Qcm> items = new ArrayList<>();

        public ErrorReport() {
            super("Some imported items are not valid");
        }

        /**
         * Adds the qcms that validate refuses and tells whether any was added.
         */
        public boolean check(List<Qcm> qcms) {
            int before = items.size();
            for (int i = 0; i < qcms.size(); i++) {
                if (!validate(qcms.get(i))) {
                    positions.add(i + 1);
                    items.add(qcms.get(i));
                }
            }
            return items.size() > before;
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        @Override
        public int count() {
            return items.size();
        }

        @Override
        public String describe(FragmentActivity activity) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < items.size(); i++) {
                String question = items.get(i).getQuestion() == null ? null : items.get(i).getQuestion().getLabel();
                if (text.length() > 0)
                    text.append('\n');
                text.append('#').append(positions.get(i)).append(": ").append(question == null || question.trim().isEmpty() ? "-" : question.trim());
            }
            return text.toString();
        }
    }

    /**
     * An import whose source holds no list of questions at all.
     */
    public static class NoQcmException extends Exception {
        final QPackage source;

        public NoQcmException(QPackage source) {
            super("No question list in " + (source != null ? source.getUriString() : "the imported source"));
            this.source = source;
        }

        public QPackage getSource() {
            return source;
        }
    }

    /**
     * A package that could not be handled (kept or discarded) during an import or share.
     */
    public static class ImportException extends Exception {
        public ImportException(String message) {
            super(message);
        }
    }

    /**
     * An import whose source has a list of questions, but an empty one.
     */
    public static class EmptyQcmException extends Exception {
        final QPackage source;

        public EmptyQcmException(QPackage source) {
            super("No question to import from " + (source != null ? source.getUriString() : "the imported source"));
            this.source = source;
        }

        public QPackage getSource() {
            return source;
        }
    }

    /**
     * Removes a package that failed; throws when it is still there afterwards.
     */
    public static void discard(com.quasatro.core.io.QPackage qPackage) throws ImportException {
        if (qPackage != null && !qPackage.delete()) {
            throw new ImportException("Could not discard " + qPackage.getUriString());
        }
    }

    /**
     * Reads the file again from its place on a worker thread, then, on the main thread, hands the
     * package read to the callback (or the error), and then tells it the load is finished.
     */
    public static void importWithCallback(final com.quasatro.core.io.QcmFile file, final promises.CompletionCallback callback) {
        final android.os.Handler main = new android.os.Handler(android.os.Looper.getMainLooper());
        new Thread(() -> {
            try {
                final com.quasatro.core.io.QcmFile loaded = com.quasatro.core.engines.Quasatro.read(file.getUriString());
                main.post(() -> {
                    callback.onSuccess(loaded);
                    callback.onFinished(false);
                });
            } catch (final Exception e) {
                main.post(() -> {
                    callback.onError(e);
                    callback.onFinished(false);
                });
            }
        }).start();
    }

    /**
     * The build-tools certificates of the package this interpreter cannot vouch for, against its
     * own build tools (Quasatro.BUILD_TOOLS_VERSION): 0 when the package was built with them; 1
     * when it was built with older ones (the package's certificate is outdated: building it again
     * with the current build tools fixes it); 2 when it was built with newer ones, or has no
     * summary or config to tell (the package's certificate is unknown here and this interpreter is
     * obsolete for it: only an update of the app reads it).
     */
    public static int countInvalidCertificates(QPackage qPackage) {
        QSummary summary = qPackage != null ? qPackage.getSummary() : null;
        if (summary == null || summary.getConfig() == null)
            return 2;
        float version = summary.getConfig().getBuildToolsVersion();
        float current = com.quasatro.core.engines.Quasatro.BUILD_TOOLS_VERSION;
        if (version > current)
            return 2;
        return version < current ? 1 : 0;
    }

    /**
     * When the app's build tools (Quasatro.BUILD_TOOLS_VERSION) expire, as the remote
     * configuration gives it; never (Long.MAX_VALUE) while it gives none.
     */
    public static long getBuildToolsExpiryTime() {
        return com.solrozo.qcm.engines.QcmMaker.getRemoteConfiguration()
                .getBuildToolVersionExpirationTime(com.quasatro.core.engines.Quasatro.BUILD_TOOLS_VERSION, Long.MAX_VALUE);
    }
}
