/*
 * Edits a DeleteProductionSetOperation: one combo picks which production sets to delete
 * (ToInclude), another picks the ProductionSetState, and a one-column table lists names for the
 * ToInclude.SPECIFIC case. The table's CustomTableModel is built from operation.productionSetNames
 * and given a callback that flags modifiedSinceWorkflowSaved and refreshes the designer's
 * operation list. Add and Remove edit rows. The load button reads names from a .tsv or .txt file
 * and replaces both the operation's list and the model. updateEnabled turns the list controls on
 * only for SPECIFIC and runs on every action of the ToInclude combo.
 */
package com.selmevik.workflow.ui.operations.deleteproductionset;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.DeleteProductionSetOperation;
import com.selmevik.workflow.core.execution.options.general.ToInclude;
import com.selmevik.workflow.core.execution.options.productionset.ProductionSetState;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.TableCellParameterHighlighter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

/**
 * GUI for the delete production set operation.
 */
public class DeleteProductionSetPanel extends OperationEditorPanel
{
	private static final LoggerWrapper LOGGER=LogManagerUtils.getLogger(DeleteProductionSetPanel.class);
	private InternationalizationUtils iu=InternationalizationUtils.getInstance("WorkflowText");
	private DeleteProductionSetOperation operation;
	/**
	 * Replaced wholesale by loadNamesFromFile, so other code should read this field each time
	 * rather than keep an older model reference.
	 */
	private CustomTableModel productionSetNamesTableModel;
	/**
	 * The single Name column header, kept so that a rebuilt model gets the same columns.
	 */
	private List<String> columnsNames;
	/**
	 * Shared by the initial model and any model loadNamesFromFile builds. It uses
	 * workflowDesignerForm, so it relies on that being set when the model invokes it.
	 */
	private CustomTableModel.TableChangedCallback tableChangedCallback;
	
	private JLabel labelProductionSetsToDelete;
	private JComboBox comboBoxProductionSetsToDelete;
	private JLabel labelProductionSetState;
	private JComboBox comboBoxProductionSetState;
	private JPanel panelList;
	private JPanel panelButtons;
	private JButton buttonAdd;
	private JButton buttonRemove;
	private JButton buttonLoadTsv;
	private JScrollPane scrollPane;
	private JPanel panelTable;
	private JTable tableProductionSetNames;
	
	public DeleteProductionSetPanel(DeleteProductionSetOperation operation)
	{
		this.operation=operation;
		initComponents();
		
		tableProductionSetNames.setRowSelectionAllowed(true);
		
		//Create table
		columnsNames=new ArrayList<>();
		columnsNames.add(iu.getString("General.NameColumn"));
		// Kept in a field so that the model rebuilt in loadNamesFromFile reports edits in the same
		// way.
		this.tableChangedCallback=()->
		{
			operation.modifiedSinceWorkflowSaved=true;
			workflowDesignerForm.updateOperationListView(operation);
		};
		// Built from operation.productionSetNames with the shared callback, which marks the
		// workflow modified and refreshes the list view whenever the model invokes it.
		productionSetNamesTableModel=new CustomTableModel(columnsNames,operation.productionSetNames,this.tableChangedCallback);
		tableProductionSetNames.setModel(productionSetNamesTableModel);
		// The table sits in panelTable rather than directly in the scroll pane. A JTable adds its
		// own header only when it is a scroll pane's viewport view, so the header is placed above
		// it here by hand.
		panelTable.add(tableProductionSetNames.getTableHeader(),BorderLayout.NORTH);
		panelTable.add(tableProductionSetNames,BorderLayout.CENTER);
		
		//Set column properties
		tableProductionSetNames.getColumnModel().getColumn(0).setMinWidth(50);
		
		//Listen for selection change to enable/disable buttons
		tableProductionSetNames.getSelectionModel().addListSelectionListener(e->tableSelectionUpdated());
		
		//Set combo box models
		comboBoxProductionSetState.setModel(new DefaultComboBoxModel<ProductionSetState>(ProductionSetState.values()));
		// Both models are set before updateUi, which selects the operation's values from them.
		comboBoxProductionSetsToDelete.setModel(new DefaultComboBoxModel<ToInclude>(ToInclude.values()));
		
		//This is needed to finish editing text in text fields when the focus is lost
		tableProductionSetNames.putClientProperty("terminateEditOnFocusLost",true);

		// Runs after the models and listeners are in place so that the combos, renderer and Remove
		// button reflect the operation from the start.
		updateUi();
	}
	

	
	/**
	 * getSelectedRow returns -1 when nothing is selected, so Remove is enabled only while at least
	 * one row is selected.
	 */
	private void tableSelectionUpdated()
	{
		buttonRemove.setEnabled(tableProductionSetNames.getSelectedRow()>=0);
		this.repaint();
		this.revalidate();
	}

	
	
