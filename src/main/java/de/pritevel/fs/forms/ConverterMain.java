/*
 * Builds the converter window and hands the chosen CSS files to the shared CssConverter. Files
 * arrive from the chooser button or by being dropped on the log area, and both paths end in
 * processFiles, which disables the button and starts the background conversion. The window
 * registers itself as log and progress listener of the converter, so converter messages land in
 * the text area and progress values move the bar. The button stays disabled until progress 100
 * arrives or an error path enables it again.
 */
package de.pritevel.fs.forms;

import de.pritevel.fs.converter.CssConverter;
import de.pritevel.fs.converter.listener.LogListener;
import de.pritevel.fs.converter.listener.ProgressListener;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
	 * UI-Main-Klasse für dieses Projekt (CSS to FS). 
	 * 
	 */
	public class ConverterMain implements LogListener, ProgressListener, DropTargetListener {
				
		// Main Frame und Komponenten
		private JFrame frame;
		private JPanel panInput;
		private JTextField txtPath;
		private JButton btnChooseFile;
		private JPanel panel2;
		private JScrollPane scrollPane1;
		private JTextArea txaLog;
		private JProgressBar progressBar;
		
		private JFileChooser fileChooser;
		private CssConverter converter;
		private CssFileAndDirectoryFilter cssFilter;
		private DropTarget dropTarget;
		/**
		 * Holds the UI texts and is loaded in initComponents, before any lookup by key.
		 */
		ResourceBundle bundle;
		
		/**
		 * Components are built before the listener registration, because the callbacks write to
		 * txaLog and progressBar.
		 */
		public ConverterMain() {
			initComponents();
			this.converter = CssConverter.getInstance();
			converter.addLogListener(this);
			converter.addProgressListener(this);
			frame.setVisible(true);
		}
		
		/**
		 * Runs on the event dispatch thread for both input paths. The conversion runs in a
		 * SwingWorker, so convertCssFilestoFsFormat returns right after starting it, and the
		 * worker's done() enables the button later through updateProgress(100).
		 */
		private void processFiles(File[] fileArr) {
			btnChooseFile.setEnabled(false);
			progressBar.setValue(0);
			log("Selected files: " + fileArr.length);
			// An empty array, such as a folder without .css files or a drop with only rejected
			// entries, ends here, and the button is enabled at once because no worker is started.
			if(fileArr.length == 0) {
				btnChooseFile.setEnabled(true);
				JOptionPane.showMessageDialog(frame, bundle.getString("info.noselection.text"), 
						bundle.getString("info.noselection.title"), 
						JOptionPane.INFORMATION_MESSAGE);
			} else {
				
				// If the call throws, each catch enables the button itself and shows the error
				// dialog, since no done() will send 100 then.
				try {
					for(File f: fileArr) {
						log("Start conversion of file >> " + f.getName());
					}
					this.txtPath.setText(Arrays.toString(fileArr));
					converter.convertCssFilestoFsFormat(fileArr);
				} catch (IOException ex) {
					// Fehler beim Konvertieren
					btnChooseFile.setEnabled(true);
					log(bundle.getString("error.convert"));
					JOptionPane.showMessageDialog(frame,
							bundle.getString("error.dialog.text"), 
							bundle.getString("error.dialog.title"), 
							JOptionPane.ERROR_MESSAGE);

				} catch (Exception ex) {
					// Sonstiger Fehler
					btnChooseFile.setEnabled(true);
					log(bundle.getString("error.common"));
					JOptionPane.showMessageDialog(frame,
							bundle.getString("error.dialog.text"), 
							bundle.getString("error.dialog.title"), 
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}
		
		/**
		 * A chosen folder is converted as a whole and a chosen file alone. The log is cleared only
		 * after the dialog is confirmed, so cancelling keeps the previous output.
		 */
		private void btnChooseFileActionPerformed(ActionEvent e) {
			if(fileChooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				txaLog.setText("");
				File file = fileChooser.getSelectedFile();
				File[] fileArr = null;
				// With this filter, listFiles uses the name-based accept(dir, name), so only
				// direct entries of the folder ending in .css, in any case, are taken, and
				// subfolders are not searched.
				if(file.isDirectory()) {
					// listFiles returns null if the folder cannot be read; it then counts as empty.
					fileArr = file.listFiles(cssFilter);
					if(fileArr == null) {
						fileArr = new File[0];
					}
				} else {
					fileArr = new File[1];
					fileArr[0] = file;
				}
				processFiles(fileArr);
			}
		}

		/**
		 * txaLog must exist before the DropTarget is created on it.
		 */
		private void initComponents() {
			// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
			frame = new JFrame();
			panInput = new JPanel();
			txtPath = new JTextField();
			btnChooseFile = new JButton();
			panel2 = new JPanel();
			scrollPane1 = new JScrollPane();
			txaLog = new JTextArea();
			progressBar = new JProgressBar();
			this.cssFilter = new CssFileAndDirectoryFilter();
			
			fileChooser = new JFileChooser();
			fileChooser.setFileHidingEnabled(true);
			fileChooser.setAcceptAllFileFilterUsed(false);
			fileChooser.setFileFilter(cssFilter);
			// The chooser shows only folders and .css files and lets either be picked;
			// btnChooseFileActionPerformed tells them apart with isDirectory.
			fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
			
			// Drops are received only over the log text area, and this object handles them in
			// drop.
			dropTarget = new DropTarget(txaLog, this);
			dropTarget.setDefaultActions(DnDConstants.ACTION_COPY_OR_MOVE);
			
			bundle = ResourceBundle.getBundle("de.pritevel.fs.strings");
			
			
			//======== frame ========
			{
				frame.setTitle(bundle.getString("main.frame.title"));
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				Container frameContentPane = frame.getContentPane();
				// Row 0 has weight 0 and keeps the input bar at its preferred height, while row 1
				// has weight 1.0 and gives the log panel all extra space.
				frameContentPane.setLayout(new GridBagLayout());
				((GridBagLayout)frameContentPane.getLayout()).columnWidths = new int[] {0, 0};
				((GridBagLayout)frameContentPane.getLayout()).rowHeights = new int[] {0, 0, 0};
				((GridBagLayout)frameContentPane.getLayout()).columnWeights = new double[] {1.0, 1.0E-4};
				((GridBagLayout)frameContentPane.getLayout()).rowWeights = new double[] {0.0, 1.0, 1.0E-4};
				
				//======== panInput ========
				{
					panInput.setLayout(new BorderLayout(5, 5));
					
					//---- txtPath ----
					txtPath.setFont(new Font("SansSerif", Font.PLAIN, 12));
					txtPath.setEditable(false);
					panInput.add(txtPath, BorderLayout.CENTER);
					
					//---- btnChooseFile ----
					btnChooseFile.setText(bundle.getString("main.btnChooseFile.text"));
					btnChooseFile.setPreferredSize(new Dimension(140, 45));
					btnChooseFile.setFont(new Font("SansSerif", Font.BOLD, 12));
					btnChooseFile.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							btnChooseFileActionPerformed(e);
						}
					});
					panInput.add(btnChooseFile, BorderLayout.EAST);
				}
				frameContentPane.add(panInput, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(5, 5, 5, 5), 0, 0));
				
				//======== panel2 ========
				{
					panel2.setLayout(new BorderLayout(5, 5));
					
					//======== scrollPane1 ========
					{
						
						//---- txaLog ----
						txaLog.setEditable(false);
						txaLog.setEnabled(true);
						txaLog.setFont(new Font("Monospaced", Font.PLAIN, 11));
						txaLog.setTabSize(4);
						txaLog.setDoubleBuffered(true);
						txaLog.setFocusable(false);
						txaLog.setMargin(new Insets(10, 10, 10, 10));
						scrollPane1.setViewportView(txaLog);
					}
					panel2.add(scrollPane1, BorderLayout.CENTER);
					panel2.add(progressBar, BorderLayout.SOUTH);
				}
				frameContentPane.add(panel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.BOTH,
					new Insets(0, 5, 5, 5), 0, 0));
				// The frame is centred after setSize, so the centring uses the final size.
				frame.setSize(670, 450);
				frame.setLocationRelativeTo(null);
			}
		}
		
		/**
		 * The window only receives log lines and keeps no listeners of its own, so adding and
		 * removing return false.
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
			// Each message becomes one line with a 24-hour time stamp; for example, "Selected
			// files: 2" logged at 14:03:07 becomes "[14:03:07] Selected files: 2".
			StringBuilder log = new StringBuilder();
			log.append('[');
			log.append(new SimpleDateFormat("HH:mm:ss", Locale.GERMANY).format(new Date()));
			log.append("] ");
			log.append(s);
			log.append("\n");
			// log is also called from the worker thread, so the text area is changed on the
			// event dispatch thread.
			final String line = log.toString();
			// All appends go through the same event queue, so lines appear in the order they were
			// queued.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					txaLog.append(line);
				}
			});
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
			// The converter sends 0 to 99 while files are processed and then 100 from done(); both
			// calls run on the event thread.
			progressBar.setValue(i);
			// Reaching 100 counts as finished; only done() sends it.
			if(i == 100) {
				btnChooseFile.setEnabled(true);
			}
		}

		@Override
		public void dragEnter(DropTargetDragEvent dtde) {
		}

		@Override
		public void dragOver(DropTargetDragEvent dtde) {
		}

		@Override
		public void dropActionChanged(DropTargetDragEvent dtde) {
		}

		@Override
		public void dragExit(DropTargetEvent dte) {
		}

		/**
		 * Only data offered as a Java file list is taken. Each readable .css file is kept, and any
		 * other entry is skipped with a log line. The kept files then go through processFiles like
		 * a chooser selection.
		 */
		public void drop(DropTargetDropEvent e) {
				try {
					txaLog.setText("");
					log(bundle.getString("info.dnd.drop"));
					Transferable tr = e.getTransferable();
					DataFlavor[] dfArr = e.getCurrentDataFlavors();
					for (DataFlavor flavor : dfArr) {
						if (flavor.isFlavorJavaFileListType()) {
							// The drop is accepted with the user's action before the data is read.
							e.acceptDrop(e.getDropAction());
							List<?> files = null;
							if(tr.getTransferData(flavor) instanceof List<?>) {
								files = (List<?>)tr.getTransferData(flavor);
							}
							List<File> fileList = new ArrayList<File>();
							for(Object o: files) {
								if(o instanceof File) {
									File f = (File)o;
									// The filter also lets folders through, so only files are accepted here.
									if(f.isFile() && this.cssFilter.accept(f)) {
										fileList.add(f);
										log(bundle.getString("info.dnd.accept") + " " + f.getName());
									} else {
										log(bundle.getString("error.dnd.nocss"));
									}
								} else {
									log(bundle.getString("error.dnd.nofile"));
								}
							}
							// An empty list still reaches processFiles, which then shows the
							// no-selection dialog.
							processFiles(fileList.toArray(new File[fileList.size()]));
							e.dropComplete(true);
						}
					}
				} catch (Throwable t) {
					// Any failure rejects the drop and enables the button, in case processFiles
					// had already disabled it.
					e.rejectDrop();
					btnChooseFile.setEnabled(true);
					log(bundle.getString("error.dnd"));
				}
			  
		}

		/**
		 * Main-Methode -> startet das GUI.
		 * @param args Argumente.
		 */
		public static void main(String[] args) {
			// The GUI is built on the event dispatch thread.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					try {
						// Nimbus is tried first. If it cannot be set, the system look and feel is
						// tried, and if that also fails, the default one stays.
						UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
					} catch (Exception e1) {
						try {
							UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
						} catch (Exception e) { }
					}
					new ConverterMain();
				}
			});
		}

	}
