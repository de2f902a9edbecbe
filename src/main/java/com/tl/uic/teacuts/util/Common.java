package com.tl.uic.teacuts.util;

import android.util.Log;

import java.util.AbstractMap;
import java.util.Calendar;
import java.util.Map;

public class Common {
    /** list of events to track the number of duplicate events **/
    public final static String lifeCycleEvents[] = {
                    "onResume",            ///< 0
                    "onPause",            ///< 1
                    "onDestroy",        ///< 2
    }        ;



    /**
     * pass lifecyle object and event , check if this event is duplicate or not and set the map for the object lifecycle
     * @param lifeCycleObj
     * @param lifeCycleObjectEvents
     * @param eventid
     * @return duplicate event or not
     */
    public static boolean isDuplicateLifecycleEvent(Object lifeCycleObj, Map<Integer, AbstractMap.SimpleEntry<String, Long>[]> lifeCycleObjectEvents, int eventid) {
        int hashCode = lifeCycleObj.hashCode();
        if(!lifeCycleObjectEvents.containsKey(hashCode)){

            AbstractMap.SimpleEntry<String, Long>[] lifeyCycle = new AbstractMap.SimpleEntry[lifeCycleEvents.length];
            lifeCycleObjectEvents.put(hashCode, lifeyCycle);
        }


        if(lifeCycleObjectEvents.get(hashCode).length == 0 || lifeCycleObjectEvents.get(hashCode)[eventid] == null) {
            AbstractMap.SimpleEntry<String, Long> obj = new AbstractMap.SimpleEntry<String, Long>(
                    lifeCycleEvents[eventid], Calendar.getInstance().getTimeInMillis());
            lifeCycleObjectEvents.get(hashCode)[eventid] = obj;
            Log.d("AspectJ isDuplicateLifecycleEvent", lifeCycleObj.getClass().getSimpleName() + " - " + hashCode + " - " + lifeCycleEvents[eventid] + "  is called first time");
            return false;
        }else {
            //condition to see how quickly the events are getting called
            long diff = Calendar.getInstance().getTimeInMillis() - lifeCycleObjectEvents.get(hashCode)[eventid].getValue();
            //if lifecycle object is different, they would be know by checking if the event was called after 300 millis
            if(diff > 300L) {
                lifeCycleObjectEvents.get(hashCode)[eventid].setValue(Calendar.getInstance().getTimeInMillis());
                Log.d("AspectJ isDuplicateLifecycleEvent", lifeCycleObj.getClass().getSimpleName() + " - " + hashCode + " - " + lifeCycleEvents[eventid] + " is called after diff > THRESH_HOLE.");
                return false;
            }else {
                //Called multiple times, events should be ignored
                Log.d("AspectJ isDuplicateLifecycleEvent", lifeCycleObj.getClass().getSimpleName() + " - " + hashCode + " - " + lifeCycleEvents[eventid] + " is called multiple times, skipping.");
                return true;
            }
        }
    }
}