	/**
	 * Appends a blank row through the model, then re-evaluates the Remove button.
	 */
	private void buttonAddActionPerformed(ActionEvent e)
	{
		//Create empty row
		productionSetNamesTableModel.appendRow(new String[] {"",""});
		tableSelectionUpdated();
	}

	

	/**
	 * Hands every index from getSelectedRows to the model in one call. It then re-evaluates
	 * Remove, which turns off once no row remains selected.
	 */
	private void buttonRemoveActionPerformed(ActionEvent e)
	{
		//Remove selected rows
		productionSetNamesTableModel.removeRows(tableProductionSetNames.getSelectedRows());
		
		tableSelectionUpdated();
	}
	
	
	
	@Override
	public void updateUi()
	{
		comboBoxProductionSetState.setSelectedItem(operation.productionSetState);
		// JComboBox.setSelectedItem fires the combo's action listeners, so this also runs both
		// combo handlers. Their guards and equality checks store nothing when the selection
		// matches the operation, while the ToInclude handler still calls updateEnabled.
		comboBoxProductionSetsToDelete.setSelectedItem(operation.productionSetsToDelete);
		// The parameter-highlighting renderer is set on column 0 here. loadNamesFromFile sets it
		// again because a new model gives the table new columns.
		tableProductionSetNames.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
		tableSelectionUpdated();
	}
	
	
	
	/**
	 * Opens a file chooser in the last workflow directory and saves the chosen file's folder as
	 * the new last path. Because loadNamesFromFile reads the file before replacing anything, an
	 * IOException only gets logged and leaves the table and operation as they were. Cancelling the
	 * dialog changes nothing.
	 */
	private void buttonLoadTsvActionPerformed(ActionEvent e)
	{
		CustomJFileChooser jFileChooser=new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Tsv"),"tsv"));
		jFileChooser.setFileFilter(new FileNameExtensionFilter(iu.getString("Formats.Txt"),"txt"));
		jFileChooser.setCurrentDirectory(new File(workflowDesignerForm.getMainUi().getLastWorkflowPath()));
		if (jFileChooser.showOpenDialog(workflowDesignerForm)==JFileChooser.APPROVE_OPTION)
		{
			File f=jFileChooser.getSelectedFile();
			workflowDesignerForm.getMainUi().setLastWorkflowPath(f.getParentFile().getAbsolutePath());
			LOGGER.info("Selected "+f.getAbsoluteFile());
			
			try
			{
				loadNamesFromFile(f);
				
				// The load is recorded as an edit here, then the operation list view and the
				// Remove button state are refreshed.
				operation.modifiedSinceWorkflowSaved=true;
				
				//Update operation screen 
				workflowDesignerForm.updateOperationListView(operation);
				
				//Update add/remove button state
				tableSelectionUpdated();
			} 
				catch (IOException e1) {LOGGER.error("Cannot load searches from file",e1);}
		}
		this.repaint();
		this.revalidate();
	}
	
	
	
