/*
 * Single-method contract that copies a TestHost item according to a CopySheet and returns an
 * Object.
 */
package exercise.api;

import engine.TestHost;

import com.quasatro.core.entities.CopySheet;

public interface CopyHandler {

    Object copy(TestHost item, CopySheet sheet);
}
