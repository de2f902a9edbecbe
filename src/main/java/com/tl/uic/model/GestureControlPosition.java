/*
 * Size and relative coordinates of a gesture's control. getJSON writes them as height, width and a
 * single "relXY" text. clean sets every field back to zero.
 */
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import java.io.Serializable;

import org.json.JSONObject;

public class GestureControlPosition extends ModelBase implements Serializable {

    private static final long serialVersionUID = -4856675894369654765L;

    private int height;
    private int width;

    private float relX;

    private float relY;

    public final int getHeight() {
        return height;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final int getWidth() {
        return width;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final float getRelX() {
        return relX;
    }

    public final void setRelX(float relX) {
        this.relX = relX;
    }

    public final float getRelY() {
        return relY;
    }

    public final void setRelY(float relY) {
        this.relY = relY;
    }



    @Override
    public final JSONObject getJSON() {
        JSONObject messageJSON = new JSONObject();

        try {
            messageJSON.put("height", this.getHeight());
            messageJSON.put("width", this.getWidth());
            // The two floats are joined as text with a comma, not as a JSON array; for example,
            // relX 0.25 and relY 0.5 give "0.25,0.5".
            messageJSON.put("relXY", this.getRelX() + "," + this.getRelY());

        } catch (Exception exc) {
            LogInternal.logException(exc, "Error creating json object for GestureControlPosition.");
        }

        return messageJSON;
    }

    @Override
    public final Boolean clean() {
        // Every field returns to its default of zero, and the method returns true.
        this.height = 0;
        this.width = 0;
        this.relX = 0;
        this.relY = 0;

        return true;
    }

}
