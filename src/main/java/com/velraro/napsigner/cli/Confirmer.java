package com.velraro.napsigner.cli;

/**
 * Asks the user for consent before signing. Tests inject a fake.
 *
 * <p>Production implementation: {@link SwingConfirmer}.
 */
public interface Confirmer {

    /**
     * Asks the user to confirm before signing; returns {@code true} only if they say yes.
     */
    boolean confirm(String text);
}
