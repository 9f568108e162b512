/*
 * Turns an object into an org.json JSONObject, possibly throwing JSONException.
 */
package com.quasatro.core.interfaces;

import org.json.JSONException;
import org.json.JSONObject;

public interface JSONable {
    JSONObject toJson() throws JSONException;
}
