/*
 * Each job drives the real UI in one pass. It starts MainUi the way the program does (designer,
 * execution window or quick run), clicks menu items and buttons through Gui as a user would, polls
 * until the effect appears, and throws on anything unexpected so that main exits with 1. The
 * static dir and mainUi carry the run's folder and the live UI between the small helpers. Helpers
 * such as bar, rows and select assume that designer or open has already set mainUi. D jobs use the
 * designer, E jobs the execution window, Q the quick run and L the licence form.
 */
package com.selmevik.workflow.ui;

import static com.selmevik.workflow.ui.Gui.answer;
import static com.selmevik.workflow.ui.Gui.await;
import static com.selmevik.workflow.ui.Gui.button;
import static com.selmevik.workflow.ui.Gui.choose;
import static com.selmevik.workflow.ui.Gui.edt;
import static com.selmevik.workflow.ui.Gui.field;
import static com.selmevik.workflow.ui.Gui.menu;
import static com.selmevik.workflow.ui.Gui.showing;

import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.licence.Serializer;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.operations.BrainspaceLoadItemsOperation;
import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.ui.general.LicenceForm;
import com.selmevik.workflow.ui.general.OperationEditorHeader;
import com.selmevik.workflow.ui.general.QuickRunForm;
import com.selmevik.workflow.ui.general.WorkflowDesigner;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;

import java.awt.Window;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import nuix.Case;
import nuix.EvidenceContainer;
import nuix.Processor;
import nuix.SimpleCase;
import nuix.Utilities;
import nuix.engine.Engine;
import nuix.engine.GlobalContainerFactory;

import standin.licenceserver.LicenceServerStandIn;

/**
 * Run by UiJobsTest in a JVM of its own, on a display: args[0] names the job, args[1] is the
 * test's folder (files a.rfn, b.rfn ... made by the test; results written there). The program
 * starts as MainUi starts it, through the licence form, with a licence state handed in by Gui.
 * Exit code 0 when the job did what a user expects on screen; the test then checks the files.
 */
public class UiJobScenario {

    /**
     * Set once in main before any job runs; file resolves every name against it.
     */
    static File dir;
    /**
     * The UI being driven; each call to designer or execute replaces it, and form, bar and finish
     * read it.
     */
    static MainUi mainUi;

