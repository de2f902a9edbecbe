/*
 * Records a view and a control, both held only through weak references so that they can still be
 * garbage-collected, together with the rectangle covered by a position. A later touch point can
 * then be tested against that rectangle with testViewXY. The constructor turns the position's
 * origin and size into start and end corners.
 */
package com.tl.uic.model;

import android.view.View;

import java.lang.ref.WeakReference;

public class EventView {

    private WeakReference<Control> eventViewControl;
    private WeakReference<View> eventView;
    private float xStart;
    private float yStart;
    private float xEnd;
    private float yEnd;

    public EventView(View rootView, Position position, Control control) {
        this.setEventView(new WeakReference<>(rootView));

        // With a null position all four bounds stay 0, so testViewXY then matches only the point
        // (0,0).
        if(position != null) {
            this.setXStart(position.getX());
            this.setYStart(position.getY());
            // The end corner is start plus size; for example, x 10 with width 50 gives xEnd 60.
            this.setXEnd(getXStart() + (float) position.getWidth());
            this.setYEnd(getYStart() + (float) position.getHeight());
        }

        this.setEventViewControl(new WeakReference<>(control));

    }

    public final WeakReference<View> getEventView() {
        return eventView;
    }

    public final void setEventView(WeakReference<View> eventView) {
        this.eventView = eventView;
    }

    public final WeakReference<Control> getEventViewControl() {
        return eventViewControl;
    }

    public final void setEventViewControl(WeakReference<Control> control) {
        this.eventViewControl = control;
    }

    public final float getXStart() {
        return xStart;
    }

    public final void setXStart(float xStart) {
        this.xStart = xStart;
    }

    public final float getYStart() {
        return yStart;
    }

    public final void setYStart(float yStart) {
        this.yStart = yStart;
    }

    public final float getXEnd() {
        return xEnd;
    }

    public final void setXEnd(float xEnd) {
        this.xEnd = xEnd;
    }

    public final float getYEnd() {
        return yEnd;
    }

    public final void setYEnd(float yEnd) {
        this.yEnd = yEnd;
    }

    /**
     * All four edges are inclusive, so a point on the border counts as inside. With xStart 10 and
     * xEnd 60, x 60 passes but x 60.5 fails.
     */
    public final Boolean testViewXY(float x, float y) {
        return (x >= this.getXStart() && x <= this.getXEnd() && y >= this.getYStart() && y <= this.getYEnd());
    }

}
