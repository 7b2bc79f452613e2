/*
 * Switches the Swing look and feel between Darcula and the system default, and supplies colours
 * and editor themes that match the current mode. display stores the mode in static state before it
 * installs a look and feel. Every colour and theme method below reads that stored mode, so call
 * them after display if they should match the active appearance. The mode starts as LIGHT.
 */
package com.selmevik.workflow.ui.general;

import com.bulenkov.darcula.DarculaLaf;
import com.selmevik.automate.utils.ui.UiMode;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.awt.Color;
import java.io.IOException;
import java.util.Map;

import javax.swing.JComboBox;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;

public class DarkModeUtils {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DarkModeUtils.class);

    private static Map<String, Object> originalColors;
    /**
     * All colour and theme methods read this field, and only display writes it.
     */
    private static UiMode uiMode = UiMode.LIGHT;

    /**
     * This method and displayLight are synchronized on the class, so they cannot install look and
     * feels at the same time. If installation fails, the stack trace is printed and the previous
     * look and feel stays active.
     */
    public synchronized static void displayDark() {
        DarculaLaf laf = new DarculaLaf();
        try {
            UIManager.setLookAndFeel(laf);
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    public synchronized static void displayLight() {
        // Darcula is installed first and then replaced by the system look and feel. If the second
        // step fails, the error is only printed and Darcula stays active.
        displayDark();

        try {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (UnsupportedLookAndFeelException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only LIGHT and DARK install a look and feel, but the new mode is stored before the switch
     * runs in every case.
     */
    public static void display(UiMode newUiMode) {
        uiMode = newUiMode;

        switch (newUiMode) {
            case LIGHT:
                displayLight();
                break;
            case DARK:
                displayDark();
                break;
        }
    }

    /**
     * Each call returns a new Color. Red is returned only when the stored mode is neither LIGHT
     * nor DARK.
     */
    public static Color getParameterForegroundColor() {
        switch (uiMode) {
            case LIGHT:
                return new Color(0, 86, 150);
            case DARK:
                return new Color(97, 151, 191);
        }
        return Color.red;
    }

    /**
     * Uses the same pattern as the parameter colour: dark red in light mode, a lighter red in dark
     * mode, and plain red otherwise.
     */
    public static Color getInvalidParameterForegroundColor() {
        switch (uiMode) {
            case LIGHT:
                return new Color(153, 0, 0);
            case DARK:
                return new Color(230, 100, 100);
        }
        return Color.red;
    }

    /**
     * Dark mode uses a dark grey background here instead of the yellow used in light mode.
     */
    public static Color getInvalidParameterBackgroundColor() {
        switch (uiMode) {
            case LIGHT:
                return new Color(255, 255, 102);
            case DARK:
                return new Color(55, 55, 55);
        }
        return Color.red;
    }

    /**
     * For any mode other than LIGHT or DARK, the combo box is left unchanged.
     */
    public static void setComboboxColor(JComboBox comboBox) {
        switch (uiMode) {
            case LIGHT:
                comboBox.setForeground(Color.darkGray);
                break;
            case DARK:
                comboBox.setForeground(Color.lightGray);
                break;
        }
    }

    /**
     * Loads the bundled RSyntaxTextArea theme for the current mode from the classpath and applies
     * it. If loading fails, the error is logged and the tab-line colour and the settings below are
     * still applied.
     */
    public static void setComponentBackground(RSyntaxTextArea textArea) {
        switch (uiMode) {
            case LIGHT:
                try {
                    Theme theme = Theme.load(DarkModeUtils.class.getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/default.xml"));
                    theme.apply(textArea);
                } catch (IOException ioe) {
                    LOGGER.error("Cannot set text editor dark theme", ioe);
                }

                textArea.setTabLineColor(Color.lightGray);

                break;
            case DARK:
                try {
                    Theme theme = Theme.load(DarkModeUtils.class.getResourceAsStream("/org/fife/ui/rsyntaxtextarea/themes/dark.xml"));
                    theme.apply(textArea);
                } catch (IOException ioe) {
                    LOGGER.error("Cannot set text editor dark theme", ioe);
                }

                textArea.setTabLineColor(Color.darkGray);

                break;
        }

        // Reverses the tab-line and whitespace settings made by setDisabledComponentBackground, so
        // switching between the two methods toggles both settings.
        textArea.setPaintTabLines(true);
        textArea.setWhitespaceVisible(false);

        textArea.revalidate();
    }

    /**
     * Sets plain colours directly instead of loading a theme. It hides tab lines and shows
     * whitespace, the reverse of setComponentBackground.
     */
    public static void setDisabledComponentBackground(RSyntaxTextArea textArea) {
        switch (uiMode) {
            case LIGHT:
                textArea.setBackground(Color.lightGray);
                textArea.setForeground(Color.gray);
                break;
            case DARK:
                textArea.setBackground(Color.darkGray);
                textArea.setForeground(Color.lightGray);
                break;
        }

        textArea.setPaintTabLines(false);
        textArea.setWhitespaceVisible(true);
        textArea.revalidate();
    }
}
