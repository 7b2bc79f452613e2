package com.selmevik.workflow.ui;

import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.ui.general.WorkflowDesigner;
import com.selmevik.workflow.ui.general.WorkflowDesignerForm;

import java.awt.Component;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Run by WorkflowDesignerFormTest in a JVM of its own, on a display. It starts behind the licence
 * gate: the designer window opens as MainUi.startNewDesigner opens it, then File (args[0]) is
 * opened, Add Action > Tag Items is clicked, the new operation's tag and scope are typed into its
 * editor panel, and File > Save writes the workflow back. Exit code 0 when saved.
 */
public class DesignerFormScenario {

    public static void main(String[] args) {
        try {
            ExecutionContext executionContext = new ExecutionContext(null, null, null, null, "1.2.3.400", false);
            // A MainUi that opens nothing: the designer only asks it for the licence session.
            MainUi mainUi = new MainUi(executionContext, new InterfaceMode(0)) {
                @Override
                void initializeMainUi(ExecutionContext context, InterfaceMode mode) {
                }
            };
            ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
            WorkflowDesignerForm form = new WorkflowDesignerForm();
            WorkflowDesigner designer = new WorkflowDesigner(form, executionContext, mainUi);
            mainUi.workflowDesigner = designer;
            SwingUtilities.invokeAndWait(() -> {
                form.controller = designer;
                form.setVisible(true);
                designer.setNewWorkflow();
                designer.openWorkflow(new File(args[0]));

                findMenuItem(form.getJMenuBar(), bundle.getString("WorkflowDesignerForm.menuItemTagItems.text")).doClick();
                TagItemsOperation operation = (TagItemsOperation) designer.getWorkflow().operations.get(0);
                textField(operation.editorPanel, "textFieldTagName").setText("Reviewed|Hot");
                textField(operation.editorPanel, "textFieldScope").setText("kind:email");

                findMenuItem(form.getJMenuBar(), bundle.getString("WorkflowDesignerForm.menuItemSave.text")).doClick();
            });
            // Save writes on a thread of its own after a short pause.
            for (int i = 0; i < 100 && designer.getWorkflow().getWorkflowModifiedSinceLastSave(); i++)
                Thread.sleep(100);
            System.exit(designer.getWorkflow().getWorkflowModifiedSinceLastSave() ? 2 : 0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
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

    private static JTextComponent textField(Object panel, String name) {
        try {
            Field field = panel.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (JTextComponent) field.get(panel);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
