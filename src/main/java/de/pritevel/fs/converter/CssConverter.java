package de.pritevel.fs.converter;

import de.pritevel.fs.converter.listener.LogListener;
import de.pritevel.fs.converter.listener.ProgressListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.SwingWorker;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Klasse zum Konvertieren von css-Dateipfaden von relativ nach absolut. 
 * Die Dateipfade in den Css-Dateien werden so geändert, dass Sie in FirstSpirit verwendet werden können.
 * Methoden für Logging und UI-Update sind an den Einären Controller ausgelagert.
 */
public class CssConverter implements LogListener, ProgressListener {
	
	private static final String NEWLINE = System.getProperty("line.separator");
	
	//Direktiven für URL-Konvertierung
	private static final String DIRECTIVE_START = "url(";
	private static final String DIRECTIVE_END = ")";
	
	//Regulärer Ausdruck für Dateinamen bei FS-Direktive
	private static final String REGEXP_START = "url\\([\"']?(.*/)?";
	private static final String REGEXP_END = "\\.+.+\\)";
	//Ersetzungsstring für Direktive
	private static final String REPLACEMENT_START = "url(\\$CMS_REF(media:\"";
	private static final String REPLACEMENT_END = "\")\\$)";
	
	private static CssConverter instance;
	private SwingWorker<Void, Integer> worker;
	
	private List<ProgressListener> prgListener;
	private List<LogListener> logListener;
	
	private CssConverter() {
		this.logListener = new ArrayList<LogListener>();
		this.prgListener = new ArrayList<ProgressListener>();
		
	}
	
	public static CssConverter getInstance() {
		if(instance == null) {
			instance = new CssConverter();
		}
		return instance;
	}
	
	
	/**
	 * Konvertiert css-Dateien in FS-Format
	 * @param fileArr css-Dateien im Array 
	 * @throws IOException
	 */
	public void convertCssFilestoFsFormat(final File[] fileArr) throws IOException {
		
		// Each call replaces the previous worker without cancelling it, so two runs may overlap
		// and share the same listeners.
		worker = new SwingWorker<Void, Integer>() {

			@Override
			protected void process(List<Integer> chunks) {
				// Several published values may arrive in one batch; only the latest matters for
				// the bar, and chunks is never empty here.
				updateProgress(chunks.get(chunks.size()-1));
			}
			
			@Override
			protected Void doInBackground() throws Exception {
				List<String> lineArrOrig;
				List<String> lineArrConv;
				for(File srcFile: fileArr) {
					lineArrOrig = FileUtils.readLines(srcFile);
					lineArrConv = new ArrayList<String>();
					String lineOrig;
					int lineCount = 1;
					for(Iterator<String> iter = lineArrOrig.iterator(); iter.hasNext();) {
						lineOrig = iter.next();
						if(lineOrig.contains(DIRECTIVE_START)) {
							log("URL found in line #" + lineCount);
							lineOrig = convertUrlDirective(lineOrig);
							// Progress is per file and only published on lines holding a URL: line
							// 3 of 12 gives round(3/12*100) = 25. It restarts near 0 for each
							// following file; 100 is left to done().
							publish(Math.min(99, Math.round(lineCount*1f/lineArrOrig.size()*100)));
						}
						lineArrConv.add(lineOrig);
						lineCount++;
					}
					
					String origAbsPath = srcFile.getAbsolutePath();
					String origName = srcFile.getName();
					StringBuilder dstFilePath = new StringBuilder();
					// The result sits next to the source file: "/a/b/style.css" becomes
					// "/a/b/style_converted.css". An existing file of that name is overwritten.
					dstFilePath.append(FilenameUtils.getPrefix(origAbsPath));
					dstFilePath.append(FilenameUtils.getPath(origAbsPath));
					dstFilePath.append(FilenameUtils.getBaseName(origName));
					dstFilePath.append("_converted.");
					dstFilePath.append(FilenameUtils.getExtension(origName));
					
					File dstFile = new File(dstFilePath.toString());
					dstFile.createNewFile();
					FileUtils.writeLines(dstFile, lineArrConv, NEWLINE);
					
					log("File successfully converted!");
					log("CSS file with FirstSpirit converts is:");
					StringBuilder sb = new StringBuilder("+---");
					// The frame border is as wide as the path plus the padding of the middle line,
					// so the boxed path lines up in a monospaced log.
					for(int i = 0; i < dstFilePath.length(); i++) {
						sb.append('-');
					}
					sb.append("---+");
					log(sb.toString());
					log("|  \"" + dstFilePath.toString() + "\"  |");
					log(sb.toString());
				}
				return null;
			}

			@Override
			protected void done() {
				// Sent once when the worker finishes, even after an exception, so the UI
				// re-enables its button. An exception is logged first.
				try {
					get();
				} catch (Exception ex) {
					log("Conversion failed: " + ex.getCause());
				}
				updateProgress(100);
			}
		};	
		worker.execute();
	}
	
	/**
	 * Konvertiert den URL-Bereich (Replaces importieren und Direktive ersetzen) einer Zeile (String).
	 *
	 * @param line die unbearbeitete css-Zeile.
	 * @return die ggf. bearbeitete css-Zeile.
	 */
	private String convertUrlDirective (String line) {
		int posStart = line.indexOf(DIRECTIVE_START);
		// posEnd uses the last ")" on the line, so only the first url( is handled and everything
		// up to the last ")" is rewritten. If no ")" follows url(, the line stays unchanged.
		int posEnd = Math.max(line.lastIndexOf(DIRECTIVE_END)+1, posStart);
		
		String before = line.substring(0, posStart);
		String after = line.substring(posEnd, line.length());
		
		// Lowercasing and "-" to "_" apply to the whole rewritten span. REGEXP_START greedily
		// removes url(, an opening quote and everything up to the last "/", keeping only the
		// file name; REGEXP_END replaces the extension and closing parenthesis.
		String changedString = line.substring(posStart, posEnd).toLowerCase()
				.replaceAll("-", "_")
				.replaceFirst(REGEXP_START, REPLACEMENT_START)
				.replaceFirst(REGEXP_END, REPLACEMENT_END);
		
		StringBuilder newLine = new StringBuilder();
		newLine.append(before);
		newLine.append(changedString);
		newLine.append(after);
		
		log(newLine.toString());
		return newLine.toString();
	}

	@Override
	public boolean addLogListener(LogListener l) {
		return logListener.add(l);
	}
	
	@Override
	public boolean removeLogListener(LogListener l) {
		return logListener.remove(l);
	}

	@Override
	public void log(String s) {
		// Listeners run on the thread that calls log, which is the worker thread during
		// conversion.
		for(LogListener l: logListener) {
			l.log(s);
		}
	}
	
	@Override
	public boolean addProgressListener(ProgressListener l) {
		return prgListener.add(l);
	}

	@Override
	public boolean removeProgressListener(ProgressListener l) {
		return prgListener.remove(l);
	}

	@Override
	public void updateProgress(Integer i) {
		for(ProgressListener l: prgListener) {
			l.updateProgress(i);
		}
	}
}
