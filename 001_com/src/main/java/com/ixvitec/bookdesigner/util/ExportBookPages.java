/*
 * Exports a project's books to PDF files. showDialog asks for confirmation; saveAsPDF asks for a
 * folder and, when customizations exist, which books to export, then does the work on the
 * application's thread pool. For each book the temp folder is cleared, every page is rendered to a
 * bordered JPEG at EMAIL_IMAGE_WIDTH by EMAIL_IMAGE_HEIGHT, and those JPEGs become the pages of a
 * PDF of the same size. A progress bar is updated through the Swing event thread and hidden with a
 * Swing timer.
 */
package com.ixvitec.bookdesigner.util;

import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfWriter;
import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.Book;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.Project;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePrint;
import com.ixvitec.bookdesigner.gui.dialog.CreatePDFDialog;
import com.ixvitec.bookdesigner.gui.dialog.SelectBookCustomizationsDialog;
import com.ixvitec.bookdesigner.resources.Resource;
import com.ixvitec.bookdesigner.util.swing.UI;
import com.ixvitec.util.Log;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Graphics2D;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.filechooser.FileSystemView;

import org.apache.log4j.Logger;

public class ExportBookPages {
	private static final Logger logger = Log.getLogger();
	
	/**
	 * The page images and the PDF page size share these dimensions, and each image is placed at
	 * the page origin.
	 */
	private static final int EMAIL_IMAGE_WIDTH = 994;
	private static final int EMAIL_IMAGE_HEIGHT = 768;
    
	private MainWindow mainWindow;
	private Project project;
	
	/**
	 * Page numbers run from 1 to pageCount. index counts only non-null pages, so file names stay
	 * consecutive: if page 2 is null, page 3 is saved as page-02.jpg. Progress is index over
	 * pageCount, for example 3 of 12 gives 25.
	 */
	private ArrayList<String> createImages(Book book) {
		int pageCount = book.getPageCount();

		String tempDir = Utilities.getSoftwareAppTempDir();

		ArrayList<String> attachList = new ArrayList<String>(pageCount);
		// The previous page's image is passed back into createPageProxy on each call.
		BufferedImage bimage = null;
		
		// Passed to the renderer and disposed in the finally block even when rendering fails.
		JWindow tempWindow = new JWindow();
		try {
		int index = 1;
		for (int i = 1; i <= pageCount; i++) {
			Page page = book.getPage(i);
			if (page != null) {
				final int progress = (int)(((float) index / (float) pageCount) * 100f);
				SwingUtilities.invokeLater(new Runnable() { public void run() { Utilities.updateProgressBar(progress); } });
				String indexStr = String.format("%02d", index++);
				String filename = new StringBuffer(15).append("page-").append(indexStr).append(".jpg").toString();
				File destFile = new File(tempDir, filename);
				attachList.add(destFile.getAbsolutePath());
				// Removed when the JVM exits; createPageFiles also clears the folder before each
				// book.
				destFile.deleteOnExit();
				bimage = Utilities.createPageProxy(bimage, page, EMAIL_IMAGE_WIDTH, EMAIL_IMAGE_HEIGHT, tempWindow, PagePrint.RenderOption.QUALITY);
				Graphics2D g2 = bimage.createGraphics();
				try {
					g2.setColor(Color.darkGray);
					// Subtracting 1 keeps the one-pixel border inside the image: for 994x768 it
					// runs from (0,0) to (993,767).
					g2.drawRect(0, 0, bimage.getWidth() - 1, bimage.getHeight() - 1);
				} finally {
					g2.dispose();
				}
				JPEGManipulation.saveAsJPEG(destFile, bimage, 0.9f);
				Utilities.quickGC();
			}
		}
		} finally {
			tempWindow.dispose();
		}
		return attachList;
	}
	
	private void savePageImagesToPDF(ArrayList<String> imageFilenameList, Book book, File exportDir) throws Exception {
		if (exportDir != null) {
			String projectName = book.getProjectName();
			String customizationName = book.getCustomizationName();
			// Named after the project plus the customization if there is one, for example
			// Trip-Kids.pdf, or Trip.pdf for the base book.
			File pdfFile = new File(exportDir, String.format("%s%s.pdf", projectName, (customizationName != null ? "-" + customizationName : "")));
			
			final float width = EMAIL_IMAGE_WIDTH;
			final float height = EMAIL_IMAGE_HEIGHT;
			// Zero margins on all four sides, so the image can cover the whole page.
			Document pdfdoc = new Document(new Rectangle(width, height), 0.0f, 0.0f, 0.0f, 0.0f);
			FileOutputStream out = new FileOutputStream(pdfFile);
			try {
			PdfWriter writer = PdfWriter.getInstance(pdfdoc, out);

			pdfdoc.addCreator("IxviTec BookDesigner");
			if (projectName != null)
				pdfdoc.addTitle(projectName);
			pdfdoc.addCreationDate();
			// The creator, title and creation date are set before open(), which is when iText
			// writes the document information.
			pdfdoc.open();
			PdfContentByte cb = writer.getDirectContent();
			
			for (String imageFilename : imageFilenameList) {
				Image image = Image.getInstance(imageFilename);
				image.setAbsolutePosition(0, 0);
				cb.addImage(image);
				// Pages drawn only through direct content are otherwise treated as empty, and
				// iText ignores newPage on an empty page.
				writer.setPageEmpty(false);
				pdfdoc.newPage();
			}
			pdfdoc.close();
			} catch (Exception e) {
				out.close();
				pdfFile.delete();
				throw e;
			} finally {
				out.close();
			}
		}
	}
	
