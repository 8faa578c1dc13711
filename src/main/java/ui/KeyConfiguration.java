/*
 * Builds a modal SWT dialog that shows one table row per consumer and per producer and lets the
 * user edit their distribution keys in cell editors. The dialog text comes from a resource bundle,
 * and its language is read from the JSON file config.ini. Each row stores its editor widgets with
 * setData under "priority", "percentage" and "prorata". The listeners find their row by scanning
 * the items for the same widget instance, and they use the shared static tableItem as a cursor
 * while they do so. The OK handler validates all consumer rows, then copies the values into the
 * Consumer and Producer objects by position, saves them through DatabaseConnection, clears stored
 * computations, relabels the main window's trees and refreshes its tables and chart. The
 * constructor only builds the shell; open() must then be called to show it.
 */
package ui;

import db.DatabaseConnection;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import persistance.Consumer;
import persistance.Producer;

/**
 * This class defines the graphical user interface for the key configuration.
 * It corresponds to the dialog box where the user can enter the keys (priority and percentage)
 * for consumers and producers and the prorata management for consumers.
 * Also, it contains the validation code for entered values (total percentages higher than 100
 * are not allowed, one of three key values at a time mandatory, etc.)
 */
public class KeyConfiguration
{
	/**
	 * The configuration file.
	 */
	private static final String configFile = "config.ini";
	
	/**
	 * The current language.
	 */
	private static Locale currentLocale;
	
	/**
	 * The current language messages.
	 */
	private static ResourceBundle messages;
	
	/**
	 * The key configuration shell.
	 */
	private Shell shell;
	
	/**
	 * The width of the dialog.
	 */
	private static int width = 750;
	
	/**
	 * The height of the dialog.
	 */
	private static int height = 250;
	
	/**
	 * The consumers iterator.
	 */
	private static Iterator<Consumer> itConsumers;
	
	/**
	 * The producers iterator.
	 */
	private static Iterator<Producer> itProducers;
	
	/**
	 * The tables containing entities and the keys.
	 */
	private final Table tableKeyConsumers, tableKeyProducers;
	
	/**
	 * The current table item.
	 */
	private static TableItem tableItem;
	
