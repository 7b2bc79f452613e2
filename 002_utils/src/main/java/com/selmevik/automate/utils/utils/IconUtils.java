/*
 * Produces a bitmap icon for a file extension, or for the pseudo-extension "directory", by trying
 * four sources in order: the operating system shell icon for a throwaway temp file or directory, a
 * bundled PNG for that extension, a bundled generic _file.png, and finally the Swing look-and-feel
 * file or folder icon. Each of the first three stages logs a warning on failure and falls through
 * to the next one. Whichever icon is found is painted into an ARGB BufferedImage, so callers
 * always receive pixels rather than an Icon.
 */
package com.selmevik.automate.utils.utils;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.UIManager;

import sun.awt.shell.ShellFolder;

public class IconUtils {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(IconUtils.class);

    public static BufferedImage getImageIcon(String extension, boolean getLargeIcon) {
        Icon icon = null;
        File tempFile = null;
        try {
            // "directory" is matched without regard to case and makes a temp directory instead of
            // a file, so the shell hands back its folder icon.
            if (extension.equalsIgnoreCase("directory")) {
                tempFile = Files.createTempDirectory("temp" + System.nanoTime()).toFile();
            } else {
                // The real suffix is needed because the shell picks the icon by extension;
                // nanoTime in the prefix keeps concurrent calls apart, so "pdf" gives a file like
                // temp<nanos><random>.pdf.
                tempFile = File.createTempFile("temp" + System.nanoTime(), "." + extension);
            }
            icon = getSystemIcon(tempFile, getLargeIcon);
            // The image takes the icon's own size, so large and small requests produce differently
            // sized images.
            BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            icon.paintIcon(null, g, 0, 0);
            g.dispose();
            return image;

        } catch (Exception e) {
            LOGGER.warn("Cannot get system icon for extension: " + extension + ", " + ExceptionUtils.getExceptionPrintableMessage(e));
        } finally {
            if (tempFile != null) {
                // This runs on the successful return too, so the temp file or directory never
                // outlives the call.
                tempFile.delete();
            }
        }

        // A missing resource makes getResourceAsStream return null, and ImageIO.read then throws
        // IllegalArgumentException, which is why that exception is caught alongside IOException.
        try (InputStream iconStream = IconUtils.class.getResourceAsStream("/icons/extension/" + (getLargeIcon ? "large" : "small") + "/" + extension + ".png")) {
            return ImageIO.read(iconStream);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Cannot get stored icon for extension: " + extension + ", " + ExceptionUtils.getExceptionPrintableMessage(e));
        }

        try (InputStream iconStream = IconUtils.class.getResourceAsStream("/icons/extension/" + (getLargeIcon ? "large" : "small") + "/_file.png")) {
            return ImageIO.read(iconStream);
        } catch (IOException | IllegalArgumentException e) {
            LOGGER.warn("Cannot get stored icon for extension: unknown, " + ExceptionUtils.getExceptionPrintableMessage(e));
        }

        // This last resort needs no bundled resources and no temp files; the keys name the current
        // look and feel's directory or file icon.
        icon = UIManager.getIcon(extension.equalsIgnoreCase("directory") ? "FileView.directoryIcon" : "FileView.fileIcon");
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return image;
    }

    /**
     * Asks the JDK ShellFolder for f's shell icon in the requested size and wraps it in an
     * ImageIcon described by the folder type; a null file gives null.
     */
    private static Icon getSystemIcon(File f, boolean getLargeIcon) throws Exception {
        if (f == null) {
            return null;
        }
        ShellFolder sf = ShellFolder.getShellFolder(f);
        Image img = sf.getIcon(getLargeIcon);
        return new ImageIcon(img, sf.getFolderType());
    }
}
