/*
 * Turns QXT quiz text into a list of Qcm objects, one for each block of text between blank lines.
 * The static parse overloads read a string, stream or file, normalize line endings and indentation
 * with trimContent, then pass each block to parseQcmBlock. A block may be wrapped in $html{...} or
 * $md{...}, may open with an @type header carrying bracketed key=value settings, and then holds a
 * question followed by marker lines for propositions, comments and a truth list. The body is
 * parsed before the settings, so indexed settings act on the propositions and comments the body
 * built.
 */
package com.quasatro.core.utils;

import com.quasatro.core.entities.Qcm;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.DataUriDecoder;
import utils.StringUtils;

public class QxtParser {
    private static final Pattern HEADER_PATTERN = Pattern.compile("^@(?<type>[a-zA-Z0-9_]+)\\[(?<meta>.*?)]\\n", Pattern.DOTALL);
    private static final Pattern SIMPLE_TYPE_PATTERN = Pattern.compile("^@(?<type>[a-zA-Z0-9_]+)(\\n|$)");
    private static final Pattern INLINE_HEADER_PATTERN = Pattern.compile("^@(?<type>[a-zA-Z0-9_]+)\\[(.*?)\\]");
    /**
     * Stored under the "input_by" extra of each parsed Qcm and of its question.
     */
    public static final String EXTRA_VALUE_QCM_INPUT_BY_QXT = "qxt-parser";

    /**
     * Instances are created only by the static parse methods, one per call; every field is static
     * and final, so an instance carries no state from one block to the next.
     */
    private QxtParser() {}

    /**
     * Reads the first bracketed run of digits anywhere in the key, so "proposals[2].image" gives
     * 2; a key with no such bracket, such as "proposals[x].image", falls back to index 0.
     */
    private int extractIndex(String key) {
        Matcher matcher = Pattern.compile("\\[(\\d+)]").matcher(key);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : 0;
    }

    /**
     * Returns the text of the first bracket pair, so "extras[color]" gives "color"; with no
     * "[...]" it returns null and callers skip the setting.
     */
    private String extractKeyInsideBrackets(String key) {
        Matcher matcher = Pattern.compile("\\[(.*?)]").matcher(key);
        return matcher.find() ? matcher.group(1) : null;
    }

    private void applyAdvancedMeta(Qcm qcm, String metaSection) {
        // Settings may be separated by newlines or semicolons; an empty entry produced by a
        // leading separator is skipped by the blank check.
        String[] lines = metaSection.split("[\n;]+");
        for (String line : lines) {
            if (StringUtils.isBlank(line)) continue;
            line = line.trim();
            if (!line.contains("=")) continue;

            // Limit 2 splits at the first "=" only, so "question.image=a=b" keeps "a=b" as the
            // value.
            String[] parts = line.split("=", 2);
            String key = parts[0].trim();
            String value = parts[1].trim();

            applyMeta(qcm, key, value);
        }
    }

    /**
     * The first six keys are compared ignoring case, while the remaining keys and prefixes are
     * case-sensitive; a key matching no branch is dropped without error.
     */
    private void applyMeta(Qcm qcm, String key, String value) {
        if (key.equalsIgnoreCase("proposal_randomization.type")) {
            qcm.setPropositionRandomizationType(value);
        } else if (key.equalsIgnoreCase("proposal_randomization.max_true")) {
            // A value that is not a valid int becomes 0 through parseInt.
            qcm.setMaxTruePropositionPerExercise(parseInt(value, 0));
        } else if (key.equalsIgnoreCase("proposal_randomization.max_shown")) {
            qcm.setMaxPropositionPerExercise(parseInt(value, 0));
        } else if (key.equalsIgnoreCase("input_help")) {
            qcm.putExtra("quasatro_allow_smart_input", parsePrimitive(value));
        } else if (key.equalsIgnoreCase("scoring.success")) {
            qcm.putExtra("quasatro_scoring_success", parsePrimitive(value));
        } else if (key.equalsIgnoreCase("scoring.failure")) {
            qcm.putExtra("quasatro_scoring_failure", parsePrimitive(value));
        } else if (key.startsWith("extras[")) {
            String k = extractKeyInsideBrackets(key);
            if (k != null) {
                qcm.putExtra(k, parsePrimitive(value));
            }
        } else if (key.startsWith("question.extra[")) {
            String k = extractKeyInsideBrackets(key);
            if (k != null) {
                qcm.getQuestion().putExtra(k, parsePrimitive(value));
            }
        } else if (key.equals("question.image")) {
            qcm.getQuestion().setImageUri(value);
        } else if (key.equals("question.sound")) {
            qcm.getQuestion().setSoundUri(value);
        } else if (key.equals("question.text_engine")) {
            qcm.getQuestion().putExtra("quasatro_text_engine", value);
        } else if (key.startsWith("proposals[")) {
            applyToIndexedProposition(qcm, key, value);
        } else if (key.startsWith("comments[")) {
            applyToIndexedComment(qcm, key, value);
        }

    }

