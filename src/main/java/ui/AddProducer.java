/*
 * Shows a modal dialog that collects a producer name, a file issuer and a CSV or XLSX load-curve
 * file, then imports that producer and refreshes the main simulator window. The constructor reads
 * the language from the JSON file config.ini, loads the matching message bundle and builds every
 * widget in a three-column grid. open() then displays the dialog. The OK handler checks the
 * inputs, imports inside a database transaction and closes it with the outcome. On success it adds
 * the producer to the shared list and tree, refreshes the simulator's views and buttons, and
 * disposes the dialog. Editing any input clears the red error label.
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

import persistance.Producer;

public class AddProducer {

	// Configuration file
	private static final String configFile = "config.ini";
	
	// Localization
	private static Locale currentLocale;
	/**
	 * Every label, button and error text comes from the "languages" bundle, except "Leneda", "..."
	 * and "Open". A missing key makes getString throw.
	 */
	private static ResourceBundle messages;
	
	// User interface elements
	private Shell shell;
	/**
	 * Only an initial size, because shell.pack() at the end of the constructor resizes the dialog
	 * to its preferred size.
	 */
	private static int width = 700;
	private static int height = 250;
	private Text tName;
	private Text tFile;
	
	/**
	 * Static, so it is shared by all instances; each OK click replaces it with a fresh iterator
	 * over the list.
	 */
	private static Iterator<Producer> itProducers;
	// The format holds also when config.ini cannot be read
	private static DateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	
	/**
	 * Holds the import result from the issuer switch until it is added to the list and tree;
	 * static, so it is shared by all dialogs.
	 */
	private static Producer newProducer;
	
	/**
	 * A preferences node keyed by this class name keeps the last folder across runs, so the file
	 * dialog reopens there.
	 */
	private Preferences prefs = Preferences.userRoot().node(this.getClass().getName());
	private static String LAST_USED_FOLDER="";
	
	/**
	 * Add an extra producer to the simulator.
	 * There is no upper limit for the number of producers.
	 * The producer consists of a name and a result file (CSV or XLSX). 
	 * There are different types of result file (according to who issues the file)
	 * @param mainShell the simulator main shell
	 * @param producers list of the current producers
	 * @param treeProducers tree containing the producers
	 * @param btnCompute 'Compute' button
	 * @param btnKeyConfiguration 'Key configuration' button
	 * @param btnExportResults 'Export results' button
	 * @param progressBar task progress bar 
	 */
	public AddProducer(Shell mainShell, ArrayList<Producer> producers, Tree treeProducers, Button btnCompute, Button btnKeyConfiguration, Button btnExportResults, ProgressBar progressBar) {
		
		// Stays "en" when the config file cannot be opened or parsed, or has no language.
		String language="en";
		
		// Load simulator configuration
		try (FileReader reader=new FileReader(configFile)) {
			
			JSONParser jsonParser=new JSONParser();
			// A file whose top level is not a JSON object fails this cast; the empty catch below
			// then leaves language as "en".
			JSONObject configObject = (JSONObject)jsonParser.parse(reader);
			
			// getOrDefault keeps "en" when the key is absent. A non-string value fails the cast
			// before assignment, so language is unchanged.
			language = (String)configObject.getOrDefault("language", language);
			
			if (language.equals("en")) 
				dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			else
				dateFormat = new SimpleDateFormat("dd-MM-yyyy");
			
	    	
		} catch (Exception exception) {}
		
		// The country is empty, so getBundle searches only the language-specific bundle and then
		// the base bundle.
		currentLocale = new Locale(language, "");
		messages = ResourceBundle.getBundle("languages", currentLocale);

		// APPLICATION_MODAL blocks input to the application's other windows while this dialog is
		// open.
		shell = new Shell(mainShell, SWT.APPLICATION_MODAL);
		shell.setSize(width, height);
		shell.setText(messages.getString("addProducer"));
		// Three columns: the title and error label span all three, and each input row uses a label
		// plus two cells; the empty labels further down fill unused cells.
		shell.setLayout(new GridLayout(3, false));
		
		Label shellTitle = new Label(shell, SWT.NONE);
		shellTitle.setAlignment(SWT.CENTER);
		shellTitle.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 3, 1));
		shellTitle.setText(messages.getString("addTitle"));	
		
		Label lblError = new Label(shell, SWT.NONE);
		lblError.setAlignment(SWT.CENTER);
		lblError.setForeground(SWTResourceManager.getColor(SWT.COLOR_RED));
		GridData gd_lblError = new GridData(SWT.CENTER, SWT.CENTER, true, false, 3, 1);
		// A fixed height of 56 reserves room for error messages that wrap over several lines.
		gd_lblError.heightHint = 56;
		lblError.setLayoutData(gd_lblError);
		
		Label lblName = new Label(shell, SWT.NONE);
		lblName.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblName.setText(messages.getString("name"));
		
		tName = new Text(shell, SWT.BORDER);
		GridData gdTName = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
		gdTName.widthHint = 280;
		tName.setLayoutData(gdTName);
		// Any key press in the name field hides the previous error, so a stale message never stays
		// next to edited input.
		tName.addListener(SWT.KeyDown, new Listener() {
		    public void handleEvent(Event event) {
		    	lblError.setText("");
		    	lblError.setVisible(false);
		    	shell.layout();
		    }
		})