	// When the page construction is done, hide the progress bar after a little delay.
	private void hideProgressBar(int msdelay) {
		Timer progressbarTimer = new Timer(msdelay, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Utilities.hideProgressBar();
			}
		});
		progressbarTimer.setRepeats(false);
		progressbarTimer.start();
	}
	
	/**
	 * Clearing first removes the previous book's images, so the list and the folder hold only this
	 * book's pages.
	 */
	private ArrayList<String> createPageFiles(Book book) throws IOException {
		File tempDir = new File(Utilities.getSoftwareAppTempDir());
		Utilities.deleteFolderContent(tempDir, false);
		ArrayList<String> imageFileList = createImages(book);
		return imageFileList;
	}
	
	
	
	public ExportBookPages(MainWindow mainWindow, Project project) throws HeadlessException {
		this.mainWindow = mainWindow;
		this.project = project;
		// Sets up the shared progress bar with the export image before any dialog is shown.
		Utilities.prepareProgressBar(Application.getProgressExportImage(), 0, Color.white);
	}

	public void showDialog() {
		CreatePDFDialog dlg = new CreatePDFDialog();
		dlg.pack();
		UI.centerComponent(dlg, mainWindow);
		dlg.setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		dlg.setVisible(true);
		// The modal dialog blocks here until it is closed; OK continues to saveAsPDF on this same
		// thread.
		if (dlg.isOk()) {
			saveAsPDF();
		} else {
			JOptionPane.showMessageDialog(mainWindow, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("export_book_pages_cancelled"), null, JOptionPane.INFORMATION_MESSAGE);
		}
	}
	
	public void saveAsPDF() {
		File myDocuments = FileSystemView.getFileSystemView().getDefaultDirectory();
		final File exportDir = Utilities.showChooseDirectoryDialog(mainWindow, myDocuments);
		// No folder chosen means the user cancelled; nothing is exported.
		if (exportDir == null) {
			JOptionPane.showMessageDialog(mainWindow, ResourceBundle.getBundle("com/ixvitec/bookdesigner/resources/guiform").getString("export_book_pages_cancelled"), null, JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		
		final List<Book> selectedBooks;
		List<Book> customizations = project.getBookCustomizations();
		
		//check to see if we have any customizations, if not, just use the base, otherwise show dialog to select
		if (customizations != null && customizations.size() > 0)
			selectedBooks = SelectBookCustomizationsDialog.show(project, mainWindow);
		else {
			selectedBooks = new ArrayList<Book>();
			selectedBooks.add(project.getBaseBook());
		}
		
		// Note: created & old proxy will be available for garbage collection
		// Demand constructing the page proxy has created a number of full GC's, so lets do one now.
		Application.threadPool().submit(new Runnable() {
	        public void run() {
	    		Utilities.fullGC();
				try {
					Utilities.prepareProgressBar(Application.getProgressProcessing(), 0, Color.white);
					Utilities.showProgressBar(0);
					// Books are handled one after another. Each pass deletes the previous book's
					// images, so the PDF for a book must be written before the next book starts.
					for (Book book : selectedBooks) {
						ArrayList<String> attachmentList = createPageFiles(book);
						savePageImagesToPDF(attachmentList, book, exportDir);
					}
					hideProgressBar(0);
					JOptionPane.showMessageDialog(mainWindow, String.format(Resource.BUNDLE.getString("SAVE_EMAILED_IMAGE_MESSAGE"), exportDir.getAbsolutePath()), null, JOptionPane.INFORMATION_MESSAGE);
					Utilities.openFolder(exportDir);
				} catch (Exception ioe) {
					Utilities.print("Exception sending book pages: " + ioe);
					hideProgressBar(10);
					JOptionPane.showMessageDialog(null,  Resource.BUNDLE.getString("PROBLEM_CREATING_PDF") + "\n" + ioe.toString(),
							null, JOptionPane.INFORMATION_MESSAGE);
				}
				Utilities.fullGC();
	        }
	    });
		
		
	}
}
