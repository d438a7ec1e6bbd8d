/*
 * Checks both accept forms of the filter. The File form accepts existing .css files in any letter
 * case and folders, and rejects other extensions and files that do not exist. The folder-and-name
 * form judges by name only.
 */
package de.pritevel.fs.forms;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CssFileAndDirectoryFilterTest {

	@Test
	void acceptsCssInAnyCaseAndFoldersForTheChooser(@TempDir Path dir) throws Exception {
		CssFileAndDirectoryFilter filter = new CssFileAndDirectoryFilter();
		assertTrue(filter.accept(Files.createFile(dir.resolve("A.CSS")).toFile()));
		assertTrue(filter.accept(dir.toFile()));
		assertFalse(filter.accept(Files.createFile(dir.resolve("a.txt")).toFile()));
		// Rejected despite its .css name, because the file was never created.
		assertFalse(filter.accept(new File(dir.toFile(), "missing.css")));
		// listFiles checks the name only
		assertTrue(filter.accept(dir.toFile(), "b.Css"));
		assertFalse(filter.accept(dir.toFile(), "b.txt"));
	}
}