	private void loadNamesFromFile(File f) throws IOException
	{
		// The file's non-blank lines come back as a Set, so a name repeated in the file appears
		// only once in the table.
		Set<String> productionSetNameSet=FileUtils.readFileNonBlankLinesWithAutodetectEncoding(f,true,false);
		
		List<Object[]> productionSetNames=new ArrayList<>();
		
		for (String productionSetName:productionSetNameSet)
		{
			// Each name becomes a one-cell row, matching the single Name column.
			productionSetNames.add(new String[] {productionSetName});
		}
		
		List<Boolean> editable=new ArrayList<>();
		// One editability flag per column; the only column, Name, stays editable.
		editable.add(true);
		
		//Add items to table
		operation.productionSetNames=productionSetNames;
		// The loaded names replace operation.productionSetNames outright rather than being
		// appended. The new model gets the same columns and the shared callback.
		productionSetNamesTableModel=new CustomTableModel(columnsNames,productionSetNames,tableChangedCallback,editable);
		tableProductionSetNames.setModel(productionSetNamesTableModel);
		// setModel with a new model rebuilds the table's columns, so the minimum width and the
		// renderer must be applied again.
		tableProductionSetNames.getColumnModel().getColumn(0).setMinWidth(50);
		tableProductionSetNames.getColumnModel().getColumn(0).setCellRenderer(new TableCellParameterHighlighter());
	}



	private void comboBoxProductionSetStateActionPerformed(ActionEvent e)
	{
		// Read before the guard. The cast holds because the combo's model contains only
		// ProductionSetState values.
		ProductionSetState productionSetState=(ProductionSetState)comboBoxProductionSetState.getSelectedItem();
		
		//Check for null to see if already initialised
		if (!suspended&&workflowDesignerForm!=null&&!operation.productionSetState.equals(productionSetState))
		{
			operation.modifiedSinceWorkflowSaved=true;
			operation.productionSetState=productionSetState;
			
			//Update operation screen 
			workflowDesignerForm.updateOperationListView(operation);
		}
	}



	private void comboBoxProductionSetsToDeleteActionPerformed(ActionEvent e)
	{
		ToInclude productionSetsToDelete=(ToInclude)comboBoxProductionSetsToDelete.getSelectedItem();
		
		//Check for null to see if already initialised
		if (!suspended&&workflowDesignerForm!=null&&!operation.productionSetsToDelete.equals(productionSetsToDelete))
		{
			operation.modifiedSinceWorkflowSaved=true;
			operation.productionSetsToDelete=productionSetsToDelete;
			
			//Update operation screen 
			workflowDesignerForm.updateOperationListView(operation);
		}
		
		// Runs outside the guard, so the enabled state follows operation.productionSetsToDelete
		// after every combo action, even when nothing was stored.
		updateEnabled();
	}
	
	
	
	private void updateEnabled()
	{
		// Example: with SPECIFIC the panels, the table and all three buttons are enabled. With any
		// other ToInclude value they are disabled, and the table takes this panel's background.
		boolean enabled=operation.productionSetsToDelete==ToInclude.SPECIFIC;
		
		panelTable.setEnabled(enabled);
		panelList.setEnabled(enabled);
		buttonAdd.setEnabled(enabled);
		buttonRemove.setEnabled(enabled);
		buttonLoadTsv.setEnabled(enabled);
		tableProductionSetNames.setEnabled(enabled);
		
		if (enabled)
		{
			// A fresh JTable supplies the look and feel's default table background to restore.
			JTable dummyTable=new JTable();
			tableProductionSetNames.setBackground(dummyTable.getBackground());	
		}
		else
		{
			tableProductionSetNames.setBackground(this.getBackground());
		}
		
	}

	