    private void applyToIndexedComment(Qcm qcm, String key, String value) {
        int idx = extractIndex(key);
        Qcm.QcmEntity c = qcm.optComment(idx);
        if (key.endsWith(".uri_map.image") || key.endsWith(".image")) {
            c.setImageUri(value);
        } else if (key.endsWith(".uri_map.sound") || key.endsWith(".sound")) {
            c.setSoundUri(value);
        }
        // Checked independently of the image and sound branches above, which a key ending in
        // .text_engine does not match.
        if (key.endsWith(".text_engine")) {
            c.putExtra("quasatro_text_engine", value);
        }
    }

    private void applyToIndexedProposition(Qcm qcm, String key, String value) {
        int idx = extractIndex(key);
        Qcm.Proposition proposition = qcm.optProposition(idx);
        if (key.contains(".extra[")) {
            // The search starts at ".extra[" so the index bracket is skipped:
            // "proposals[1].extra[weight]=2" puts Integer 2 under "weight" on proposition 1.
            String k = extractKeyInsideBrackets(key.substring(key.indexOf(".extra[")));
            if (k != null) {
                proposition.putExtra(k, parsePrimitive(value));
            }
        } else if (key.endsWith(".eval_type")) {
            proposition.setEvalType(value);
        } else if (key.endsWith(".image")) {
            proposition.setImageUri(value);
        } else if (key.endsWith(".sound")) {
            proposition.setSoundUri(value);
        } else if (key.endsWith(".case_sensitive")) {
            // Boolean.parseBoolean gives true only for "true", ignoring case; any other text gives
            // false.
            proposition.setCaseSensitive(Boolean.parseBoolean(value));
        } else if (key.endsWith(".scoring.success")) {
            proposition.putExtra("quasatro_scoring_success", parsePrimitive(value));
        }
        // Second chain, evaluated whether or not a branch of the chain above matched.
        if (key.endsWith(".text_engine")) {
            proposition.putExtra("quasatro_text_engine", value);
        } else if (key.endsWith(".scoring.failure")) {
            proposition.putExtra("quasatro_scoring_failure", parsePrimitive(value));
        } else if (key.endsWith(".clue") || key.endsWith(".hint")) {
            proposition.putExtra("quasatro_clue_text", value);
        }
    }

    private void applyPropositionTruth(Qcm qcm, String truthSection) {
        // Only the first six propositions can be marked; index i is set true if the lowercased
        // section contains its letter or digit anywhere, so ": a, 3" marks indices 0 and 2. Truth
        // already set by a "*" marker is never cleared.
        List<String> letters = Arrays.asList("a", "b", "c", "d", "e", "f");
        List<String> numbers = Arrays.asList("1", "2", "3", "4", "5", "6");

        for (int i = 0; i < qcm.getPropositions().size() && i < letters.size(); i++) {
            if (truthSection.toLowerCase().contains(letters.get(i)) ||
                    truthSection.toLowerCase().contains(numbers.get(i))) {
                qcm.getProposition(i).setTruth(true);
            }
        }
    }

