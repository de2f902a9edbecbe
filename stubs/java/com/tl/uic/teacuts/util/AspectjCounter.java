// Stand-in for the Tealeaf TeaCuts counter com.tl.uic.teacuts.util.AspectjCounter (not served here): counts the
// advice runs by key (BaseAspect.aspectjCounter.increment), in memory.
package com.tl.uic.teacuts.util;

import java.util.concurrent.ConcurrentHashMap;

public class AspectjCounter {
    private final ConcurrentHashMap<String, Integer> counts = new ConcurrentHashMap<>();

    public void increment(String key) {
        counts.merge(String.valueOf(key), 1, Integer::sum);
    }
}
