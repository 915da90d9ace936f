package com.velraro.napsigner.core;

import java.awt.Image;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/** The application icon, read from the classpath; each method gives null when it can't be read. */
public final class AppIcon {

    private static final String RESOURCE = "/com/velraro/napsigner/app-icon.png";

    private AppIcon() {}

    public static Image image() {
        try (InputStream in = AppIcon.class.getResourceAsStream(RESOURCE)) {
            return in == null ? null : ImageIO.read(in);
        } catch (Exception e) {
            FileLog.log("app icon not readable", e);
            return null;
        }
    }

    /** The icon scaled to {@code size} x {@code size} pixels. */
    public static ImageIcon scaled(int size) {
        Image image = image();
        return image == null ? null
                : new ImageIcon(image.getScaledInstance(size, size, Image.SCALE_SMOOTH));
    }
}
