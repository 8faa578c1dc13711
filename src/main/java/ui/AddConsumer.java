/*
 * Builds a modal SWT dialog that imports one consumer's load-curve file and adds that consumer to
 * the shared list and the main window's tree. The constructor reads the language from a JSON
 * config file, loads the messages bundle, lays out the name, issuer and file fields, and wires
 * their listeners. On OK it checks the name is non-empty and unused, that an issuer and a file are
 * chosen, then runs the matching Import reader inside a database transaction. After a clean import
 * it updates the tree, clears stored computation, refreshes the main window, sets the button
 * states and disposes the dialog. Callers construct it, then call open() to show it.
 */
package ui;

import db.DatabaseConnection;

import importation.Import;

import java.io.FileReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.prefs.Preferences;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.wb.swt.SWTResourceManager;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import persistance.Consumer;

/**
 * Static fields such as messages, dateFormat and newConsumer are shared by every instance, and
 * each new dialog overwrites them.
 */
public class AddConsumer {

	// Preferences
	private static final String configFile = "config.ini";
	/**
	 * Built from the config language with an empty country, so only the language part selects the
	 * bundle.
	 */
	private static Locale currentLocale;

	// Messages
	private static ResourceBundle messages;

	/**
	 * A modal child of the main shell, disposed by Cancel or by a successful import.
	 */
	private Shell shell;
	/**
	 * Initial size only, since pack() at the end of the constructor resizes the shell to the
	 * layout's preferred size.
	 */
	private static int width = 700;
	private static int height = 250;
	private Text tName;
	private Text tFile;
	/**
	 * Reassigned each time OK is pressed, so each duplicate check starts from the list's first
	 * element.
	 */
	private static Iterator<Consumer> itConsumers;
	// The format holds also when config.ini cannot be read
	protected static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Holds the consumer from the last import. The tree and refresh code read it right after the
	 * switch sets it.
	 */
	private static Consumer newConsumer;

	/**
	 * Preferences for remembering last used folder for the openDialog
	 */
	private Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
	/**
	 * Used as the key under which the last folder is stored in the preferences node.
	 */
	private static String LAST_USED_FOLDER = "";

	/**
	 * @wbp.parser.entryPoint
	 */
	public AddConsumer(Shell mainShell, final ArrayList<Consumer> consumers, Tree treeConsumers, Button btnCompute, Button btnKeyConfiguration, Button btnExportResults, ProgressBar progressBar) {

		// Get Language
		String language = "en";
		// Any failure reading or parsing the config file is ignored, and without a language entry
		// the language stays "en".
		try (FileReader reader = new FileReader(configFile)) {
			JSONParser jsonParser = new JSONParser();
			// A failed parse or a non-object root throws here and is swallowed below, leaving
			// language as "en".
			JSONObject configObject = (JSONObject) jsonParser.parse(reader);

			// A present but non-string value makes the cast throw, which also leaves language at
			// "en".
			language = (String) configObject.getOrDefault("language", language);

			// Date
			dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			if (language.equals("en")) {
				dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			}
		} catch (Exception e) {}
		currentLocale = new Locale(language, "");
		// ResourceBundle.getBundle throws MissingResourceException if no "languages" bundle can be
		// found, and that is not caught here.
		messages = ResourceBundle.getBundle("languages", currentLocale);

		// Create Shell
		shell = new Shell(mainShell, SWT.APPLICATION_MODAL);
		shell.setSize(width, height);
		// Three columns. The title and error rows span all three, each field row is a label plus
		// two cells, and the empty labels below fill cells to place the buttons.
		shell.setLayout(new GridLayout(3, false));
		
		Label shellTitle = new Label(shell, SWT.NONE);
		shellTitle.setAlignment(SWT.CENTER);
		shellTitle.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		shellTitle.setText(messages.getString("addTitle"));
		
		Label lblError = new Label(shell, SWT.NONE);
		lblError.setAlignment(SWT.CENTER);
		lblError.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		GridData gd_lblError = new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1);
		// Reserves fixed vertical room so the red error text, which may wrap, has space in the
		// grid.
		gd_lblError.heightHint = 56;
		lblError.setLayoutData(gd_lblError);
		
		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText(messages.getString("name"));
		
