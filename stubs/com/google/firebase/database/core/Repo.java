// Stand-in for firebase-database's Repo (not served): the database of this build lives in the
// process, so its server clock is the device clock.
package com.google.firebase.database.core;

public class Repo {
    public long getServerTime() {
        return System.currentTimeMillis();
    }
}