	private void initComponents()
	{
		ResourceBundle bundle=ResourceBundle.getBundle("internationalization.WorkflowUiText");
		labelProductionSetsToDelete=new JLabel();
		comboBoxProductionSetsToDelete=new JComboBox<>();
		labelProductionSetState=new JLabel();
		comboBoxProductionSetState=new JComboBox<>();
		panelList=new JPanel();
		panelButtons=new JPanel();
		buttonAdd=new JButton();
		buttonRemove=new JButton();
		buttonLoadTsv=new JButton();
		scrollPane=new JScrollPane();
		panelTable=new JPanel();
		tableProductionSetNames=new JTable();

		// Five columns (label, gap, field, gap, growing) and five rows, with content in rows 1, 3
		// and 5. xywh(3,5,3,1) later makes panelList span columns 3 to 5 of row 5.
		setLayout(new FormLayout("2*(default, $lcgap), default:grow",
			"2*(default, $lgap), default"));

		labelProductionSetsToDelete.setText(bundle.getString("DeleteProductionSetPanel.labelProductionSetsToDelete.text"));
		add(labelProductionSetsToDelete,CC.xy(1,1));

		comboBoxProductionSetsToDelete.addActionListener(e->comboBoxProductionSetsToDeleteActionPerformed(e));
		add(comboBoxProductionSetsToDelete,CC.xy(3,1));

		labelProductionSetState.setText(bundle.getString("DeleteProductionSetPanel.labelProductionSetState.text"));
		add(labelProductionSetState,CC.xy(1,3));

		comboBoxProductionSetState.addActionListener(e->comboBoxProductionSetStateActionPerformed(e));
		add(comboBoxProductionSetState,CC.xy(3,3));

		//======== panelList ========
		{
			panelList.setBorder(null);
			// Inside panelList the button row spans all three columns in row 1, and the scroll
			// pane spans them in row 3.
			panelList.setLayout(new FormLayout("${growing-button}, $lcgap, default",
				"default, $lgap, default"));

			//======== panelButtons ========
			{
				// Add sits in column 1 and Remove in column 3, each 20dlu wide, with the load
				// button in column 5.
				panelButtons.setLayout(new FormLayout("2*(20dlu, $lcgap), default",
					"default"));

				// getResource returns null when an icon is not on the classpath, and ImageIcon
				// then throws, so both icon files must be packaged.
				buttonAdd.setIcon(new ImageIcon(getClass().getResource("/icons/Add16.png")));
				buttonAdd.addActionListener(e->buttonAddActionPerformed(e));
				panelButtons.add(buttonAdd,CC.xy(1,1));

				buttonRemove.setIcon(new ImageIcon(getClass().getResource("/icons/Remove16.png")));
				buttonRemove.addActionListener(e->buttonRemoveActionPerformed(e));
				panelButtons.add(buttonRemove,CC.xy(3,1));

				buttonLoadTsv.setText(bundle.getString("DeleteProductionSetPanel.buttonLoadTsv.text"));
				buttonLoadTsv.addActionListener(e->buttonLoadTsvActionPerformed(e));
				panelButtons.add(buttonLoadTsv,CC.xy(5,1));
			}
			panelList.add(panelButtons,CC.xywh(1,1,3,1));

			//======== panelTable ========
			{
				panelTable.setBorder(new TitledBorder(""));
				panelTable.setForeground(new Color(240, 240, 240));
				panelTable.setLayout(new BorderLayout());

				// A placeholder model, replaced in the constructor by the CustomTableModel built
				// from operation.productionSetNames.
				tableProductionSetNames.setModel(new DefaultTableModel(
					new Object[][] {
						{null, null},
						{null, null},
					},
					new String[] {
						"Test1", null
					}
				));
				panelTable.add(tableProductionSetNames,BorderLayout.CENTER);
			}

			//---- scrollPane ----
			scrollPane.setViewportView(panelTable);
			panelList.add(scrollPane,CC.xywh(1,3,3,1));
		}
		add(panelList,CC.xywh(3,5,3,1));
	}
}