		tName = new Text(shell, SWT.BORDER);
		GridData gdTName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gdTName.widthHint = 280;
		tName.setLayoutData(gdTName);
		// Any key press in the name field clears a shown error, as the issuer and file-selection
		// listeners also do.
		tName.addListener(SWT.KeyDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				lblError.setText("");
				lblError.setVisible(false);
				shell.layout();
			}
		});
		
		Label lblIssuer = new Label(shell, SWT.NONE);
		lblIssuer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIssuer.setText(messages.getString("fileIssuer"));
		
		Combo comboIssuer = new Combo(shell, SWT.READ_ONLY);
		GridData gd_comboIssuer = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_comboIssuer.widthHint = 275;
		comboIssuer.setLayoutData(gd_comboIssuer);
		// Only "Leneda" is matched by name in the OK handler. The localized ILR entry falls to
		// that switch's default branch.
		String[] issuers = { "Leneda", messages.getString("formatILR") };
		comboIssuer.setItems(issuers);
		comboIssuer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				lblError.setText("");
				lblError.setVisible(false);
				shell.layout();
			}
		});
		
		Label lblFile = new Label(shell, SWT.NONE);
		lblFile.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblFile.setText(messages.getString("loadCurveFile"));
		
		tFile = new Text(shell, SWT.BORDER);
		// Disabled so the path can only come from the file dialog, never from typing.
		tFile.setEnabled(false);
		GridData gdTFile = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gdTFile.widthHint = 181;
		tFile.setLayoutData(gdTFile);
		
		Button btnOpenDialog = new Button(shell, SWT.NONE);
		btnOpenDialog.setText("...");
		class SelectFile implements SelectionListener{

			@Override
			public void widgetSelected(SelectionEvent e) {
				lblError.setText("");
				lblError.setVisible(false);
				shell.layout();
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setText("Open");
				// Falls back to "" when no folder has been stored, leaving the dialog's default
				// start folder.
				fd.setFilterPath(prefs.get(LAST_USED_FOLDER,""));
				// One filter entry lists both extensions, so CSV and XLSX files show together.
				String[] filterExt = { "*.csv;*.xlsx" }; 
				fd.setFilterExtensions(filterExt);
				// open() returns null when the user cancels, and then the field and stored folder
				// stay unchanged.
				String selected = fd.open();
				if (selected != null) {
					tFile.setText(selected);
					String selectedFileName = fd.getFileName();
					// Cuts the file name and its separator to keep the folder. For
					// "/data/curves/a.csv" (length 18) and "a.csv" (length 5) it keeps the first
					// 12 characters, "/data/curves".
					selected = selected.substring(0, selected.length() - (selectedFileName.length() + 1));
					prefs.put(LAST_USED_FOLDER, selected);
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {}
		}
		btnOpenDialog.addSelectionListener(new SelectFile());
		
		// Four fillers: three complete an empty row, and the fourth takes the first column so
		// Cancel and OK land in columns two and three.
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText(messages.getString("cancel"));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Hidden before disposal. The list and tree are untouched on cancel.
				shell.setVisible(false);
				shell.dispose();
			}
		});
		
		Button btnValidate = new Button(shell, SWT.NONE);
		btnValidate.setText(messages.getString("ok"));
		btnValidate.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				try {
					// The name is checked as it is stored, trimmed.
					if(tName.getText().trim().isEmpty()) {
						lblError.setText(messages.getString("errorAddConsumerEmptyName"));
						lblError.setVisible(true);
						shell.layout();
					}else {
						// Already existing consumer name ?
						Boolean consumerExists = false;
						// Names are compared trimmed and case-sensitively. The loop stops at the
						// first match.
						itConsumers = consumers.iterator();
						// Stops at the first match. A name differing only in case or inner spacing
						// counts as new.
						while(itConsumers.hasNext() && !consumerExists) {
							Consumer currentConsumer = itConsumers.next();
							if(currentConsumer.getName().equals(tName.getText().trim())) {
								consumerExists = true;
							}
						}
						if(consumerExists) { // Existing consumer name case
							lblError.setText(messages.getString("errorAddConsumerDuplicateName"));
							lblError.setVisible(true);
							shell.layout();
						}else if(comboIssuer.getText().isEmpty()) { // Issuer not selected
							lblError.setText(messages.getString("errorAddConsumerIssuerNotSelected"));
							lblError.setVisible(true);
							shell.layout();
						}else if(tFile.getText().isEmpty()) { // File not selected
							lblError.setText(messages.getString("errorAddConsumerFileNotSelected"));
							lblError.setVisible(true);
							shell.layout();
						}else {
							// Check Database
							Boolean error = false;
							// The import runs inside this transaction, and closeTransaction
							// receives the error flag whichever branch ran.
							DatabaseConnection.startTransaction();
							// Consumer Import
							String name = tName.getText().trim();
							// Dispatches on the displayed text, so the Leneda entry must match the
							// case label exactly.
							switch (comboIssuer.getText()) {
							case "Leneda":
								try {
									newConsumer = Import.readConsumerLeneda(name, tFile.getText(),progressBar);
								} catch (Exception exception) {
									// A duplicate point-of-delivery gets its own message. Every
									// other import failure is reported as a file-format error.
									if(exception instanceof Import.DuplicatePODException) {
										lblError.setText(messages.getString("errorAddConsumerDuplicatePOD"));
									}else {
										lblError.setText(messages.getString("errorAddConsumerFileFormat"));
									}
									lblError.setVisible(true);
									// Hidden because the import may have shown the bar before
									// failing.
									progressBar.setVisible(false);
									shell.layout();
									error = true;
								}
								break;
							default:
								try {
									newConsumer = Import.readConsumerILR(name, tFile.getText(),progressBar);
								} catch (Exception exception) {
									if(exception instanceof Import.DuplicatePODException) {
										lblError.setText(messages.getString("errorAddConsumerDuplicatePOD"));
									}else {
										lblError.setText(messages.getString("errorAddConsumerFileFormat"));
									}
									lblError.setVisible(true);
									progressBar.setVisible(false);
									shell.layout();
									error = true;
								}
							}
							// Both import branches catch their exceptions, so this is reached
							// whenever startTransaction returned normally.
							DatabaseConnection.closeTransaction(error);
							if(!error) { // Consumer without import error
								// Add Consumer Instance
								consumers.add(newConsumer);
								// Add Consumer in Interface
								TreeItem treeConsumerItem0 = new TreeItem(treeConsumers, SWT.NONE, treeConsumers.getItems().length);
								treeConsumerItem0.setText(newConsumer.getName());
								TreeItem treeConsumerItem01 = new TreeItem(treeConsumerItem0, SWT.None);
								treeConsumerItem01.setText(messages.getString("startDate") + ": " + dateFormat.format(newConsumer.getStartDate()));
								TreeItem treeConsumerItem02 = new TreeItem(treeConsumerItem0, SWT.None);
								treeConsumerItem02.setText(messages.getString("endDate") + ": " + dateFormat.format(newConsumer.getEndDate()));
								TreeItem treeConsumerItem03 = new TreeItem(treeConsumerItem0, SWT.None);
								// A priority of 0 is shown as blank, as is a percentage of 0
								// below.
								treeConsumerItem03.setText(messages.getString("priority") + ": " + (newConsumer.getPriority() == 0 ? "" : newConsumer.getPriority()));
								TreeItem treeConsumerItem04 = new TreeItem(treeConsumerItem0, SWT.None);
								treeConsumerItem04.setText(messages.getString("percentage") + ": " + (newConsumer.getPercentage() == 0 ? "" : newConsumer.getPercentage()));
								TreeItem treeConsumerItem05 = new TreeItem(treeConsumerItem0, SWT.None);
								// Any non-zero prorata value counts as enabled.
								treeConsumerItem05.setText(messages.getString("prorata") + ": " + (newConsumer.getProrata() == 0 ? messages.getString("disabled") : messages.getString("enabled")));

								// Delete old computation
								DatabaseConnection.deleteComputation();

								// Update other shells
								EnergeticCommunitiesSimulator.addConsumerOrProducer(newConsumer.getPodNumber());
								EnergeticCommunitiesSimulator.updateDates();
								EnergeticCommunitiesSimulator.updateTables();
								EnergeticCommunitiesSimulator.updateChart();

								// End Shell
								shell.setVisible(false);
								shell.dispose();
								// Go back Main Shell
								mainShell.open();
								mainShell.layout();
								// Update Main Shell
								btnCompute.setEnabled(DatabaseConnection.computationCanBePerformed());
								btnKeyConfiguration.setEnabled(DatabaseConnection.consumerAndProducerDefined());
								btnExportResults.setEnabled(DatabaseConnection.computationHasBeenPerformed());
							}
						}
					}
				} catch (Exception exception) {
					// Any other failure, such as one after the import, is shown in the dialog.
					lblError.setText(messages.getString("errorAddFailed") + " " + exception);
					lblError.setVisible(true);
					shell.layout();
				}
			}
		});
		
		// These three labels form a trailing row, with the middle one held at a 25-pixel width
		// hint.
		new Label(shell, SWT.NONE);
		
		Label lblNewLabel = new Label(shell, SWT.NONE);
		GridData gd_lblNewLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNewLabel.widthHint = 25;
		lblNewLabel.setLayoutData(gd_lblNewLabel);
		
		new Label(shell, SWT.NONE);
		
		// Sizes the shell to its content, replacing the size set earlier.
		shell.pack();
	}
	
	/**
	 * Open the shell.
	 */
	public void open() {
		// Shows the shell the constructor built. It fails once Cancel or a successful import has
		// disposed it.
		shell.open();
	}

	/**
	 * Close the shell.
	 */
	public void close() {
		// Only hides the dialog, unlike Cancel and a successful import, which also dispose it, so
		// a later open() can show it again.
		shell.setVisible(false);
	}
}