;		
		Label lblIssuer = new Label(shell, SWT.NONE);
		lblIssuer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblIssuer.setText(messages.getString("fileIssuer"));
		
		Combo comboIssuer = new Combo(shell, SWT.READ_ONLY);
		GridData gd_comboIssuer = new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1);
		gd_comboIssuer.widthHint = 275;
		comboIssuer.setLayoutData(gd_comboIssuer);
		// The OK handler switches on this text: exactly "Leneda" uses the Leneda import, and any
		// other non-empty text, here the localized second item, uses the ILR import.
		String[] issuers= {"Leneda", messages.getString("formatILR")};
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
		// Disabled, so the path can only be set through the file dialog.
		tFile.setEnabled(false);
		GridData gdTFile = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gdTFile.widthHint = 181;
		tFile.setLayoutData(gdTFile);
		
		Button btnOpenDialog = new Button(shell, SWT.NONE);
		btnOpenDialog.setText("...");
		class SelectFile implements SelectionListener {

			@Override
			public void widgetSelected(SelectionEvent e) {
				lblError.setText("");
		    	lblError.setVisible(false);
		    	shell.layout();
				FileDialog fd = new FileDialog(shell, SWT.OPEN);
				fd.setText("Open");
				// When no folder has been saved yet, the empty default lets the dialog pick its
				// own starting folder.
				fd.setFilterPath((prefs.get(LAST_USED_FOLDER,"")));
				// A single filter entry with two patterns separated by a semicolon lists CSV and
				// XLSX files together.
				String[] filterExt = { "*.csv;*.xlsx" };
				fd.setFilterExtensions(filterExt);
				String selected = fd.open();
				if (selected!=null) {
					tFile.setText(selected);
					String selectedFileName = fd.getFileName();
					// This removes the file name and one separator. For example,
					// "/data/p/file.csv" has 16 characters and the name has 8, so substring(0, 16
					// - 9) gives "/data/p".
					String lastUsedFolder = selected.substring(0, selected.length() - (selectedFileName.length() + 1));
					prefs.put(LAST_USED_FOLDER, lastUsedFolder);
				}
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		}
		btnOpenDialog.addSelectionListener(new SelectFile());
		
		// These four empty cells finish the file row's grid and leave a blank row, so Cancel and
		// OK sit in the last two columns below it.
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		new Label(shell, SWT.NONE);
		
		Button btnCancel = new Button(shell, SWT.NONE);
		btnCancel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnCancel.setText(messages.getString("cancel"));
		btnCancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {				
				// Cancel disposes the dialog without touching the producer list, the tree or the
				// database.
				shell.setVisible(false);
				shell.dispose();
			}
		});
		
		Button btnValidate = new Button(shell, SWT.NONE);
		btnValidate.setText(messages.getString("ok"));
		btnValidate.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					// Checks run in order: empty name, duplicate name, issuer, then file. Only the
					// first failure is shown, and nothing is imported. The name is checked as it is
					// stored, trimmed.
					if (tName.getText().trim().isEmpty()) {
						lblError.setText(messages.getString("errorAddProducerEmptyName"));
						lblError.setVisible(true);
				    	shell.layout();
					} else {
						// A linear, case-sensitive scan that stops at the first producer with the
						// same trimmed name.
						Boolean producerExists=false;
						itProducers = producers.iterator();
						while (itProducers.hasNext() && !producerExists){
							Producer currentProducer = itProducers.next();
							// Check if there is a producer whose name is the trimmed tName.getText()
							if (currentProducer.getName().equals(tName.getText().trim())) 									
								producerExists=true;
						}
						if (producerExists) {
							lblError.setText(messages.getString("errorAddProducerDuplicateName"));
							lblError.setVisible(true);
					    	shell.layout();					
						} else if (comboIssuer.getText().isEmpty()) {
							lblError.setText(messages.getString("errorAddProducerIssuerNotSelected"));
							lblError.setVisible(true);
					    	shell.layout();
						} else if (tFile.getText().isEmpty()) {
							lblError.setText(messages.getString("errorAddConsumerFileNotSelected"));
							lblError.setVisible(true);
					    	shell.layout();
						} else {
							Boolean error = false;						
							// The transaction is opened only after all checks pass. It is closed
							// once by closeTransaction below with the error flag from whichever
							// import branch ran.
							DatabaseConnection.startTransaction();
							String name=tName.getText().trim();
							switch (comboIssuer.getText()) {
								case "Leneda" : {
									try {
										newProducer=Import.readProducerLeneda(name, tFile.getText(),progressBar);
									} catch (Exception exception) {
										// A duplicate POD gets its own message; any other import
										// exception is reported as a file format error.
										if (exception instanceof Import.DuplicatePODException)
											lblError.setText(messages.getString("errorAddProducerDuplicatePOD"));
										else
											lblError.setText(messages.getString("errorAddProducerFileFormat"));
										lblError.setVisible(true);
										// The progress bar is hidden on failure because the import
										// may have made it visible.
										progressBar.setVisible(false);
								    	shell.layout();
								    	error=true;
									}									
									break;
								}
								default :
									try {
										newProducer=Import.readProducerILR(name, tFile.getText(), progressBar);	
									} catch (Exception exception) {
										if (exception instanceof Import.DuplicatePODException)
											lblError.setText(messages.getString("errorAddProducerDuplicatePOD"));
										else
											lblError.setText(messages.getString("errorAddProducerFileFormat"));
										lblError.setVisible(true);
										progressBar.setVisible(false);
								    	shell.layout();	
								    	error=true;
									}
							}
							// This is reached after both success and failure, since each import's
							// exceptions are caught inside its branch.
							DatabaseConnection.closeTransaction(error);
							if (!error) {
								// Add the producer to the list of producers
								producers.add(newProducer);
								
								// Add the producer to the producers tree
								TreeItem treeProducerItem0 = new TreeItem(treeProducers, SWT.NONE);
									// Each producer gets one top-level tree node with three
									// children: start date, end date and priority. A priority of 0
									// is shown as an empty value.
									treeProducerItem0.setText(newProducer.getName());
									TreeItem treeProducerItem01 = new TreeItem(treeProducerItem0, SWT.NONE);									
										treeProducerItem01.setText(messages.getString("startDate") + ": " + dateFormat.format(newProducer.getStartDate()));
									TreeItem treeProducerItem02 = new TreeItem(treeProducerItem0, SWT.NONE);
										treeProducerItem02.setText(messages.getString("endDate") + ": " + dateFormat.format(newProducer.getEndDate()));								
									TreeItem treeProducerItem03 = new TreeItem(treeProducerItem0, SWT.NONE);
										treeProducerItem03.setText(messages.getString("priority") + ": " + (newProducer.getPriority() == 0 ? "" : newProducer.getPriority()));
									
								// This is called after every successful add and before the
								// simulator refresh and the button checks, so
								// computationHasBeenPerformed below is queried after it.
								DatabaseConnection.deleteComputation();
									
								// Add the producer to the chart
								EnergeticCommunitiesSimulator.addConsumerOrProducer(newProducer.getPodNumber());	
								
								// Update the communities start date and end date and the results table
								EnergeticCommunitiesSimulator.updateDates();
								EnergeticCommunitiesSimulator.updateTables();
								
								// Update the generation / consumption chart before displaying the shell
								EnergeticCommunitiesSimulator.updateChart();
								
								// The main shell is reopened and laid out so the refreshed tables
								// and chart are shown.
								mainShell.open();
								
								mainShell.layout();							

								// Enable/disable 'compute' button
								btnCompute.setEnabled(DatabaseConnection.computationCanBePerformed());	
				
								// Enable/disable 'key configuration' button
								btnKeyConfiguration.setEnabled(DatabaseConnection.consumerAndProducerDefined());		
				
								// Enable/disable 'export results' button
								btnExportResults.setEnabled(DatabaseConnection.computationHasBeenPerformed());	
								
								// The dialog is disposed only on success; after any failure it
								// stays open so the user can correct the input.
								shell.setVisible(false);
								shell.dispose();
							}
						}
					}
				} catch (Exception exception) {
					// Any other failure, such as one after the import, is shown in the dialog.
					lblError.setText(messages.getString("errorAddFailed") + " " + exception);
					// A failure here can come after the transaction was closed, for example while
					// refreshing the tree or the simulator, so the producer may already be in the
					// list.
					lblError.setVisible(true);
			    	shell.layout();
				}

			}
		});
		
		new Label(shell, SWT.NONE);
		
		Label lblNewLabel = new Label(shell, SWT.NONE);
		GridData gd_lblNewLabel = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_lblNewLabel.widthHint = 25;
		lblNewLabel.setLayoutData(gd_lblNewLabel);
		new Label(shell, SWT.NONE);
		
		// pack() sizes the dialog to its widgets' preferred sizes, overriding the initial setSize.
		shell.pack();
	}

	/**
	 * Only opens the shell; the caller's event loop must keep dispatching events for the dialog to
	 * respond.
	 */
	public void open () {
		shell.open();		
	}
	
	/**
	 * Only hides the dialog and does not dispose it, unlike Cancel and a successful OK.
	 */
	public void close () {
		shell.setVisible(false);		
	}
}
