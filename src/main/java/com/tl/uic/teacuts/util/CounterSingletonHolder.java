/*
 * Hands out a shared AspectjCounter held only through a WeakReference. Once the counter has been
 * garbage-collected, the next synchronized getInstance call builds a new instance.
 */
package com.tl.uic.teacuts.util;

import java.lang.ref.WeakReference;

public enum CounterSingletonHolder {
    /**
     * The empty constant list leaves the enum with no instances; it serves only as a holder for
     * the static state and method.
     */
    ;
    //Reference object for Aspectj Counter
    private static WeakReference<AspectjCounter> ref = null;

    /**Public point of access to AspectjCounter*/
    public static synchronized AspectjCounter getInstance()
    {
        AspectjCounter instance=null;
        if (ref!=null)
            instance=ref.get();
        if (instance==null)
        {
            instance=new AspectjCounter();
            ref=new WeakReference <AspectjCounter>(
                    instance);
        }
        return instance;
    }
}
