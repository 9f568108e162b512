/*
 * Checks the loose conversions in ResourceUtils and the text shaping in ResourceUtils and
 * StringUtils.
 */
package utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRulesTest {

    @Test
    public void looseValuesBecomeNumbersAndBooleans() {
        assertEquals(2131230890, ResourceUtils.toInt("2131230890"));
        // A double is truncated, 12.7 to 12, and text that is not a number gives 0.
        assertEquals(12, ResourceUtils.toInt(12.7));
        assertEquals(0, ResourceUtils.toInt("content://icon"));
        assertEquals(1, ResourceUtils.toIntOrDefault(null, 1));
        assertEquals(1700000000000L, ResourceUtils.toLong("1700000000000"));
        // Text is compared ignoring case, and the number 1 counts as true.
        assertTrue(ResourceUtils.toBoolean("TRUE"));
        assertTrue(ResourceUtils.toBoolean(1));
        assertFalse(ResourceUtils.toBoolean("no"));
    }

    @Test
    public void textIsShapedForDisplay() {
        // 4990000 / 1000000.0 is 4.99; whole numbers lose the fraction, so 2.0 prints as 2.
        assertEquals("4.99", ResourceUtils.format(4990000 / 1000000.0d));
        assertEquals("2", ResourceUtils.format(2.0));
        // Only the first letter is raised.
        assertEquals("Basic algebra", ResourceUtils.formatTitle("basic algebra"));
        // The result is 8 characters: the first 7, Quiz of, plus the ellipsis.
        assertEquals("Quiz of\u2026", ResourceUtils.truncate("Quiz of the week", 8));
        assertEquals("Done.", ResourceUtils.ensureSuffix("Done.", "."));
        // Both / and : become underscores.
        assertEquals("My_quiz_1", ResourceUtils.toFileName("My/quiz:1"));
        assertEquals("a &lt;b&gt; &amp; c", StringUtils.sanitize("a <b> & c"));
        assertEquals("", StringUtils.sanitize(null));
        // A line break with the spaces after it becomes one space, and isEmpty counts whitespace
        // as content while isBlank does not.
        assertEquals("line one line two", StringUtils.toSingleLine("line one\n  line two"));
        assertTrue(StringUtils.isBlank("  "));
        assertFalse(StringUtils.isEmpty(" "));
    }
}
