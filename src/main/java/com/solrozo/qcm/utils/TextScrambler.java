/*
 * Scrambles text reversibly. encodeScrambled Base64-encodes the bytes and puts a run-length marker
 * before each run of 1 to 9 characters; decodeScrambled reads each marker to skip over it, joins
 * the runs and decodes the Base64. Markers are randomly written as a digit or as the alphabet
 * entry at that index, so the same input gives different outputs that all decode the same way.
 * Also holds small string helpers and a bounded random-number helper.
 */
package com.solrozo.qcm.utils;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public abstract class TextScrambler {

    /**
     * Index n holds the letter marker for a run of length n. Encoding writes only indices 1 to 9,
     * and decoding maps a letter back with indexOf.
     */
    static final String[] alphabet = new String[]{"Z,", "A", "B", "C", "D", "E", "F", "G", "H", "I"};

    /**
     * Interleaves the first two strings character by character, appending the rest of the longer
     * one; any further strings are ignored. Example: "ace" and "bd" give "abcde", and "ab" and
     * "xyz" give "axbyz". A null among the first two returns the other one.
     */
    public static String joinInterleaved(String... streams) {

        if (streams == null || streams.length == 0) return null;
        if (streams.length == 1) return streams[0];

        String s1 = streams[0],
                s2 = streams[1];

        if(s1 == null || s2 == null) return s1 == null ? s2 : s1;
        char[] s1Chars = s1.toCharArray(), s2Chars = s2.toCharArray();

        String text = "";

        for (int i = 0; i < s1Chars.length; ) {

            text += s1Chars[i];
            if (i < s2Chars.length)
                text += s2Chars[i];
            ++i;
        }

        if (s2Chars.length > s1Chars.length)
            text += s2.substring(s1Chars.length, s2Chars.length);


        return text;
    }


    /**
     * Draws from nextInt(max) until the value reaches min, so the result lies in [min, max - 1].
     * Example: (1, 10) yields 1 to 9. The loop needs max > 0 and min < max to end.
     */
    public static int randomInRange(int min, int max) {
        Random rand = new Random();
        int inc = 0;
        do {
            inc = rand.nextInt(max);
        } while (inc < min);
        return (inc);
    }

    /**
     * Sorts the characters by their UTF-16 code unit order and joins them again. Example: "cab"
     * becomes "abc".
     */
    public static String sortChars(String str) {

        char[] chars = str.toCharArray();
        List<String> letters = new ArrayList<>();
        for (char c : chars)
            letters.add(c + "");//map chars to strings

        return letters.stream()
                .sorted()//sort stream
                .reduce("",
                        TextScrambler::concatPair);//concatenate stream to a single string
    }

    private static String concatPair(String a, String b) {

        return a + b;
    }

    /**Reverses encodeScrambled: drops the count marker before each run of characters, then decodes the Base64 text**/
    public static String decodeScrambled(String str) {

        // Example: "Bab2cd" is read as marker B (length 2), then "ab", then marker 2, then "cd",
        // which gives the Base64 text "abcd". Positions are counted in the scrambled string, so
        // numSkip always holds the index of the next marker.
        char[] chars = str.toCharArray();
        List<String> alphabetList = Arrays.asList(alphabet);
        String bigDecoded = "";

        int numSkip = 0, iterator = 0;
        for (char ch : chars) {

            if (iterator == numSkip) {
                iterator++;
                String token = chars[numSkip] + "";
                if (token.matches("\\d"))
                    numSkip = iterator + Integer.parseInt(token);
                else
                    numSkip = iterator + alphabetList.indexOf(token);
            } else {
                bigDecoded += ch;
                iterator++;
            }

        }
        byte[] decoded = Base64.decode(bigDecoded, Base64.NO_WRAP);

        return new String(decoded);
    }

    /**Encodes the text in Base64 and puts before each run of characters a marker (a digit or its letter in the alphabet) giving the run's length**/
    public static String encodeScrambled(final String str) {

        // Uses the platform default charset here and in decodeScrambled's new String, so the two
        // round-trip under the same default.
        byte[] bytes = str.getBytes();
        String bigInput = Base64.encodeToString(bytes, Base64.NO_WRAP);
        char[] chars = bigInput.toCharArray();
        Random boolGenerator = new Random();

        int numSkip = 0, iterator = 0;
        String partOutput = "";

        for (char ch : chars) {

            // iterator counts positions in the Base64 text only, so a marker is inserted every
            // next characters. Example: next = 2 then 2 on "abcd" gives "Bab2cd" or "2abBcd".
            if (iterator == numSkip) {
                int next = randomInRange(1, 10);
                numSkip = iterator + next;

                if (boolGenerator.nextBoolean())
                    partOutput += next + "";
                else
                    partOutput += alphabet[next];
            }
            partOutput += ch;
            iterator++;
        }

        return partOutput;

    }
}