    public static void main(String[] args) {
        try {
            dir = new File(args[1]);
            Gui.begin(dir);
            run(args[0]);
            // The exit is needed because open Swing windows would keep the JVM alive after run
            // returns.
            System.exit(0);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    static void run(String job) throws Exception {
        // An unknown job name reaches the default branch and throws IllegalArgumentException,
        // which main turns into exit code 1.
        switch (job) {
        case "D1": {
            WorkflowDesigner designer = designer();
            // The operation is added so the workflow is modified. New then asks whether to save,
            // and Don't Save discards the operation, which the empty operation list confirms.
            menu(bar(), "WorkflowDesignerForm.menuItemTagItems.text");
            menu(bar(), "WorkflowDesignerForm.menuItemNew.text");
            answer("General.Dialogs.DontSave");
            await(() -> designer.getWorkflow().operations.isEmpty(), "a new workflow");
            menu(bar(), "WorkflowDesignerForm.menuItemSaveAs.text");
            // Save As on the new workflow opens a file chooser; the job ends once that file exists
            // on disk.
            choose(file("new.rfn"));
            await(() -> file("new.rfn").exists(), "new.rfn");
            break;
        }
        case "D2": {
            WorkflowDesigner designer = open("a.rfn");
            // a.rfn holds one Tag Items operation tagged A, and both the table and the model must
            // show it.
            check(rows() == 1 && ((TagItemsOperation) designer.getWorkflow().operations.get(0)).tagName.equals("A"), "opened");
            break;
        }
        case "D3": {
            WorkflowDesigner designer = open("a.rfn");
            // Open Append adds b.rfn's operations after the current ones: one row plus one gives
            // two. The saved file is then left for the test to check.
            menu(bar(), "WorkflowDesignerForm.menuItemOpenAppend.text");
            choose(file("b.rfn"));
            await(() -> rows() == 2, "the appended operation");
            save(designer);
            break;
        }
        case "D4":
            open("a.rfn");
            menu(bar(), "WorkflowDesignerForm.menuItemCompareWithWorkflow.text");
            // Compare asks for two files in turn: first the workflow to compare with, then the
            // target of the HTML result.
            choose(file("b.rfn"));
            choose(file("diff.html"));
            await(() -> file("diff.html").length() > 0, "diff.html");
            break;
        case "D6":
            open("a.rfn");
            menu(bar(), "WorkflowDesignerForm.menuItemSaveWorkflowReport.text");
            choose(file("report.html"));
            await(() -> file("report.html").length() > 0, "report.html");
            break;
        case "D7": {
            open("a.rfn");
            // Switching to execution hands the open workflow over. The execution window must show
            // its one operation, and the designer form field must be cleared.
            menu(bar(), "WorkflowDesignerForm.menuItemWorkflowExecution.text");
            await(() -> mainUi.workflowExecutionForm != null && mainUi.workflowExecutionForm.isShowing(), "the execution window");
            WorkflowExecution execution = mainUi.getWorkflowExecution();
            await(() -> execution.getWorkflow().operations.size() == 1, "the workflow in the execution window");
            check(mainUi.workflowDesignerForm == null, "designer closed");
            break;
        }
        case "D10": {
            WorkflowDesigner designer = open("a.rfn");
            // Selecting the row shows its editor header, which is found by type inside the
            // designer form; the notes pane inside the header is reached by field name.
            select(0);
            JTextComponent notes = (JTextComponent) field(await(() -> edt(() -> Gui.find(form(), OperationEditorHeader.class, h -> true)), "the notes"), "editorPaneUserNotes");
            // The text is set on the event thread, as Swing requires, before the save.
            edt(() -> {
                notes.setText("check twice");
                return null;
            });
            save(designer);
            break;
        }
        case "D11": {
            WorkflowDesigner designer = open("abc.rfn");
            select(0);
            // Traced on abc.rfn's three rows: copying row 0 and pasting with row 2 selected gives
            // four rows, and cutting row 1 leaves three.
            menu(bar(), "WorkflowDesignerForm.menuItemCopy.text");
            select(2);
            menu(bar(), "WorkflowDesignerForm.menuItemPaste.text");
            await(() -> rows() == 4, "the pasted operation");
            select(1);
            menu(bar(), "WorkflowDesignerForm.menuItemCut.text");
            await(() -> rows() == 3, "the cut");
            save(designer);
            break;
        }
        case "D12": {
            WorkflowDesigner designer = open("abc.rfn");
            // Move to top on row 2 brings the operation tagged C to the front; removing row 1
            // afterwards leaves two rows.
            select(2);
            menu(bar(), "WorkflowDesignerForm.menuItemMoveToTop.text");
            await(() -> "C".equals(((TagItemsOperation) designer.getWorkflow().operations.get(0)).tagName), "the move");
            select(1);
            menu(bar(), "WorkflowDesignerForm.menuItemRemoveAction.text");
            await(() -> rows() == 2, "the removal");
            save(designer);
            break;
        }
        case "D13": {
            WorkflowDesigner designer = open("abc.rfn");
            select(0);
            // Three flags go on three rows: disabled on row 0, skippable on row 1 and soft fail on
            // row 2. The last two ask for confirmation in a dialog.
            menu(bar(), "WorkflowDesignerForm.menuItemDisable.text");
            await(() -> designer.getWorkflow().operations.get(0).disabled, "disable");
            select(1);
            menu(bar(), "WorkflowDesignerForm.menuItemMakeSkippable.text");
            answer("General.Buttons.MakeSkippable");
            select(2);
            menu(bar(), "WorkflowDesignerForm.menuItemContinueOnError.text");
            answer("General.Buttons.SetSoftFail");
            // Comparing with Boolean.TRUE passes only once the flag actually holds true.
            await(() -> Boolean.TRUE.equals(designer.getWorkflow().operations.get(2).softFail), "soft fail");
            save(designer);
            break;
        }
        case "D15": {
            WorkflowDesigner designer = open("empty.rfn");
            // Set Configuration on an empty workflow adds one operation; its load button then
            // reads parameters.csv into that operation before the save.
            menu(bar(), "WorkflowDesignerForm.menuItemSetConfiguration.text");
            await(() -> rows() == 1, "the configuration operation");
            button(designer.getWorkflow().operations.get(0).editorPanel, "buttonLoadTsv");
            choose(file("parameters.csv"));
            save(designer);
            break;
        }
        case "D15b": {
            WorkflowDesigner designer = open("persist.rfn");
            // A click on the persist box must mark the workflow modified, and the job waits for
            // that before saving.
            button(designer.getWorkflow().operations.get(0).editorPanel, "checkBoxPersistParameters");
            await(() -> designer.getWorkflow().getWorkflowModifiedSinceLastSave(), "the unticked box");
            save(designer);
            break;
        }
        case "D15c": {
            Object panel = open("repository.rfn").getWorkflow().operations.get(0).editorPanel;
            // The editor must show the stored language and country as the selected items of its
            // two combo boxes; these are read on the event thread.
            check(edt(() -> "ja".equals(((JComboBox<?>) field(panel, "comboBoxSourceLanguage")).getSelectedItem())
                && "JP".equals(((JComboBox<?>) field(panel, "comboBoxSourceCountry")).getSelectedItem())), "the stored language and country shown");
            break;
        }
        case "D15d": {
            BrainspaceLoadItemsOperation operation = (BrainspaceLoadItemsOperation) open("brainspace.rfn").getWorkflow().operations.get(0);
            // The stored flag changes while the ticked box still shows the old one; a refresh shows the new one.
            check(edt(() -> {
                operation.tagFailedItems = false;
                ((OperationEditorPanel) operation.editorPanel).updateUi();
                return !operation.tagFailedItems && !((JCheckBox) field(operation.editorPanel, "checkBoxTagFailedItems")).isSelected();
            }), "the stored flag kept and shown");
            break;
        }
        case "D16": {
            // Options opens a window of its own, found by class name. Loading placeholders.csv
            // must store its first pair under Placeholder0 Name and Placeholder0 Value.
            designer();
            menu(bar(), "WorkflowDesignerForm.menuItemOptions.text");
            Window options = await(() -> visible("OptionsForm"), "the options form");
            button(options, "buttonLoadTsv");
            choose(file("placeholders.csv"));
            // The wait checks the stored name; the value is checked only once the name is present.
            await(() -> "{matter}".equals(Options.getInstance().getTextOption("Placeholders", "Placeholder0 Name", null)), "the stored placeholders");
            check("Acme".equals(Options.getInstance().getTextOption("Placeholders", "Placeholder0 Value", null)), "placeholder value");
            break;
        }
        case "E2":
            // The execution window asks for a workflow at once. run.rfn has three operations, and
            // the run must end FINISHED before its dialog is closed.
            execute();
            choose(file("run.rfn"));
            await(() -> mainUi.getWorkflowExecution().getWorkflow().operations.size() == 3, "the opened workflow");
            button(mainUi.workflowExecutionForm, "buttonRun");
            finish(ExecutionState.FINISHED);
            break;
        case "E4": {
            execute();
            choose(file("slow.rfn"));
            WorkflowExecution execution = await(() -> mainUi.getWorkflowExecution(), "the execution");
            await(() -> execution.getWorkflow().operations.size() == 4, "the opened workflow");
            button(mainUi.workflowExecutionForm, "buttonRun");
            // Pause is pressed while the first operation is running. It asks for a file to hold
            // the state, after which the run must report PAUSED and show a dialog that is answered
            // with OK.
            await(() -> execution.getWorkflowExecutionPosition() == 0 && execution.getExecutionState() == ExecutionState.RUNNING, "the first operation");
            button(mainUi.workflowExecutionForm, "buttonPause");
            choose(file("state.rws"));
            await(() -> execution.getExecutionState() == ExecutionState.PAUSED, "the pause");
            answer("General.Dialogs.Ok");
            break;
        }
        case "E5": {
            execute();
            // The execution window asks for a workflow first; the user turns to the saved state.
            Gui.choose(null);
            // This item is reached through the execution form's own menu bar; the loaded state
            // must show as PAUSED before Run is pressed, and the run must finish.
            menu(mainUi.workflowExecutionForm.getJMenuBar(), "WorkflowExecutionForm.menuItemOpenSavedState.text");
            choose(file("state.rws"));
            WorkflowExecution execution = mainUi.getWorkflowExecution();
            await(() -> execution.getExecutionState() == ExecutionState.PAUSED, "the saved state");
            button(mainUi.workflowExecutionForm, "buttonRun");
            finish(ExecutionState.FINISHED);
            break;
        }
        case "E6": {
            execute();
            choose(file("skip.rfn"));
            WorkflowExecution execution = mainUi.getWorkflowExecution();
            await(() -> execution.getWorkflow().operations.size() == 5, "the opened workflow");
            button(mainUi.workflowExecutionForm, "buttonRun");
            // The skip item is clicked only once it is enabled, because a click on a disabled item
            // does nothing.
            await(() -> edt(() -> ((JMenuItem) field(mainUi.workflowExecutionForm, "menuItemSkipOperation")).isEnabled()), "the skip item");
            button(mainUi.workflowExecutionForm, "menuItemSkipOperation");
            answer("General.Dialogs.SkipOperation");
            // After the skip, position 4 is the last of the five operations. Stop must be enabled
            // there before it is clicked, and the confirmed stop must end in STOPPED.
            await(() -> execution.getWorkflowExecutionPosition() == 4 && execution.getWorkflow().operations.get(4).executionState == ExecutionState.RUNNING
                && edt(() -> ((JButton) field(mainUi.workflowExecutionForm, "buttonStop")).isEnabled()), "the last operation");
            button(mainUi.workflowExecutionForm, "buttonStop");
            answer("General.Dialogs.Stop");
            await(() -> execution.getExecutionState() == ExecutionState.STOPPED, "the stop");
            break;
        }
        case "Q1": {
            Engine engine = engine();
            // Builds a real case first: a case folder named quick and one evidence container over
            // the evidence folder, processed to the end before the UI starts.
            Case nuixCase = engine.getUtilities().getCaseFactory().create(file("quick"), Map.of("name", "quick"));
            Processor processor = ((SimpleCase) nuixCase).createProcessor();
            EvidenceContainer container = processor.newEvidenceContainer("evidence");
            container.addFile(file("evidence"));
            container.save();
            processor.processAsync().waitUntilFinished();
            // Mode 2 with tagItems opens the quick run form for that operation, with no host
            // window.
            new com.selmevik.workflowfornuix.ui.MainUi(nuixCase, null, engine.getUtilities(), engine.getVersion(), 2, "tagItems");
            QuickRunForm form = (QuickRunForm) await(() -> visible("QuickRunForm"), "the quick run form");
            TagItemsOperation operation = (TagItemsOperation) field(form, "operation");
            edt(() -> {
                ((JTextComponent) field(operation.editorPanel, "textFieldTagName")).setText("Quick");
                return null;
            });
            button(form, "buttonRun");
            // The quick run shows its end in the form itself.
            await(() -> MainUi.getInstance().getWorkflowExecution().getExecutionState() == ExecutionState.FINISHED, "the quick run");
            // Every item must carry the Quick tag: the tagged count must equal the total, and the
            // total must be above zero, so an empty case cannot pass.
            check(nuixCase.search("tag:Quick").size() == nuixCase.search("*").size() && nuixCase.search("*").size() > 0, "quick tags");
            break;
        }
        case "L2": {
            // A licence with id forged and a two-character signature is written to a file and
            // offered through the licence form. Afterwards the form must still report a valid
            // licence, and the deployed licence must not be this one.
            Licence forged = new Licence();
            forged.id = "forged";
            forged.startDate = new Date();
            forged.endDate = new Date(System.currentTimeMillis() + 1000L * 3600 * 24 * 365);
            forged.sysId = Set.of("*");
            forged.signature = "00";
            Serializer.serializeLicence(forged, file("forged.rlic"));
            designer();
            menu(bar(), "WorkflowDesignerForm.menuItemAbout.text");
            LicenceForm form = (LicenceForm) await(() -> visible("LicenceForm"), "the licence form");
            // The form checks the current licence when it opens; browsing starts only after that
            // check passes.
            await(form::isLicenceValid, "the licence check");
            button(form, "browseButton");
            choose(file("forged.rlic"));
            answer("General.Dialogs.Ok");
            Licence deployed = NuixLicenceFactory.getInstance().getDeployedLicence();
            check(form.isLicenceValid() && (deployed == null || !"forged".equals(deployed.id)), "licence kept");
            break;
        }
        case "L3": {
            // The server's actual port is read back with getPort and set in the
            // selmevik.licenceServer property before the designer starts, so the form's id and key
            // check goes to it. Its refusal must show, and the licence in use must stay valid.
            LicenceServerStandIn server = new LicenceServerStandIn(0, dir);
            System.setProperty("selmevik.licenceServer", "http://localhost:" + server.getPort());
            designer();
            menu(bar(), "WorkflowDesignerForm.menuItemAbout.text");
            LicenceForm form = (LicenceForm) await(() -> visible("LicenceForm"), "the licence form");
            await(form::isLicenceValid, "the licence check");
            button(form, "buttonUseLicenseKey");
            edt(() -> {
                ((JTextComponent) field(form, "textFieldLicenseId")).setText("L1");
                ((JTextComponent) field(form, "textFieldLicenseKey")).setText("K1");
                return null;
            });
            button(form, "okButton");
            JOptionPane refusal = await(() -> showing(JOptionPane.class), "the refusal");
            // The refusal is matched on part of its message text; String.valueOf also handles a
            // null message.
            check(String.valueOf(refusal.getMessage()).contains("Invalid id or key"), "refused: " + refusal.getMessage());
            answer("General.Dialogs.Ok");
            check(form.isLicenceValid(), "licence kept");
            break;
        }
        default:
            throw new IllegalArgumentException(job);
        }
    }

    static File file(String name) {
        return new File(dir, name);
    }

    /**
     * Throws rather than asserts, so the failure reaches main and exits with 1 along with its
     * message.
     */
    static void check(boolean condition, String what) {
        if (!condition)
            throw new IllegalStateException("not as expected: " + what);
    }

    /**
     * Acquires the first licence the licensor finds; if there is none, next throws
     * NoSuchElementException.
     */
    static Engine engine() throws Exception {
        Engine engine = GlobalContainerFactory.newContainer().newEngine(new HashMap<>());
        engine.getLicensor().findAvailableLicences(new HashMap<>()).iterator().next().acquire(new HashMap<>());
        return engine;
    }

    /** Starts the designer as the program does, past the licence form. */
    static WorkflowDesigner designer() throws Exception {
        // Mode 0 starts the designer. The form is set and shown on the event thread, so the fields
        // are polled there until the form is showing and the designer is set.
        mainUi = new MainUi(new ExecutionContext(null, null, null, null, "1.2.3.400", false), new InterfaceMode(0));
        return await(() -> edt(() -> mainUi.workflowDesignerForm != null && mainUi.workflowDesignerForm.isShowing() ? mainUi.workflowDesigner : null), "the designer");
    }

    /** Starts the execution window on the stand-in engine; it asks for a workflow file first. */
    static void execute() throws Exception {
        Utilities utilities = engine().getUtilities();
        // Mode 1 opens the execution window. Unlike the designer context, this one gets the
        // engine's Utilities.
        mainUi = new MainUi(new ExecutionContext(null, null, null, utilities, "9.10.0", false), new InterfaceMode(1));
        await(() -> edt(() -> mainUi.workflowExecutionForm != null && mainUi.workflowExecutionForm.isShowing()), "the execution window");
    }

    /** Waits for the run to end in the given state and closes the completion dialog. */
    static void finish(ExecutionState state) throws Exception {
        WorkflowExecution execution = mainUi.getWorkflowExecution();
        // The state's name labels the wait, so a timeout says which state never arrived.
        await(() -> execution.getExecutionState() == state, state.toString());
        answer("General.Dialogs.Ok");
    }

    static WorkflowDesigner open(String name) throws Exception {
        WorkflowDesigner designer = designer();
        menu(bar(), "WorkflowDesignerForm.menuItemOpen.text");
        choose(file(name));
        // Opening is complete once the designer reports the chosen file's absolute path as its
        // file name; a cancelled or failed open times out here.
        await(() -> file(name).getAbsolutePath().equals(designer.getWorkflowFilename()), name);
        return designer;
    }

    static void save(WorkflowDesigner designer) throws Exception {
        menu(bar(), "WorkflowDesignerForm.menuItemSave.text");
        // Saving is complete once the modified flag clears; an unmodified workflow passes at once.
        await(() -> !designer.getWorkflow().getWorkflowModifiedSinceLastSave(), "the save");
    }

    /**
     * Valid only after designer or open has run; D7 expects the field to be null once the designer
     * has handed over to execution.
     */
    static JFrame form() {
        return mainUi.workflowDesignerForm;
    }

    static JMenuBar bar() {
        return form().getJMenuBar();
    }

    static int rows() throws Exception {
        // Rows are counted from the table itself, not from the workflow model, so the check
        // matches what the user sees.
        return edt(() -> ((JTable) field(form(), "tableWorkflow")).getRowCount());
    }

    /** Selects a row of the workflow table, as a click on it does. */
    static void select(int row) throws Exception {
        edt(() -> {
            ((JTable) field(form(), "tableWorkflow")).setRowSelectionInterval(row, row);
            return null;
        });
    }

    static Window visible(String type) throws Exception {
        // Windows are matched by simple class name, so forms from other packages need no import;
        // only showing windows count.
        return edt(() -> {
            for (Window window : Window.getWindows())
                if (window.getClass().getSimpleName().equals(type) && window.isShowing())
                    return window;
            return null;
        });
    }
}
