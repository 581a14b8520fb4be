/*
 * Scans order folders under a root, reads each folder's order.txt and sorts the orders into two
 * lists by the two-character type code in the invoice: type "02" goes to the econo list and every
 * other type to the classic list. getDirList picks the folders, extractOrderData reads one folder,
 * getBookList builds one list, and the constructor runs both passes. main only picks the scan
 * root.
 */
package com.ixvitec.xmltopdf;

import com.ixvitec.bookdesigner.util.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class OrderToXml {

	private static final String ROOT_FOLDER = "C:\\MesDocuments\\ORDERS";
	
	private static final String XML_EXPORT_FOLDER = "C:\\MesDocuments\\ORDERS";

	private static final String ORDER_TXT_FILENAME = "order.txt";

	private static final String EXPORT_FILENAME = "text.xml";

	private class OrderData {
		
		String orderId; 
		
		int bookCount;
		
		int pageCount;
		
		String type;

		int instanceId;
		
		public OrderData() { }
		
		public OrderData(OrderData data, int countId) {
			orderId = data.orderId;
			bookCount = data.bookCount;
			pageCount = data.pageCount;
			type = data.type;
			instanceId = countId;
		}

	} 
	
	private OrderData[] classicList;
	private OrderData[] econoList;
	
	/**
	 * An order with bookCount 3 and type "01" gives three classic entries with instanceId 1, 2 and
	 * 3. A single-book order is added as is, with instanceId left at 0.
	 */
	private OrderData[] getBookList (String rootFolder, boolean classic) {

		File[] orderFolders = getDirList(rootFolder, "0");
		// A missing or unreadable root makes getDirList return null, which gives an empty list
		// here.
		if (orderFolders == null) {
			return new OrderData[0];
		}
		ArrayList<OrderData> bookList = new ArrayList<OrderData> (orderFolders.length);
		for (File folder:orderFolders) {
			System.out.println(folder.toString());
			OrderData order = extractOrderData(folder);
			if (order != null) {
				// A count of 0 or less also takes the else branch, so the order still gets one
				// entry.
				if (order.bookCount > 1) {
					for (int countId = 1; countId <= order.bookCount; countId++) {
						if ((classic && !order.type.equals("02")) || (!classic && order.type.equals("02"))) {
							bookList.add(new OrderData(order, countId));
						}
					}					
				} else {
					if ((classic && !order.type.equals("02")) || (!classic && order.type.equals("02"))) {
						bookList.add(order);
					}
				}
			} else {
				// extractOrderData also returns null on a parse or read failure, but the message
				// is printed only when the file is missing.
				File ordertxt = new File(folder, ORDER_TXT_FILENAME);
				if (!ordertxt.exists())
				{
					System.out.println("  order.txt does not exist");
				}		
			}		
		}
		return bookList.toArray(new OrderData[bookList.size()]);
	}


	/**
	 * The export file always goes in the fixed export folder; rootFolder only sets where orders
	 * are scanned.
	 */
	public OrderToXml(String rootFolder, String exportFilename) {
		
		FileWriter xmlWriter = null;
		
		try {
			// Create export file in C:\MesDocuments\ORDERS
			File 			xmlFile = new File (XML_EXPORT_FOLDER, exportFilename);
			// Append is false, so an existing file of that name is truncated.
			xmlWriter = new FileWriter (xmlFile, false);
			// Get the two book lists
			classicList = getBookList(rootFolder, true);		
			// Each call rescans the folders and rereads every order.txt, so each folder name is
			// printed twice.
			econoList = getBookList(rootFolder, false);		
			Utilities.print("end");
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			if (xmlWriter != null) {
				try { xmlWriter.close(); } catch (IOException e1) { }
				xmlWriter = null;
			}
		}
	}

	private String getBookType(String invoiceNumber) {
		// Characters 21 and 22 of the invoice, zero-based. A shorter invoice throws, and
		// extractOrderData catches that.
		return invoiceNumber.substring(21, 23);
	}

		
	private String getBookColor(String invoiceNumber) {
		return invoiceNumber.substring(23, 25);
	}

	
	/**
	 * Expects order.txt lines in a fixed order: book count, page count, then invoice number.
	 */
	private OrderData extractOrderData(File folder) {
		File ordertxt = new File(folder, ORDER_TXT_FILENAME);
		if (!ordertxt.exists())
		{
			return null;
		}		
		try {
			BufferedReader reader = new BufferedReader (new FileReader (ordertxt));
			//
			// extract order.txt data
			//
			String bookCount = reader.readLine();
			String pageCount = reader.readLine();
			String invoiceNumber = reader.readLine();
			reader.close();

			OrderData data = new OrderData();
			data.orderId = invoiceNumber;
			// A missing line, a non-numeric count or a short invoice skips this order like a read
			// error, and the run goes on with the others.
			data.bookCount = Integer.parseInt(bookCount);
			data.pageCount = Integer.parseInt(pageCount);
			data.type = getBookType(invoiceNumber);

			return data;

		} 
		catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}
		
	
	/**
	 * copyFile
	 * 
	 * @param in (source)
	 * @param out (destination) 
	 * @throws IOException
	 */
	@SuppressWarnings("unused")
	private void copyFile(File in, File out) throws IOException {
		FileChannel sourceChannel = null;
		FileChannel destinationChannel = null;
		try {
			sourceChannel = new FileInputStream(in).getChannel();
			destinationChannel = new FileOutputStream(out).getChannel();
			sourceChannel.transferTo(0, sourceChannel.size(), destinationChannel);
		} finally
		{
			sourceChannel.close();
			destinationChannel.close();
		}
	}

	/*
	 * getDirList return a list of sub-folder starting with "prefix"
	 */
	private static File[] getDirList(String rootFolder, String prefix)
	{
		ArrayList<File> orderFolderList = new ArrayList<File> ();

		try {
			File sourceDir = new File(rootFolder);

			if (!sourceDir.isDirectory())
			{
				System.err.println("getDirList() - not a directory: "
						+ sourceDir);
				// Returning null, not an empty array, tells the caller the root itself could not
				// be scanned.
				return null;

			}

			if (!sourceDir.canRead())
			{
				System.err.println("getDirList() - no read access to directory: "
						+ sourceDir);
				return null;
			}

			String[] rootContent = sourceDir.list();
			// If list() returns null, the loop throws, the catch prints the trace, and an empty
			// array is returned.
			for (String filename:rootContent) {
				// Prefix matching is case-sensitive, and plain files are dropped by the
				// isDirectory check.
				if (filename.startsWith(prefix)) {
					File folderName = new File(rootFolder, filename);
					if (folderName.isDirectory()) {
						orderFolderList.add(folderName);
					}
				}
			}

		} catch (Exception e)
		{
			e.printStackTrace();
		}
		
		File[] result = new File[orderFolderList.size()];
		orderFolderList.toArray(result);
		return result;
	}

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		String rootFolder = ROOT_FOLDER;
		if (args.length > 0) {
			rootFolder = args[0];
		}
		new OrderToXml(rootFolder, EXPORT_FILENAME);
	}

}
