/*
 * Starts the real application once for all tests and finds its showing frame. It then takes the
 * first button, text area and progress bar found by a depth-first walk of the component tree.
 * Tests act as a user would, either clicking the button and approving the file chooser or dropping
 * a synthetic file list on the log area. They poll every 50 ms, for up to 10 seconds, until the
 * expected outcome shows. Frame and widgets are static, so every test works on the same window.
 */
package de.pritevel.fs.forms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the window that {@link ConverterMain#main} opens, as a user would.
 */
class ConverterMainTest {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("de.pritevel.fs.strings");
	private static final String CSS = "a {\n\tbackground: url(../img/bg.png);\n}\n";

	private static JFrame frame;
	private static JButton button;
	private static JTextArea log;
	private static JProgressBar bar;

	@TempDir
	Path dir;

	@BeforeAll
	static void start() throws Exception {
		ConverterMain.main(new String[0]);
		// The frame may become visible only after main returns, so the test polls until one shows.
		waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(Frame::isShowing));
		// Takes the first showing frame, so this relies on the application opening exactly one.
		frame = (JFrame) Arrays.stream(Frame.getFrames()).filter(Frame::isShowing).findFirst().get();
		// find returns the first match in depth-first order, so these are the first button, text
		// area and progress bar in the frame.
		button = find(frame, JButton.class);
		log = find(frame, JTextArea.class);
		bar = find(frame, JProgressBar.class);
	}

	@Test
	void opensNimbusWindowWithBundleTexts() {
		assertEquals(BUNDLE.getString("main.frame.title"), frame.getTitle());
		assertEquals(BUNDLE.getString("main.btnChooseFile.text"), button.getText());
		assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
		assertFalse(find(frame, JTextField.class).isEditable());
		assertEquals(JFrame.EXIT_ON_CLOSE, frame.getDefaultCloseOperation());
	}

	@Test
	void convertsChosenFile() throws Exception {
		File css = css("style.css");
		choose(css);
		File out = waitForRun("style_converted.css")[0];
		assertEquals(List.of("a {", "\tbackground: url($CMS_REF(media:\"bg\")$);", "}"), Files.readAllLines(out.toPath()));
		String text = log.getText();
		// Log lines carry a bracketed timestamp prefix, so matches start at the closing "] ".
		assertTrue(text.contains("] Selected files: 1\n"), text);
		assertTrue(text.contains("] Start conversion of file >> style.css\n"), text);
		assertTrue(text.contains("] \tbackground: url($CMS_REF(media:\"bg\")$);\n"), text);
		// The text field shows the selection as Arrays.toString of the chosen files.
		assertEquals(Arrays.toString(new File[] {css}), find(frame, JTextField.class).getText());
	}

	@Test
	void convertsCssFilesOfChosenFolder() throws Exception {
		css("a.css");
		css("b.css");
		// note.txt has CSS content but must be skipped because of its extension.
		css("note.txt");
		choose(dir.toFile());
		waitForRun("a_converted.css", "b_converted.css");
		assertTrue(log.getText().contains("] Selected files: 2\n"));
		assertFalse(dir.resolve("note_converted.txt").toFile().exists());
	}

	@Test
	void showsInfoWhenFolderHoldsNoCss() throws Exception {
		css("note.txt");
		choose(dir.toFile());
		// With no CSS file in the folder, an information dialog appears instead of a run.
		waitFor(() -> showing(JOptionPane.class) != null);
		JOptionPane pane = showing(JOptionPane.class);
		assertEquals(BUNDLE.getString("info.noselection.text"), pane.getMessage());
		assertEquals(BUNDLE.getString("info.noselection.title"), ((JDialog) SwingUtilities.getWindowAncestor(pane)).getTitle());
		// Setting the value closes the option pane's dialog, which lets the application go on.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		waitFor(() -> showing(JOptionPane.class) == null);
		assertTrue(button.isEnabled());
	}

	@Test
	void convertsDroppedCssAndLogsTheRest() throws Exception {
		File sub = dir.resolve("sub").toFile();
		sub.mkdir();
		// Drops a list holding a CSS file, a text file, a folder and a plain String. The drop is
		// not rejected because the data is a list. Only one.css is accepted; the text file and the
		// folder each log nocss, and the String logs nofile.
		assertFalse(drop(List.of(css("one.css"), css("note.txt"), sub, "text")));
		waitForRun("one_converted.css");
		String expected = BUNDLE.getString("info.dnd.drop") + "\n"
				+ BUNDLE.getString("info.dnd.accept") + " one.css\n"
				+ BUNDLE.getString("error.dnd.nocss") + "\n"
				+ BUNDLE.getString("error.dnd.nocss") + "\n"
				+ BUNDLE.getString("error.dnd.nofile") + "\n"
				+ "Selected files: 1\nStart conversion of file >> one.css\n";
		// Removes the [hh:mm:ss] prefixes so the lines can be compared in order.
		assertTrue(log.getText().replaceAll("\\[\\d\\d:\\d\\d:\\d\\d\\] ", "").startsWith(expected), log.getText());

		// Data that is not a list makes the drop rejected and logs the general drop error.
		assertTrue(drop("no list"));
		waitFor(() -> log.getText().contains("] " + BUNDLE.getString("error.dnd") + "\n"));
		assertTrue(button.isEnabled());
	}

	private File css(String name) throws Exception {
		return Files.writeString(dir.resolve(name), CSS).toFile();
	}

	private static void choose(File file) throws Exception {
		// invokeLater is used because the click opens a modal chooser that blocks on the event
		// thread. invokeAndWait would block the test thread until the dialog closed.
		SwingUtilities.invokeLater(button::doClick);
		waitFor(() -> showing(JFileChooser.class) != null);
		JFileChooser chooser = showing(JFileChooser.class);
		// Selection and approval run together on the event thread so the chooser closes with this
		// file.
		SwingUtilities.invokeAndWait(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	/** Waits until the run has logged each output path, the bar shows 100 and the button is enabled. */
	private File[] waitForRun(String... names) {
		File[] outs = Arrays.stream(names).map(n -> dir.resolve(n).toFile()).toArray(File[]::new);
		// All three must hold: the bar at 100, the button enabled again, and every output path
		// logged.
		waitFor(() -> bar.getValue() == 100 && button.isEnabled()
				&& Arrays.stream(outs).allMatch(f -> log.getText().contains("|  \"" + f.getAbsolutePath() + "\"  |")));
		return outs;
	}

	/** Drops data as the file list onto the log area; returns whether the drop was rejected. */
	private static boolean drop(Object data) throws Exception {
		// A one-element array lets the anonymous event subclass record the rejection.
		boolean[] rejected = {false};
		Transferable transferable = new Transferable() {
			public DataFlavor[] getTransferDataFlavors() {
				return new DataFlavor[] {DataFlavor.javaFileListFlavor};
			}

			// Claims support for every flavor, so the drop handler always receives the raw data.
			public boolean isDataFlavorSupported(DataFlavor flavor) {
				return true;
			}

			public Object getTransferData(DataFlavor flavor) {
				return data;
			}
		};
		// Overriding acceptDrop and rejectDrop lets the event be dispatched without a real drag
		// session; rejectDrop only records the outcome.
		DropTargetDropEvent event = new DropTargetDropEvent(log.getDropTarget().getDropTargetContext(),
				new Point(), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
			public Transferable getTransferable() {
				return transferable;
			}

			public DataFlavor[] getCurrentDataFlavors() {
				return transferable.getTransferDataFlavors();
			}

			public void acceptDrop(int dropAction) {
			}

			public void rejectDrop() {
				rejected[0] = true;
			}
		};
		// DropTarget.drop calls the listener synchronously on the event thread, so the flag is
		// final once invokeAndWait returns.
		SwingUtilities.invokeAndWait(() -> log.getDropTarget().drop(event));
		return rejected[0];
	}

	/**
	 * Searches only showing JDialogs and returns the first component of the type, or null when
	 * none is open.
	 */
	private static <T> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			T found = w instanceof JDialog && w.isShowing() ? find(w, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A child of the type is returned before its own children are searched.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			T found = child instanceof Container ? find((Container) child, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Fails through assertTrue after 10 seconds. An interrupt is rethrown unchecked because
	 * BooleanSupplier callers cannot declare it.
	 */
	private static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
