package com.velraro.napsigner.core;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Bounds a blocking call (a card operation) by a timeout. */
public final class Watchdog {

    private Watchdog() {}

    /**
     * Runs {@code task} on a daemon thread and returns its value. The task's own RuntimeException or
     * Error comes out unchanged. Past {@code timeout} the thread is interrupted and left behind (a
     * daemon, so it can't keep the process alive) and {@link WatchdogTimeoutException} is thrown.
     */
    public static <T> T call(String label, Duration timeout, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        Thread thread = new Thread(future, "watchdog-" + label);
        thread.setDaemon(true);
        thread.start();
        try {
            return future.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            thread.interrupt();
            throw new WatchdogTimeoutException(label + " did not finish within " + timeout);
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            if (cause instanceof Error error) {
                throw error;
            }
            throw new NapSignerException(label + " failed: " + cause.getMessage(), cause);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NapSignerException(label + " was interrupted", e);
        }
    }
}