	/**
	 * Constructs the key configuration window.
	 * @param mainShell the main (parent) shell.
	 * @param consumers the list of the consumers.
	 * @param treeConsumers the consumers tree.
	 * @param producers the list of the producers.
	 * @param treeProducers the producers tree.
	 * @param btnCompute the computing button.
	 * @param btnExportResults the exporting button.
	 */
	public KeyConfiguration(Shell mainShell, ArrayList<Consumer> consumers, Tree treeConsumers, ArrayList<Producer> producers, Tree treeProducers, Button btnCompute, Button btnExportResults)
	{
		/*
		 * Load the language defined in the configuration file
		 * or set it to English by default if the configuration file is not found.
		 */
		String language = "en";
		// Any failure reading or parsing the file, or a file without a language, keeps the default
		// "en".
		try (FileReader reader = new FileReader(configFile)) {
			JSONParser jsonParser = new JSONParser();
			JSONObject configObject = (JSONObject) jsonParser.parse(reader);
			// The cast can throw ClassCastException if the value is not a string; the catch below
			// absorbs it and language stays "en".
			language = (String) configObject.getOrDefault("language", language);
		} catch (Exception e) {}
		// The empty country means the bundle lookup matches on language alone, for example
		// languages_fr for "fr". ResourceBundle falls back to the base bundle when no match
		// exists, and throws MissingResourceException if there is no "languages" bundle at all.
		currentLocale = new Locale(language, "");
		messages = ResourceBundle.getBundle("languages", currentLocale);
		
		/*
		 * Build the configuration dialog.
		 */
		shell = new Shell(mainShell, SWT.APPLICATION_MODAL);
		// This size is replaced by shell.pack() at the end of the constructor, which sets the
		// shell to its preferred size once all widgets exist.
		shell.setSize(width, height);
		// Four unequal columns, with each label and table spanning two of them, put the consumers
		// on the left half and the producers on the right half.
		shell.setLayout(new GridLayout(4, false));
		
		/*
		 * Consumer label.
		 */
		Label lblConsumers = new Label(shell, SWT.NONE);
		lblConsumers.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		lblConsumers.setText(messages.getString("consumers"));
		
		/*
		 * Producer label.
		 */
		Label lblProducers = new Label(shell, SWT.NONE);
		lblProducers.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		lblProducers.setText(messages.getString("producers"));
		
		/*
		 * Table containing the consumers and where the keys can be entered.
		 */
		tableKeyConsumers = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gdTableConsumers = new GridData(SWT.LEFT, SWT.FILL, true, true, 2, 1);
		gdTableConsumers.minimumWidth = 250;
		// The width hint allows for the four fixed column widths, 165 + 80 + 95 + 80 = 420, plus a
		// small margin.
		gdTableConsumers.widthHint = 424;
		tableKeyConsumers.setLayoutData(gdTableConsumers);
		tableKeyConsumers.setHeaderVisible(true);
		tableKeyConsumers.setLinesVisible(true);
		TableColumn tableConsumersClmnName = new TableColumn(tableKeyConsumers, SWT.NONE);
		tableConsumersClmnName.setWidth(165);
		tableConsumersClmnName.setResizable(false);
		tableConsumersClmnName.setText(messages.getString("name"));
		TableColumn tableConsumersClmnPriority = new TableColumn(tableKeyConsumers, SWT.CENTER);
		tableConsumersClmnPriority.setWidth(80);
		tableConsumersClmnPriority.setResizable(false);
		tableConsumersClmnPriority.setText(messages.getString("priority"));
		TableColumn tableConsumersClmnPercentage = new TableColumn(tableKeyConsumers, SWT.CENTER);
		tableConsumersClmnPercentage.setWidth(95);
		tableConsumersClmnPercentage.setResizable(false);
		tableConsumersClmnPercentage.setText(messages.getString("percentage"));
		
		TableColumn tableConsumersClmnProrata = new TableColumn(tableKeyConsumers, SWT.CENTER);
		tableConsumersClmnProrata.setWidth(80);
		tableConsumersClmnProrata.setResizable(false);
		tableConsumersClmnProrata.setText(messages.getString("prorata"));
		
		/*
		 * Add the consumers as table rows.
		 */
		TableEditor editor;
		itConsumers = consumers.iterator();
		while (itConsumers.hasNext()) {
			Consumer consumer = itConsumers.next();
			// The static tableItem points at the row being built, so the editors below attach to
			// it. The listeners later move this same field while they scan rows.
			tableItem = new TableItem(tableKeyConsumers, SWT.NONE);
			tableItem.setText(0, consumer.getName());
			
			
			/*
			 * Priority key configuration.
			 */
			editor = new TableEditor(tableKeyConsumers);
			Text textPriority = new Text(tableKeyConsumers, SWT.CENTER);
				int priority = consumer.getPriority();
				// A key of 0 means "not set" and is shown as an empty cell. The OK handler turns
				// an empty cell back into 0.
				if (priority == 0) textPriority.setText("");
				else textPriority.setText(priority + "");
				textPriority.addVerifyListener(new VerifyListener()
				{
					public void verifyText(VerifyEvent e)
					{
						Text text = ((Text) e.getSource());
						final String oldS = text.getText();
						// The handler rebuilds the text as it would look after the edit and
						// rejects the edit unless the result parses as an int. For example, typing
						// "a" after "12" gives "12a", which is rejected. Deleting every character
						// gives "", which is accepted.
						String newS = oldS.substring(0, e.start) + e.text + oldS.substring(e.end);
						if (!newS.isEmpty())
						{
							boolean isInt = true;
							try {
								Integer.parseInt(newS);
							} catch (NumberFormatException ex) {
								isInt = false;
							}
							if (!isInt) e.doit = false; 
						}
						// Exactly "0" is refused because 0 is how an empty key is stored, so a
						// typed 0 would read back as unset.
						if (newS.equals("0")) e.doit = false;
					}
				});
				// A consumer row may hold a priority or a percentage, but not both. If this field
				// has a value while the row's percentage is filled, an error is shown and this
				// field is cleared. If the field is left empty, the row's prorata box is forced on
				// so that the row keeps at least one key.
				textPriority.addFocusListener(new FocusListener()
				{
					public void focusLost(FocusEvent e)
					{
						Text textPriority = ((Text) e.getSource());
						Button prorataButton = null;
						if (!textPriority.getText().isEmpty()) {
							boolean found = false;
							// The loop stops at the first row whose stored priority widget is this
							// exact Text instance; == compares identity, not content.
							for (int i = 0; !found && i < tableKeyConsumers.getItemCount(); i++) {
								tableItem = tableKeyConsumers.getItem(i);
								if (tableItem.getData("priority") == textPriority) {
									prorataButton = (Button) tableItem.getData("prorata");
									String percentage = ((Text) tableItem.getData("percentage")).getText();
									if (!percentage.isEmpty()) {
										MessageBox errorMessageBox = new MessageBox(shell,  SWT.ICON_ERROR | SWT.OK);
										errorMessageBox.setMessage(messages.getString("errorPercentageDefined"));
										errorMessageBox.open();
										((Text) e.getSource()).setText("");
									}
									found = true;
								}
							}
						}
						else {
							boolean found = false;
							for (int i = 0; !found && i < tableKeyConsumers.getItemCount(); i++) {
								tableItem = tableKeyConsumers.getItem(i);
								if (tableItem.getData("priority") == textPriority) {
									prorataButton = (Button) tableItem.getData("prorata");
									prorataButton.setSelection(true);
									found = true;
								}
							}
						}
					}
					@Override
					public void focusGained(FocusEvent e) {}
				});
			textPriority.pack();
			editor.grabHorizontal = true;
			editor.setEditor(textPriority, tableItem, 1);
			// Storing the widget on its row lets the focus listeners and the OK handler reach it.
			// This runs before the dialog is shown, so every row is tagged before any listener can
			// fire.
			tableItem.setData("priority", textPriority);
			
			/*
			 * Percentage configuration.
			 */
			editor = new TableEditor(tableKeyConsumers);
			Text textPercentage = new Text(tableKeyConsumers, SWT.CENTER);
			int percentage = consumer.getPercentage();
			if (percentage == 0) textPercentage.setText("");
			else textPercentage.setText(percentage + "");
				// Applies the same edit filter as the priority field: the text must be empty or
				// parse as an int, and exactly "0" is refused.
				textPercentage.addVerifyListener(new VerifyListener()
				{
					public void verifyText(VerifyEvent e)
					{
						Text text = ((Text) e.getSource());
						final String oldS = text.getText();
						String newS = oldS.substring(0, e.start) + e.text + oldS.substring(e.end);
						if (!newS.isEmpty())
						{
							boolean isInt = true;
							try {
								Integer.parseInt(newS);
							} catch (NumberFormatException ex) {
								isInt = false;
							}
							if (!isInt) e.doit = false; 
						}
						if (newS.equals("0")) e.doit = false;
					}
				});
				// A filled percentage is rejected when the row already has a priority. Otherwise
				// the percentages of all rows are added up, this field included, and a total over
				// 100 clears the field and re-enables prorata. For example, 60 + 30 plus a new 20
				// gives 110, which is rejected; 60 + 30 + 10 gives 100, which is kept.
				textPercentage.addFocusListener(new FocusListener()
				{
					public void focusLost(FocusEvent e)
					{
						Text textPercentage = ((Text) e.getSource());
						Button prorataButton = null;
						if (!textPercentage.getText().isEmpty()) {
							boolean found = false;
							for (int i = 0; !found && i < tableKeyConsumers.getItemCount(); i++) {
								tableItem = tableKeyConsumers.getItem(i);
								if (tableItem.getData("percentage") == textPercentage) {
									// The prorata button is captured here, before the summing
									// loop, because that loop moves the shared tableItem to the
									// last row.
									prorataButton = (Button) tableItem.getData("prorata");
									String priority = ((Text) tableItem.getData("priority")).getText();
									if (priority.isEmpty()) {
										int percentage = 0;
										for (int j = 0; j < tableKeyConsumers.getItemCount(); j++) {
											tableItem = tableKeyConsumers.getItem(j);
											try {
												// Empty cells fail to parse and add nothing, so rows
												// without a percentage count as 0.
												percentage += Integer.parseInt(((Text) tableItem.getData("percentage")).getText());
											}
											catch (NumberFormatException e1) {}
										}
										if (percentage > 100) {
											MessageBox errorMessageBox = new MessageBox(shell,  SWT.ICON_ERROR | SWT.OK);
											errorMessageBox.setMessage(messages.getString("errorPercentageOver100"));
											errorMessageBox.open();
											((Text) e.getSource()).setText("");
											prorataButton.setSelection(true);
										}
									}
									else {
										MessageBox errorMessageBox = new MessageBox(shell,  SWT.ICON_ERROR | SWT.OK);
										errorMessageBox.setMessage(messages.getString("errorPriorityDefined"));
										errorMessageBox.open();
										((Text) e.getSource()).setText("");
									}
									found = true;
								}
							}
						}
						else {
							boolean found = false;
							for (int i = 0; !found && i < tableKeyConsumers.getItemCount(); i++) {
								tableItem = tableKeyConsumers.getItem(i);
								if (tableItem.getData("percentage") == textPercentage) {
									prorataButton = (Button) tableItem.getData("prorata");
									prorataButton.setSelection(true);
									found = true;
								}
							}
						}
					}
					@Override 
					public void focusGained(FocusEvent e) {}
				});
			textPercentage.pack();
			editor.grabHorizontal = true;
			editor.setEditor(textPercentage, tableItem, 2);
			tableItem.setData("percentage", textPercentage);
			
			/*
			 * Unused prorata configuration.
			 */
			editor = new TableEditor(tableKeyConsumers);
			Button checkButton = new Button(tableKeyConsumers, SWT.CHECK);
			// Prorata is encoded as 1 for on and anything else for off. The OK handler writes back
			// 1 or 0.
			if (consumer.getProrata() == 1) {
				checkButton.setSelection(true);
			}
			checkButton.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent e) {
					// Taking focus first ends editing in any Text cell, so that cell's focus-lost
					// checks run before this box is evaluated.
					shell.forceFocus();
					Button currentButton = ((Button) e.getSource());
					// Checking the box is always allowed. Unchecking it is undone when the row has
					// neither a priority nor a percentage, because that would leave the row with
					// no key at all.
					if (!currentButton.getSelection()) {
						boolean found = false;
						for (int i = 0; !found && i < tableKeyConsumers.getItemCount(); i++) {
							tableItem = tableKeyConsumers.getItem(i);
							if (tableItem.getData("prorata") == currentButton) {
								String priority = ((Text) tableItem.getData("priority")).getText();
								String percentage = ((Text) tableItem.getData("percentage")).getText();
								if (priority.isEmpty() && percentage.isEmpty()) {
									MessageBox errorMessageBox = new MessageBox(shell,  SWT.ICON_ERROR | SWT.OK);
									errorMessageBox.setMessage(messages.getString("errorProrataNoPriorityNorPercentage"));
									errorMessageBox.open();
									((Button) e.getSource()).setSelection(true);
								}
								found = true;
							}
						}
					}
				}
				@Override
				public void widgetDefaultSelected(SelectionEvent e) {}
			});
			checkButton.pack();
			// The checkbox keeps its packed width and is centred in the cell instead of stretched
			// across it.
			editor.minimumWidth = checkButton.getSize().x;
			editor.horizontalAlignment = SWT.CENTER;
			editor.setEditor(checkButton, tableItem, 3);
			tableItem.setData("prorata", checkButton);
		}
		
		/*
		 * Draw all table columns after all elements added.
		 */
		tableKeyConsumers.pack();
		
		/*
		 * Table containing the producers and where the priority keys can be entered.
		 */
		tableKeyProducers = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		GridData gdTableProducers = new GridData(SWT.LEFT, SWT.FILL, true, true, 2, 1);
		gdTableProducers.minimumWidth = 250;
		// The hint allows for the two fixed columns, 165 + 80 = 245.
		gdTableProducers.widthHint = 249;
		tableKeyProducers.setLayoutData(gdTableProducers);
		tableKeyProducers.setHeaderVisible(true);
		tableKeyProducers.setLinesVisible(true);
		TableColumn tableProducersClmnName = new TableColumn(tableKeyProducers, SWT.NONE);
		tableProducersClmnName.setWidth(165);
		tableProducersClmnName.setResizable(false);
		tableProducersClmnName.setText(messages.getString("name"));
		TableColumn tableProducersClmnPriority = new TableColumn(tableKeyProducers, SWT.CENTER);
		tableProducersClmnPriority.setWidth(80);
		tableProducersClmnPriority.setResizable(false);
		tableProducersClmnPriority.setText(messages.getString("priority"));
		
		/*
		 * Add the producers on rows.
		 */
		itProducers = producers.iterator();
		while (itProducers.hasNext()) {
			Producer producer = itProducers.next();
			tableItem = new TableItem(tableKeyProducers, SWT.NONE);
			tableItem.setText(0, producer.getName());
			
			/*
			 * Priority key configuration.
			 */
			editor = new TableEditor(tableKeyProducers);
			Text textPriority = new Text(tableKeyProducers, SWT.CENTER);
				int priority = producer.getPriority();
				if (priority == 0) textPriority.setText("");
				else textPriority.setText(priority + "");
				// Producers have only a priority key, so this field has no cross-field focus
				// checks. Unlike the consumer fields, "0" is not refused here, and a typed 0 is
				// saved just like an empty cell.
				textPriority.addVerifyListener(new VerifyListener()
				{
					public void verifyText(VerifyEvent e)
					{
						Text text = ((Text) e.getSource());
						final String oldS = text.getText();
						String newS = oldS.substring(0, e.start) + e.text + oldS.substring(e.end);
						if (!newS.isEmpty())
						{
							boolean isInt = true;
							try {
								Integer.parseInt(newS);
							} catch (NumberFormatException ex) {
								isInt = false;
							}
							if (!isInt) e.doit = false; 
						}
					}
				});
			textPriority.pack();
			editor.grabHorizontal = true;
			editor.setEditor(textPriority, tableItem, 1);
			tableItem.setData("priority", textPriority);
		}
		
		/*
		 * Draw all table columns after all elements added.
		 */
		tableKeyProducers.pack();
		
		/*
		 * Dummy label.
		 */
		new Label(shell, SWT.NONE);
		
		/*
		 * Dummy label.
		 */
		new Label(shell, SWT.NONE);
		
		/*
		 * Cancel button.
		 */
		Button btnCancel = new Button(shell, SWT.NONE);
		// The two empty labels fill the first two grid cells of the last row, so Cancel and OK
		// land in the third and fourth columns. Cancel disposes the dialog without touching the
		// model or the database.
		btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));
		btnCancel.setText(messages.getString("cancel"));
		btnCancel.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				shell.dispose();
			}
		});
		
		/*
		 * OK button.
		 */
		Button btnValidate = new Button(shell, SWT.NONE);
		btnValidate.setText(messages.getString("ok"));
		btnValidate.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				/*
				 * Validation code.
				 */
				// Consumers.
				boolean error = false;
				boolean sPriority, sProrata;
				String sPercentage;
				int percentage = 0;
				// A row is invalid when it has no priority, no percentage and no prorata. The
				// percentages of all rows are summed at the same time, with empty cells counting
				// as 0.
				for (int i = 0; i < tableKeyConsumers.getItemCount(); i++) {
					tableItem = tableKeyConsumers.getItem(i);
					sPriority = !(((Text) tableItem.getData("priority")).getText().isEmpty());
					sPercentage = ((Text) tableItem.getData("percentage")).getText();
					sProrata = ((Button) tableItem.getData("prorata")).getSelection();
					if (!sPriority && sPercentage.isEmpty() && !sProrata) {
						error = true;
						System.out.println("ERROR");
					}
					try {
						percentage += Integer.parseInt(((Text) tableItem.getData("percentage")).getText());
					}
					catch (NumberFormatException ex) {}
				}
				// Example: 50, 40 and 20 give 110, so nothing is saved. On any error the dialog
				// stays open with no message box; the only signal is console output for rows
				// without a key.
				if (percentage > 100) {
					error = true;
				}
				
				/**
				 * Set and save consumers' key data.
				 */
				if (!error) {
					// Row i is paired with list element i. This holds because the rows were
					// created by iterating the same list in the same order, so the list must not
					// change while the dialog is open.
					int i = 0;
					itConsumers = consumers.iterator();
					while (itConsumers.hasNext()) {
						Consumer consumer = itConsumers.next();
						tableItem = tableKeyConsumers.getItem(i);
						// Set and save consumers priorities.
						String iPriority = ((Text) tableItem.getData("priority")).getText();
						int cPriority = 0;
						if (!iPriority.isEmpty()) {
							// The verify listener lets through only empty text or text that parses
							// as an int, so this parse succeeds for typed input.
							cPriority = Integer.parseInt(iPriority);
						}
						// Set and save consumers percentages.
						String iPercentage = ((Text) tableItem.getData("percentage")).getText();
						int cPercentage = 0;
						if (!iPercentage.isEmpty()) {
							cPercentage = Integer.parseInt(iPercentage);
						}
						// Set and save consumers unused prorata.
						int cProrata = (((Button) tableItem.getData("prorata")).getSelection())?1:0;
						consumer.setPriority(cPriority);
						consumer.setPercentage(cPercentage);
						consumer.setProrata(cProrata);
						// Each consumer is saved on its own, so a failure partway through can
						// leave some consumers updated and others not.
						DatabaseConnection.updateConsumer(consumer);
						i++;
					}
					
					/**
					 * Set and save producers' priority keys.
					 */
					i = 0;
					itProducers = producers.iterator();
					while (itProducers.hasNext()) {
						Producer producer = itProducers.next();
						tableItem = tableKeyProducers.getItem(i);
						// Set and save producers priorities.
						String iPriority = ((Text) tableItem.getData("priority")).getText();
						int cPriority = 0;
						if (!iPriority.isEmpty()) {
							cPriority = Integer.parseInt(iPriority);
						}
						producer.setPriority(cPriority);
						DatabaseConnection.updateProducer(producer);
						i++;
					}
					
					/**
					 * Update computation database.
					 */
					DatabaseConnection.deleteComputation();
					
					/**
					 * Update consumers and producers trees labels.
					 */
					
					// For consumers tree.
					i = 0;
					itConsumers = consumers.iterator();
					while (itConsumers.hasNext()) {
						Consumer consumer = itConsumers.next();
						// Tree item i is paired with list element i. Its children 2, 3 and 4 hold
						// the priority, percentage and prorata labels. A key of 0 is shown as "-",
						// as in the main window's trees.
						TreeItem treeItemConsumer = treeConsumers.getItem(i);
						treeItemConsumer.getItem(2).setText(messages.getString("priority") + ": " + ((consumer.getPriority() == 0)?"-":consumer.getPriority()));
						treeItemConsumer.getItem(3).setText(messages.getString("percentage") + ": " + ((consumer.getPercentage() == 0)?"-":consumer.getPercentage()));
						treeItemConsumer.getItem(4).setText(messages.getString("prorata") + ": " + ((consumer.getProrata() == 0)?messages.getString("disabled"):messages.getString("enabled")));
						i++;
					}
					
					// For producers tree.
					i = 0;
					itProducers = producers.iterator();
					while (itProducers.hasNext()) {
						Producer producer = itProducers.next();
						// Producer tree item i is paired with list element i, and its child at
						// index 2 holds the priority label, shown as "-" for 0.
						TreeItem treeItemProducer = treeProducers.getItem(i);
						treeItemProducer.getItem(2).setText(messages.getString("priority") + ": " + ((producer.getPriority() == 0)?"-":producer.getPriority()));
						i++;
					}
					
					/**
					 * Update results tables.
					 */
					EnergeticCommunitiesSimulator.updateTables();
					
					/**
					 * Update charts.
					 */
					EnergeticCommunitiesSimulator.updateChart();
					
					/**
					 * Activate computing button.
					 */
					btnCompute.setEnabled(true);
					
					/**
					 * Activate export result button if there are results.
					 */
					btnExportResults.setEnabled((DatabaseConnection.computationHasBeenPerformed())?true:false);
					
					// The dialog closes only after a successful save. By then the stored
					// computation has been deleted, the main window's tables and chart have been
					// refreshed, computing is enabled again, and export is enabled only if
					// DatabaseConnection still reports a performed computation.
					shell.dispose();
				}
				else shell.forceFocus();
			}
			
		});
		// Packing after all widgets exist sizes the shell to fit both tables and the button row.
		shell.pack();
	}
	
	/**
	 * Opens the key configuration dialog window.
	 */
	public void open()
	{
		// The caller's SWT event loop drives the dialog; because the shell is APPLICATION_MODAL,
		// input to other windows is blocked while it is open.
		shell.open();
	}
	
	/**
	 * Closes the key configuration dialog window.
	 */
	public void close()
	{
		// Hiding keeps the shell and the entered values alive, unlike Cancel and a successful OK,
		// which dispose it.
		shell.setVisible(false);
	}
}
