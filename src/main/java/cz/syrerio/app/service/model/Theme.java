/*
 * Turns the three colour strings of a JSON object into packed ARGB ints; being Serializable, a
 * theme can travel in a fragment's arguments.
 */
package cz.syrerio.app.service.model;

import android.graphics.Color;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The colours of an app, as its app data gives them.
 */
public class Theme implements Serializable {

    public final int primaryColor;
    public final int textColor;
    public final int backgroundColor;

    public Theme(JSONObject json) throws JSONException {
        // A missing key throws JSONException, while a string that parseColor can't read throws
        // IllegalArgumentException.
        primaryColor = Color.parseColor(json.getString("primaryColor"));
        textColor = Color.parseColor(json.getString("textColor"));
        backgroundColor = Color.parseColor(json.getString("backgroundColor"));
    }
}
