/*
 * Gesture message that merges event info, swipe or pinch details and a two-dimensional array of
 * touches into the header JSON. The touches are rendered as nested JSON arrays by joining the JSON
 * text of each touch, then parsing the whole string back into a JSONArray. clean clears the event
 * info and every touch, then drops both references.
 */
package com.tl.uic.model;

import com.tl.uic.util.LogInternal;

import java.io.Serializable;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

public class Gesture extends ClientMessageHeader implements Serializable {

    private static final long serialVersionUID = -4756875634895643758L;
    private EventInfo eventInfo;
    /**
     * Each inner array becomes one nested JSON array, and the order is kept on both levels.
     */
    private Touch[][] touches;
    private String direction;
    private float velocityX;
    private float velocityY;

    public Gesture() {
        this.setMessageType(MessageType.GESTURE);
    }

    public final EventInfo getEventInfo() {
        return eventInfo;
    }

    public final void setEventInfo(EventInfo eventInfo) {
        this.eventInfo = eventInfo;
    }

    public final void setTouches(Touch[][] arrayTouch2) {
        this.touches = arrayTouch2;
    }

    public final Touch[][] getTouches() {
        return this.touches;
    }

    public final String getDirection() {
        return direction;
    }

    public final void setDirection(String direction) {
        this.direction = direction;
    }

    public final float getVelocityX() {
        return velocityX;
    }

    public final void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public final float getVelocityY() {
        return velocityY;
    }

    public final void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    @Override
    public final JSONObject getJSON() {
        JSONObject messageJSON = null;

        try {
            messageJSON = super.getJSON();

            if (getEventInfo() != null) {
                messageJSON.put("event", getEventInfo().getJSON());
                // A swipe adds direction and both velocities, a pinch adds only direction, and any
                // other event adds neither. Putting the literal first means a null tlEvent just
                // fails the test instead of throwing.
                if ("swipe".equals(getEventInfo().getTlEvent())) {
                    messageJSON.put("direction", this.getDirection());
                    messageJSON.put("velocityX", this.getVelocityX());
                    messageJSON.put("velocityY", this.getVelocityY());
                }

                if ("pinch".equals(getEventInfo().getTlEvent())) {
                    messageJSON.put("direction", this.getDirection());
                }
            }

            if (this.getTouches() != null) {
                // Trace: touches {{a,b},{}} produce "[a,b]," then "[]," inside the loop. The
                // trailing comma is dropped and outer brackets are added, giving "[[a,b],[]]". An
                // empty outer array gives "[]".
                StringBuffer bufferStringAll = new StringBuffer();

                if (touches.length != 0) {
                    for (int i = 0; i < touches.length; i++) {
                        StringBuffer singleString = new StringBuffer();

                        if (touches[i].length != 0) {
                            for (int j = 0; j < touches[i].length; j++) {
                                singleString.append((touches[i][j].getJSON()) + ",");
                            }
                            // Removes the comma after the last touch. This only runs when the
                            // inner array has elements, since otherwise there is no comma to
                            // remove.
                            singleString.deleteCharAt(singleString.length() - 1);
                        }

                        bufferStringAll.append("[" + singleString.toString() + "],");
                    }

                    bufferStringAll.deleteCharAt(bufferStringAll.length() - 1);
                }

                bufferStringAll.insert(0, "[");
                bufferStringAll = bufferStringAll.append("]");

                // Parsing depends on each Touch.getJSON() producing valid JSON text. A parse error
                // is logged, and the message keeps the keys added before it.
                messageJSON.put("touches", new JSONArray(bufferStringAll.toString()));
            }

        } catch (Exception exc) {
            LogInternal.logException(exc, "Error creating json object for Gesture.");
        }
        return messageJSON;
    }

    /**
     * hashCode uses only the header and eventInfo, while equals also compares touches. Equal
     * objects still hash alike because these fields are a subset of those equals checks.
     */
    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((eventInfo == null) ? 0 : eventInfo.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        Gesture other = (Gesture) obj;
        if (eventInfo == null) {
            if (other.eventInfo != null)
                return false;
        } else if (!eventInfo.equals(other.eventInfo))
            return false;
        if (touches == null) {
            if (other.touches != null)
                return false;
        } else if (!Arrays.deepEquals(touches, other.touches))
            return false;
        return true;
    }


    @Override
    public final Boolean clean() {
        super.clean();

        if (eventInfo != null) {
            eventInfo.clean();
            eventInfo = null;
        }

        if (touches != null) {
            // Each touch is cleaned before the array reference is dropped.
            for (Touch[] touch2 : touches) {
                for (Touch elem : touch2) {
                    elem.clean();
                }
            }
            touches = null;
        }

        return true;
    }

}
