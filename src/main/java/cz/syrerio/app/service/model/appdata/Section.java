package cz.syrerio.app.service.model.appdata;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One screen of an app: its name, its type (the key of its fragment class) and the code of its
 * content.
 */
public class Section implements Serializable {

    public final String name;
    public final String type;
    public final String code;

    public Section(JSONObject json) throws JSONException {
        name = json.getString("name");
        type = json.getString("type");
        // code is null when the key is absent, while name and type must be present or the
        // constructor throws.
        code = json.optString("code", null);
    }
}
