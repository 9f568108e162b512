/*
 * Yes-or-no test applied to a single TestHost item.
 */
package exercise.api;

import engine.TestHost;

public interface ItemPredicate {

    boolean test(TestHost item);
}
