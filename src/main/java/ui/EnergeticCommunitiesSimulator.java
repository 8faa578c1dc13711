/*
 * Builds and runs the simulator's SWT main window. main loads consumers and producers from the
 * database and gives every POD number false in four visibility-flag maps. It then reads the
 * language from config.ini as JSON and runs the window until it is disposed, before closing the
 * database. createContents builds the menus, trees, two result tables with per-row check boxes,
 * the time-range controls and the buttons. It runs again to rebuild the window after a confirmed
 * language change. The static range dates and flag maps are the state that updateTables and
 * updateChart read, and the range controls, Compute, Reset and the delete handlers call those two
 * methods to redraw.
 */
package ui;

import computation.ComputeSharing;

import db.DatabaseConnection;

import exportation.Export;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swtchart.Chart;
import org.eclipse.swtchart.IAxis;
import org.eclipse.swtchart.IAxisTick;
import org.eclipse.swtchart.ILegend;
import org.eclipse.swtchart.ILineSeries;
import org.eclipse.swtchart.ISeries.SeriesType;
import org.eclipse.swtchart.LineStyle;
import org.eclipse.swtchart.Range;
import org.eclipse.wb.swt.SWTResourceManager;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import persistance.Consumer;
import persistance.Producer;

/**
 * <h1>Simulateur de partage d'energie dans une communaute energetique</h1>
 * EnergeticCommunitiesSimulator is the main class of the program.
 * It provides the user interface of the simulator.
 */
public class EnergeticCommunitiesSimulator {

	/**
	 * Set in open from Display.getDefault and used for the event loop, system colors and images.
	 * It is static so the static update methods and the anonymous listeners can reach it.
	 */
	protected static Display display;
	/**
	 * Holds the current main window. createContents replaces it on every build, including the
	 * rebuild after a language change, so listeners and static methods act on whichever shell was
	 * built last.
	 */
	protected static Shell shell;
	/**
	 * Language chosen at start from config.ini and replaced by the language menu items.
	 * createContents reads its language code to decide which radio item to mark.
	 */
	private static Locale currentLocale;
	/**
	 * Bundle named languages for currentLocale. Every visible text comes from it, including the
	 * TOTAL row marker that the tooltip code compares against. A new bundle therefore shows only
	 * after createContents rebuilds the window.
	 */
	private static ResourceBundle messages;
	/**
	 * A relative path, so Java resolves it against the process working directory. main reads it,
	 * and the language items rewrite it.
	 */
	private final static String configFile = "config.ini";
	private final static String version = "1.05";
	/**
	 * Set in main to the pattern ###,##0.00 with a space as grouping separator and a comma as
	 * decimal separator, so 1234567.891 prints as 1 234 567,89. Used for every energy cell and
	 * every TOTAL row.
	 */
	private static DecimalFormat format;
	/**
	 * Pattern dd-MM-yyyy for the start and end dates shown under each tree entry. It formats the
	 * date objects returned by the Consumer and Producer getters.
	 */
	private static DateFormat dateFormat;
	/**
	 * Pattern dd/MM/yyyy for the two range labels. The calendar OK handlers build the same shape
	 * by hand with %02d/%02d/%04d.
	 */
	private static DateTimeFormatter dateFormatter;
	/**
	 * Static because updateTables, updateChart and the tooltip listeners use them. Each
	 * createContents run creates both tables anew.
	 */
	protected static Table tableConsumers, tableProducers;
	/**
	 * Created near the end of createContents. The Add buttons read this field only when clicked,
	 * so by then it points at the bar of the current window.
	 */
	protected ProgressBar progressBar;
	/**
	 * Their enabled state follows database checks: Compute from computationCanBePerformed, Key
	 * configuration from consumerAndProducerDefined, and Export from computationHasBeenPerformed
	 * wherever this class sets it. The fields are reassigned on each build, and listeners read
	 * them at click time.
	 */
	private Button btnCompute, btnKeyConfiguration, btnExportResults;
	/**
	 * Each tree lists one top item per consumer or producer name, with detail rows beneath it. The
	 * delete menus, the Add dialogs and the key dialog all work on these trees.
	 */
	protected Tree treeConsumers, treeProducers;
	/**
	 * Shared scratch row. The table builders assign each new row to it, and every check-box
	 * listener reassigns it while scanning for its own row. Its value is only meaningful right
	 * after an assignment.
	 */
	private static TableItem tableItem;
	/**
	 * Fill-layout parent of the chart. updateChart disposes the previous chart and creates the new
	 * one inside it, so a single chart fills the area.
	 */
	private static Composite containerChart;
	/**
	 * Recreated on every updateChart call. The Export chart button saves whichever instance is
	 * current.
	 */
	private static Chart chart;
	/**
	 * The add and key-configuration dialogs receive these same list objects. Tables, trees and
	 * chart series are all built in list order.
	 */
	protected static ArrayList<Consumer> consumers;
	/**
	 * Shared iterator fields. Each loop assigns a fresh iterator immediately before walking, so no
	 * loop relies on a position left by another.
	 */
	private static Iterator<Consumer> itConsumers;
	protected static ArrayList<Producer> producers;
	private static Iterator<Producer> itProducers;	
	/**
	 * Keyed by POD number; true when the row's first-column box is checked. Each of the four maps
	 * must hold an entry for every listed consumer and producer. The builders unbox get results
	 * straight into setSelection, and a missing key throws a NullPointerException.
	 */
	private static Map<String, Boolean> showAllLines          = new TreeMap<String, Boolean>();
	/**
	 * Per POD number, whether the total-energy series is drawn. updateChart reads it and passes
	 * it, with the other two series maps, to getMaxProfileValue to size the axes.
	 */
	private static Map<String, Boolean> showLinesTotalEnergy      = new TreeMap<String, Boolean>();
	/**
	 * Per POD number, whether the community-energy series is drawn. The table builders force it to
	 * false while no computation has been recorded.
	 */
	private static Map<String, Boolean> showLinesCommunityEnergy  = new TreeMap<String, Boolean>();
	/**
	 * Per POD number, whether the network-energy series is drawn. Like the community flags, it is
	 * forced to false while no computation exists.
	 */
	private static Map<String, Boolean> showLinesNetworkEnergy    = new TreeMap<String, Boolean>();
	/**
	 * Range used by every energy query, table cell and chart series. It starts as the full
	 * database range and then changes with the presets, the calendar dialogs, Reset and
	 * updateDates.
	 */
	protected static LocalDate currentStartDate;
	/**
	 * Upper bound of the range. The start calendar refuses dates after it and the end calendar
	 * refuses dates before currentStartDate, so a custom pick keeps the start no later than the
	 * end.
	 */
	private static LocalDate currentEndDate;
	/**
	 * Show the range as dd/MM/yyyy. Clicking either label opens a modal calendar that edits the
	 * matching date.
	 */
	private static Label lblStartDate, lblEndDate;

