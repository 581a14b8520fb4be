/*
 * Fetches a platform-specific update descriptor from a remote folder when constructed, downloads
 * the installer it names and launches it. The constructor reads the XML and parseXml copies its
 * build ids, installer name and size, localized URLs, messages and mandatory flag into fields.
 * Callers then ask updateRequired, call startDownload to fetch the installer into a temp file, and
 * only after that call install, which needs the localFile that startDownload set. During the
 * download this object is its own progress listener, adding received bytes against the declared
 * file size.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.XmlParseException;
import com.ixvitec.bookdesigner.util.upload.SOAPProgressListener;
import com.ixvitec.util.Log;
import com.room4me.xml.MalformedXMLException;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;

public class RemoteSelfUpdate implements SOAPProgressListener {

	private static final Logger logger = Log.getLogger();

	/**
	 * Element and attribute names expected in the descriptor; the root must be RemoteSelfUpdate
	 * with an Update child.
	 */
	private static final String REMOTE_SELF_UPDATE_NODE = "RemoteSelfUpdate";
	private static final String UPDATE_NODE = "Update";
	private static final String MESSAGE_NODE = "Message";
	private static final String BUILDID_ATTR = "buildid";
	private static final String BUILDID_INTERACTIVE_ATTR = "interactive_buildid";
	private static final String REMOTE_PATH_ATTR = "filename";
	private static final String REMOTE_FILE_SIZE_ATTR = "filesize";
	private static final String LANG_ATTR = "lang";
	private static final String URL_FR_ATTR = "urlfr";
	private static final String URL_EN_ATTR = "urlen";
	private static final String MANDATORY_ATTR = "mandatory";

	private URL remoteFolderURL;
	private File localFile;

	private int remoteBuildId;
	private int remoteInteractiveBuildId;
	private String filename;
	private String msgfr;
	private String msgen;
	private long filesize;
	private String urlfr;
	private String urlen;
	/**
	 * Static, so isMandatory reports the flag from the most recently parsed descriptor, whichever
	 * instance parsed it.
	 */
	private static boolean mandatory = false;
	/**
	 * Running byte count for the progress bar, reset at the start of each download that shows
	 * progress.
	 */
	private long totalByteReceived;

	public String getUrlFR() {
		return urlfr;
	}
	
	public String getUrlEN() {
		return urlen;
	}
	
	public String getFilename() {
		return filename;
	}
	
	/**
	 * If the root is right but there is no Update child, every field keeps its default (ids 0,
	 * filename null), so no update is reported and nothing can be downloaded.
	 */
	private void parseXml(String contentXmlStr) throws MalformedXMLException, XmlParseException {

		SmallXMLParser XMLParser = new SmallXMLParser(contentXmlStr);
		Node remotenode = XMLParser.getRootNode();

		if (remotenode.getName().equals(REMOTE_SELF_UPDATE_NODE)) {
				
			Node updateNode = remotenode.getNode(UPDATE_NODE);
			
			if (updateNode != null) {
				
				remoteBuildId = Integer.parseInt(updateNode.getAttributeValue(BUILDID_ATTR));

				// interactive_buildid is optional: when absent the field keeps its current value,
				// and a non-numeric value sets it to 0.
				try {
					String interactiveValueStr = updateNode.getAttributeValue(BUILDID_INTERACTIVE_ATTR);
					if (interactiveValueStr != null) {
						remoteInteractiveBuildId = Integer.parseInt(interactiveValueStr);
					}
				} catch (NumberFormatException e) {
					remoteInteractiveBuildId = 0;
				}

				filename = updateNode.getAttributeValue(REMOTE_PATH_ATTR);
				// The size is only read when a file name is given; it becomes the total for the
				// progress bar.
				if (filename != null) {
					filesize = Long.parseLong(updateNode.getAttributeValue(REMOTE_FILE_SIZE_ATTR));
				}
				
				urlfr = updateNode.getAttributeValue(URL_FR_ATTR);
				urlen = updateNode.getAttributeValue(URL_EN_ATTR);
				
				String mandatoryStr = updateNode.getAttributeValue(MANDATORY_ATTR);
				// Reset first so a missing attribute means not mandatory; only the exact text
				// "true" sets it.
				mandatory = false;
				if (mandatoryStr != null) {
					mandatory = (mandatoryStr.equals("true"));
				}

				// Every child of Update is treated as a message; only lang "fr" and "en" are kept,
				// and a later duplicate overwrites an earlier one.
				ArrayList<Node> messageNodes = updateNode.getChildNodesList();
				for (Node msgnode : messageNodes) {
					String msglang = msgnode.getAttributeValue(LANG_ATTR);
					if (msglang.equals("fr")) {
						msgfr = msgnode.getText();
					} else if (msglang.equals("en")) {
						msgen = msgnode.getText();
					}
				}
			}
			
		} else {
			throw new XmlParseException("Invalid update.xml: can't find <" + REMOTE_SELF_UPDATE_NODE + "> node at root level");
		}
	}
	
	public RemoteSelfUpdate(String remoteURLStr) {
		
		try {
			remoteFolderURL = new URL(remoteURLStr);
		} catch (MalformedURLException e) {
			logger.error("", e);
		}

		String updateXmlStr = null;

		try {
			String updatexml = "update" + (Application.isMacOSX() ? "_macos" : "_win") + ".xml";
			updateXmlStr = Utilities.readTextFile(new URL(remoteFolderURL,updatexml));
		} catch (UnknownHostException e) {
			logger.error("Cannot connect to: '" + remoteFolderURL + "'");
		} catch (Exception e) {
			Utilities.printStack(e);
		}

		// A failed or empty fetch skips parsing, so the ids stay 0 and updateRequired returns
		// false for any non-negative local build.
		if (null != updateXmlStr && updateXmlStr.length() > 0) {
			try {
				parseXml(updateXmlStr);
			} catch (MalformedXMLException e) {
				logger.error("", e);

				// Clears what a partial parse may have set, so a broken descriptor neither reports
				// an update nor lets startDownload or install run.
				remoteBuildId = 0;
				remoteInteractiveBuildId = 0;
				filename = null;
			}
		}

		logger.info("remote build id=" + remoteBuildId + " - " + filename);
	}

	public String getNewVersionMsg(boolean frenchLanguage) {
		return (frenchLanguage ? msgfr : msgen);
	}

	/**
	 * Interactive requests compare against the interactive build id; e.g. local 120 and remote 125
	 * gives true, equal ids give false.
	 */
	public boolean updateRequired(int buildUpdateId, boolean isInteractiveRequest) {
		if (isInteractiveRequest) {
			return remoteInteractiveBuildId > buildUpdateId;
		} else {
			return remoteBuildId > buildUpdateId;
		}
	}
	
	public static boolean isMandatory() {
		return mandatory;
	}
	
	/**
	 * Returns true once downloadFile returns without throwing; false when no file name was parsed,
	 * the temp file could not be made, or the download threw.
	 */
	public boolean startDownload(boolean updateProgressBar, int timeoutMS) {

		boolean returned = false;

		if (filename != null) {

			try {
				try {
					localFile = File.createTempFile("bookdesigner_update", ".dat");
				} catch (Exception e) {
					Utilities.printStack(e, "startDownload - createTempFile");
				}

				if (localFile != null) {
					
					// A null listener means the download reports no progress.
					SOAPProgressListener listener = null;
					if (updateProgressBar) {
						Utilities.updateProgressBar(0);
						totalByteReceived = 0;
						listener = this;
					}

					Utilities.downloadFile(new URL(remoteFolderURL, filename), localFile, listener, timeoutMS, false);

					returned = true;
				}

			} catch (Exception e) {
				Utilities.printStack(e);
			}
		}

		return returned;
	}

	@Override
	public void soapProgressUpdate(long byteTransfered) throws IOException {
		// Example: two chunks of 4096 bytes make the bar show 8192 out of filesize.
		totalByteReceived += byteTransfered;
		Utilities.updateProgressBar(totalByteReceived, filesize);
	}

	public boolean install() {

		boolean returned = false;

		if (filename != null) {
			try {
				// The executable name is resolved against the working directory, so this is the
				// parent of the working directory; e.g. working in C:\App\bin gives C:\App.
				String installpath = new File("BookDesigner.exe").getAbsoluteFile().getParentFile().getParentFile().getAbsolutePath();
				
				// the downloaded temp file is renamed with an .exe extension so it can be launched
				File fileToLaunch = localFile;
				String newFileName = fileToLaunch.getAbsolutePath() + ".exe";

				Utilities.print(String.format("auto update: downloaded file '%s' not ending with .exe, renaming to '%s'",
						fileToLaunch.getAbsolutePath(), newFileName.toString()));

				File newFileToLaunch = new File(newFileName);
				// An existing file with the target name is deleted first so the rename has a free
				// target.
				if (newFileToLaunch.exists()) {
					Utilities.print("auto update: rename target already exists, deleting...");
					boolean success = newFileToLaunch.delete();
					Utilities.print("auto update: delete succeeded = " + success);
				}
				boolean success = Utilities.renameFile(fileToLaunch, newFileToLaunch, 10, 100);
				// The new name is used from here on even when the rename reported failure.
				fileToLaunch = newFileToLaunch;
				Utilities.print("auto update: rename succeeded = " + success);

				// Here the installer is started directly with the /D= install directory as its
				// argument.
				if ((Utilities.isPreUACOS())) {
					String launchStr = fileToLaunch.getAbsolutePath() + " /D=" + installpath;
					Utilities.print("auto update: launching update install, launchStr = <"+launchStr+">");
					Runtime.getRuntime().exec(new String[] { fileToLaunch.getAbsolutePath(), "/D=" + installpath });

				} else {
					// launched through cmd.exe so that UAC applies to the installer
					String[] command = { "cmd.exe", "/c", fileToLaunch.getAbsolutePath(), String.format("/D=%s", installpath) };
					ProcessBuilder pb = new ProcessBuilder(command);
					Utilities.print("auto update: launching update install, launchStr = <"+Arrays.toString(command)+">");
					pb.start();
				}

				// True only means the installer process was started, not that installation
				// finished.
				returned = true;
			} catch (Exception e) {
				Utilities.print(e.toString());
			}
		}
		return returned;
	}
}