    private void parseBody(String body, Qcm qcm, String textEngine) {
        // Doubles every "*", "-" and ">" marker and the first ":" marker. The split below consumes
        // one marker character, and the remaining copy lets the checks further down tell the line
        // kinds apart.
        body = body.replaceAll("\n(\\*)", "\n**")
                .replaceAll("\n(-)", "\n--")
                .replaceAll("\n(>)", "\n>>")
                .replaceFirst("\n(:)", "\n::")
        ;

        // The split consumes the newline and one marker copy, so "Q?\n*Yes\n-No" becomes
        // "Q?\n**Yes\n--No" and then ["Q?", "*Yes", "-No"]. Lines without a leading marker are not
        // split off, so question and proposition text can run over several lines.
        String[] lines = body.split("\n(\\*|-|>|:)");
        if (lines.length == 0) return;

        Qcm.Question q = qcm.getQuestion();
        String questionText = lines[0].trim();
        q.setLabel(questionText);

        // The engine from a $html or $md wrapper is applied alike to the question, comments and
        // propositions.
        if (textEngine != null) {
            q.putExtra("quasatro_text_engine", textEngine);
        }

        List<Qcm.Proposition> propositions = new ArrayList<>();

        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];

            if (line.startsWith(">")) {
                String commentText = line.substring(1).trim();
                Qcm.Comment c = new Qcm.Comment(commentText);
                if (textEngine != null) {
                    c.putExtra("quasatro_text_engine", textEngine);
                }
                qcm.addComment(c);
                continue;
            }

            if (line.startsWith(":")) {
                String truthSection = line.substring(1).trim();
                // Propositions read so far are set on the Qcm first because applyPropositionTruth
                // reads them through qcm; propositions after this line are still collected and set
                // again at the end.
                qcm.setPropositions(propositions);
                applyPropositionTruth(qcm, truthSection);
                continue;
            }

            // "*" means true and "-" false; the first character is dropped from the text either
            // way.
            boolean isTrue = line.startsWith("*");
            boolean isFalse = line.startsWith("-");
            String propText = line.substring(1).trim();
            Qcm.Proposition prop = new Qcm.Proposition(propText, isTrue);
            // A part with neither marker is marked true for the types open, fill_in_each_blank and
            // enumerate_each.
            if (!isTrue && !isFalse && (qcm.isType("open") || qcm.isType("fill_in_each_blank") || qcm.isType("enumerate_each"))) {
                prop.setTruth(true);
            }

            if (textEngine != null) {
                prop.putExtra("quasatro_text_engine", textEngine);
            }

