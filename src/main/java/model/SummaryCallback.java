package model;

import com.quasatro.core.engines.QSystem;

import toolkit.Navigator;

/**
 * Told when the system of a shown package reports an event on a package (read, save, delete ...):
 * the event type is one of QSystem's EVENT_* codes, uri the package's uri.
 */
public interface SummaryCallback {
    void onEvent(QSystem system, int event, String uri, Navigator navigator);
}
