/*
 * Single accessor that hands out a QPackage instance.
 */
package exercise.api;

import com.quasatro.core.io.QPackage;

public interface PackageProvider {

    QPackage getPackage();
}
