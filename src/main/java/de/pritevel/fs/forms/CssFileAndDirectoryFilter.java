/*
 * Accepts .css files, comparing the extension without regard to case, both as a file chooser
 * filter and as a FilenameFilter for folder listings.
 */
package de.pritevel.fs.forms;

import java.io.File;
import java.io.FilenameFilter;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.io.FilenameUtils;

public class CssFileAndDirectoryFilter extends FileFilter implements FilenameFilter{
	
	public String getDescription() {
		return ".css-Files";
	}
	
	/**
	 * Folders pass so the chooser can open them, and files must also be readable.
	 */
	@Override
	public boolean accept(File f) {
		if(f.isFile() && f.canRead()) {
			if(FilenameUtils.getExtension(f.getName()).equalsIgnoreCase("css")) {
				return true;
			}
		} else if(f.isDirectory()) {
			return true;
		}
		return false;
	}

	@Override
	public boolean accept(File dir, String name) {
		if(FilenameUtils.getExtension(name).equalsIgnoreCase("css")) {
			return true;
		}
		return false;
	}	
}
