package com.velraro.napsigner.core;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

/** Exclusive lock on a file beside the log, so that only one instance signs at a time. */
public final class AppLock {

    /** A collected channel would release the lock, so the held one stays reachable until exit. */
    private static AppLock held;

    private final FileLock lock;

    private AppLock(FileLock lock) {
        this.lock = lock;
    }

    /** Empty when another process, or this one, already holds the lock. */
    public static synchronized Optional<AppLock> tryAcquire() {
        Path file = FileLog.file().resolveSibling("nap-signer.lock");
        try {
            Files.createDirectories(file.getParent());
            FileChannel channel = FileChannel.open(file,
                    StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            FileLock lock;
            try {
                lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
                lock = null;
            }
            if (lock == null) {
                channel.close();
                return Optional.empty();
            }
            held = new AppLock(lock);
            return Optional.of(held);
        } catch (IOException e) {
            FileLog.log("lock file " + file + " not usable", e);
            return Optional.empty();
        }
    }
}
