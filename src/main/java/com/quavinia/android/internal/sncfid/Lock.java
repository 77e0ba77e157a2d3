package com.quavinia.android.internal.sncfid;

import com.quavinia.android.internal.sncfid.helper.LogHelper;

import java.util.Locale;

/**
 * One-shot gate. lock() blocks the caller until another thread calls unlock(), or returns at once
 * if unlock() came since the flag was last cleared.
 */
class Lock {
    private boolean condition;
    protected String url = null;

    boolean conditionMet() {
        return condition;
    }

    void setCondition(boolean condition) {
        this.condition = condition;
    }

    void setUrl(String url) {
        synchronized (this) {
            this.url = url;
        }
    }

    void unlock() {
        synchronized (this) {
            this.setCondition(true);
            this.notifyAll();
        }
    }

    void lock() {
        // Not cleared here: an unlock() that came before this call still releases it. The caller
        // clears the flag with setCondition(false) before starting what will unlock it.
        boolean interrupted = false;
        synchronized (this) {
            // The loop re-checks the flag after each wake, guarding against spurious wakeups.
            while (!conditionMet()) {
                try {
                    LogHelper.d(String.format(
                            Locale.getDefault(),
                            "Thread SNCF ID (%d) mis en pause ....",
                            Thread.currentThread().getId()
                    ));
                    this.wait();
                } catch (InterruptedException e) {
                    LogHelper.e("Erreur lors de la mise en pause du thread SNCF ID", e);
                    // The interrupt flag is restored once the wait is over, so that the next
                    // wait() blocks again. The loop still waits for unlock().
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            LogHelper.d(String.format(
                    Locale.getDefault(),
                    "Thread SNCF ID (%d) débloqué.",
                    Thread.currentThread().getId()
            ));
            // Reset so the same Lock can gate the next wait.
            this.setCondition(false);
        }
    }
}
