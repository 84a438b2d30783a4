package renlevo.dutacristian;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents, so that no two of the app's PendingIntents replace each other. */
public final class RequestCodes {

    private static final AtomicInteger last = new AtomicInteger();

    private RequestCodes() {
    }

    /** A code no earlier call returned in this process. */
    public static int next() {
        return last.incrementAndGet();
    }
}
