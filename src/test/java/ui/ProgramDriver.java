package ui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.C;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Widget;

/**
 * Starts the program as main does, in the tests' own working directory, runs a script inside
 * its event loop and drives its widgets as a user would. Native GTK dialogs (message boxes,
 * file choosers) are answered by a timer that runs inside their modal loop.
 */
final class ProgramDriver {

	interface Script {
		void run() throws Exception;
	}

	private ProgramDriver() {
	}

	/**
	 * Starts the program on an empty database, in English, and runs the script in its window.
	 */
	static void run(final Script script) throws Exception {
		new File("energetic-communities.mv.db").delete();
		writeConfig("en");
		runAgain(script);
	}

	/**
	 * Starts the program on the database and config.ini that the last run left.
	 */
	static void runAgain(final Script script) throws Exception {
		final Throwable[] failure = new Throwable[1];
		Display.getDefault().asyncExec(() -> {
			try {
				script.run();
			} catch (Throwable throwable) {
				failure[0] = throwable;
			} finally {
				answers.clear();
				EnergeticCommunitiesSimulator.shell.dispose();
			}
		});
		EnergeticCommunitiesSimulator.main(new String[0]);
		if (failure[0] instanceof Exception) {
			throw (Exception) failure[0];
		} else if (failure[0] != null) {
			throw (Error) failure[0];
		}
	}

	static void writeConfig(final String language) throws Exception {
		try (FileWriter writer = new FileWriter("config.ini")) {
			writer.write("{\"language\":\"" + language + "\"}");
		}
	}

	static Shell shell() {
		return EnergeticCommunitiesSimulator.shell;
	}

