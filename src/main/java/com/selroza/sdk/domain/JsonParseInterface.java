/*
 * Contract for objects that build a request JSON from a context, give a short name, and read a
 * response JSON back.
 */
package com.selroza.sdk.domain;

import android.content.Context;

import org.json.JSONObject;

public interface JsonParseInterface {
    JSONObject buildJson(Context context);

    String getShotName();

    void parseJson(JSONObject json);
}
