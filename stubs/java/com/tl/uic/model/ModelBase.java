// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.ModelBase (not served here): the base of every model,
// written from the model classes in src/main/java that extend it.
package com.tl.uic.model;

import org.json.JSONObject;

public abstract class ModelBase {
    /** The model as the JSON the capture SDK would post. */
    public abstract JSONObject getJSON();

    /** Drops the model's content so it can be let go. */
    public abstract Boolean clean();
}
