/*
 * Swing helpers for the signer's bilingual dialogs: an error dialog with an optional retry, a busy
 * warning, and a non-modal status window that polls card presence. Each entry point that shows UI
 * returns early when the environment is headless. onEdt runs work on the event dispatch thread and
 * hands back its value, but logs failures and returns null instead of throwing, so callers must
 * accept null. The status window is laid out from statusMessage(), whose DIVIDER line marks where
 * the card-status label and rule go. disposeStatusWindow clears a shared reference so a window is
 * disposed at most once.
 */
package com.velraro.napsigner.cli;

import com.velraro.napsigner.card.CardPresence;
import com.velraro.napsigner.core.AppIcon;
import com.velraro.napsigner.core.FileLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

final class SignerDialogs {

    static final String DISPLAY_NAME = "Velraro НАП подпис";

    /**
     * DIVIDER is inserted into statusMessage() and then found again by exact line equality in
     * buildStatusWindow. Changing it here keeps the text and the split point in step.
     */
    static final String DIVIDER =
            "──────────────────────────────";

    /**
     * On the EDT the work runs directly, because calling invokeAndWait from the EDT throws an
     * Error. Any RuntimeException or Error is logged and turned into null.
     */
    static <T> T onEdt(Supplier<T> work) {
        if (SwingUtilities.isEventDispatchThread()) {
            try {
                return work.get();
            } catch (RuntimeException | Error e) {
                FileLog.log("EDT task failed", e);
                return null;
            }
        }
        AtomicReference<T> result = new AtomicReference<>();
        try {
            SwingUtilities.invokeAndWait(() -> result.set(work.get()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (InvocationTargetException e) {
            FileLog.log("EDT task failed", e.getCause());
        }
        return result.get();
    }

    /**
     * Returns true only when retry is allowed and the user picked the first option. Headless mode,
     * closing the window instead of choosing, or a failure while building the dialog all yield
     * false, which the caller treats as Close.
     */
    static boolean showErrorDialog(int exitCode, String detail, boolean allowRetry) {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        StringBuilder bg = new StringBuilder()
                .append("Грешка при подписване/подаване (код ").append(exitCode).append(").");
        if (detail != null && !detail.isBlank()) {
            bg.append("\n\n").append(detail);
        }
        bg.append("\n\nПодробности (стектрейс) в лога:\n").append(FileLog.file());
        String en = "Error while signing/submitting (code " + exitCode + ").\n\n"
                + "Details (stack trace) in the log:\n" + FileLog.file();
        // JOptionPane stacks the array entries vertically: the Bulgarian text, a horizontal
        // separator, then the English text.
        Object[] message = new Object[]{bg.toString(), new JSeparator(JSeparator.HORIZONTAL), en};
        try {
            Object[] options = allowRetry
                    ? new Object[]{"Опитай отново / Try again", "Затвори / Close"}
                    : new Object[]{"Затвори / Close"};
            JOptionPane pane = new JOptionPane(message,
                    JOptionPane.ERROR_MESSAGE,
                    allowRetry ? JOptionPane.YES_NO_OPTION : JOptionPane.DEFAULT_OPTION,
                    AppIcon.scaled(64),
                    options, options[0]);
            JDialog dialog = pane.createDialog(null, DISPLAY_NAME + " — грешка / error");
            dialog.setAlwaysOnTop(true);
            dialog.setVisible(true);
            // createDialog builds a modal dialog, so setVisible blocks until it closes. dispose
            // and getValue therefore run after the user has chosen.
            dialog.dispose();
            // Closing the window leaves getValue without a chosen option, so equals fails and the
            // method returns false. For example, with allowRetry true, pressing "Close" also gives
            // false.
            return allowRetry && options[0].equals(pane.getValue());
        } catch (RuntimeException e) {
            FileLog.log("error dialog failed (treated as Close)", e);
            return false;
        }
    }

    /**
     * Shows the dialog through onEdt, so the caller blocks until the modal warning closes. The
     * lambda returns null only to fit Supplier.
     */
    static void showBusyDialog() {
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        onEdt(() -> {
            try {
                Object[] message = new Object[]{
                        "Приложението вече извършва подписване.\n"
                                + "Изчакайте да приключи и опитайте пак.",
                        new JSeparator(JSeparator.HORIZONTAL),
                        "The app is already signing.\nWait for it to finish and try again.",
                };
                JOptionPane pane = new JOptionPane(message,
                        JOptionPane.WARNING_MESSAGE,
                        JOptionPane.DEFAULT_OPTION,
                        AppIcon.scaled(64),
                        new Object[]{"Затвори / Close"}, "Затвори / Close");
                JDialog dialog = pane.createDialog(null, DISPLAY_NAME);
                dialog.setAlwaysOnTop(true);
                dialog.setVisible(true);
                dialog.dispose();
            } catch (RuntimeException e) {
                FileLog.log("busy dialog failed", e);
            }
            return null;
        });
    }

    /**
     * Returns null when headless or when building fails, so callers must handle a missing window.
     */
    static JDialog showStatusWindow(Runnable onClose) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        return onEdt(() -> buildStatusWindow(onClose));
    }

    private static JDialog buildStatusWindow(Runnable onClose) {
        try {
            // A non-modal dialog with no owner, so setVisible returns at once and signing can
            // continue behind it.
            JDialog dialog = new JDialog((Frame) null, DISPLAY_NAME, false);
            // Closing is left to onClose, which windowClosing calls. The window stays open unless
            // that callback disposes it.
            dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
            dialog.setAlwaysOnTop(true);
            if (AppIcon.image() != null) {
                dialog.setIconImage(AppIcon.image());
            }

            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

            // Card presence is probed once up front so both labels have text before the window is
            // shown. The timer refreshes them afterwards.
            var cardPollStatus = CardPresence.probe();
            JLabel cardLineBg = new JLabel(CardPresence.labelBg(cardPollStatus));
            JLabel cardLineEn = new JLabel(CardPresence.labelEn(cardPollStatus));
            cardLineBg.setAlignmentX(Component.LEFT_ALIGNMENT);
            cardLineEn.setAlignmentX(Component.LEFT_ALIGNMENT);
            // A limit of -1 keeps trailing empty strings. Blank lines become a single-space label
            // so they still take up a line of height.
            for (String line : statusMessage().split("\n", -1)) {
                // At DIVIDER the Bulgarian card line goes above a 1-pixel grey rule. The English
                // card line is added after the loop, so each language block ends with its own card
                // status.
                if (line.equals(DIVIDER)) {
                    panel.add(Box.createVerticalStrut(8));
                    panel.add(cardLineBg);
                    JPanel rule = new JPanel();
                    rule.setBackground(new Color(0xB0, 0xB0, 0xB0));
                    rule.setAlignmentX(Component.LEFT_ALIGNMENT);
                    rule.setMinimumSize(new Dimension(40, 1));
                    rule.setPreferredSize(new Dimension(360, 1));
                    // A maximum width of Integer.MAX_VALUE lets BoxLayout stretch the rule across
                    // the panel while its height stays at 1 pixel.
                    rule.setMaximumSize(new Dimension(Integer.MAX_VALUE, 1));
                    panel.add(Box.createVerticalStrut(10));
                    panel.add(rule);
                    panel.add(Box.createVerticalStrut(10));
                } else {
                    JLabel l = new JLabel(line.isEmpty() ? " " : line);
                    l.setAlignmentX(Component.LEFT_ALIGNMENT);
                    panel.add(l);
                }
            }
            panel.add(Box.createVerticalStrut(8));
            panel.add(cardLineEn);
            panel.add(Box.createVerticalStrut(16));

            JButton close = new JButton("Затвори / Close");
            close.setAlignmentX(Component.LEFT_ALIGNMENT);
            close.addActionListener(e -> onClose.run());
            panel.add(close);

            // Swing Timer actions run on the EDT, so the labels can be updated directly. With the
            // initial delay also set, the first refresh comes 1.5 s after the window opens, then
            // every 1.5 s.
            Timer poll = new Timer(1500, e -> {
                var s = CardPresence.probe();
                cardLineBg.setText(CardPresence.labelBg(s));
                cardLineEn.setText(CardPresence.labelEn(s));
            });
            poll.setInitialDelay(1500);
            poll.start();
            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e) {
                    onClose.run();
                }

                @Override
                public void windowClosed(WindowEvent e) {
                    // The timer stops only once the dialog is disposed. Until then it keeps
                    // probing the card every 1.5 s.
                    poll.stop();
                }
            });

            JPanel root = new JPanel(new BorderLayout());
            root.setBorder(BorderFactory.createEmptyBorder(18, 22, 16, 22));
            ImageIcon brand = AppIcon.scaled(48);
            if (brand != null) {
                JLabel iconLabel = new JLabel(brand);
                iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 16));
                JPanel iconColumn = new JPanel(new BorderLayout());
                iconColumn.add(iconLabel, BorderLayout.NORTH);
                root.add(iconColumn, BorderLayout.WEST);
            }
            root.add(panel, BorderLayout.CENTER);
            dialog.setContentPane(root);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            return dialog;
        } catch (Throwable e) {
            FileLog.log("status window failed (continuing without it)", e);
            return null;
        }
    }

    /**
     * getAndSet(null) lets only one caller see the window, even across threads, so dispose is
     * queued on the EDT at most once per stored window.
     */
    static void disposeStatusWindow(AtomicReference<JDialog> ref) {
        JDialog w = ref.getAndSet(null);
        if (w != null) {
            SwingUtilities.invokeLater(w::dispose);
        }
    }

    /**
     * Lines of the text block are joined with newlines, and there is no trailing newline after the
     * last line. %s becomes DIVIDER, so splitting on newlines yields a line equal to DIVIDER.
     */
    static String statusMessage() {
        return """
                Velraro НАП подпис е готов. ✅
                
                Това приложение се стартира автоматично, когато натиснете
                бутона «Подпиши» в velraro — не е нужно да го отваряте ръчно.
                
                Изчаквам заявка за подписване…
                %s
                Velraro NAP signer is ready. ✅
                
                This app launches automatically when you click the
                «Sign» button in velraro — no need to open it by hand.
                
                Waiting for a signing request…""".formatted(DIVIDER);
    }

    private SignerDialogs() {
    }
}
