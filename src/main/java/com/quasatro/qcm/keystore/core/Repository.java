/*
 * Describes a key registry named in a lock, with its name, uri, access type, message and
 * maintainers, and gives defaults for a missing message or maintainer list.
 */
package com.quasatro.qcm.keystore.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A key registry that hands out the keys of locked packages.
 */
public class Repository {
    String name;
    String uri;
    String accessType;
    String informationMessage;
    List<Maintainer> maintainers = new ArrayList<>();

    Repository() {
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }

    /**
     * How the registry is reached ("qcm_key_store" ...).
     */
    public String getAccessType() {
        return accessType;
    }

    public String getInformationMessage(String fallback) {
        // An empty message counts as missing, so the caller's fallback is shown instead.
        return informationMessage == null || informationMessage.isEmpty() ? fallback : informationMessage;
    }

    public Maintainer getMainMaintainer() {
        // The first maintainer is the main one; a null or empty list gives null.
        return maintainers == null || maintainers.isEmpty() ? null : maintainers.get(0);
    }

    public static class Maintainer {
        String name;
        String email;

        public String getEmail() {
            return email;
        }
    }
}
