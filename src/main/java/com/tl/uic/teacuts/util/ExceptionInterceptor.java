/*
 * Logs exceptions that are thrown out of advice. The after-throwing advice matches executions of
 * advice outside this class. When Tealeaf.isEnabled() is true, it records the throwable and its
 * stack trace through LogInternal under the tag TeaCuts. WebViewAspect also calls the advice
 * method directly from its catch blocks before rethrowing. A single instance is built in the
 * static initializer, and aspectOf throws NoAspectBoundException with the stored cause if that
 * failed.
 */
package com.tl.uic.teacuts.util;

import com.ibm.eo.util.LogInternal;
import com.tl.uic.Tealeaf;

import java.util.Arrays;

import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public final class ExceptionInterceptor {

    public static ExceptionInterceptor ajc$perSingletonInstance = null;
    private static Throwable initFailureCause;

    static {
        try {
            createSingleton();
        } catch (Throwable t) {
            initFailureCause = t;
        }
    }

    private static void createSingleton() {
        ajc$perSingletonInstance = new ExceptionInterceptor();
    }

    public static ExceptionInterceptor aspectOf() {
        if (ajc$perSingletonInstance == null) {
            throw new NoAspectBoundException("com_tl_uic_teacuts_util_ExceptionInterceptor", initFailureCause);
        }
        return ajc$perSingletonInstance;
    }

    public static boolean hasAspect() {
        return ajc$perSingletonInstance != null;
    }

    ExceptionInterceptor() {}

    /* Advice - Exceptions */
    @Pointcut("adviceexecution() && !within(com.tl.uic.teacuts.util.ExceptionInterceptor)")
    void uncaughtExceptionScope() {}



    /**
     * The method returns normally, so it records the throwable but does not stop it from
     * propagating.
     */
    @AfterThrowing(value = "uncaughtExceptionScope()", argNames = "tr", throwing = "tr")
    public void ajc$afterThrowing$com_tl_uic_teacuts_util_ExceptionInterceptor$1$5dffd7b(Throwable tr)  {

        //If Tealeaf SDK isn't enabled then don't do anything
        if(!Tealeaf.isEnabled())
            return;
        LogInternal.logException("TeaCuts", tr, Arrays.toString(tr.getStackTrace()));
    }
}
