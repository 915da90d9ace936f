/*
 * Checks that a second AppLock.tryAcquire call returns empty while the lock from the first call is
 * still held.
 */
package com.velraro.napsigner.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppLockTest {

    @Test
    void secondAcquireIsEmptyWhileTheFirstIsHeld() {
        assertTrue(AppLock.tryAcquire().isPresent());
        assertTrue(AppLock.tryAcquire().isEmpty());
    }
}
