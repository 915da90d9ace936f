/*
 * Asks the user to approve signing with a modal dialog that shows the given text and Sign/Cancel
 * buttons, and returns true only when Sign was pressed. In a headless environment it returns false
 * without showing anything. Off the EDT, the dialog is queued with invokeLater and the caller
 * waits on a latch that is released when the window closes. On the EDT, the modal setVisible call
 * itself blocks.
 */
package com.velraro.napsigner.cli;

import com.velraro.napsigner.core.AppIcon;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class SwingConfirmer implements Confirmer {

    @Override
    public boolean confirm(String text) {
        if (GraphicsEnvironment.isHeadless()) {
            return false;
        }
        // confirmed is written on the EDT and read by the caller after the latch releases.
        // Counting down the latch makes that write visible to the waiting thread.
        AtomicBoolean confirmed = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);

        Runnable showDialog = () -> {
            JDialog dialog = new JDialog((Frame) null, "Velraro НАП подпис — подпис / sign", true);
            // DISPOSE_ON_CLOSE makes the title-bar close fire windowClosed. The latch is released,
            // and the answer stays false, the same as Cancel.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            dialog.setAlwaysOnTop(true);
            if (AppIcon.image() != null) {
                dialog.setIconImage(AppIcon.image());
            }
            JPanel content = new JPanel(new BorderLayout(16, 16));
            content.setBorder(BorderFactory.createEmptyBorder(16, 16, 16, 16));

            JLabel icon = new JLabel(AppIcon.scaled(64));
            content.add(icon, BorderLayout.WEST);

            JTextArea message = new JTextArea(text);
            message.setEditable(false);
            message.setOpaque(false);
            message.setBorder(null);
            message.setFont(UIManager.getFont("Label.font"));
            content.add(message, BorderLayout.CENTER);

            JButton sign = new JButton("Подпиши / Sign");
            JButton cancel = new JButton("Отказ / Cancel");
            sign.addActionListener(e -> {
                // The flag is set before dispose, so it is already true when windowClosed releases
                // the waiting thread.
                confirmed.set(true);
                dialog.dispose();
            });
            cancel.addActionListener(e -> dialog.dispose());
            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
            buttons.add(cancel);
            buttons.add(sign);
            content.add(buttons, BorderLayout.SOUTH);

            dialog.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    latch.countDown();
                }
            });

            // Sign is the default button, so pressing Enter confirms.
            dialog.getRootPane().setDefaultButton(sign);
            dialog.setContentPane(content);
            dialog.pack();
            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
        };

        // On the EDT the modal dialog blocks inside showDialog.run(), and the latch is skipped.
        // Waiting on the latch here would stop the EDT, so the dialog could never be shown.
        if (SwingUtilities.isEventDispatchThread()) {
            showDialog.run();
        } else {
            SwingUtilities.invokeLater(showDialog);
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return confirmed.get();
    }
}
