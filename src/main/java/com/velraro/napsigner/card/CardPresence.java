package com.velraro.napsigner.card;

import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Detects whether a smart-card reader is present and whether a card is inserted,
 * WITHOUT needing the PKCS#11 token to be loaded (so it works even when the
 * SunPKCS11 provider isn't configured).
 *
 * <p>Uses {@link javax.smartcardio} (PC/SC). Any card reported by a terminal is
 * surfaced as {@link Status#PRESENT}.
 */
public final class CardPresence {

    /** Overall state of the reader + card. */
    public enum Status { PRESENT, NO_CARD, NO_READER, UNKNOWN }

    private CardPresence() {}

    /** Probe the reader. Never throws. */
    public static Status probe() {
        try {
            List<CardTerminal> terminals = TerminalFactory.getDefault()
                    .terminals().list();
            // An empty list means PC/SC answered but no reader is attached. A missing PC/SC
            // service or driver ends in the catch and gives UNKNOWN instead.
            if (terminals.isEmpty()) return Status.NO_READER;
            for (CardTerminal t : terminals) {
                // The first reader holding a card wins. With several readers, PRESENT does not say
                // which one has the card.
                if (t.isCardPresent()) return Status.PRESENT;
            }
            return Status.NO_CARD;
        } catch (Throwable ignored) {
            // No driver / service / exception => we can't tell.
            return Status.UNKNOWN;
        }
    }

    /** Localized (BG) one-line status for the given state. */
    public static String labelBg(Status s) {
        // This switch has no default, so adding a Status constant breaks compilation until both
        // label methods handle it. A null status throws NullPointerException.
        return switch (s) {
            case PRESENT   -> "Картата е в четеца. ✅";
            case NO_CARD   -> "Няма карта в четеца — вкарай B-Trust картата. ❌";
            case NO_READER -> "Не е открит четец на карти — провери връзката. ⚠️";
            case UNKNOWN   -> "Състоянието на картата не може да се определи.";
        };
    }

    /** Localized (EN) one-line status for the given state. */
    public static String labelEn(Status s) {
        return switch (s) {
            case PRESENT   -> "Card is in the reader. ✅";
            case NO_CARD   -> "No card in the reader — insert the B-Trust card. ❌";
            case NO_READER -> "No card reader found — check the connection. ⚠️";
            case UNKNOWN   -> "Cannot determine the card state.";
        };
    }
}
