/*
 * Single check telling whether a given name string is acceptable.
 */
package exercise.api;

public interface NameValidator {

    boolean isValidName(String name);
}
