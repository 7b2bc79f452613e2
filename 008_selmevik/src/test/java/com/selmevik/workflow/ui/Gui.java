package com.selmevik.workflow.ui;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * What the UI scenarios share: a licence state handed in by test code, and a user's hands on the
 * screen (menu items, buttons, file choosers and option dialogs), all on the event thread.
 */
final class Gui {

    static final ResourceBundle TEXT = ResourceBundle.getBundle("internationalization.WorkflowUiText");
    static final ResourceBundle DIALOGS = ResourceBundle.getBundle("internationalization.WorkflowText");

    /** Keeps the options of the run in its own folder and hands the UI a valid licence. */
    static void begin(File dir) throws Exception {
        System.setProperty("java.util.prefs.userRoot", new File(dir, "prefs").getAbsolutePath());
        Options.getInstance().setAutoUpdate(Options.AutoUpdate.MANUAL);
        LicenceInfo info = new LicenceInfo();
        info.setId("test");
        info.setEdition(Edition.ENTERPRISE);
        info.setModules(EnumSet.of(ModuleType.WORKFLOW, ModuleType.SCHEDULER));
        info.setEndDate(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        info.setNuixLicenses(new HashSet<>());
        info.setStartDate(System.currentTimeMillis() - 24 * 3600 * 1000);
        info.setEnabled(true);
        Field instance = NuixLicenceFactory.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, new NuixLicenceFactory() {
            @Override
            public LicenceInfo getDeployedLicenceInfo() {
                return info;
            }

            @Override
            public LicenceInfo getServerLicenseInfo(Credentials credentials, Set<Edition> editions) throws IOException {
                // Credentials a user enters go to the licence server.
                return credentials.getLicenseId() == null ? info : super.getServerLicenseInfo(credentials, editions);
            }

            @Override
            public void cacheLicenseInfo(LicenceInfo licenceInfo) {
            }

            @Override
            public String getLicenceErrorMessage() {
                return null;
            }

            @Override
            public Credentials getCredentials() {
                return new Credentials();
            }
        });
    }

    static <T> T edt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null)
            throw failure.get();
        return result.get();
    }

    /** Clicks a menu item of the window's menu bar, named by its text key, without waiting. */
    static void menu(JMenuBar bar, String key) throws Exception {
        JMenuItem item = edt(() -> findMenuItem(bar, TEXT.getString(key)));
        if (item == null)
            throw new IllegalStateException("no menu item " + key);
        SwingUtilities.invokeLater(item::doClick);
    }

    /** Clicks a button held in the field of the given name, without waiting. */
    static void button(Object owner, String field) throws Exception {
        AbstractButton button = (AbstractButton) field(owner, field);
        SwingUtilities.invokeLater(button::doClick);
    }

    /** Answers the file chooser that opens next with the given file, or cancels it (null). */
    static void choose(File file) throws Exception {
        JFileChooser chooser = await(() -> showing(JFileChooser.class), "a file chooser");
        edt(() -> {
            if (file == null) {
                chooser.cancelSelection();
            } else {
                chooser.setSelectedFile(file);
                chooser.approveSelection();
            }
            return null;
        });
        await(() -> !edt(chooser::isShowing), "the file chooser to close");
    }

    /** Clicks the button, named by its text key, in the option dialog that opens next. */
    static void answer(String key) throws Exception {
        String text = DIALOGS.getString(key);
        JOptionPane pane = await(() -> showing(JOptionPane.class), "a dialog");
        AbstractButton button = await(() -> edt(() -> find(pane, AbstractButton.class, b -> text.equals(b.getText()))), text);
        SwingUtilities.invokeLater(button::doClick);
        await(() -> !edt(pane::isShowing), "the dialog to close");
    }

    /** Polls the probe until it gives a value; a probe that meets a field the EDT has yet to set counts as not yet. */
    static <T> T await(Callable<T> probe, String what) throws Exception {
        for (int i = 0; i < 300; i++) {
            try {
                T found = probe.call();
                if (found != null && !Boolean.FALSE.equals(found))
                    return found;
            } catch (NullPointerException notYet) {
                // The window or workflow is still being built.
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("timed out waiting for " + what);
    }

    static <T> T showing(Class<T> type) throws Exception {
        return edt(() -> {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing()) {
                    T found = find(window, type, c -> true);
                    if (found != null)
                        return found;
                }
            return null;
        });
    }

    static <T> T find(Component root, Class<T> type, java.util.function.Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root)))
            return type.cast(root);
        if (root instanceof Container)
            for (Component child : ((Container) root).getComponents()) {
                T found = find(child, type, test);
                if (found != null)
                    return found;
            }
        return null;
    }

    static Object field(Object owner, String name) throws ReflectiveOperationException {
        for (Class<?> type = owner.getClass(); type != null; type = type.getSuperclass())
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new NoSuchFieldException(name);
    }

    private static JMenuItem findMenuItem(MenuElement parent, String text) {
        for (MenuElement element : parent.getSubElements()) {
            Component component = element.getComponent();
            if (component instanceof JMenuItem && !(component instanceof JMenu) && text.equals(((JMenuItem) component).getText()))
                return (JMenuItem) component;
            JMenuItem found = findMenuItem(element, text);
            if (found != null)
                return found;
        }
        return null;
    }
}