            propositions.add(prop);
        }

        qcm.setPropositions(propositions);
    }

    /**
     * Any exception, such as for "12x" or an int past its range, yields the default.
     */
    private int parseInt(String value, int default_value) {
        try {
            return Integer.parseInt(value);
        } catch (Exception e) {
            return default_value;
        }
    }

    /**
     * "true" or "FALSE" give a Boolean, text with a dot tries float ("2.5" gives 2.5f), other text
     * tries int ("7" gives 7); anything unparsable, such as "1.2.3", stays a String.
     */
    private Object parsePrimitive(String value) {
        if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(value);
        }
        try {
            if (value.contains(".")) return Float.parseFloat(value);
            return Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        return value;
    }

    private Qcm parseQcmBlock(String block) {
        Qcm qcm = new Qcm();
        qcm.putExtra("input_by", QxtParser.EXTRA_VALUE_QCM_INPUT_BY_QXT);
        Qcm.Question qcmQuestion = new Qcm.Question();
        qcmQuestion.putExtra("input_by", QxtParser.EXTRA_VALUE_QCM_INPUT_BY_QXT);
        qcm.setQuestion(qcmQuestion);
        String textEngine = null;
        // The wrapper counts only when it encloses the whole trimmed block: "$md{@qcm\nQ?\n*A}"
        // sets engine "md" and keeps "@qcm\nQ?\n*A"; 6 and 4 are the lengths of "$html{" and
        // "$md{".
        if (block.startsWith("$html{") && block.endsWith("}")) {
            textEngine = "html";
            block = block.substring(6, block.length() - 1).trim();
        } else if (block.startsWith("$md{") && block.endsWith("}")) {
            textEngine = "md";
            block = block.substring(4, block.length() - 1).trim();
        }

        String metaSection = null;

        // Headers are tried from most to least specific; if none matches, setType is not called
        // and the whole block is body.
        Matcher matcher = HEADER_PATTERN.matcher(block);
        if (matcher.find()) {
            qcm.setType(matcher.group("type"));
            metaSection = matcher.group("meta");
            block = block.substring(matcher.end()).trim();
        } else {
            Matcher inlineMatcher = INLINE_HEADER_PATTERN.matcher(block);
            if (inlineMatcher.find()) {
                qcm.setType(inlineMatcher.group("type"));
                metaSection = inlineMatcher.group(2);
                block = block.substring(inlineMatcher.end()).trim();
            } else {
                Matcher simpleMatcher = SIMPLE_TYPE_PATTERN.matcher(block);
                if (simpleMatcher.find()) {
                    qcm.setType(simpleMatcher.group("type"));
                    block = block.substring(simpleMatcher.end()).trim();
                }
            }
        }
        // Body first, settings second, so keys such as proposals[1].image or question.text_engine
        // act on, and can replace, what the body produced.
        parseBody(block, qcm, textEngine);
        if (metaSection != null) {
            applyAdvancedMeta(qcm, metaSection);
        }
        return qcm;
    }

    private List<Qcm> parseQcmList(String qcmText, ParsingInterceptor interceptor) {
        // Blocks split on one or more blank lines, so a blank line inside a question starts a new
        // Qcm; blank blocks are skipped.
        String[] blocks = trimContent(qcmText).split("\n{2,}");
        List<Qcm> qcmList = new ArrayList<>();
        for (String block : blocks) {
            if (block == null || block.trim().isEmpty()) continue;
            Qcm qcm = parseQcmBlock(block.trim());
            // The interceptor receives the block before trimming together with the finished Qcm,
            // before it is added to the list.
            if (interceptor != null) interceptor.onQcmParsed(block, qcm);
            qcmList.add(qcm);
        }
        return qcmList;
    }

    public static List<Qcm> parse(String qxtText) {
        return parse(qxtText, null);
    }

    public static List<Qcm> parse(String qxtText, ParsingInterceptor parsingInterceptor) {
        return new QxtParser().parseQcmList(qxtText, parsingInterceptor);
    }

    public static List<Qcm> parse(InputStream stream) throws IOException {
        return parse(stream, null, null);
    }

    public static List<Qcm> parse(InputStream stream, String encoding) throws IOException {
        return parse(stream, encoding, null);
    }

    public static List<Qcm> parse(InputStream stream, String encoding, ParsingInterceptor parsingInterceptor) throws IOException {
        String text;
        if (encoding != null)
            text = DataUriDecoder.readString(stream, encoding);
        else
            text = DataUriDecoder.readString(stream);
        return parse(text, parsingInterceptor);
    }

    private static String trimContent(String qxtText) {
        // CRLF becomes LF, spaces and tabs at the start of each line after the first are removed,
        // and three or more newlines shrink to two; whitespace-only lines thus become block
        // separators, and indented markers such as "  *A" still count.
        return qxtText.replaceAll("\r\n", "\n").replaceAll("\n[\t ]+", "\n").replaceAll("\n{3,}", "\n\n");
    }

    public static String trimContent(File file) throws IOException {
        return trimContent(file, null);
    }

    public static String trimContent(File file, String encoding) throws IOException {
        return trimContent(new FileInputStream(file), encoding);
    }

    public static List<Qcm> parse(File qxtFile) throws IOException {
        return parse(new FileInputStream(qxtFile), null, null);
    }

    public static List<Qcm> parse(File qxtFile, ParsingInterceptor parsingInterceptor) throws IOException {
        return parse(new FileInputStream(qxtFile), null, parsingInterceptor);
    }

    public static String trimContent(InputStream stream, String encoding) throws IOException {
        if (encoding != null) {
            return trimContent(DataUriDecoder.readString(stream, encoding));
        } else {
            return trimContent(DataUriDecoder.readString(stream));
        }
    }

    /**
     * Called once for each non-blank block, in document order.
     */
    public interface ParsingInterceptor {
        void onQcmParsed(String qcmBlock, Qcm qcm);
    }
}