	/**
	 * Main method of the program
	 * 
	 * @param args, none
	 */
	public static void main(String[] args) throws Exception {

		// Establish connection with the database
		DatabaseConnection.connect();
		
		// Get consumers and producers
		consumers = DatabaseConnection.getAllConsumers();
		producers = DatabaseConnection.getAllProducers();
		
		// Seeds all four flag maps with false for each consumer before any table is built;
		// producers follow below. The keys are POD numbers, so a consumer and a producer sharing a
		// POD number share one set of flags.
		itConsumers = consumers.iterator();
		while(itConsumers.hasNext()) {
			Consumer consumer = itConsumers.next();
			showAllLines.put(consumer.getPodNumber(), false);
			showLinesTotalEnergy.put(consumer.getPodNumber(), false);
			showLinesCommunityEnergy.put(consumer.getPodNumber(), false);
			showLinesNetworkEnergy.put(consumer.getPodNumber(), false);
		}
		
		// Producers are seeded into the same four maps as the consumers.
		itProducers = producers.iterator();
		while(itProducers.hasNext()) {
			Producer producer = itProducers.next();
			showAllLines.put(producer.getPodNumber(), false);
			showLinesTotalEnergy.put(producer.getPodNumber(), false);
			showLinesCommunityEnergy.put(producer.getPodNumber(), false);
			showLinesNetworkEnergy.put(producer.getPodNumber(), false);
		}
		
		// Get the language from the config file (config.ini)
		String language = "en";
		// config.ini is read as JSON. If the file is missing, cannot be parsed or has no language,
		// language stays "en".
		try (FileReader reader = new FileReader(configFile)) {
			JSONParser jsonParser = new JSONParser();
			// A top-level JSON value that is not an object fails this cast. The exception lands in
			// the empty catch, like any read or parse error.
			JSONObject configObject = (JSONObject)jsonParser.parse(reader);
			language = (String) configObject.getOrDefault("language", language);
		}
		catch (Exception e) {
		}
		
		// An empty country gives a language-only locale. ResourceBundle.getBundle then searches
		// the languages bundle family for that language and falls back through the default locale
		// to the base bundle, following the standard lookup.
		currentLocale = new Locale(language, "");
		messages = ResourceBundle.getBundle("languages",currentLocale);
		
		// Decimal format
		format = new DecimalFormat("###,##0.00");
		// getDecimalFormatSymbols returns a copy, so the symbols are changed and then set back.
		// Changing the copy alone would leave the format as it was.
		DecimalFormatSymbols symbols = format.getDecimalFormatSymbols();
		symbols.setGroupingSeparator(' ');
		symbols.setDecimalSeparator(',');
		format.setDecimalFormatSymbols(symbols);

		// Main window
		try {
			// Errors while building the window or running the event loop are printed, and main
			// still goes on to close the database.
			EnergeticCommunitiesSimulator window = new EnergeticCommunitiesSimulator();
			// open blocks in the event loop until the current shell is disposed, then returns
			// here.
			window.open();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Close the database connexion
		DatabaseConnection.close();
		
	}
	
	/**
	 * Open the window		
	 */
	public void open() {
		
    	// Called before Display.getDefault so the application name is in place when the display is
    	// created.
    	Display.setAppName(messages.getString("shortnameapp"));
		display = Display.getDefault();
		// Builds the widgets before the shell is shown. createContents needs messages, format and
		// the data lists that main has already set.
		createContents();
		shell.open();
		shell.layout();
		// The condition re-reads the static shell field on each pass. After a language change the
		// old shell is disposed and a new one is stored, so the loop goes on serving the new
		// window instead of ending.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}


	}

	/**
	 * Contents of the window	
	 */
	protected void createContents() {
		
		if (currentLocale.getLanguage().equals("en")) {
			dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		} 
		else {
			dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		}
		
		// Range labels use this formatter, and the calendar dialogs reproduce the same dd/MM/yyyy
		// shape when they commit a date.
		dateFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	
		// SWT Window
		shell = new Shell();
		// The size set next is replaced by shell.pack at the end of this method, while this
		// minimum size still bounds the window.
		shell.setMinimumSize(new Point(1200, 980));
		shell.setSize(1413, 980);
		shell.setText(messages.getString("nameapp") + " v." + version);
		// The icon stream comes from the classpath through the system class loader. The dispose
		// listener below frees this image together with the shell.
		shell.setImage(new Image(display,ClassLoader.getSystemClassLoader().getResourceAsStream("favicon.ico")));
		// The icon and the logo go with the window that a change of language replaces
		shell.addListener(SWT.Dispose, event -> ((Shell) event.widget).getImage().dispose());
		// Three columns, filled left to right in creation order, so moving a widget's construction
		// changes where it lands. Cells spanning several rows (separator 9, chart 2, producers 2,
		// results 4) reserve the cells that later widgets skip.
		shell.setLayout(new GridLayout(3, false));
				
		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);

		// File MenuItem and entries
		MenuItem mntmFile = new MenuItem(menuBar, SWT.CASCADE);
		mntmFile.setText(messages.getString("file"));
		Menu menuFileEntries = new Menu(mntmFile);
		mntmFile.setMenu(menuFileEntries);

		// Language MenuItem/Entries
		MenuItem mntmLanguage = new MenuItem(menuFileEntries, SWT.CASCADE);
		mntmLanguage.setText(messages.getString("language"));
		Menu menuLanguage = new Menu(mntmLanguage);
		mntmLanguage.setMenu(menuLanguage);
		// English
		MenuItem mntmEnglish = new MenuItem(menuLanguage, SWT.RADIO);
		// SWT sends a selection event to the radio item losing its mark as well as to the one
		// gaining it. The getSelection check makes the handler act only for the item that is now
		// selected.
		mntmEnglish.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Ask for confirmation before changing the language
				if (mntmEnglish.getSelection()) {
				
			    	int result = 0;
			
					// Confirm dialog
					MessageBox mbConfirmDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					mbConfirmDialog.setText(messages.getString("titleConfirmLanguage"));
					mbConfirmDialog.setMessage(messages.getString("messageConfirmLanguage"));
					// open blocks until the user answers and returns the id of the pressed button.
					result = mbConfirmDialog.open();
					
					// MessageBox.open returns SWT.YES when the user confirms. Any other answer,
					// including closing the dialog, keeps the current language.
					if (result == SWT.YES) {
						
						// Locale and bundle are replaced before the rebuild so that createContents
						// reads the new texts.
						currentLocale = new Locale("en", "");
						messages = ResourceBundle.getBundle("languages",currentLocale);
						
						// Update the config file (config.ini)
						try {
							// The whole JSON object is read back and only the "language" key is
							// replaced, so other keys in config.ini survive. A missing config.ini
							// is written anew. FileOutputStream with append false truncates the
							// file before the new JSON is written. Any other failure here is
							// ignored, and the new language then holds for this session only.
							File file = new File(configFile);
							// Starts empty, so a missing config.ini ends up holding just the
							// language key.
							JSONObject config = new JSONObject();
							if (file.exists()) {
								try (FileReader reader = new FileReader(configFile)) {
									JSONParser jsonParser = new JSONParser();
									config = (JSONObject)jsonParser.parse(reader);
								}
							}
							config.put("language", currentLocale.getLanguage());
							// Writes the JSON text as bytes in the platform default charset.
							// try-with-resources closes the stream even when the write fails.
							try (DataOutputStream outstream = new DataOutputStream(new FileOutputStream(file, false))) {
								outstream.write(config.toJSONString().getBytes());
							}
						}
						catch (Exception err) {
						}
						
						// Rebuild the window
						shell.close();
						// createContents overwrites shell, the trees, tables, labels and button
						// fields, so later static updates act on the new widgets. The flag maps
						// and lists are static and carry over, so checked series stay checked. The
						// rebuild resets the range to the full database range.
						createContents();
						shell.open();
						shell.layout();

					}
				}
			}
		});
		mntmEnglish.setText(messages.getString("english"));
		if (currentLocale.getLanguage() == "en")
			mntmEnglish.setSelection(true);

		// French
		MenuItem mntmFrench = new MenuItem(menuLanguage, SWT.RADIO);
		// The French item repeats the English item's sequence (confirm, save to config.ini,
		// rebuild) with the code fr.
		mntmFrench.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Ask for confirmation before changing the language
				if (mntmFrench.getSelection()) {
				
			    	int result = 0;
			
					// Confirm dialog
					MessageBox mbConfirmDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					mbConfirmDialog.setText(messages.getString("titleConfirmLanguage"));
					mbConfirmDialog.setMessage(messages.getString("messageConfirmLanguage"));
					result = mbConfirmDialog.open();
					
					// Same rule as the English item: any answer other than SWT.YES leaves the
					// language unchanged.
					if (result == SWT.YES) {
						
						currentLocale = new Locale("fr", "");
						messages = ResourceBundle.getBundle("languages",currentLocale);
						
						// Update the config file (config.ini)
						try {
							File file = new File(configFile);
							JSONObject config = new JSONObject();
							if (file.exists()) {
								try (FileReader reader = new FileReader(configFile)) {
									JSONParser jsonParser = new JSONParser();
									config = (JSONObject)jsonParser.parse(reader);
								}
							}
							config.put("language", currentLocale.getLanguage());
							try (DataOutputStream outstream = new DataOutputStream(new FileOutputStream(file, false))) {
								outstream.write(config.toJSONString().getBytes());
							}
						}
						catch (Exception err) {
						}
						
						// Rebuild the window
						shell.close();
						createContents();
						shell.open();
						shell.layout();

					}
				}
			}
		});
		mntmFrench.setText(messages.getString("french"));
		if (currentLocale.getLanguage() == "fr")
			mntmFrench.setSelection(true);

		// German
		MenuItem mntmGerman = new MenuItem(menuLanguage, SWT.RADIO);
		// The German item repeats the same sequence with the code de.
		mntmGerman.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Ask for confirmation before changing the language
				if (mntmGerman.getSelection()) {
				
			    	int result = 0;
			
					// Confirm dialog
					MessageBox mbConfirmDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					mbConfirmDialog.setText(messages.getString("titleConfirmLanguage"));
					mbConfirmDialog.setMessage(messages.getString("messageConfirmLanguage"));
					result = mbConfirmDialog.open();
					
					// Only a confirmed choice switches the language, rewrites
					// config.ini and rebuilds the window.
					if (result == SWT.YES) {
						
						currentLocale = new Locale("de", "");
						messages = ResourceBundle.getBundle("languages",currentLocale);
						
						// Update the config file (config.ini)
						try {
							File file = new File(configFile);
							JSONObject config = new JSONObject();
							if (file.exists()) {
								try (FileReader reader = new FileReader(configFile)) {
									JSONParser jsonParser = new JSONParser();
									config = (JSONObject)jsonParser.parse(reader);
								}
							}
							config.put("language", currentLocale.getLanguage());
							try (DataOutputStream outstream = new DataOutputStream(new FileOutputStream(file, false))) {
								outstream.write(config.toJSONString().getBytes());
							}
						}
						catch (Exception err) {
						}
						
						// Rebuild the window
						shell.close();
						createContents();
						shell.open();
						shell.layout();

					}
				}
			}
		});
		mntmGerman.setText(messages.getString("german"));
		if (currentLocale.getLanguage() == "de")
			mntmGerman.setSelection(true);
		
		// Luxembourgish
		MenuItem mntmLuxembourgish = new MenuItem(menuLanguage, SWT.RADIO);
		mntmLuxembourgish.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {

				// Ask for confirmation before changing the language
				if (mntmLuxembourgish.getSelection()) {
				
			    	int result = 0;
			
					// Confirm dialog
					MessageBox mbConfirmDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					mbConfirmDialog.setText(messages.getString("titleConfirmLanguage"));
					mbConfirmDialog.setMessage(messages.getString("messageConfirmLanguage"));
					result = mbConfirmDialog.open();
					
					// Only a confirmed choice switches the language, rewrites
					// config.ini and rebuilds the window.
					if (result == SWT.YES) {
						
						// The code lu is used as it stands for the bundle lookup and is what gets
						// written to config.ini. main reads the same code back at the next start.
						currentLocale = new Locale("lu", "");
						messages = ResourceBundle.getBundle("languages",currentLocale);
						
						// Update the config file (config.ini)
						try {
							File file = new File(configFile);
							JSONObject config = new JSONObject();
							if (file.exists()) {
								try (FileReader reader = new FileReader(configFile)) {
									JSONParser jsonParser = new JSONParser();
									config = (JSONObject)jsonParser.parse(reader);
								}
							}
							config.put("language", currentLocale.getLanguage());
							try (DataOutputStream outstream = new DataOutputStream(new FileOutputStream(file, false))) {
								outstream.write(config.toJSONString().getBytes());
							}
						}
						catch (Exception err) {
						}
						
						// Rebuild the window
						shell.close();
						createContents();
						shell.open();
						shell.layout();

					}
				}
			}
		});
		mntmLuxembourgish.setText(messages.getString("luxembourgish"));
		if (currentLocale.getLanguage() == "lu")
			mntmLuxembourgish.setSelection(true);
		
		new MenuItem(menuFileEntries, SWT.SEPARATOR);

		// Reset
		MenuItem mntmReset = new MenuItem(menuFileEntries, SWT.NONE);
		// The tab separates the label from the shortcut text shown at the right of the menu entry.
		// setAccelerator below binds the key itself.
		mntmReset.setText(messages.getString("reset") + "\tCTRL + R");
	    mntmReset.setAccelerator(SWT.CTRL + 'R');
		mntmReset.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				
		    	int result = 0;
		
				// Confirm dialog
				MessageBox mbConfirmDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
				mbConfirmDialog.setText(messages.getString("titleConfirmReset"));
				mbConfirmDialog.setMessage(messages.getString("messageConfirmReset"));
				result = mbConfirmDialog.open();
				
				// Everything below wipes the database and cannot be undone, so it
				// runs only after explicit confirmation.
				if (result == SWT.YES) {
					
					// Delete everything from the database
					DatabaseConnection.truncateConsumptionData();
					// The measurement and sharing-result tables are emptied first and the consumer
					// and producer records next. The stored used colors are reset last.
					DatabaseConnection.truncateProductionData();
					DatabaseConnection.truncateConsumptionDataAfterSharing();
					DatabaseConnection.truncateProductionDataAfterSharing();
					DatabaseConnection.removeAllConsumers();
					DatabaseConnection.removeAllProducers();				
					DatabaseConnection.resetUsedColors();
					
					// Clear the lists of consumers and producers
					consumers.clear();
					// The in-memory lists are cleared as well, because the trees, tables and chart
					// are all built from these lists, not from the database.
					producers.clear();
					
					// Reset the tree
					treeConsumers.removeAll();
					treeProducers.removeAll();
			    	
					// Reset the consumers table
			    	tableConsumers.removeAll();
					// Check boxes are children of the table rather than of its rows, so removeAll
					// leaves them in place. They are disposed here so none remain over the emptied
					// cells.
					for (Control c : tableConsumers.getChildren()) {
						if (c instanceof Button) {
							c.dispose();
						}
					}
					
					// Only a TOTAL row showing 0,00 remains, with no check boxes, which matches
					// what the builders produce for empty lists.
					tableItem = new TableItem(tableConsumers, SWT.NONE);
					tableItem.setText(1, messages.getString("TOTAL"));
					tableItem.setText(2, "" + format.format(0.0));
	
					// Reset the producers table
					tableProducers.removeAll();
					for (Control c : tableProducers.getChildren()) {
						if (c instanceof Button) {
							c.dispose();
						}
					}
					
					tableItem = new TableItem(tableProducers, SWT.NONE);
					tableItem.setText(1, messages.getString("TOTAL"));
					tableItem.setText(2, "" + format.format(0.0));
					
					// Enable/disable buttons	
					btnCompute.setEnabled(DatabaseConnection.computationCanBePerformed());
					// Compute and Key configuration follow what the emptied database now reports.
					// Export is disabled outright because the results were erased.
					btnKeyConfiguration.setEnabled(DatabaseConnection.consumerAndProducerDefined());
					btnExportResults.setEnabled(false);
	
					// Reset the time range
					currentStartDate = DatabaseConnection.getOldestStartDate().toLocalDate();
					currentEndDate   = DatabaseConnection.getLatestEndDate().toLocalDate();
					
					lblStartDate.setText(currentStartDate.format(dateFormatter));
					lblEndDate.setText(currentEndDate.format(dateFormatter));

					// Update the chart
					updateChart();
					
				}
			}
		});
		
		new MenuItem(menuFileEntries, SWT.SEPARATOR);

		// About
		MenuItem mntmAbout = new MenuItem(menuFileEntries, SWT.PUSH);
		mntmAbout.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				MessageBox mbDialog = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
				mbDialog.setText(messages.getString("titleAbout"));
				mbDialog.setMessage(messages.getString("messageAbout"));
				mbDialog.open();
				
			}
		});
		mntmAbout.setText(messages.getString("about"));

		new MenuItem(menuFileEntries, SWT.SEPARATOR);

		// Close
		MenuItem mntmClose = new MenuItem(menuFileEntries, SWT.NONE);
		
		mntmClose.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Ends the JVM at once. On this path the statements after window.open in main,
				// including closing the database, are not reached, unlike when the window is
				// closed.
				System.exit(0);
			}
		});
		mntmClose.setText(messages.getString("quit"));

				
		// Logo
	    Composite composite = new Composite(shell, SWT.NONE);
	    composite.setLayout(new GridLayout(1, false));
	    GridData gd_composite = new GridData(SWT.CENTER, SWT.CENTER, false, false, 1, 1);
	    composite.setLayoutData(gd_composite);
	    
	    // Image loaded from the classpath. The dispose listener below frees it when the label
	    // goes.
	    Label logoPlaceholder = new Label(composite, SWT.LEFT);
	    logoPlaceholder.setAlignment(SWT.RIGHT);
	    logoPlaceholder.setImage(new Image(display,ClassLoader.getSystemClassLoader().getResourceAsStream("logo.png")));
	    logoPlaceholder.addListener(SWT.Dispose, event -> ((Label) event.widget).getImage().dispose());
		
	    // Separator (vertical)
		Label vSeparator = new Label(shell, SWT.SEPARATOR | SWT.VERTICAL);
		// Spans nine grid rows with a fixed height hint, dividing the left column from the chart
		// and the results.
		GridData gd_vSeparator = new GridData(SWT.FILL, SWT.FILL, false, false, 1, 9);
		gd_vSeparator.heightHint = 910;
		vSeparator.setLayoutData(gd_vSeparator);
			
		// Chart
		containerChart = new Composite(shell, SWT.NONE);
		containerChart.setLayout(new FillLayout(SWT.HORIZONTAL));
		// Grabs spare width and height and spans two rows, so most of any window resize goes to
		// the chart.
		GridData gd_containerChart = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 2);
		containerChart.setLayoutData(gd_containerChart);

		// Col1 (list of consumers and producers)
		Composite compConsumers = new Composite(shell, SWT.NONE);
		compConsumers.setLayout(new GridLayout(2, false));
		GridData gd_compConsumers = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 1);
		// Fixed width hint of 250 for the consumer column, with a minimum height of 250.
		gd_compConsumers.widthHint = 250;
		gd_compConsumers.minimumHeight = 250;
		compConsumers.setLayoutData(gd_compConsumers);

		Label lblConsumers = new Label(compConsumers, SWT.NONE);
		lblConsumers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		lblConsumers.setText(messages.getString("consumers"));

		Button btnAddConsumer = new Button(compConsumers, SWT.NONE);
		btnAddConsumer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnAddConsumer.setText(messages.getString("add"));
		btnAddConsumer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The dialog receives the shared consumer list, the tree, the three buttons and
				// the progress bar. All are read at click time, so they belong to the current
				// window.
				AddConsumer addConsumer = new AddConsumer(shell, consumers, treeConsumers, btnCompute, btnKeyConfiguration, btnExportResults, progressBar);
				addConsumer.open();
			}
		});

		treeConsumers = new Tree(compConsumers, SWT.BORDER);
		treeConsumers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));

		// Add the list of consumers from the database to the tree
		itConsumers = consumers.iterator();
		// Each consumer becomes a top item labeled with its name, with five child rows: start,
		// end, priority, percentage and prorata. The delete handler finds the consumer by matching
		// this top text to getName, so the label must stay the bare name.
		while (itConsumers.hasNext()) {
			Consumer consumer =	itConsumers.next();
			TreeItem treeConsumerItem0 = new TreeItem(treeConsumers, SWT.NONE);
			treeConsumerItem0.setText(consumer.getName());
			TreeItem treeConsumerItem01 = new TreeItem(treeConsumerItem0, SWT.NONE);
			treeConsumerItem01.setText(messages.getString("startDate") + ": " + dateFormat.format(consumer.getStartDate()));
			TreeItem treeConsumerItem02 = new TreeItem(treeConsumerItem0, SWT.NONE);
			treeConsumerItem02.setText(messages.getString("endDate") + ": " + dateFormat.format(consumer.getEndDate()));
			TreeItem treeConsumerItem03 = new TreeItem(treeConsumerItem0, SWT.NONE);
			// A priority of 0 shows as -, any other value as the number. Percentage follows the
			// same rule, and a prorata of 0 reads as disabled, anything else as enabled.
			treeConsumerItem03.setText(messages.getString("priority") + ": " + ((consumer.getPriority() == 0) ? "-" : consumer.getPriority()));
			TreeItem treeConsumerItem04 = new TreeItem(treeConsumerItem0, SWT.NONE);
			treeConsumerItem04.setText(messages.getString("percentage") + ": " + ((consumer.getPercentage() == 0) ? "-" : consumer.getPercentage()));		
			TreeItem treeConsumerItem05 = new TreeItem(treeConsumerItem0, SWT.NONE);
			treeConsumerItem05.setText(messages.getString("prorata") + ": " + ((consumer.getProrata() == 0) ? messages.getString("disabled") : messages.getString("enabled")));
		}

		Menu menuTreeConsumers = new Menu(treeConsumers);
		treeConsumers.setMenu(menuTreeConsumers);
		// The menu is emptied and refilled each time it opens. This leaves exactly one Delete item
		// with one listener, rather than adding another on every showing.
		menuTreeConsumers.addMenuListener(new MenuAdapter() {
			@Override
			public void menuShown(MenuEvent e) {
				
				MenuItem[] items = menuTreeConsumers.getItems();
				for (int i=0; i<items.length; i++)
					items[i].dispose();				

				final MenuItem menuItemDelete = new MenuItem(menuTreeConsumers, SWT.NONE);
				menuItemDelete.setText(messages.getString("delete"));
				menuItemDelete.addListener (SWT.Selection, new Listener () {
					public void handleEvent (Event event) {

						// Nothing is deleted when no row is selected.
						if (treeConsumers.getSelectionCount() == 0)
							return;
						// When a detail row is selected, its parent is taken instead, so deleting
						// from any row removes the whole consumer. One step is enough because
						// detail rows have no children.
						TreeItem treeItem  = treeConsumers.getSelection()[0];					
						if (treeItem.getParentItem() != null)
							treeItem = treeItem.getParentItem();
						
				    	int result = 0;
				
						// Confirm dialog
						MessageBox mbConfirmDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
						mbConfirmDialog.setText(messages.getString("titleConfirmDeleteConsumer"));
						mbConfirmDialog.setMessage(messages.getString("messageConfirmDeleteConsumer"));
						result = mbConfirmDialog.open();						
						if (result != SWT.YES)
							return;
						
						// Finds the first consumer whose name equals the item text and records its
						// POD number and index. With consumers A, B, C and B selected, the loop
						// stops at i = 1.
						String podNumber = "";
						itConsumers = consumers.iterator();
						int i = 0;
						while (itConsumers.hasNext()) {
							Consumer consumer =	itConsumers.next();
							if (treeItem.getText().equals(consumer.getName())) {
								podNumber = consumer.getPodNumber();
								break;
							}
							i++;
						}
						
						// Delete the consumer from the list and the database
						consumers.remove(i);
						DatabaseConnection.removeConsumer(podNumber);
						
						// Delete the consumer from the tree
						treeItem.dispose();
												
						// Delete the flags
						removeConsumerOrProducer(podNumber);
						
						// Update the Compute and Export buttons
				    	btnCompute.setEnabled(DatabaseConnection.computationCanBePerformed());
				    	// After the buttons, the range is reset to the full database range. The
				    	// tables and then the chart are rebuilt in that order, and both read the
				    	// new dates.
				    	btnExportResults.setEnabled(DatabaseConnection.computationHasBeenPerformed());
						
						// Update the time range
				    	updateDates();
						
				    	// Update tables
				    	updateTables();
				    	
						// Update the chart
						updateChart();
						
					}
				});
			}
		});

		Composite compProducers = new Composite(shell, SWT.NONE);
		compProducers.setLayout(new GridLayout(2, false));
		GridData gd_compProducers = new GridData(SWT.FILL, SWT.FILL, false, true, 1, 2);
		// Producers get a minimum width and height of 250 and span two grid rows.
		gd_compProducers.minimumWidth = 250;
		gd_compProducers.minimumHeight = 250;
		compProducers.setLayoutData(gd_compProducers);

		Label lblProducers = new Label(compProducers, SWT.NONE);
		lblProducers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));
		lblProducers.setText(messages.getString("producers"));

		Button btnAddProducer = new Button(compProducers, SWT.NONE);
		btnAddProducer.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		btnAddProducer.setText(messages.getString("add"));
		btnAddProducer.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Same as the consumer Add button, with the producer list and tree.
				AddProducer addProducer = new AddProducer(shell, producers, treeProducers, btnCompute, btnKeyConfiguration, btnExportResults, progressBar);
				addProducer.open();
			}
		});

		treeProducers = new Tree(compProducers, SWT.BORDER);
		treeProducers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true, 2, 1));

		Menu menuTreeProducers = new Menu(treeProducers);
		treeProducers.setMenu(menuTreeProducers);
		menuTreeProducers.addMenuListener(new MenuAdapter() {
			
			@Override
			public void menuShown(MenuEvent e) {
				
				// Same rebuild-on-show pattern as the consumer menu, giving one Delete item per
				// showing.
				MenuItem[] items = menuTreeProducers.getItems();
				for (int i=0; i<items.length; i++)
					items[i].dispose();				

				final MenuItem menuItemDelete = new MenuItem(menuTreeProducers, SWT.NONE);
				menuItemDelete.setText(messages.getString("delete"));
				menuItemDelete.addListener (SWT.Selection, new Listener () {
					public void handleEvent (Event event) {

						// Nothing is deleted when no row is selected.
						if (treeProducers.getSelectionCount() == 0)
							return;
						// Climbs from a detail row to the producer's top item, as for consumers.
						TreeItem treeItem  = treeProducers.getSelection()[0];					
						if (treeItem.getParentItem() != null)
							treeItem = treeItem.getParentItem();
						
				    	int result = 0;
				
						// Confirm dialog
						MessageBox mbConfirmDialog = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
						mbConfirmDialog.setText(messages.getString("titleConfirmDeleteProducer"));
						mbConfirmDialog.setMessage(messages.getString("messageConfirmDeleteProducer"));
						result = mbConfirmDialog.open();
						
						if (result != SWT.YES)
							return;
						
						// The first producer whose name matches the item text gives the POD number
						// and the index removed below.
						String podNumber = "";
						itProducers = producers.iterator();
						int i = 0;
						while (itProducers.hasNext()) {
							Producer producer =	itProducers.next();
							if (treeItem.getText().equals(producer.getName())) {
								podNumber = producer.getPodNumber();
								break;
							}
							i++;
						}

						// Delete the producer from the list and the database
						producers.remove(i);
						DatabaseConnection.removeProducer(podNumber);
						
						// Delete the producer from the tree
						treeItem.dispose();
						
						// Delete the flags
						removeConsumerOrProducer(podNumber); 
						
						// Update the Compute and Export buttons
				    	btnCompute.setEnabled(DatabaseConnection.computationCanBePerformed());
				    	// Same order as for consumers: reset the dates, then rebuild the tables,
				    	// then redraw the chart.
				    	btnExportResults.setEnabled(DatabaseConnection.computationHasBeenPerformed());
						
						// Update the time range
						updateDates();
						
						// Update tables
				    	updateTables();
				   	
						// Update the chart
						updateChart();

					}
				});
			}
		});

		// Add the list of producers from the database to the tree
		itProducers = producers.iterator();
		while (itProducers.hasNext()) {
			Producer producer =	itProducers.next();
			// Producers get only start, end and priority rows under their name, with a priority of
			// 0 shown as -.
			TreeItem treeProducerItem0 = new TreeItem(treeProducers, SWT.NONE);
			treeProducerItem0.setText(producer.getName());
			TreeItem treeProducerItem01 = new TreeItem(treeProducerItem0, SWT.NONE);
			treeProducerItem01.setText(messages.getString("startDate") + ": " + dateFormat.format(producer.getStartDate()));
			TreeItem treeProducerItem02 = new TreeItem(treeProducerItem0, SWT.NONE);
			treeProducerItem02.setText(messages.getString("endDate") + ": " + dateFormat.format(producer.getEndDate()));
			TreeItem treeProducerItem03 = new TreeItem(treeProducerItem0, SWT.NONE);
			treeProducerItem03.setText(messages.getString("priority") + ": " + ((producer.getPriority() == 0) ? "-" : producer.getPriority()));
		}
		
		// Legend
		Label lblLegendGraph = new Label(shell, SWT.CENTER);
		lblLegendGraph.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		lblLegendGraph.setAlignment(SWT.CENTER);
		lblLegendGraph.setText(messages.getString("legendGraph"));

		// Col3 (results)
		Composite compResults = new Composite(shell, SWT.NONE);
		// The results column spans four grid rows and takes spare width.
		compResults.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 4));
		compResults.setLayout(new GridLayout(1, false));

		Label hSeparatorCol2 = new Label(compResults, SWT.SEPARATOR | SWT.HORIZONTAL);
		hSeparatorCol2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 1, 1));

		Label lblResultsConsumers = new Label(compResults, SWT.NONE);
		lblResultsConsumers.setText(messages.getString("consumers"));

		Composite compResultsConsumers = new Composite(compResults, SWT.NONE);
		compResultsConsumers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		compResultsConsumers.setLayout(new FillLayout(SWT.HORIZONTAL));

		tableConsumers = new Table(compResultsConsumers, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		GridData gdTableConsumers = new GridData(SWT.FILL, SWT.TOP, true, true, 2, 1);
		// Minimum height of six rows, measured in the table's own item height.
		gdTableConsumers.minimumHeight = 6 * tableConsumers.getItemHeight();
		tableConsumers.setLayoutData(gdTableConsumers);
		tableConsumers.setHeaderVisible (true);
		tableConsumers.setLinesVisible (true);
		// Column 0 holds the All box and column 1 the name. Columns 2 to 4 each hold an energy
		// value with its own check box. Column 5 has no header and is colored with the line color.
		TableColumn tableConsumersClmn00 = new TableColumn (tableConsumers, SWT.CENTER);
		tableConsumersClmn00.setResizable(false);
		TableColumn tableConsumersClmn01 = new TableColumn (tableConsumers, SWT.NONE);
		tableConsumersClmn01.setResizable(false);
		tableConsumersClmn01.setText(messages.getString("name"));
		TableColumn tableConsumersClmn02 = new TableColumn (tableConsumers, SWT.CENTER);
		tableConsumersClmn02.setResizable(false);
		tableConsumersClmn02.setText(messages.getString("TotalEnergy"));
		TableColumn tableConsumersClmn03 = new TableColumn (tableConsumers, SWT.CENTER);
		tableConsumersClmn03.setResizable(false);
		tableConsumersClmn03.setText(messages.getString("EnergyFromCommunity"));
		TableColumn tableConsumersClmn04 = new TableColumn (tableConsumers, SWT.CENTER);
		tableConsumersClmn04.setResizable(false);
		tableConsumersClmn04.setText(messages.getString("EnergyFromNetwork"));
		TableColumn tableConsumersClmn05 = new TableColumn (tableConsumers, SWT.CENTER);
		tableConsumersClmn05.setResizable(false);
		
		tableConsumers.addControlListener(new ControlListener() {
		    public void controlMoved(ControlEvent e) {}
		    public void controlResized(ControlEvent e) {
		        // Widths are in eighteenths of the client width: one half, five, four, four, four
		        // and one half, which add up to 18. A 900-pixel table gives space 50 and widths
		        // 25, 250, 200, 200, 200 and 25. Integer division can leave a few pixels spare.
		        Rectangle rect = tableConsumers.getClientArea();
		        if(rect.width > 0) {
		        	int space = rect.width / 18;
		        	tableConsumersClmn00.setWidth(space/2);
		        	tableConsumersClmn01.setWidth(5*space);
		        	tableConsumersClmn02.setWidth(4*space);
		        	tableConsumersClmn03.setWidth(4*space);
		        	tableConsumersClmn04.setWidth(4*space);
		        	tableConsumersClmn05.setWidth(space/2);
		        }
		    }
		});
		tableConsumers.setToolTipText("");

	    // Provide a "POD Number" tooltip for every label of every row in column 1

		final Listener labelConsumerListener = new Listener () {
			public void handleEvent (Event e) {
				Label label = (Label) e.widget;
				// This local shell is the tooltip shell that owns the label, and it hides the
				// main-window field of the same name.
				Shell shell = label.getShell ();
				switch (e.type) {
					case SWT.MouseDown:
						Event event = new Event ();
						// The row was stored on the label under _TABLEITEM when the tip was
						// created.
						event.item = (TableItem) label.getData ("_TABLEITEM");
						tableConsumers.setSelection (new TableItem [] {(TableItem) event.item});
						tableConsumers.notifyListeners (SWT.Selection, event);
						shell.dispose ();
						tableConsumers.setFocus ();
						break;
					case SWT.MouseExit:
						shell.dispose ();
						break;
				}
			}
		};

		// Keeps at most one tooltip shell. Dispose, KeyDown and MouseMove close it, and MouseHover
		// opens a new one after disposing any previous tip.
		Listener tableConsumersListener = new Listener () {
			Shell tip = null;
			Label label = null;
			public void handleEvent (Event event) {
				switch (event.type) {
					case SWT.Dispose:
					case SWT.KeyDown:
					case SWT.MouseMove: {
						if (tip == null) break;
						tip.dispose ();
						tip = null;
						label = null;
						break;
					}
					
					case SWT.MouseHover: {
						
						Rectangle tableSize = tableConsumers.getClientArea();
						int maxX = 0;
						int minX = 0;
						if(tableSize.width > 0) {
				        	// minX is half a column unit and maxX five and a half, which is the
				        	// span of column 1 under the resize rule. For a 720-pixel table that
				        	// is 20 to 220, so only hovering over the name column opens a tip.
				        	minX = tableSize.width / 36;
				        	maxX = tableSize.width * 11 / 36;
				        }						
						if (event.x <= maxX && event.x > minX) {							
							// x = 1 keeps the point inside the row's horizontal extent, so the
							// item is found from the hover height alone.
							TableItem item = tableConsumers.getItem (new Point (1, event.y));
							// The TOTAL row is skipped by comparing its name cell with the
							// translated TOTAL text.
							if (item != null && !item.getText(1).equals(messages.getString("TOTAL"))) { 
								if (tip != null && !tip.isDisposed ()) tip.dispose ();
								tip = new Shell (shell, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
								tip.setLayout (new FillLayout ());
								label = new Label (tip, SWT.NONE);
								label.setForeground (display.getSystemColor (SWT.COLOR_INFO_FOREGROUND));
								label.setBackground (display.getSystemColor (SWT.COLOR_INFO_BACKGROUND));
								label.setData ("_TABLEITEM", item);
								// The POD number is fetched from the database by name on each
								// hover.
								label.setText (messages.getString("PODNumber") + " " + DatabaseConnection.getConsumerPodNumber(item.getText (1)));
								label.addListener (SWT.MouseExit, labelConsumerListener);
								label.addListener (SWT.MouseDown, labelConsumerListener);
								Point size = tip.computeSize (SWT.DEFAULT, SWT.DEFAULT);
								// The tip is placed at the name cell's top-left corner, converted
								// to display coordinates, at its preferred size.
								Rectangle rect = item.getBounds (1);
								Point pt = tableConsumers.toDisplay (rect.x, rect.y);
								tip.setBounds (pt.x, pt.y, size.x, size.y);
								tip.setVisible (true);
							}
						}
						break;
					}
				}
			}
		};
		tableConsumers.addListener (SWT.Dispose, tableConsumersListener);
		tableConsumers.addListener (SWT.KeyDown, tableConsumersListener);
		tableConsumers.addListener (SWT.MouseMove, tableConsumersListener);
		tableConsumers.addListener (SWT.MouseHover, tableConsumersListener);

		Label lblResultsProducers = new Label(compResults, SWT.NONE);
		lblResultsProducers.setText(messages.getString("producers"));

		Composite compResultsProducers = new Composite(compResults, SWT.NONE);
		compResultsProducers.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		compResultsProducers.setLayout(new FillLayout(SWT.HORIZONTAL));

		tableProducers = new Table(compResultsProducers, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);

		GridData gdTableProducers = new GridData(SWT.FILL, SWT.TOP, false, true, 2, 1);
		gdTableProducers.minimumHeight = 6 * tableProducers.getItemHeight();
		tableProducers.setLayoutData(gdTableProducers);
		tableProducers.setHeaderVisible (true);
		tableProducers.setLinesVisible (true);
		TableColumn tableProducersClmn00 = new TableColumn (tableProducers, SWT.NONE);
		tableProducersClmn00.setResizable(false);
		TableColumn tableProducersClmn01 = new TableColumn (tableProducers, SWT.NONE);
		tableProducersClmn01.setResizable(false);
		tableProducersClmn01.setText(messages.getString("name"));
		TableColumn tableProducersClmn02 = new TableColumn (tableProducers, SWT.CENTER);
		tableProducersClmn02.setResizable(false);
		tableProducersClmn02.setText(messages.getString("TotalEnergy"));
		TableColumn tableProducersClmn03 = new TableColumn (tableProducers, SWT.CENTER);
		tableProducersClmn03.setResizable(false);
		tableProducersClmn03.setText(messages.getString("EnergyToCommunity"));
		TableColumn tableProducersClmn04 = new TableColumn (tableProducers, SWT.CENTER);
		tableProducersClmn04.setResizable(false);
		tableProducersClmn04.setText(messages.getString("EnergyToNetwork"));
		TableColumn tableProducersClmn05 = new TableColumn (tableProducers, SWT.CENTER);
		tableProducersClmn05.setResizable(false);
		
		tableProducers.addControlListener(new ControlListener() {
		    public void controlMoved(ControlEvent e) {}
		    public void controlResized(ControlEvent e) {
		        Rectangle rect = tableProducers.getClientArea();
		        if(rect.width > 0) {
		        	int space = rect.width / 18;
		        	tableProducersClmn00.setWidth(space/2);
		        	tableProducersClmn01.setWidth(5*space);
		        	tableProducersClmn02.setWidth(4*space);
		        	tableProducersClmn03.setWidth(4*space);
		        	tableProducersClmn04.setWidth(4*space);
		        	tableProducersClmn05.setWidth(space/2);
		        }
		    }
		});
		tableProducers.setToolTipText("");

	    // Provide a "POD Number" tooltip for every label of every row in column 1
		final Listener labelProducerListener = new Listener () {
			public void handleEvent (Event e) {
				Label label = (Label) e.widget;
				Shell shell = label.getShell ();
				switch (e.type) {
					case SWT.MouseDown:
						Event event = new Event ();
						event.item = (TableItem) label.getData ("_TABLEITEM");
						tableProducers.setSelection (new TableItem [] {(TableItem) event.item});
						// Forwarding the Selection event lets the table's selection listeners
						// react as if the row itself had been clicked.
						tableProducers.notifyListeners (SWT.Selection, event);
						shell.dispose ();
						tableProducers.setFocus ();
						break;
					case SWT.MouseExit:
						shell.dispose ();
						break;
				}
			}
		};
		
		// Same hover zone as for consumers. Both tables share the width rule, so 1/36 to 11/36 of
		// the width covers the name column.
		Listener tableProducersListener = new Listener () {
			Shell tip = null;
			Label label = null;
			public void handleEvent (Event event) {
				switch (event.type) {
					case SWT.Dispose:
					case SWT.KeyDown:
					case SWT.MouseMove: {
						if (tip == null) break;
						tip.dispose ();
						tip = null;
						label = null;
						break;
					}
					case SWT.MouseHover: {
						
						Rectangle tableSize = tableProducers.getClientArea();
						int maxX = 0;
						int minX = 0;
						if(tableSize.width > 0) {
				        	minX = tableSize.width / 36;
				        	maxX = tableSize.width * 11 / 36;
				        }									
						if (event.x <= maxX && event.x > minX) {
							TableItem item = tableProducers.getItem (new Point (1, event.y));
							if (item != null && !item.getText(1).equals(messages.getString("TOTAL"))) {
								if (tip != null && !tip.isDisposed ()) tip.dispose ();
								tip = new Shell (shell, SWT.ON_TOP | SWT.NO_FOCUS | SWT.TOOL);
								tip.setLayout (new FillLayout ());
								label = new Label (tip, SWT.NONE);
								label.setForeground (display.getSystemColor (SWT.COLOR_INFO_FOREGROUND));
								label.setBackground (display.getSystemColor (SWT.COLOR_INFO_BACKGROUND));
								label.setData ("_TABLEITEM", item);
								// Producer POD numbers come from a separate lookup by name.
								label.setText (messages.getString("PODNumber") + " " + DatabaseConnection.getProducerPodNumber(item.getText (1)));
								label.addListener (SWT.MouseExit, labelProducerListener);
								label.addListener (SWT.MouseDown, labelProducerListener);
								Point size = tip.computeSize (SWT.DEFAULT, SWT.DEFAULT);
								Rectangle rect = item.getBounds (1);
								Point pt = tableProducers.toDisplay (rect.x, rect.y);
								tip.setBounds (pt.x, pt.y, size.x, size.y);
								tip.setVisible (true);
							}
						}
						break;
					}
				}
			}
		};
		tableProducers.addListener (SWT.Dispose, tableProducersListener);
		tableProducers.addListener (SWT.KeyDown, tableProducersListener);
		tableProducers.addListener (SWT.MouseMove, tableProducersListener);
		tableProducers.addListener (SWT.MouseHover, tableProducersListener);

		// Separators (horizontal)
		Label hSeparatorCol1 = new Label(shell, SWT.SEPARATOR | SWT.HORIZONTAL);
		hSeparatorCol1.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));

		// Key configuration etc
		Composite compKeyConfig = new Composite(shell, SWT.NONE);
		compKeyConfig.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false, 1, 1));
		compKeyConfig.setLayout(new FillLayout(SWT.HORIZONTAL));
		
    	btnKeyConfiguration = new Button(compKeyConfig, SWT.NONE);
    	btnKeyConfiguration.setText(messages.getString("keyConfiguration"));
    	// Set from consumerAndProducerDefined at build time; the Reset handler re-evaluates it
    	// later.
    	btnKeyConfiguration.setEnabled(DatabaseConnection.consumerAndProducerDefined());
    	btnKeyConfiguration.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event e) {
				// Like the Add dialogs, the key dialog gets both lists, both trees and the Compute
				// and Export buttons, read at click time.
				KeyConfiguration keyConfiguration = new KeyConfiguration(shell, consumers, treeConsumers, producers, treeProducers, btnCompute, btnExportResults);
				keyConfiguration.open();
	   		}
		});

		// Time range
		Composite compTimeRange = new Composite(shell, SWT.NONE);
		// Three columns. The title and two empty labels fill the first row, and each radio button
		// spans all three. Then the From and To rows each hold a caption and a date label.
		compTimeRange.setLayout(new GridLayout(3, false));
		
		GridData gd_compTimeRange = new GridData(SWT.LEFT, SWT.CENTER, false, false, 1, 1);
		gd_compTimeRange.minimumHeight = 80;
		compTimeRange.setLayoutData(gd_compTimeRange);
		
		Label lblTimeRange = new Label(compTimeRange, SWT.NONE);
		lblTimeRange.setBounds(0, 0, 70, 20);
		lblTimeRange.setText(messages.getString("timeRange"));
		
		new Label(compTimeRange, SWT.NONE);
		new Label(compTimeRange, SWT.NONE);
		
		// Disables both date labels, sets the end to the latest database end and the start seven
		// days before it, then rebuilds the tables and chart.
		Button btnRadioButtonWeek = new Button(compTimeRange, SWT.RADIO);
		btnRadioButtonWeek.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnRadioButtonWeek.setText(messages.getString("last7days"));
		btnRadioButtonWeek.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button source = ((Button) e.getSource());
				if (source.getSelection()) {
					lblStartDate.setEnabled(false);
					lblEndDate.setEnabled(false);		
					// The end comes from the database, not from the custom range, so the preset
					// always counts back from the latest data.
					currentEndDate = DatabaseConnection.getLatestEndDate().toLocalDate();
					currentStartDate = currentEndDate.minusDays(7);					
					lblStartDate.setText(currentStartDate.format(dateFormatter));
					lblEndDate.setText(currentEndDate.format(dateFormatter));
			    	updateTables();
					updateChart();
				}
			}
		});
		
		Button btnRadioButtonYear = new Button(compTimeRange, SWT.RADIO);
		btnRadioButtonYear.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnRadioButtonYear.setText(messages.getString("last365days"));
		btnRadioButtonYear.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button source = ((Button) e.getSource());
				if (source.getSelection()) {
					lblStartDate.setEnabled(false);
					lblEndDate.setEnabled(false);		
					currentEndDate = DatabaseConnection.getLatestEndDate().toLocalDate();
					// The start goes 365 days back from the latest end, but no earlier than the
					// oldest start. If data begins 100 days before the latest end, the start
					// becomes that oldest date.
					currentStartDate = currentEndDate.minusDays(365);
					LocalDate oldestDate = DatabaseConnection.getOldestStartDate().toLocalDate();
					if (currentStartDate.isBefore(oldestDate))
						currentStartDate = oldestDate;
					lblStartDate.setText(currentStartDate.format(dateFormatter));
					lblEndDate.setText(currentEndDate.format(dateFormatter));
			    	updateTables();
					updateChart();
				}
			}
		});
		
		Button btnRadioButtonCustom = new Button(compTimeRange, SWT.RADIO);
		btnRadioButtonCustom.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 3, 1));
		btnRadioButtonCustom.setText(messages.getString("custom"));
		btnRadioButtonCustom.setSelection(true);
		btnRadioButtonCustom.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				Button source = ((Button) e.getSource());
				// Custom only re-enables the date labels and keeps whatever range is in effect.
				// Changing the range is left to the calendar dialogs.
				if (source.getSelection()) {
					lblStartDate.setEnabled(true);
					lblEndDate.setEnabled(true);		
				}
			}
		});
		
		Label lblFrom = new Label(compTimeRange, SWT.NONE);
		lblFrom.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		lblFrom.setText(messages.getString("from"));

		lblStartDate = new Label(compTimeRange, SWT.NONE);
		lblStartDate.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		lblStartDate.setBackground(SWTResourceManager.getColor(SWT.COLOR_TEXT_DISABLED_BACKGROUND));
		// The window opens on the full database range: the start comes from the oldest start date
		// here, and the end from the latest end date below.
		LocalDate oldestStartDate = DatabaseConnection.getOldestStartDate().toLocalDate();
		lblStartDate.setText(oldestStartDate.format(dateFormatter));
		currentStartDate = oldestStartDate;
		lblStartDate.addMouseListener (new MouseAdapter() {
			public void mouseDown(MouseEvent e) {

				// A new modal dialog is built on each click and served by the main event loop.
				// Nothing is reused between clicks.
				Shell dialog = new Shell(shell, SWT.APPLICATION_MODAL);
		        dialog.setLayout(new GridLayout(2, true));

		        final DateTime calendar = new DateTime(dialog, SWT.CALENDAR | SWT.BORDER);
		        calendar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

		        // DateTime counts months from 0, so the month is lowered by one here and raised by
		        // one on every read.
		        calendar.setDate(currentStartDate.getYear(), currentStartDate.getMonthValue()-1, currentStartDate.getDayOfMonth());
		        
				// Checks each date while browsing. A date before the oldest start, after the
				// latest end or after currentEndDate snaps the calendar back to that bound without
				// changing the range. A date that LocalDate.of rejects is ignored.
				calendar.addListener (SWT.Selection, new Listener () {
					public void handleEvent (Event event) {
						int day = calendar.getDay();
						int month = calendar.getMonth() + 1;
						int year = calendar.getYear();
						LocalDate newDate = null;
						try {
							newDate = LocalDate.of(year, month, day);
						}
						catch (Exception e) {
							return;
						}
						if (newDate.isBefore(DatabaseConnection.getOldestStartDate().toLocalDate())) {
							LocalDate oldestDate = DatabaseConnection.getOldestStartDate().toLocalDate();
							calendar.setDate(oldestDate.getYear(), oldestDate.getMonthValue()-1, oldestDate.getDayOfMonth());
							return;
						}
						if (newDate.isAfter(DatabaseConnection.getLatestEndDate().toLocalDate())) {
							LocalDate latestDate = DatabaseConnection.getLatestEndDate().toLocalDate();
							calendar.setDate(latestDate.getYear(), latestDate.getMonthValue()-1, latestDate.getDayOfMonth());
							return;
						}
						if (newDate.isAfter(currentEndDate)) {
							calendar.setDate(currentEndDate.getYear(), currentEndDate.getMonthValue()-1, currentEndDate.getDayOfMonth());
							return;
						}

				   	}
				});
				
		        // Initialize buttons
		        Button bDefault = new Button(dialog, SWT.PUSH);
		        // Default moves the calendar to the oldest start date. Nothing is committed until
		        // OK.
		        bDefault.setText(messages.getString("default"));
		        bDefault.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				bDefault.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						LocalDate oldestDate = DatabaseConnection.getOldestStartDate().toLocalDate();
						calendar.setDate(oldestDate.getYear(), oldestDate.getMonthValue()-1, oldestDate.getDayOfMonth());
				   	}
				});

		        Button bCancel = new Button(dialog, SWT.PUSH);
		        bCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		        bCancel.setText(messages.getString("cancel"));
				bCancel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Cancel closes the dialog without touching the range.
						dialog.close();
				   }
				});
		        
		        Button bOk = new Button(dialog, SWT.PUSH);
		        bOk.setText(messages.getString("ok"));
		        bOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				// Repeats the three bound checks, because the calendar can hold any value when OK
				// is pressed. An out-of-range value snaps back and leaves the dialog open.
				bOk.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						int day = calendar.getDay();
						int month = calendar.getMonth() + 1;
						int year = calendar.getYear();
						LocalDate newDate = null;
						try {
							newDate = LocalDate.of(year, month, day);
						}
						catch (Exception ex) {
							return;
						}
						if (newDate.isBefore(DatabaseConnection.getOldestStartDate().toLocalDate())) {
							LocalDate oldestDate = DatabaseConnection.getOldestStartDate().toLocalDate();
							calendar.setDate(oldestDate.getYear(), oldestDate.getMonthValue()-1, oldestDate.getDayOfMonth());
							return;
						}
						if (newDate.isAfter(DatabaseConnection.getLatestEndDate().toLocalDate())) {
							LocalDate latestDate = DatabaseConnection.getLatestEndDate().toLocalDate();
							calendar.setDate(latestDate.getYear(), latestDate.getMonthValue()-1, latestDate.getDayOfMonth());
							return;
						}
						if (newDate.isAfter(currentEndDate)) {
							calendar.setDate(currentEndDate.getYear(), currentEndDate.getMonthValue()-1, currentEndDate.getDayOfMonth());
							return;
						}
						else {
							// Built by hand in the same dd/MM/yyyy shape as dateFormatter: day 5
							// of month 3 becomes 05/03 followed by the four-digit year.
							lblStartDate.setText(String.format("%02d/%02d/%04d", calendar.getDay(), calendar.getMonth() + 1,  calendar.getYear()));
							// The new start is committed and the dialog closed before the tables
							// and chart are rebuilt from it.
							currentStartDate = LocalDate.of(calendar.getYear(), calendar.getMonth() + 1, calendar.getDay());
							dialog.close();
					    	updateTables();
							updateChart();
						}
					}
				});
		        
		    	Point pt = Display.getCurrent().getCursorLocation();
		    	// The dialog opens 200 pixels above the cursor.
		    	Point ptDialog = new Point(pt.x, pt.y - 200);
		    	dialog.getShell().setLocation(ptDialog);
		      
		        // Enter presses OK.
		        dialog.setDefaultButton(bOk);
		        dialog.pack();
		        // Shell.open shows the dialog and returns at once. The outcome is handled by the
		        // listeners above.
		        dialog.open();

			}
		});
	    


		Label lblTo = new Label(compTimeRange, SWT.NONE);
		lblTo.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, true, 1, 1));
		lblTo.setText(messages.getString("to"));
	    
		lblEndDate = new Label(compTimeRange, SWT.NONE);
		lblEndDate.setBackground(SWTResourceManager.getColor(SWT.COLOR_TEXT_DISABLED_BACKGROUND));
		LocalDate latestEndDate = DatabaseConnection.getLatestEndDate().toLocalDate();
		lblEndDate.setText(latestEndDate.format(dateFormatter));
		currentEndDate = latestEndDate;
		
		lblEndDate.addMouseListener (new MouseAdapter() {
			public void mouseDown(MouseEvent e) {
				
				Shell dialog = new Shell(shell, SWT.APPLICATION_MODAL);
		        dialog.setLayout(new GridLayout(2, false));
		             
		        final DateTime calendar = new DateTime(dialog, SWT.CALENDAR | SWT.BORDER);     
		        calendar.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));
		        
		        calendar.setDate(currentEndDate.getYear(), currentEndDate.getMonthValue()-1, currentEndDate.getDayOfMonth());
		        
				// The end-date checks mirror the start dialog, with the third bound reversed: a
				// date before currentStartDate snaps to it.
				calendar.addListener (SWT.Selection, new Listener () {
					public void handleEvent (Event event) {
						int day = calendar.getDay();
						int month = calendar.getMonth() + 1;
						int year = calendar.getYear();
						LocalDate newDate = null;
						try {
							newDate = LocalDate.of(year, month, day);
						}
						catch (Exception e) {
							return;
						}
						if (newDate.isBefore(DatabaseConnection.getOldestStartDate().toLocalDate())) {
							LocalDate oldestDate = DatabaseConnection.getOldestStartDate().toLocalDate();
							calendar.setDate(oldestDate.getYear(), oldestDate.getMonthValue()-1, oldestDate.getDayOfMonth());
							return;
						}
						if (newDate.isAfter(DatabaseConnection.getLatestEndDate().toLocalDate())) {
							LocalDate latestDate = DatabaseConnection.getLatestEndDate().toLocalDate();
							calendar.setDate(latestDate.getYear(), latestDate.getMonthValue()-1, latestDate.getDayOfMonth());
							return;
						}
						if (newDate.isBefore(currentStartDate)) {
							calendar.setDate(currentStartDate.getYear(), currentStartDate.getMonthValue()-1, currentStartDate.getDayOfMonth());
							return;
						}
					}
				});
				
		        // Initialize buttons
		        Button bDefault = new Button(dialog, SWT.PUSH);
		        bDefault.setText(messages.getString("default"));
		        bDefault.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
				bDefault.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						// Default moves the calendar to the latest end date.
						LocalDate latestDate = DatabaseConnection.getLatestEndDate().toLocalDate();
						calendar.setDate(latestDate.getYear(), latestDate.getMonthValue()-1, latestDate.getDayOfMonth());
				   }
				});

		        Button bCancel = new Button(dialog, SWT.PUSH);
		        bCancel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		        bCancel.setText(messages.getString("cancel"));
				bCancel.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						dialog.close();
				   }
				});
		        
		        Button bOk = new Button(dialog, SWT.PUSH);
		        bOk.setText(messages.getString("ok"));
		        bOk.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
				bOk.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						int day = calendar.getDay();
						int month = calendar.getMonth() + 1;
						int year = calendar.getYear();
						LocalDate newDate = null;
						try {
							newDate = LocalDate.of(year, month, day);
						}
						catch (Exception ex) {
							return;
						}
						if (newDate.isBefore(DatabaseConnection.getOldestStartDate().toLocalDate())) {
							LocalDate oldestDate = DatabaseConnection.getOldestStartDate().toLocalDate();
							calendar.setDate(oldestDate.getYear(), oldestDate.getMonthValue()-1, oldestDate.getDayOfMonth());
							return;
						}
						if (newDate.isAfter(DatabaseConnection.getLatestEndDate().toLocalDate())) {
							LocalDate latestDate = DatabaseConnection.getLatestEndDate().toLocalDate();
							calendar.setDate(latestDate.getYear(), latestDate.getMonthValue()-1, latestDate.getDayOfMonth());
							return;
						}
						if (newDate.isBefore(currentStartDate)) {
							calendar.setDate(currentStartDate.getYear(), currentStartDate.getMonthValue()-1, currentStartDate.getDayOfMonth());
							return;
						}

						else {
							// Commits the end date. Then, in the same order as the start dialog,
							// the dialog closes, the tables are rebuilt and the chart is redrawn.
							currentEndDate = LocalDate.of(calendar.getYear(), calendar.getMonth() + 1, calendar.getDay());
							lblEndDate.setText(String.format("%02d/%02d/%04d", calendar.getDay(), calendar.getMonth() + 1,  calendar.getYear()));
							dialog.close();
					    	updateTables();
							updateChart();
						}
					}
				});
		        
		    	Point pt = Display.getCurrent().getCursorLocation();
		    	Point ptDialog = new Point(pt.x, pt.y - 200);
		    	dialog.getShell().setLocation(ptDialog);
		      
		        dialog.setDefaultButton(bOk);
		        dialog.pack();
		        dialog.open();

			}
		});
	  
		// Draws the first chart now. containerChart exists and both range dates have just been
		// set, and updateChart needs all three.
		updateChart();
		
		// Fills the grid cell left beside the end-date label.
		new Label(compTimeRange, SWT.NONE);


		// Consumers list
		Double consumersTotalEnergy = 0.0;
		Double consumersEnergyCommunity = 0.0;
		Double consumersEnergyNetwork = 0.0;
		itConsumers = consumers.iterator();
		while (itConsumers.hasNext()) {
			
			Consumer consumer =	itConsumers.next();
			
			tableItem = new TableItem(tableConsumers, SWT.NONE);
			
			// Add a check-button into the first column of the row (consumer)
    		final TableEditor tableEditorCheckButtonConsumer = new TableEditor(tableConsumers);
            // The box is a child of the table, not of the row. The TableEditor only positions it
            // over cell 0, which is why the code that clears the tables disposes buttons
            // separately.
            final Button checkButtonConsumer = new Button(tableConsumers, SWT.CHECK);
            // The boxes show the flags, which a rebuild after a change of language keeps.
            checkButtonConsumer.setSelection(showAllLines.get(consumer.getPodNumber()));
            // Packed first so its natural width can serve as the editor's minimum width.
            checkButtonConsumer.pack();
            tableEditorCheckButtonConsumer.minimumWidth = checkButtonConsumer.getSize().x;
            tableEditorCheckButtonConsumer.horizontalAlignment = SWT.CENTER;
            tableEditorCheckButtonConsumer.setEditor(checkButtonConsumer, tableItem, 0);
            // Each row keeps its four boxes under these keys, so any box's listener can reach its
            // siblings.
            tableItem.setData("allSelected", checkButtonConsumer);
            checkButtonConsumer.addSelectionListener(new SelectionListener() {
            	public void widgetSelected(SelectionEvent e) {
            		// Finds its own row by scanning for the item whose allSelected entry is the
            		// event source, assigning the shared tableItem as it goes.
            		int i = 0;
            		while (i < tableConsumers.getItemCount()) {
            			tableItem = tableConsumers.getItem(i);
            			if (tableItem.getData("allSelected") != e.getSource()) {
            				i++;
            				continue;
            			}
            			boolean selection = ((Button) e.getSource()).getSelection();
            			// Copies the All state to the total box, and to the community and network
            			// boxes when they are enabled. Each box is notified so its own listener
            			// updates its flag and redraws the chart, which can mean up to three
            			// redraws. Those listeners reassign tableItem to this same row, so the
            			// reads that follow still find its boxes.
            			showAllLines.put(consumer.getPodNumber(), selection);
        				Button button = (Button) tableItem.getData("totalSelected");
        				button.setSelection(selection);
        				button.notifyListeners (SWT.Selection, new Event ());
        				button = (Button) tableItem.getData("communitySelected");
        				if (button.getEnabled()) {
            				button.setSelection(selection);
            				button.notifyListeners (SWT.Selection, new Event ());
        				}
        				button = (Button) tableItem.getData("networkSelected");
        				if (button.getEnabled()) {
            				button.setSelection(selection);
            				button.notifyListeners (SWT.Selection, new Event ());
        				}
            			break;
            		}
            	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
            
	      	// Add a check-button into the third column of the row (consumer)
    		final TableEditor tableEditorCheckButtonConsumerTotal = new TableEditor(tableConsumers);
            final Button checkButtonConsumerTotal = new Button(tableConsumers, SWT.CHECK);
            checkButtonConsumerTotal.setSelection(showLinesTotalEnergy.get(consumer.getPodNumber()));
            checkButtonConsumerTotal.pack();
            tableEditorCheckButtonConsumerTotal.minimumWidth = checkButtonConsumerTotal.getSize().x;
            tableEditorCheckButtonConsumerTotal.horizontalAlignment = SWT.LEFT;
            tableEditorCheckButtonConsumerTotal.setEditor(checkButtonConsumerTotal, tableItem, 2);
            tableItem.setData("totalSelected", checkButtonConsumerTotal);
            checkButtonConsumerTotal.addSelectionListener(new SelectionListener() {
            	public void widgetSelected(SelectionEvent e) {
            		int i = 0;
            		while (i < tableConsumers.getItemCount()) {
            			tableItem = tableConsumers.getItem(i);
            			if (tableItem.getData("totalSelected") != e.getSource()) {
            				i++;
            				continue;
            			}
            			boolean selection = ((Button) e.getSource()).getSelection();
            			// Unchecking total clears All. Checking it sets All only if community and
            			// network are checked too; with community checked and network unchecked,
            			// All stays unchecked. While community and network are disabled they stay
            			// unchecked, so All can then only be set from its own box.
            			if (selection == false) {
                			showAllLines.put(consumer.getPodNumber(), selection);
            				Button button = (Button) tableItem.getData("allSelected");
            				button.setSelection(selection);
            			}
            			else {
            				Button button = (Button) tableItem.getData("communitySelected");
            				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("networkSelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(consumer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
            				}
            			}
            			// The flag is written after the All logic, then the chart is rebuilt from
            			// all flags.
            			showLinesTotalEnergy.put(consumer.getPodNumber(), selection);
            			updateChart();
            			break;
            		}
            	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
            
	      	// Add a check-button into the fourth column of the row (consumer)
    		final TableEditor tableEditorCheckButtonConsumerCommunity = new TableEditor(tableConsumers);
            final Button checkButtonConsumerCommunity = new Button(tableConsumers, SWT.CHECK);
            checkButtonConsumerCommunity.setSelection(showLinesCommunityEnergy.get(consumer.getPodNumber()));
            checkButtonConsumerCommunity.pack();
            tableEditorCheckButtonConsumerCommunity.minimumWidth = checkButtonConsumerCommunity.getSize().x;
            tableEditorCheckButtonConsumerCommunity.horizontalAlignment = SWT.LEFT;
            tableEditorCheckButtonConsumerCommunity.setEditor(checkButtonConsumerCommunity, tableItem, 3);
            tableItem.setData("communitySelected", checkButtonConsumerCommunity);
            checkButtonConsumerCommunity.addSelectionListener(new SelectionListener() {
            	public void widgetSelected(SelectionEvent e) {
            		int i = 0;
            		while (i < tableConsumers.getItemCount()) {
            			tableItem = tableConsumers.getItem(i);
            			if (tableItem.getData("communitySelected") != e.getSource()) {
            				i++;
            				continue;
            			}
            			boolean selection = ((Button) e.getSource()).getSelection();
            			if (selection == false) {
                			showAllLines.put(consumer.getPodNumber(), selection);
            				Button button = (Button) tableItem.getData("allSelected");
            				button.setSelection(selection);
            			}
            			else {
            				// The community box follows the same All rules, with total and network
            				// as the siblings that must both be checked.
            				Button button = (Button) tableItem.getData("totalSelected");
            				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("networkSelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(consumer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
            				}
            			}
            			showLinesCommunityEnergy.put(consumer.getPodNumber(), selection);
            			updateChart();
            			break;
            		}
            	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
            
	      	// Add a check-button into the fifth column of the row (consumer)
    		final TableEditor tableEditorCheckButtonConsumerNetwork = new TableEditor(tableConsumers);
            final Button checkButtonConsumerNetwork = new Button(tableConsumers, SWT.CHECK);
            checkButtonConsumerNetwork.setSelection(showLinesNetworkEnergy.get(consumer.getPodNumber()));
            checkButtonConsumerNetwork.pack();
            tableEditorCheckButtonConsumerNetwork.minimumWidth = checkButtonConsumerNetwork.getSize().x;
            tableEditorCheckButtonConsumerNetwork.horizontalAlignment = SWT.LEFT;
            tableEditorCheckButtonConsumerNetwork.setEditor(checkButtonConsumerNetwork, tableItem, 4);
            tableItem.setData("networkSelected", checkButtonConsumerNetwork);
            checkButtonConsumerNetwork.addSelectionListener(new SelectionListener() {
            	public void widgetSelected(SelectionEvent e) {
            		int i = 0;
            		while (i < tableConsumers.getItemCount()) {
            			tableItem = tableConsumers.getItem(i);
            			if (tableItem.getData("networkSelected") != e.getSource()) {
            				i++;
            				continue;
            			}
            			boolean selection = ((Button) e.getSource()).getSelection();
            			if (selection == false) {
                			showAllLines.put(consumer.getPodNumber(), selection);
            				Button button = (Button) tableItem.getData("allSelected");
            				button.setSelection(selection);
            			}
            			else {
            				// The network box follows the same rules: All is set when total and
            				// community are also checked.
            				Button button = (Button) tableItem.getData("totalSelected");
            				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("communitySelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(consumer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
            				}
            			}
            			showLinesNetworkEnergy.put(consumer.getPodNumber(), selection);
            			updateChart();
            			break;
            		}
            	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
            
			// The name goes in column 1 and the formatted total for the range in column 2.
			tableItem.setText(1, consumer.getName());
			tableItem.setText(2, "" + format.format(DatabaseConnection.getTotalEnergy(consumer.getPodNumber(), currentStartDate, currentEndDate)));
			consumersTotalEnergy += DatabaseConnection.getTotalEnergy(consumer.getPodNumber(), currentStartDate, currentEndDate);
			Double energyCommunity = DatabaseConnection.getCommunityEnergy(consumer.getPodNumber(), currentStartDate, currentEndDate);
			// Without a recorded computation, the community and network cells stay blank and their
			// boxes are disabled and unchecked. Their flags are forced false so the chart leaves
			// those series out.
			if (DatabaseConnection.computationHasBeenPerformed()) {
				tableItem.setText(3, format.format(energyCommunity));
				consumersEnergyCommunity += energyCommunity;
			}
			else {
	            checkButtonConsumerCommunity.setEnabled(false);
	            checkButtonConsumerCommunity.setSelection(false);
	            showLinesCommunityEnergy.put(consumer.getPodNumber(), false);
			}
            Double energyNetwork = DatabaseConnection.getNetworkEnergy(consumer.getPodNumber(), currentStartDate, currentEndDate);
			if (DatabaseConnection.computationHasBeenPerformed()) {
				tableItem.setText(4, format.format(energyNetwork));
				consumersEnergyNetwork += energyNetwork;
			}
			else {
	            checkButtonConsumerNetwork.setEnabled(false);
	            checkButtonConsumerNetwork.setSelection(false);
	            showLinesNetworkEnergy.put(consumer.getPodNumber(), false);
			}
			// Column 5 shows the consumer's color, the same color its chart lines use.
			tableItem.setBackground(5, consumer.getColor());
		}
		
		// Consumers line (TOTAL)
		tableItem = new TableItem(tableConsumers, SWT.NONE);			
		// The TOTAL row has no check boxes. Its text is what the tooltip code uses to skip it.
		tableItem.setText(1, messages.getString("TOTAL"));
		tableItem.setText(2, "" + format.format(consumersTotalEnergy));
		if (DatabaseConnection.computationHasBeenPerformed()) {
			tableItem.setText(3, format.format(consumersEnergyCommunity));
			tableItem.setText(4, format.format(consumersEnergyNetwork));
		}
		
		// Sizes the table to its contents.
		tableConsumers.pack();

		Double producersTotalEnergy = 0.0;
		Double producersEnergyCommunity = 0.0;
		Double producersEnergyNetwork = 0.0;
		itProducers = producers.iterator();
		while (itProducers.hasNext()) {
			
			Producer producer =	itProducers.next();
			
			// Producer rows repeat the consumer construction, with their own boxes and the same
			// flag maps keyed by POD number.
			tableItem = new TableItem(tableProducers, SWT.NONE);
			
			// Add a check-button into the first column of the row (producer)
    		final TableEditor tableEditorCheckButtonProducer = new TableEditor(tableProducers);
            final Button checkButtonProducer = new Button(tableProducers, SWT.CHECK);
            checkButtonProducer.setSelection(showAllLines.get(producer.getPodNumber()));
            checkButtonProducer.pack();
            tableEditorCheckButtonProducer.minimumWidth = checkButtonProducer.getSize().x;
            tableEditorCheckButtonProducer.horizontalAlignment = SWT.CENTER;
            tableEditorCheckButtonProducer.setEditor(checkButtonProducer, tableItem, 0);
            tableItem.setData("allSelected", checkButtonProducer);
            checkButtonProducer.addSelectionListener(new SelectionListener() {
            	public void widgetSelected(SelectionEvent e) {
            		int i = 0;
            		while (i < tableProducers.getItemCount()) {
            			tableItem = tableProducers.getItem(i);
            			if (tableItem.getData("allSelected") != e.getSource()) {
            				i++;
            				continue;
            			}
            			boolean selection = ((Button) e.getSource()).getSelection();
            			// Same cascade as for consumers, acting on the producer row's boxes.
            			showAllLines.put(producer.getPodNumber(), selection);
        				Button button = (Button) tableItem.getData("totalSelected");
        				button.setSelection(selection);
        				button.notifyListeners (SWT.Selection, new Event ());
        				button = (Button) tableItem.getData("communitySelected");
        				if (button.getEnabled()) {
            				button.setSelection(selection);
            				button.notifyListeners (SWT.Selection, new Event ());
        				}
        				button = (Button) tableItem.getData("networkSelected");
        				if (button.getEnabled()) {
            				button.setSelection(selection);
            				button.notifyListeners (SWT.Selection, new Event ());
        				}
            			break;
            		}
            	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
            
			// Add a check-button into the third column of the row (producer)
    		final TableEditor tableEditorCheckButtonProducerTotal = new TableEditor(tableProducers);
            final Button checkButtonProducerTotal = new Button(tableProducers, SWT.CHECK);
            checkButtonProducerTotal.setSelection(showLinesTotalEnergy.get(producer.getPodNumber()));
            checkButtonProducerTotal.pack();
            tableEditorCheckButtonProducerTotal.minimumWidth = checkButtonProducerTotal.getSize().x;
            tableEditorCheckButtonProducerTotal.horizontalAlignment = SWT.LEFT;
            tableEditorCheckButtonProducerTotal.setEditor(checkButtonProducerTotal, tableItem, 2);
            tableItem.setData("totalSelected", checkButtonProducerTotal);
            checkButtonProducerTotal.addSelectionListener(new SelectionListener() {
            	public void widgetSelected(SelectionEvent e) {
            		int i = 0;
            		while (i < tableProducers.getItemCount()) {
            			tableItem = tableProducers.getItem(i);
            			if (tableItem.getData("totalSelected") != e.getSource()) {
            				i++;
            				continue;
            			}
            			boolean selection = ((Button) e.getSource()).getSelection();
            			// Same All rules as the consumer total box.
            			if (selection == false) {
                			showAllLines.put(producer.getPodNumber(), selection);
            				Button button = (Button) tableItem.getData("allSelected");
            				button.setSelection(selection);
            			}
            			else {
            				Button button = (Button) tableItem.getData("communitySelected");
            				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("networkSelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(producer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
            				}
            			}
            			showLinesTotalEnergy.put(producer.getPodNumber(), selection);
            			updateChart();
            			break;
            		}
            	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
            
    		// Add a check-button into the fourth column of the row (producer)
    		final TableEditor tableEditorCheckButtonProducerCommunity = new TableEditor(tableProducers);
            final Button checkButtonProducerCommunity = new Button(tableProducers, SWT.CHECK);
            checkButtonProducerCommunity.setSelection(showLinesCommunityEnergy.get(producer.getPodNumber()));
            checkButtonProducerCommunity.pack();
            tableEditorCheckButtonProducerCommunity.minimumWidth = checkButtonProducerCommunity.getSize().x;
            tableEditorCheckButtonProducerCommunity.horizontalAlignment = SWT.LEFT;
            tableEditorCheckButtonProducerCommunity.setEditor(checkButtonProducerCommunity, tableItem, 3);
            tableItem.setData("communitySelected", checkButtonProducerCommunity);
            checkButtonProducerCommunity.addSelectionListener(new SelectionListener() {
            	public void widgetSelected(SelectionEvent e) {
            		int i = 0;
            		while (i < tableProducers.getItemCount()) {
            			tableItem = tableProducers.getItem(i);
            			if (tableItem.getData("communitySelected") != e.getSource()) {
            				i++;
            				continue;
            			}
            			boolean selection = ((Button) e.getSource()).getSelection();
            			if (selection == false) {
                			showAllLines.put(producer.getPodNumber(), selection);
            				Button button = (Button) tableItem.getData("allSelected");
            				button.setSelection(selection);
            			}
            			else {
            				Button button = (Button) tableItem.getData("totalSelected");
            				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("networkSelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(producer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
            				}
            			}
            			showLinesCommunityEnergy.put(producer.getPodNumber(), selection);
            			updateChart();
            			break;
            		}
            	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
            
    		// Add a check-button into the fifth column of the row (producer)
    		final TableEditor tableEditorCheckButtonProducerNetwork = new TableEditor(tableProducers);
            final Button checkButtonProducerNetwork = new Button(tableProducers, SWT.CHECK);
            checkButtonProducerNetwork.setSelection(showLinesNetworkEnergy.get(producer.getPodNumber()));
            checkButtonProducerNetwork.pack();
            tableEditorCheckButtonProducerNetwork.minimumWidth = checkButtonProducerNetwork.getSize().x;
            tableEditorCheckButtonProducerNetwork.horizontalAlignment = SWT.LEFT;
            tableEditorCheckButtonProducerNetwork.setEditor(checkButtonProducerNetwork, tableItem, 4);
            tableItem.setData("networkSelected", checkButtonProducerNetwork);
            checkButtonProducerNetwork.addSelectionListener(new SelectionListener() {
            	public void widgetSelected(SelectionEvent e) {
            		int i = 0;
            		while (i < tableProducers.getItemCount()) {
            			tableItem = tableProducers.getItem(i);
            			if (tableItem.getData("networkSelected") != e.getSource()) {
            				i++;
            				continue;
            			}
            			boolean selection = ((Button) e.getSource()).getSelection();
            			if (selection == false) {
                			showAllLines.put(producer.getPodNumber(), selection);
            				Button button = (Button) tableItem.getData("allSelected");
            				button.setSelection(selection);
            			}
            			else {
            				Button button = (Button) tableItem.getData("totalSelected");
            				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("communitySelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(producer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
            				}
            			}
            			showLinesNetworkEnergy.put(producer.getPodNumber(), selection);
            			updateChart();
            			break;
            		}
            	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
            
			tableItem.setText(1, producer.getName());
			tableItem.setText(2, "" + format.format(DatabaseConnection.getTotalEnergy(producer.getPodNumber(), currentStartDate, currentEndDate)));
			producersTotalEnergy += DatabaseConnection.getTotalEnergy(producer.getPodNumber(), currentStartDate, currentEndDate);
			Double energyCommunity = DatabaseConnection.getCommunityEnergy(producer.getPodNumber(), currentStartDate, currentEndDate);
			// Same blank-and-disable rule as for consumers when no computation has been recorded.
			if (DatabaseConnection.computationHasBeenPerformed()) {
				tableItem.setText(3, format.format(energyCommunity));
				producersEnergyCommunity += energyCommunity;
			}
			else {
	            checkButtonProducerCommunity.setEnabled(false);
	            checkButtonProducerCommunity.setSelection(false);
	            showLinesCommunityEnergy.put(producer.getPodNumber(), false);
			}
            Double energyNetwork = DatabaseConnection.getNetworkEnergy(producer.getPodNumber(), currentStartDate, currentEndDate);
			if (DatabaseConnection.computationHasBeenPerformed()) {
				tableItem.setText(4, format.format(energyNetwork));
				producersEnergyNetwork += energyNetwork;
			}
			else {
	            checkButtonProducerNetwork.setEnabled(false);
	            checkButtonProducerNetwork.setSelection(false);
	            showLinesNetworkEnergy.put(producer.getPodNumber(), false);
			}
			// Producer color, matching its chart lines.
			tableItem.setBackground(5, producer.getColor());	
		}

		// Producers line (TOTAL)
		tableItem = new TableItem(tableProducers, SWT.NONE);			
		// Producer TOTAL row holding the sums gathered in the loop above.
		tableItem.setText(1, messages.getString("TOTAL"));
		tableItem.setText(2, "" + format.format(producersTotalEnergy));
		if (DatabaseConnection.computationHasBeenPerformed()) {
			tableItem.setText(3, format.format(producersEnergyCommunity));
			tableItem.setText(4, format.format(producersEnergyNetwork));
		}
		
		tableProducers.pack();

		// Compute button
		Composite compCompute = new Composite(shell, SWT.NONE);
		compCompute.setLayout(new FillLayout(SWT.HORIZONTAL));
		compCompute.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));

    	btnCompute = new Button(compCompute, SWT.NONE);
    	btnCompute.setText(messages.getString("compute"));
    	// Set from computationCanBePerformed at build time. Reset, the delete handlers and the
    	// compute handler update it later.
    	btnCompute.setEnabled(DatabaseConnection.computationCanBePerformed());
		btnCompute.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Computes over the range shown at that moment. Compute then stays disabled until
				// another action re-enables it. Export is enabled only if the database reports a
				// finished computation. The tables and the chart then show the results.
				ComputeSharing.compute(currentStartDate, currentEndDate, progressBar);
		    	btnCompute.setEnabled(false);
		    	btnExportResults.setEnabled(DatabaseConnection.computationHasBeenPerformed());
		    	updateTables();
		    	updateChart();
			}
		});

		// Export buttons
		Composite compExport = new Composite(shell, SWT.NONE);
		compExport.setLayout(new FillLayout(SWT.HORIZONTAL));
		compExport.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 1, 1));

		Button btnExportChart = new Button(compExport, SWT.NONE);
		btnExportChart.setBounds(0, 0, 90, 30);
		btnExportChart.setText(messages.getString("exportChart"));
		btnExportChart.addListener (SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				String[] extensions = {"*.jpeg", "*.jpg", "*.png"};
				// Save dialog with image filters. open returns null when the user cancels, which
				// ends the handler.
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFilterExtensions(extensions);
				String filename = dialog.open();
				if (filename == null) {
					return;
				}
				int imageFormat;
				// The image format is picked from the file-name suffix, which is case-sensitive.
				// Any other suffix leaves imageFormat at -1, and then nothing is saved or reported.
				if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
					imageFormat = SWT.IMAGE_JPEG;
				} 
				else if (filename.endsWith(".png")) {
					imageFormat = SWT.IMAGE_PNG;
				} 
				else {
					imageFormat = -1;
				}
				if (imageFormat != -1) {
					// Saves the chart currently shown, since updateChart replaces the chart on
					// each redraw.
					chart.save(filename, imageFormat);
					MessageBox successMessageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					successMessageBox.setMessage(messages.getString("successExportChart") + " " + filename);
					successMessageBox.open();
				}
			}
		});
		
		btnExportResults = new Button(compExport, SWT.NONE);
		btnExportResults.setBounds(0, 0, 90, 30);
		btnExportResults.setText(messages.getString("exportResults"));
    	// Export starts enabled only when a computation has been recorded.
    	btnExportResults.setEnabled(DatabaseConnection.computationHasBeenPerformed());
		btnExportResults.addListener (SWT.Selection, new Listener() {	
			public void handleEvent(Event event) {
				
				// Open a dialog, allowing to choose the file extension and the folder where to store the 
				// simulation results
				String[] extensions = {"*.csv"};
				FileDialog dialog = new FileDialog(shell, SWT.SAVE);
				dialog.setFilterExtensions(extensions);
				String filename = dialog.open();
				if (filename == null) {
					return;
				}

				// Writes the results for the current range to the chosen path.
				Export.exportAsCSV(shell, currentStartDate, currentEndDate, filename);

			}
		});

		// Empty cell of the grid layout
		new Label(shell, SWT.NONE);
		
		// Add a group for the progress bar
		Composite compProgressBar = new Composite(shell, SWT.NONE);
		compProgressBar.setLayoutData(new GridData(SWT.RIGHT, SWT.FILL, true, false, 1, 1));
		compProgressBar.setLayout(new GridLayout(1, false));
		
    	progressBar = new ProgressBar(compProgressBar, SWT.SMOOTH);
    	progressBar.setLayoutData(new GridData(SWT.RIGHT, SWT.TOP, false, false, 1, 1));
    	// Starts hidden. The same bar is handed to the add dialogs and to ComputeSharing.compute.
    	progressBar.setVisible(false);		
		
    	// Sizes the window to its preferred size, replacing the setSize above; the minimum size
    	// still applies.
    	shell.pack();
    	
	}
	
	/**
	 * Rebuilds the chart from scratch. It disposes the old chart, sets up a power axis on the left
	 * and an energy axis on the right, both scaled from getMaxProfileValue, and adds a line for
	 * every true flag, consumers first, then producers. All series use the current range.
	 */
	public static void updateChart () {
		
		if (chart != null && !chart.isDisposed())
			chart.dispose();
		
		// A new chart in the fill-layout container. Disposing the old one first keeps the
		// container to a single chart.
		chart = new Chart(containerChart, SWT.NONE);

		// Do not show title for the graph.
		chart.getTitle().setVisible(false);

		// The built-in legend is hidden; the colors in the tables' last column identify the lines
		// instead.
		ILegend legend = chart.getLegend();
		legend.setVisible(false);
			
		// Set up for X-Axis
		IAxis xAxis = chart.getAxisSet().getXAxis(0);

		// Do not show title for X axis.
		xAxis.getTitle().setVisible(false);

		// Set text color for X axis.
		xAxis.getTick().setForeground(new Color(Display.getDefault(), 0, 0, 0));
		
		// Do not show tick for X axis first (until some plot lines are displayed in the chart).
		xAxis.getTick().setVisible(false);
		
		// Do not show grid for X axis.
		xAxis.getGrid().setVisible(false);
		
		// Retrieve the maximum value of all lines to display at the moment in the chart
		int maxEnergy = DatabaseConnection.getMaxProfileValue(showLinesTotalEnergy, showLinesCommunityEnergy, showLinesNetworkEnergy, currentStartDate, currentEndDate);
		
		// Set Y axis (left).
		IAxis yAxis = chart.getAxisSet().getYAxis(0);

		// Set title and colors of the left Y axis.
		yAxis.getTitle().setText(messages.getString("power"));
		yAxis.getTitle().setForeground(new Color(Display.getDefault(), 0, 0, 0));
		yAxis.getTick().setForeground(new Color(Display.getDefault(), 0, 0, 0));

		// Set grid style of yAxis.
		yAxis.getGrid().setStyle(LineStyle.SOLID);

		// Set the range for the power (left Y axis)
		double maxPower = maxEnergy * 4;
		// maxEnergy is an int from getMaxProfileValue over the checked series, and the power axis
		// runs to four times it. A peak of 25 gives 0 to 25 on the energy axis and 0 to 100 here,
		// so the left axis's gridlines line up with the right axis.
		yAxis.setRange(new Range(0, maxPower));
		
		// Set grid style of yAxis.
		yAxis.getGrid().setStyle(LineStyle.SOLID);

		// Set up Y axis (right).
		int axisId = chart.getAxisSet().createYAxis();
		// createYAxis returns the new axis id. Every series is tied to this right-hand energy
		// axis, so the left axis carries only a scale.
		IAxis yAxis2 = chart.getAxisSet().getYAxis(axisId);

		// Set title and colors of the right Y axis.
		yAxis2.getTitle().setText(messages.getString("energy"));
		yAxis2.getTitle().setForeground(new Color(Display.getDefault(), 0, 0, 0));
		yAxis2.getTick().setForeground(new Color(Display.getDefault(), 0, 0, 0));

		// Do not show grid of the right Y Axis.
		yAxis2.getGrid().setVisible(false);
		
		// Set the range for the energy (right Y axis)
		yAxis2.setRange(new Range(0, maxEnergy));
		// Secondary places the axis on the right side.
		yAxis2.setPosition(IAxis.Position.Secondary);

		// Set the line series for consumers. Their values are energies per quarter hour, so they
		// are drawn against the energy axis, where the power axis reads four times as much.
		itConsumers = consumers.iterator();
		while (itConsumers.hasNext()) {
			Consumer consumer =	itConsumers.next();
			
	    	// The Boolean flags are unboxed here, so every listed POD must have map entries. Total
	    	// lines are solid, community lines dashed and network lines dotted, all in the
	    	// consumer's color with width 2.
	    	if (showLinesTotalEnergy.get(consumer.getPodNumber())) {

				// Create total energy line series
				ILineSeries<?> lineSeries01 = (ILineSeries<?>) chart.getSeriesSet().createSeries(SeriesType.LINE, consumer.getName() + " (C) - " + messages.getString("TotalEnergy"));
				lineSeries01.setYSeries(DatabaseConnection.getTotalEnergyDatas(consumer.getPodNumber(), currentStartDate, currentEndDate));
				lineSeries01.setSymbolType(ILineSeries.PlotSymbolType.NONE);
				lineSeries01.setLineStyle(LineStyle.SOLID);
				lineSeries01.setLineColor(consumer.getColor());
				lineSeries01.setLineWidth(2);
				lineSeries01.setYAxisId(axisId);
	
			    // X axis will show dates
				lineSeries01.setXDateSeries(DatabaseConnection.getDatesOfEnergyDatas(currentStartDate, currentEndDate));
			    // The dates set just above are fetched with the same arguments for every series,
			    // so all series share one time axis. The ticks then get a date-and-time format.
			    IAxisTick xTick = xAxis.getTick();
			    // This local DateFormat hides the DecimalFormat field of the same name inside this
			    // block.
			    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			    xTick.setFormat(format);
			    // Tick labels appear only once some series exists. With no flags set, the x axis
			    // stays unlabeled.
			    xAxis.getTick().setVisible(true);
			    
	    	}
	    	
	    	if (showLinesCommunityEnergy.get(consumer.getPodNumber())) {

				// Create community energy line series
				ILineSeries<?> lineSeries02 = (ILineSeries<?>) chart.getSeriesSet().createSeries(SeriesType.LINE, consumer.getName() + " (C) - " + messages.getString("EnergyFromCommunity"));
				lineSeries02.setYSeries(DatabaseConnection.getCommunityEnergyDatas(consumer.getPodNumber(), currentStartDate, currentEndDate));
				lineSeries02.setSymbolType(ILineSeries.PlotSymbolType.NONE);
				lineSeries02.setLineStyle(LineStyle.DASH);
				lineSeries02.setLineColor(consumer.getColor());
				lineSeries02.setLineWidth(2);
				lineSeries02.setYAxisId(axisId);

			    // X axis will show dates
				lineSeries02.setXDateSeries(DatabaseConnection.getDatesOfEnergyDatas(currentStartDate, currentEndDate));
			    IAxisTick xTick = xAxis.getTick();
			    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			    xTick.setFormat(format);
			    xAxis.getTick().setVisible(true);
			    
	    	}
	    	
	    	if (showLinesNetworkEnergy.get(consumer.getPodNumber())) {

				// Create network energy line series
				ILineSeries<?> lineSeries03 = (ILineSeries<?>) chart.getSeriesSet().createSeries(SeriesType.LINE, consumer.getName() + " (C) - " + messages.getString("EnergyFromNetwork"));
				lineSeries03.setYSeries(DatabaseConnection.getNetworkEnergyDatas(consumer.getPodNumber(), currentStartDate, currentEndDate));
				lineSeries03.setSymbolType(ILineSeries.PlotSymbolType.NONE);
				lineSeries03.setLineStyle(LineStyle.DOT);
				lineSeries03.setLineColor(consumer.getColor());
				lineSeries03.setLineWidth(2);
				lineSeries03.setYAxisId(axisId);
	
			    // X axis will show dates
				lineSeries03.setXDateSeries(DatabaseConnection.getDatesOfEnergyDatas(currentStartDate, currentEndDate));
			    IAxisTick xTick = xAxis.getTick();
			    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			    xTick.setFormat(format);
			    xAxis.getTick().setVisible(true);
			    
	    	}
		}
		
		// Add line series for producers
		itProducers = producers.iterator();
		while (itProducers.hasNext()) {
			Producer producer =	itProducers.next();
			
	    	// Producer series mirror the consumer ones, marked (P) and drawn in the producer's
	    	// color.
	    	if (showLinesTotalEnergy.get(producer.getPodNumber())) {

				// Create total energy line series
				ILineSeries<?> lineSeries01 = (ILineSeries<?>) chart.getSeriesSet().createSeries(SeriesType.LINE, producer.getName() + " (P) - " + messages.getString("TotalEnergy"));
				lineSeries01.setYSeries(DatabaseConnection.getTotalEnergyDatas(producer.getPodNumber(), currentStartDate, currentEndDate));
				lineSeries01.setSymbolType(ILineSeries.PlotSymbolType.NONE);
				lineSeries01.setLineStyle(LineStyle.SOLID);
				lineSeries01.setLineColor(producer.getColor());
				lineSeries01.setLineWidth(2);
				lineSeries01.setYAxisId(axisId);
	
			    // X axis will show dates
				lineSeries01.setXDateSeries(DatabaseConnection.getDatesOfEnergyDatas(currentStartDate, currentEndDate));
			    IAxisTick xTick = xAxis.getTick();
			    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			    xTick.setFormat(format);
			    xAxis.getTick().setVisible(true);
			    
	    	}
	    	
	    	if (showLinesCommunityEnergy.get(producer.getPodNumber())) {

				// Create community energy line series
				ILineSeries<?> lineSeries02 = (ILineSeries<?>) chart.getSeriesSet().createSeries(SeriesType.LINE, producer.getName() + " (P) - " + messages.getString("EnergyFromCommunity"));
				lineSeries02.setYSeries(DatabaseConnection.getCommunityEnergyDatas(producer.getPodNumber(), currentStartDate, currentEndDate));
				lineSeries02.setSymbolType(ILineSeries.PlotSymbolType.NONE);
				lineSeries02.setLineStyle(LineStyle.DASH);
				lineSeries02.setLineColor(producer.getColor());
				lineSeries02.setLineWidth(2);
				lineSeries02.setYAxisId(axisId);

			    // X axis will show dates
				lineSeries02.setXDateSeries(DatabaseConnection.getDatesOfEnergyDatas(currentStartDate, currentEndDate));
			    IAxisTick xTick = xAxis.getTick();
			    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			    xTick.setFormat(format);
			    xAxis.getTick().setVisible(true);
			    
	    	}
	    	
	    	if (showLinesNetworkEnergy.get(producer.getPodNumber())) {

				// Create network energy line series
				ILineSeries<?> lineSeries03 = (ILineSeries<?>) chart.getSeriesSet().createSeries(SeriesType.LINE, producer.getName() + " (P) - " + messages.getString("EnergyFromNetwork"));
				lineSeries03.setYSeries(DatabaseConnection.getNetworkEnergyDatas(producer.getPodNumber(), currentStartDate, currentEndDate));
				lineSeries03.setSymbolType(ILineSeries.PlotSymbolType.NONE);
				lineSeries03.setLineStyle(LineStyle.DOT);
				lineSeries03.setLineColor(producer.getColor());
				lineSeries03.setLineWidth(2);
				lineSeries03.setYAxisId(axisId);
	
			    // X axis will show dates
				lineSeries03.setXDateSeries(DatabaseConnection.getDatesOfEnergyDatas(currentStartDate, currentEndDate));
			    IAxisTick xTick = xAxis.getTick();
			    DateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			    xTick.setFormat(format);
			    xAxis.getTick().setVisible(true);
			    
	    	}
	    	
		}
		
		// Adjust the axis range (when there are lines to display)
		xAxis.adjustRange();

	}
	
	/**
	 * Rebuilds both tables for the current range. The check-box editors are disposed first,
	 * because removeAll leaves them in place. As in the first build, each box is restored from
	 * the flag maps, so every consumer and producer must have an entry there.
	 */
	public static void updateTables() {
		
		// Consumers list
		Double consumersTotalEnergy = 0.0;
		Double consumersEnergyCommunity = 0.0;
		Double consumersEnergyNetwork = 0.0;

		// The rows are removed first, then the check boxes, which as children of the table survive
		// removeAll.
		tableConsumers.removeAll();
		for (Control c : tableConsumers.getChildren()) {
			if (c instanceof Button) {
				c.dispose();
			}
		}
		itConsumers = consumers.iterator();
		while (itConsumers.hasNext()) {
			
			Consumer consumer =	itConsumers.next();
			tableItem = new TableItem(tableConsumers, SWT.NONE);

			// Add a check-button into the first column of the row (consumer)
	    	final TableEditor tableEditorCheckButtonConsumer = new TableEditor(tableConsumers);
	        final Button checkButtonConsumer = new Button(tableConsumers, SWT.CHECK);
	        // Each box is restored from its flag, so checked series stay checked across range
	        // changes.
	        checkButtonConsumer.setSelection(showAllLines.get(consumer.getPodNumber()));
	        checkButtonConsumer.pack();
	        tableEditorCheckButtonConsumer.minimumWidth = checkButtonConsumer.getSize().x;
	        tableEditorCheckButtonConsumer.horizontalAlignment = SWT.CENTER;
	        tableEditorCheckButtonConsumer.setEditor(checkButtonConsumer, tableItem, 0);
	        tableItem.setData("allSelected", checkButtonConsumer);
	        checkButtonConsumer.addSelectionListener(new SelectionListener() {
	        	public void widgetSelected(SelectionEvent e) {
	        		int i = 0;
	        		while (i < tableConsumers.getItemCount()) {
	        			tableItem = tableConsumers.getItem(i);
	        			// Same row scan as in createContents: the matching row is the one whose
	        			// allSelected entry is this box.
	        			if (tableItem.getData("allSelected") != e.getSource()) {
	        				i++;
	        				continue;
	        			}
	        			boolean selection = ((Button) e.getSource()).getSelection();
	        			showAllLines.put(consumer.getPodNumber(), selection);
	        			Button button = (Button) tableItem.getData("totalSelected");
	        			button.setSelection(selection);
	        			// Notifying the total box runs its listener, which writes the total flag
	        			// and redraws the chart.
	        			button.notifyListeners (SWT.Selection, new Event ());
	        			button = (Button) tableItem.getData("communitySelected");
	        			if (button.getEnabled()) {
	        				button.setSelection(selection);
	        				button.notifyListeners (SWT.Selection, new Event ());
	        			}
        				button = (Button) tableItem.getData("networkSelected");
        				if (button.getEnabled()) {
            				button.setSelection(selection);
            				button.notifyListeners (SWT.Selection, new Event ());
        				}
	        			break;
	        		}
	        	}
				public void widgetDefaultSelected(SelectionEvent e) {
	        	}
	        });
	            
	      	// Add a check-button into the third column of the row (consumer)
	    	final TableEditor tableEditorCheckButtonConsumerTotal = new TableEditor(tableConsumers);
	        final Button checkButtonConsumerTotal = new Button(tableConsumers, SWT.CHECK);
	        checkButtonConsumerTotal.setSelection(showLinesTotalEnergy.get(consumer.getPodNumber()));
	        checkButtonConsumerTotal.pack();
	        tableEditorCheckButtonConsumerTotal.minimumWidth = checkButtonConsumerTotal.getSize().x;
	        tableEditorCheckButtonConsumerTotal.horizontalAlignment = SWT.LEFT;
	        tableEditorCheckButtonConsumerTotal.setEditor(checkButtonConsumerTotal, tableItem, 2);
	        tableItem.setData("totalSelected", checkButtonConsumerTotal);
	        checkButtonConsumerTotal.addSelectionListener(new SelectionListener() {
	        	public void widgetSelected(SelectionEvent e) {
	        		int i = 0;
	        		while (i < tableConsumers.getItemCount()) {
	        			tableItem = tableConsumers.getItem(i);
	        			if (tableItem.getData("totalSelected") != e.getSource()) {
	        				i++;
	        				continue;
	        			}
	        			boolean selection = ((Button) e.getSource()).getSelection();
	        			// Unchecking clears All; checking sets All only when community and network
	        			// are both checked.
	        			if (selection == false) {
	                		showAllLines.put(consumer.getPodNumber(), selection);
	        				Button button = (Button) tableItem.getData("allSelected");
	        				button.setSelection(selection);
	    				}
	    				else {
	        				Button button = (Button) tableItem.getData("communitySelected");
	        				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("networkSelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(consumer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
	        				}
	    				}
	        			showLinesTotalEnergy.put(consumer.getPodNumber(), selection);
	        			updateChart();
	        			break;
	        		}
	        	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
	            
	      	// Add a check-button into the fourth column of the row (consumer)
	    	final TableEditor tableEditorCheckButtonConsumerCommunity = new TableEditor(tableConsumers);
	        final Button checkButtonConsumerCommunity = new Button(tableConsumers, SWT.CHECK);
	        checkButtonConsumerCommunity.setSelection(showLinesCommunityEnergy.get(consumer.getPodNumber()));
	        checkButtonConsumerCommunity.pack();
	        tableEditorCheckButtonConsumerCommunity.minimumWidth = checkButtonConsumerCommunity.getSize().x;
	        tableEditorCheckButtonConsumerCommunity.horizontalAlignment = SWT.LEFT;
	        tableEditorCheckButtonConsumerCommunity.setEditor(checkButtonConsumerCommunity, tableItem, 3);
	        tableItem.setData("communitySelected", checkButtonConsumerCommunity);
	        checkButtonConsumerCommunity.addSelectionListener(new SelectionListener() {
	        	public void widgetSelected(SelectionEvent e) {
	        		int i = 0;
	        		while (i < tableConsumers.getItemCount()) {
	        			tableItem = tableConsumers.getItem(i);
	        			if (tableItem.getData("communitySelected") != e.getSource()) {
	        				i++;
	        				continue;
	        			}
	        			boolean selection = ((Button) e.getSource()).getSelection();
	        			if (selection == false) {
	                		showAllLines.put(consumer.getPodNumber(), selection);
	        				Button button = (Button) tableItem.getData("allSelected");
	        				button.setSelection(selection);
	    				}
	    				else {
	        				Button button = (Button) tableItem.getData("totalSelected");
	        				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("networkSelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(consumer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
	        				}
	    				}
	        			showLinesCommunityEnergy.put(consumer.getPodNumber(), selection);
	        			updateChart();
	        			break;
	        		}
	        	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
	            
	      	// Add a check-button into the fifth column of the row (consumer)
	    	final TableEditor tableEditorCheckButtonConsumerNetwork = new TableEditor(tableConsumers);
	        final Button checkButtonConsumerNetwork = new Button(tableConsumers, SWT.CHECK);
	        checkButtonConsumerNetwork.setSelection(showLinesNetworkEnergy.get(consumer.getPodNumber()));
	        checkButtonConsumerNetwork.pack();
	        tableEditorCheckButtonConsumerNetwork.minimumWidth = checkButtonConsumerNetwork.getSize().x;
	        tableEditorCheckButtonConsumerNetwork.horizontalAlignment = SWT.LEFT;
	        tableEditorCheckButtonConsumerNetwork.setEditor(checkButtonConsumerNetwork, tableItem, 4);
	        tableItem.setData("networkSelected", checkButtonConsumerNetwork);
	        checkButtonConsumerNetwork.addSelectionListener(new SelectionListener() {
	        	public void widgetSelected(SelectionEvent e) {
	        		int i = 0;
	        		while (i < tableConsumers.getItemCount()) {
	        			tableItem = tableConsumers.getItem(i);
	        			if (tableItem.getData("networkSelected") != e.getSource()) {
	        				i++;
	        				continue;
	        			}
	        			boolean selection = ((Button) e.getSource()).getSelection();
	        			if (selection == false) {
	                		showAllLines.put(consumer.getPodNumber(), selection);
	        				Button button = (Button) tableItem.getData("allSelected");
	        				button.setSelection(selection);
	    				}
	    				else {
	        				Button button = (Button) tableItem.getData("totalSelected");
	        				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("communitySelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(consumer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
	        				}
	    				}
	        			showLinesNetworkEnergy.put(consumer.getPodNumber(), selection);
	        			updateChart();
	        			break;
	        		}
	        	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
	            
			tableItem.setText(1, consumer.getName());
			tableItem.setText(2, "" + format.format(DatabaseConnection.getTotalEnergy(consumer.getPodNumber(), currentStartDate, currentEndDate)));
			consumersTotalEnergy += DatabaseConnection.getTotalEnergy(consumer.getPodNumber(), currentStartDate, currentEndDate);
			Double energyCommunity = DatabaseConnection.getCommunityEnergy(consumer.getPodNumber(), currentStartDate, currentEndDate);
			// The computation state is queried again for each cell. Without a computation, the
			// community box is disabled and cleared, and its flag is set false.
			if (DatabaseConnection.computationHasBeenPerformed()) {
				tableItem.setText(3, format.format(energyCommunity));
				consumersEnergyCommunity += energyCommunity;
			}
			else {
	            checkButtonConsumerCommunity.setEnabled(false);
	            checkButtonConsumerCommunity.setSelection(false);
	            showLinesCommunityEnergy.put(consumer.getPodNumber(), false);
			}
            Double energyNetwork = DatabaseConnection.getNetworkEnergy(consumer.getPodNumber(), currentStartDate, currentEndDate);
			if (DatabaseConnection.computationHasBeenPerformed()) {
				tableItem.setText(4, format.format(energyNetwork));
				consumersEnergyNetwork += energyNetwork;
			}
			else {
	            checkButtonConsumerNetwork.setEnabled(false);
	            checkButtonConsumerNetwork.setSelection(false);
	            showLinesNetworkEnergy.put(consumer.getPodNumber(), false);
			}
			// The column 5 background shows the consumer color.
			tableItem.setBackground(5, consumer.getColor());
		}
				
		// Consumers line (TOTAL)
		tableItem = new TableItem(tableConsumers, SWT.NONE);			
		tableItem.setText(1, messages.getString("TOTAL"));
		// The totals are summed while the rows are built, so the TOTAL row covers the same range
		// as the rows.
		tableItem.setText(2, "" + format.format(consumersTotalEnergy));
		if (DatabaseConnection.computationHasBeenPerformed()) {
			tableItem.setText(3, format.format(consumersEnergyCommunity));
			tableItem.setText(4, format.format(consumersEnergyNetwork));
		}
		
		Double producersTotalEnergy = 0.0;
		Double producersEnergyCommunity = 0.0;
		Double producersEnergyNetwork = 0.0;

		// The producer table is cleared the same way: first the rows, then the check-box children.
		tableProducers.removeAll();
		for (Control c : tableProducers.getChildren())
			if (c instanceof Button)
				c.dispose();
		
		itProducers = producers.iterator();
		while (itProducers.hasNext()) {
			
			Producer producer =	itProducers.next();
			
			tableItem = new TableItem(tableProducers, SWT.NONE);
			
			// Add a check-button into the first column of the row (producer)
	    	final TableEditor tableEditorCheckButtonProducer = new TableEditor(tableProducers);
	        final Button checkButtonProducer = new Button(tableProducers, SWT.CHECK);
	        checkButtonProducer.setSelection(showAllLines.get(producer.getPodNumber()));
	        checkButtonProducer.pack();
	        tableEditorCheckButtonProducer.minimumWidth = checkButtonProducer.getSize().x;
	        tableEditorCheckButtonProducer.horizontalAlignment = SWT.CENTER;
	        tableEditorCheckButtonProducer.setEditor(checkButtonProducer, tableItem, 0);
	        tableItem.setData("allSelected", checkButtonProducer);
	        checkButtonProducer.addSelectionListener(new SelectionListener() {
	        	public void widgetSelected(SelectionEvent e) {
	        		int i = 0;
	        		while (i < tableProducers.getItemCount()) {
	        			tableItem = tableProducers.getItem(i);
	        			if (tableItem.getData("allSelected") != e.getSource()) {
	        				i++;
	        				continue;
	        			}
	        			boolean selection = ((Button) e.getSource()).getSelection();
	        			showAllLines.put(producer.getPodNumber(), selection);
	        			Button button = (Button) tableItem.getData("totalSelected");
	        			button.setSelection(selection);
	        			button.notifyListeners (SWT.Selection, new Event ());
	        			button = (Button) tableItem.getData("communitySelected");
	        			if (button.getEnabled()) {
	        				button.setSelection(selection);
	        				button.notifyListeners (SWT.Selection, new Event ());
	        			}
	        			button = (Button) tableItem.getData("networkSelected");
        				if (button.getEnabled()) {
            				button.setSelection(selection);
            				button.notifyListeners (SWT.Selection, new Event ());
        				}
	        			break;
	        		}
	        	}
				public void widgetDefaultSelected(SelectionEvent e) {
	        	}
	        });
	        
			// Add a check-button into the third column of the row (producer)
	    	final TableEditor tableEditorCheckButtonProducerTotal = new TableEditor(tableProducers);
	        final Button checkButtonProducerTotal = new Button(tableProducers, SWT.CHECK);
	        checkButtonProducerTotal.setSelection(showLinesTotalEnergy.get(producer.getPodNumber()));
	        checkButtonProducerTotal.pack();
	        tableEditorCheckButtonProducerTotal.minimumWidth = checkButtonProducerTotal.getSize().x;
	        tableEditorCheckButtonProducerTotal.horizontalAlignment = SWT.LEFT;
	        tableEditorCheckButtonProducerTotal.setEditor(checkButtonProducerTotal, tableItem, 2);
	        tableItem.setData("totalSelected", checkButtonProducerTotal);
	        checkButtonProducerTotal.addSelectionListener(new SelectionListener() {
	        	public void widgetSelected(SelectionEvent e) {
	        		int i = 0;
	        		while (i < tableProducers.getItemCount()) {
	        			tableItem = tableProducers.getItem(i);
	        			if (tableItem.getData("totalSelected") != e.getSource()) {
	        				i++;
	        				continue;
	        			}
	        			boolean selection = ((Button) e.getSource()).getSelection();
	        			if (selection == false) {
	                		showAllLines.put(producer.getPodNumber(), selection);
	        				Button button = (Button) tableItem.getData("allSelected");
	        				button.setSelection(selection);
	    				}
	    				else {
	        				Button button = (Button) tableItem.getData("communitySelected");
	        				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("networkSelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(producer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
	        				}
	    				}
	        			showLinesTotalEnergy.put(producer.getPodNumber(), selection);
	        			updateChart();
	        			break;
	        		}
	        	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
	            
	    	// Add a check-button into the fourth column of the row (producer)
	    	final TableEditor tableEditorCheckButtonProducerCommunity = new TableEditor(tableProducers);
	        final Button checkButtonProducerCommunity = new Button(tableProducers, SWT.CHECK);
	        checkButtonProducerCommunity.setSelection(showLinesCommunityEnergy.get(producer.getPodNumber()));
	        checkButtonProducerCommunity.pack();
	        tableEditorCheckButtonProducerCommunity.minimumWidth = checkButtonProducerCommunity.getSize().x;
	        tableEditorCheckButtonProducerCommunity.horizontalAlignment = SWT.LEFT;
	        tableEditorCheckButtonProducerCommunity.setEditor(checkButtonProducerCommunity, tableItem, 3);
	        tableItem.setData("communitySelected", checkButtonProducerCommunity);
	        checkButtonProducerCommunity.addSelectionListener(new SelectionListener() {
	        	public void widgetSelected(SelectionEvent e) {
	        		int i = 0;
	        		while (i < tableProducers.getItemCount()) {
	        			tableItem = tableProducers.getItem(i);
	        			if (tableItem.getData("communitySelected") != e.getSource()) {
	        				i++;
	        				continue;
	        			}
	        			boolean selection = ((Button) e.getSource()).getSelection();
	        			if (selection == false) {
	                		showAllLines.put(producer.getPodNumber(), selection);
	        				Button button = (Button) tableItem.getData("allSelected");
	        				button.setSelection(selection);
	    				}
	    				else {
	        				Button button = (Button) tableItem.getData("totalSelected");
	        				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("networkSelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(producer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
	        				}
	    				}
	        			showLinesCommunityEnergy.put(producer.getPodNumber(), selection);
	        			updateChart();
	        			break;
	        		}
	        	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
	            
	    	// Add a check-button into the fifth column of the row (producer)
	    	final TableEditor tableEditorCheckButtonProducerNetwork = new TableEditor(tableProducers);
	        final Button checkButtonProducerNetwork = new Button(tableProducers, SWT.CHECK);
	        checkButtonProducerNetwork.setSelection(showLinesNetworkEnergy.get(producer.getPodNumber()));
	        checkButtonProducerNetwork.pack();
	        tableEditorCheckButtonProducerNetwork.minimumWidth = checkButtonProducerNetwork.getSize().x;
	        tableEditorCheckButtonProducerNetwork.horizontalAlignment = SWT.LEFT;
	        tableEditorCheckButtonProducerNetwork.setEditor(checkButtonProducerNetwork, tableItem, 4);
	        tableItem.setData("networkSelected", checkButtonProducerNetwork);
	        checkButtonProducerNetwork.addSelectionListener(new SelectionListener() {
	        	public void widgetSelected(SelectionEvent e) {
	        		int i = 0;
	        		while (i < tableProducers.getItemCount()) {
	        			tableItem = tableProducers.getItem(i);
	        			if (tableItem.getData("networkSelected") != e.getSource()) {
	        				i++;
	        				continue;
	        			}
	        			boolean selection = ((Button) e.getSource()).getSelection();
	        			if (selection == false) {
	                		showAllLines.put(producer.getPodNumber(), selection);
	        				Button button = (Button) tableItem.getData("allSelected");
	        				button.setSelection(selection);
	    				}
	    				else {
	        				Button button = (Button) tableItem.getData("totalSelected");
	        				if (button.getSelection()) {
	            				button = (Button) tableItem.getData("communitySelected");
	            				if (button.getSelection()) {
	                    			showAllLines.put(producer.getPodNumber(), selection);
	                				button = (Button) tableItem.getData("allSelected");
	                				button.setSelection(selection);
	                			}
	        				}
	    				}
	        			showLinesNetworkEnergy.put(producer.getPodNumber(), selection);
	        			updateChart();
	        			break;
	        		}
	        	}
				public void widgetDefaultSelected(SelectionEvent e) {
            	}
            });
	            
			tableItem.setText(1, producer.getName());
			tableItem.setText(2, "" + format.format(DatabaseConnection.getTotalEnergy(producer.getPodNumber(), currentStartDate, currentEndDate)));
			producersTotalEnergy += DatabaseConnection.getTotalEnergy(producer.getPodNumber(), currentStartDate, currentEndDate);
			Double energyCommunity = DatabaseConnection.getCommunityEnergy(producer.getPodNumber(), currentStartDate, currentEndDate);
			if (DatabaseConnection.computationHasBeenPerformed()) {
				tableItem.setText(3, format.format(energyCommunity));
				producersEnergyCommunity += energyCommunity;
			}
			else {
	            checkButtonProducerCommunity.setEnabled(false);
	            checkButtonProducerCommunity.setSelection(false);
	            showLinesCommunityEnergy.put(producer.getPodNumber(), false);
			}
            Double energyNetwork = DatabaseConnection.getNetworkEnergy(producer.getPodNumber(), currentStartDate, currentEndDate);
			if (DatabaseConnection.computationHasBeenPerformed()) {
				tableItem.setText(4, format.format(energyNetwork));
				producersEnergyNetwork += energyNetwork;
			}
			else {
	            checkButtonProducerNetwork.setEnabled(false);
	            checkButtonProducerNetwork.setSelection(false);
	            showLinesNetworkEnergy.put(producer.getPodNumber(), false);
			}
			tableItem.setBackground(5, producer.getColor());	

		}
		
		// Producers line (TOTAL)
		tableItem = new TableItem(tableProducers, SWT.NONE);			
		tableItem.setText(1, messages.getString("TOTAL"));
		tableItem.setText(2, "" + format.format(producersTotalEnergy));
		if (DatabaseConnection.computationHasBeenPerformed()) {
			tableItem.setText(3, format.format(producersEnergyCommunity));
			tableItem.setText(4, format.format(producersEnergyNetwork));
		}
		
	}
	
	/**
	 * Resets the range to the full database range and shows it in the labels. It redraws neither
	 * tables nor chart, so callers follow it with updateTables and updateChart. The radio buttons
	 * keep their current selection.
	 */
	public static void updateDates() {
		// Reset the time range
		currentStartDate = DatabaseConnection.getOldestStartDate().toLocalDate();
		currentEndDate   = DatabaseConnection.getLatestEndDate().toLocalDate();
		
		lblStartDate.setText(currentStartDate.format(dateFormatter));
		lblEndDate.setText(currentEndDate.format(dateFormatter));
	}
	
	/**
	 * Gives a new POD false in all four flag maps. This must run before the next table build or
	 * chart redraw includes that POD, because both unbox these entries.
	 */
	public static void addConsumerOrProducer(String podNumber) {
		// Add the flags
		showAllLines.put(podNumber, false);
		showLinesTotalEnergy.put(podNumber, false);
		showLinesCommunityEnergy.put(podNumber, false);
		showLinesNetworkEnergy.put(podNumber, false);
	}
	
	/**
	 * Drops the POD from all four maps. The delete handlers call it after removing the entry from
	 * the list, so no rebuild looks the POD up afterwards.
	 */
	public static void removeConsumerOrProducer(String podNumber) {
		// Delete the flags
		showAllLines.remove(podNumber);
		showLinesTotalEnergy.remove(podNumber);
		showLinesCommunityEnergy.remove(podNumber);
		showLinesNetworkEnergy.remove(podNumber);
	}
	
}
