/*
 * A View that reports touches to a listener: onTouchEvent stamps each event with the current UTC
 * time and the touch coordinates, then calls the listener method matching a down, move or up
 * action. With or without a listener, the event still goes on to View's default handling.
 */
package com.welnorio.trustsdk;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TouchEventView extends View {
    public interface TouchEventListener {
        void onFingerDown(Event event);

        void onFingerUp(Event event);

        void onFingerMove(Event event);
    }

    private TouchEventListener listener;

    public class Event {
        public final String timestamp;
        public final double x;
        public final double y;

        public Event(final String timestamp, final double x, final double y) {
            this.timestamp = timestamp;
            this.x = x;
            this.y = y;
        }
    }

    public TouchEventView(Context context) {
        super(context);
        // Clickable makes View.onTouchEvent return true for the down action, so the move and up
        // events that follow keep arriving.
        setClickable(true);
    }

    public void setTouchEventListener(final TouchEventListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        if (listener == null) {
            return super.onTouchEvent(motionEvent);
        }

        final Date now = new Date();
        // Formats with milliseconds and, as the zone is UTC, a Z offset.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        final String nowStr = sdf.format(now);
        final Event event = new Event(nowStr, motionEvent.getX(), motionEvent.getY());

        // Other actions, such as cancel or a second finger going down, reach no callback.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                listener.onFingerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onFingerMove(event);
                break;
            case MotionEvent.ACTION_UP:
                listener.onFingerUp(event);
                break;
        }

        return super.onTouchEvent(motionEvent);
    }
}
