/*
 * Builds the editor panel for a workflow operation. It derives a panel class name from the
 * operation's class, loads that class by reflection and connects the new panel to this form.
 * Subclasses supply the execution context, main UI, window name and the operation-list refresh.
 * The created panel calls back through updateOperationListView when its operation changes.
 */
package com.selmevik.workflow.ui.general;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;

import java.lang.reflect.Constructor;

import javax.swing.JFrame;

public abstract class DesignerForm extends JFrame {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DesignerForm.class);

    public abstract void updateOperationListView(Operation operation);
    public abstract ExecutionContext getExecutionContext();
    public abstract MainUi getMainUi();
    public abstract String getWindowName();

    @SuppressWarnings("unchecked")
    void setEditorPanelForOperation(Operation operation) {
        LOGGER.info("Creating panel for " + operation);
        try {
            // Worked example: a class printed as "class a.b.ExampleOperation" becomes "class
            // a.b.Example" once every "Operation" substring is removed. The last dot-separated
            // piece, "Example", is then used as the operation name.
            String operationNamePath = operation.getClass().toString();
            operationNamePath = operationNamePath.replace("Operation", "");
            String[] operationNamePathElements = operationNamePath.split("\\.");
            String operationName = operationNamePathElements[operationNamePathElements.length - 1];

            Class<?> c = null;

            try {
                // For the example above, this looks for
                // com.selmevik.workflow.ui.operations.example.ExamplePanel. A missing class is
                // only logged at debug level.
                c = Class.forName("com.selmevik.workflow.ui.operations." + operationName.toLowerCase() + "." + operationName + "Panel");
            } catch (ClassNotFoundException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Class not found", e);
                }
            }

            try {
                // This lookup runs second, so an EditorPanel class wins when both classes exist.
                // If it is missing, c keeps the Panel result or stays null.
                c = Class.forName("com.selmevik.workflow.ui.operations." + operationName.toLowerCase() + "." + operationName + "EditorPanel");
            } catch (ClassNotFoundException e) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("Class not found", e);
                }
            }

            if (c != null && OperationEditorPanel.class.isAssignableFrom(c)) {
                Constructor<?>[] constructors = c.getConstructors();

                for (Constructor constructor : constructors) {
                    Class[] parameters = constructor.getParameterTypes();

                    if (parameters.length == 1) {
                        // The single parameter must be exactly the operation's runtime class, so a
                        // constructor that takes a superclass or an interface is not matched.
                        if (parameters[0] == operation.getClass()) {
                            if (LOGGER.isDebugEnabled()) {
                                LOGGER.debug("Found " + c + " for " + operation.getClass());
                            }

                            // Panels start suspended, so the form is set and updateUi runs while
                            // handlers that check isSuspended, such as the notes listener, still
                            // ignore changes. resumeUpdate then enables edits.
                            operation.editorPanel = constructor.newInstance(operation);
                            ((OperationEditorPanel) operation.editorPanel).setWorkflowEditorForm(this);
                            ((OperationEditorPanel) operation.editorPanel).updateUi();
                            ((OperationEditorPanel) operation.editorPanel).resumeUpdate();
                            return;
                        }
                    }
                }
            }

            // Reached when no class was found, the class is not an OperationEditorPanel, or no
            // constructor matched. This and any reflection failure are logged and rethrown
            // unchecked.
            throw new Exception("Cannot find UI for operation");
        } catch (Exception e) {
            LOGGER.error("Cannot create UI", e);
            throw new RuntimeException(e);
        }
    }
}
