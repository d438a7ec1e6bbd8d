/*
 * Tests the converter from getInstance by registering the test itself as both its log listener and
 * its progress listener. Each test writes CSS files to a temporary folder, starts a conversion and
 * blocks until a progress value of 100 arrives. It then checks the "_converted" output, where each
 * url(...) reference becomes a media reference, and the log lines. The listeners are removed
 * afterwards on the event thread, so the test does not stay registered on the converter for later
 * runs.
 */
package de.pritevel.fs.converter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.pritevel.fs.converter.listener.LogListener;
import de.pritevel.fs.converter.listener.ProgressListener;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CssConverterTest implements LogListener, ProgressListener {

	/**
	 * Log lines may arrive on the converter's threads while the test thread reads them, so a
	 * copy-on-write list avoids concurrent modification.
	 */
	private final List<String> logLines = new CopyOnWriteArrayList<String>();
	/**
	 * Released once, when progress reaches 100. JUnit makes a new test instance per method by
	 * default, so each test gets a fresh latch.
	 */
	private final CountDownLatch finished = new CountDownLatch(1);

	@TempDir
	Path dir;

	@Test
	void convertsFilesForCallersAndEndsWith100() throws Exception {
		String css = "a {\n\tbackground: url(../img/bg.png);\n}\n";
		convert(css("a.css", css), css("b.css", css));
		for (String name : new String[] {"a_converted.css", "b_converted.css"}) {
			File out = dir.resolve(name).toFile();
			// Worked example: url(../img/bg.png) becomes url($CMS_REF(media:"bg")$), which drops
			// the folder and the extension.
			assertEquals(List.of("a {", "\tbackground: url($CMS_REF(media:\"bg\")$);", "}"), Files.readAllLines(out.toPath()));
			// Each output path is logged in absolute form between the markers |  " and "  |.
			assertTrue(logLines.contains("|  \"" + out.getAbsolutePath() + "\"  |"), logLines.toString());
		}
		// The converted line itself is also echoed to the log.
		assertTrue(logLines.contains("\tbackground: url($CMS_REF(media:\"bg\")$);"));
	}

	@Test
	void rewritesOnlyUrlLines() throws Exception {
		// Covers an unquoted url with a trailing value, a quoted url, a line without url, and urls
		// without a folder.
		convert(css("rules.css", "\tbackground: url(../images/Top-Banner.PNG) no-repeat;\n"
				+ "\tbackground-image: url(\"../img/logo.gif\");\n"
				+ "\tcolor: Dark-Red;\n"
				+ "\tlist-style: url(dot.png);\n"
				+ "\tcursor: url(\"hand.cur\");\n"));
		// Top-Banner.PNG becomes top_banner: it is lowercased, the hyphen becomes an underscore
		// and the extension is dropped. The quotes around the url are removed. Dark-Red keeps its
		// case because only url lines are rewritten.
		assertEquals(List.of("\tbackground: url($CMS_REF(media:\"top_banner\")$) no-repeat;",
				"\tbackground-image: url($CMS_REF(media:\"logo\")$);",
				"\tcolor: Dark-Red;",
				"\tlist-style: url($CMS_REF(media:\"dot\")$);",
				"\tcursor: url($CMS_REF(media:\"hand\")$);"), Files.readAllLines(dir.resolve("rules_converted.css")));
	}

	@Test
	void logsFailureBeforeEnding() throws Exception {
		File missing = dir.resolve("missing.css").toFile();
		// A missing file must still end the run with 100; otherwise the await in convert fails
		// before the log check.
		convert(missing);
		assertTrue(logLines.stream().anyMatch(l -> l.startsWith("Conversion failed: ") && l.contains(missing.getName())), logLines.toString());
	}

	private File css(String name, String content) throws Exception {
		return Files.writeString(dir.resolve(name), content).toFile();
	}

	private void convert(File... files) throws Exception {
		CssConverter converter = CssConverter.getInstance();
		converter.addLogListener(this);
		converter.addProgressListener(this);
		try {
			converter.convertCssFilestoFsFormat(files);
			// A run that never reports 100 fails after 10 seconds instead of hanging.
			assertTrue(finished.await(10, TimeUnit.SECONDS), "conversion did not end with 100");
		} finally {
			// done() may still be handing 100 on to the other listeners on the event thread.
			SwingUtilities.invokeAndWait(() -> {
				converter.removeLogListener(this);
				converter.removeProgressListener(this);
			});
		}
	}

	/**
	 * The listener interfaces require these add and remove methods, but the test never chains
	 * listeners, so they do nothing.
	 */
	@Override
	public boolean addLogListener(LogListener l) {
		return false;
	}

	@Override
	public boolean removeLogListener(LogListener l) {
		return false;
	}

	@Override
	public void log(String s) {
		logLines.add(s);
	}

	@Override
	public boolean addProgressListener(ProgressListener l) {
		return false;
	}

	@Override
	public boolean removeProgressListener(ProgressListener l) {
		return false;
	}

	@Override
	public void updateProgress(Integer i) {
		// The Integer is unboxed for the comparison, so a null progress value would throw here.
		if (i == 100) {
			finished.countDown();
		}
	}
}
