package com.velraro.napsigner.pin;

import com.velraro.napsigner.core.AppIcon;
import com.velraro.napsigner.core.NapSignerException;
import com.velraro.napsigner.core.SignAbortedException;

import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;

/** Where the PIN comes from: the environment, or else a password dialog. */
public final class PinProviders {

    static final String PIN_ENV = "NAPSIGNER_PIN";

    private PinProviders() {}

    /**
     * The PIN from {@code NAPSIGNER_PIN} when it is set and not blank. Otherwise a password dialog,
     * since a deep-link launch has no environment to set.
     */
    public static PinProvider fromEnv(Map<String, String> env) {
        String pin = env.get(PIN_ENV);
        if (pin != null && !pin.isBlank()) {
            return pin::toCharArray;
        }
        return PinProviders::askPin;
    }

    /** Cancel or an empty PIN aborts before the card is touched. */
    private static char[] askPin() {
        if (GraphicsEnvironment.isHeadless()) {
            throw new NapSignerException("Няма екран за въвеждане на PIN — задай PIN кода в " + PIN_ENV + ".");
        }
        JPasswordField field = new JPasswordField(12);
        JOptionPane pane = new JOptionPane(new Object[]{"PIN код на КЕП картата / card PIN:", field},
                JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, AppIcon.scaled(64));
        JDialog dialog = pane.createDialog(null, "Velraro НАП подпис — PIN");
        dialog.addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                field.requestFocusInWindow();
            }
        });
        dialog.setAlwaysOnTop(true);
        dialog.setVisible(true);
        dialog.dispose();
        char[] pin = field.getPassword();
        if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue()) || pin.length == 0) {
            throw new SignAbortedException("PIN кодът не е въведен");
        }
        return pin;
    }
}