	/**
	 * Every widget of that type under root, in creation order.
	 */
	static <T extends Widget> List<T> widgets(final Composite root, final Class<T> type) {
		final List<T> found = new ArrayList<T>();
		for (Control child : root.getChildren()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Composite) {
				found.addAll(widgets((Composite) child, type));
			}
		}
		return found;
	}

	static Button button(final Composite root, final String text) {
		for (Button button : widgets(root, Button.class)) {
			if (button.getText().equals(text)) {
				return button;
			}
		}
		throw new AssertionError("no button " + text);
	}

	static void click(final Widget widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	/**
	 * The newest open dialog of the main window.
	 */
	static Shell dialog() {
		final Shell[] shells = shell().getShells();
		return shells[shells.length - 1];
	}

	/**
	 * Opens the add dialog of consumers (0) or producers (1), fills it in and presses OK. The
	 * issuer is the combo's index, or -1 for none. Returns the dialog's error text, or null when
	 * the dialog closed.
	 */
	static String add(final int side, final String name, final int issuer, final String file) {
		click(widgets(shell(), Button.class).stream().filter(b -> b.getText().equals("Add")).toList().get(side));
		final Shell dialog = dialog();
		final List<Text> texts = widgets(dialog, Text.class);
		texts.get(0).setText(name);
		if (issuer >= 0) {
			widgets(dialog, Combo.class).get(0).select(issuer);
		}
		texts.get(1).setText(file);
		click(button(dialog, "OK"));
		if (dialog.isDisposed()) {
			return null;
		}
		final String error = widgets(dialog, Label.class).get(1).getText();
		dialog.dispose();
		return error;
	}

	/**
	 * Writes a Leneda CSV file: a header line, then one reading a quarter hour from the start.
	 */
	static String leneda(final String fileName, final String podNumber, final String start, final double... powers)
			throws Exception {
		final DateTimeFormatter format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
		LocalDateTime timestamp = LocalDateTime.parse(start, format);
		final StringBuilder csv = new StringBuilder("POD,Type,Timestamp,Power\n");
		for (double power : powers) {
			csv.append(podNumber).append(",AP,").append(timestamp.format(format)).append(',').append(power).append('\n');
			timestamp = timestamp.plusMinutes(15);
		}
		final File file = new File(fileName);
		java.nio.file.Files.writeString(file.toPath(), csv, StandardCharsets.UTF_8);
		return file.getAbsolutePath();
	}

	/**
	 * Writes an ILR XLSX file: two header rows, then one reading a quarter hour from the start.
	 */
	static String ilr(final String fileName, final String podNumber, final String start, final double... values)
			throws Exception {
		LocalDateTime timestamp = LocalDateTime.parse(start, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
		try (XSSFWorkbook workbook = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(fileName)) {
			final XSSFSheet sheet = workbook.createSheet();
			sheet.createRow(0).createCell(0).setCellValue("Load curve");
			sheet.createRow(1).createCell(0).setCellValue("Header");
			for (int i = 0; i < values.length; i++) {
				final Row row = sheet.createRow(i + 2);
				row.createCell(1).setCellValue(podNumber);
				row.createCell(3).setCellValue(java.sql.Timestamp.valueOf(timestamp.toLocalDate().atStartOfDay()));
				row.createCell(4).setCellValue(timestamp.toLocalTime().format(DateTimeFormatter.ofPattern("HH:mm:ss")));
				row.createCell(5).setCellValue(String.valueOf(values[i]).replace('.', ','));
				timestamp = timestamp.plusMinutes(15);
			}
			workbook.write(out);
		}
		return new File(fileName).getAbsolutePath();
	}

	/**
	 * The answers still owed to native dialogs, in the order the dialogs will open.
	 */
	private static final Deque<Answer> answers = new ArrayDeque<Answer>();
	// Marks a dialog once answered: it may stay visible a moment, and a new dialog may take the
	// address of a destroyed one
	private static final int answered = OS.g_quark_from_string("answered-by-test\0".getBytes(StandardCharsets.UTF_8));

	static final class Answer {
		private final int response;
		private final String fileName;
		// The dialog's message, or the chosen file, once it has been answered
		String text;
		private int sightings;

		private Answer(final int response, final String fileName) {
			this.response = response;
			this.fileName = fileName;
		}
	}

	/**
	 * Answers the next native dialog with that SWT response (SWT.YES, SWT.OK...). A file chooser is
	 * given the file name and accepted.
	 */
	static Answer answer(final int response, final String fileName) {
		final Answer answer = new Answer(response, fileName);
		answers.add(answer);
		if (answers.size() == 1) {
			Display.getCurrent().timerExec(50, ProgramDriver::poll);
		}
		return answer;
	}

	/**
	 * Withdraws an answer whose dialog did not open.
	 */
	static void withdraw(final Answer answer) {
		answers.remove(answer);
	}

	private static void poll() {
		if (answers.isEmpty()) {
			return;
		}
		final long toplevels = GTK.gtk_window_list_toplevels();
		for (long item = toplevels; item != 0; item = OS.g_list_next(item)) {
			final long window = OS.g_list_data(item);
			final String type = string(OS.G_OBJECT_TYPE_NAME(window));
			if (!GTK.gtk_widget_get_visible(window) || OS.g_object_get_qdata(window, answered) != 0) {
				continue;
			}
			final Answer answer = answers.peek();
			if (type.equals("GtkFileChooserDialog")) {
				// A file chooser takes its name at once, but accepts only once it is ready
				if (answer.sightings++ == 0) {
					GTK.gtk_file_chooser_set_current_name(window, (answer.fileName + "\0").getBytes(StandardCharsets.UTF_8));
				}
				if (answer.sightings < 20) {
					break;
				}
				answer.text = string(GTK3.gtk_file_chooser_get_filename(window));
				respond(window, GTK.GTK_RESPONSE_ACCEPT);
				break;
			} else if (type.equals("GtkMessageDialog")) {
				// A message box with a title shows the message as its secondary text
				for (String property : new String[] { "text", "secondary-text" }) {
					final long[] text = new long[1];
					OS.g_object_get(window, (property + "\0").getBytes(StandardCharsets.UTF_8), text, 0);
					if (text[0] != 0) {
						answer.text = string(text[0]);
						OS.g_free(text[0]);
					}
				}
				respond(window, answer.response);
				break;
			}
		}
		OS.g_list_free(toplevels);
		if (!answers.isEmpty()) {
			Display.getCurrent().timerExec(50, ProgramDriver::poll);
		}
	}

	/**
	 * Answers the dialog, which may stay visible a moment after.
	 */
	private static void respond(final long window, final int response) {
		OS.g_object_set_qdata(window, answered, 1);
		answers.poll();
		OS.g_signal_emit_by_name(window, "response\0".getBytes(StandardCharsets.UTF_8), response);
	}


	private static String string(final long pointer) {
		final byte[] bytes = new byte[C.strlen(pointer)];
		C.memmove(bytes, pointer, bytes.length);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
