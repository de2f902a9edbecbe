// Stand-in for the Tealeaf capture SDK's com.tl.uic.model.Position (not served here): a view's place and size in
// pixels, as EventView and Image read it.
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import org.json.JSONObject;

public class Position extends ModelBase {
    private int x;
    private int y;
    private int width;
    private int height;

    public Position(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final int getX() { return x; }
    public final int getY() { return y; }
    public final int getWidth() { return width; }
    public final int getHeight() { return height; }

    @Override
    public JSONObject getJSON() {
        JSONObject json = new JSONObject();
        try {
            json.put("x", x).put("y", y).put("width", width).put("height", height);
        } catch (Exception e) {
            LogInternal.logException(e, "Error creating json object for Position.");
        }
        return json;
    }

    @Override
    public Boolean clean() {
        x = y = width = height = 0;
        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Position)) return false;
        Position o = (Position) obj;
        return x == o.x && y == o.y && width == o.width && height == o.height;
    }

    @Override
    public int hashCode() {
        return ((x * 31 + y) * 31 + width) * 31 + height;
    }
}
