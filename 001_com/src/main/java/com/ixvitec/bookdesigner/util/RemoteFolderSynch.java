/*
 * Mirrors the files listed in a remote content.xml into a local folder, downloading only names not
 * already present there. The constructor does all the discovery work: it parses the URL, creates
 * the folder, fetches and parses content.xml, and computes the download list. download() then
 * fetches that list. Names whose canonical path falls outside the local folder are dropped when
 * the list is built and checked again before each download.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.book.XmlParseException;
import com.room4me.xml.MalformedXMLException;
import com.room4me.xml.Node;
import com.room4me.xml.SmallXMLParser;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;

public class RemoteFolderSynch {

    // Node names
    private static final String REMOTE_FOLDER_SYNC_NODE = "RemoteFolderSynch";
    /**
     * The expected XML is a root RemoteFolderSynch with a FileList child, whose children each
     * carry a filename attribute.
     */
    private static final String FILE_LIST_NODE = "FileList";
    private static final String FILENAME_ATTR = "filename";
    private URL remoteFolderURL;
    private File localFolder;
    /**
     * Null when there is nothing to download or when discovery failed; it is never an empty array.
     */
    private String remoteFilesToDownload[];

    /**
     * A root with any other name raises XmlParseException. Children without a filename attribute
     * are skipped, and duplicate names are kept.
     */
    private ArrayList<String> parseFileList(String contentXmlStr) throws MalformedXMLException, XmlParseException {
        ArrayList<String> extractedFileList = new ArrayList<String>();
        SmallXMLParser XMLParser = new SmallXMLParser(contentXmlStr);
        Node remotenode = XMLParser.getRootNode();
        if (remotenode.getName().equals(REMOTE_FOLDER_SYNC_NODE)) {
            Node listNode = remotenode.getNode(FILE_LIST_NODE);
            ArrayList<Node> fileListNode = listNode.getChildNodesList();
            for (Iterator<Node> iterator = fileListNode.iterator(); iterator.hasNext();) {
                Node fileNode = iterator.next();
                String filename = fileNode.getAttributeValue(FILENAME_ATTR);
                if (filename != null) {
                    extractedFileList.add(filename);
                }
            }
        } else {
            throw new XmlParseException("Invalid content.xml: can't find <" + REMOTE_FOLDER_SYNC_NODE + "> node at root level");
        }
        return extractedFileList;
    }

    /**
     * Loop thru remote file list and return the list of those which are not already in the local folder
     * @param remoteFileList
     * @return the list of files which will be downloaded
     */
    private String[] getFileToDownload(ArrayList<String> remoteFileList) {
        ArrayList<String> remoteFileToDownload = new ArrayList<String>(remoteFileList.size());
        if (remoteFileList != null) {
            // Compares the top-level entries of the local folder only, with case-sensitive exact
            // names. A listed name with a sub-path such as "a/b.jpg" never matches, so it is
            // always queued.
            File localFiles[] = localFolder.listFiles();
            for (Iterator<String> iterator = remoteFileList.iterator(); iterator.hasNext();) {
                String remoteFile = iterator.next();
                boolean foundInLocalFolder = false;
                for (File localFile : localFiles) {
                    if (localFile.getName().equals(remoteFile)) {
                        foundInLocalFolder = true;
                        break;
                    }
                }
                if (!foundInLocalFolder && isInsideLocalFolder(remoteFile)) {
                    remoteFileToDownload.add(remoteFile);
                }
            }
        }
        // An empty result becomes null, so callers test for null rather than length 0.
        return remoteFileToDownload.size() > 0 ? remoteFileToDownload.toArray(new String[remoteFileToDownload.size()]) : null;
    }

    /**
     * Canonical paths resolve ".." and links before the prefix test. The trailing separator stops
     * a sibling from matching: with base "/data/lib", the target "/data/lib2/x" fails because it
     * does not start with "/data/lib/". An IOException counts as outside.
     */
    private boolean isInsideLocalFolder(String filename) {
        try {
            String base = localFolder.getCanonicalPath();
            String target = new File(localFolder, filename).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public RemoteFolderSynch(final String remoteFolderURLStr, final File localFolder) {
        try {
            // If the URL is malformed, remoteFolderURL stays null, resolving "content.xml" against
            // it below throws MalformedURLException, the generic handler catches it, and nothing
            // is queued.
            remoteFolderURL = new URL(remoteFolderURLStr);
        } catch (MalformedURLException e) {
            Utilities.print(e.toString());
        }
        this.localFolder = localFolder;
        // The folder is created before listFiles is called on it in getFileToDownload.
        if (!localFolder.exists()) {
            localFolder.mkdirs();
        }
        String contentXmlStr = null;
        try {
            contentXmlStr = Utilities.readTextFile(new URL(remoteFolderURL, "content.xml"));
        } catch (UnknownHostException e) {
            Utilities.print("Cannot read remote file: '" + remoteFolderURL + "'");
        } catch (Exception e) {
            Utilities.printStack(e);
        }
        // Only MalformedXMLException is handled here; an XmlParseException for a wrong root node
        // is not caught in this constructor.
        if (contentXmlStr != null && contentXmlStr.length() > 0) {
            try {
                ArrayList<String> remoteFileList = parseFileList(contentXmlStr);
                remoteFilesToDownload = getFileToDownload(remoteFileList);
            } catch (MalformedXMLException e) {
                Utilities.print(e.toString());
            }
        }
    }

    /**
     * Returns 0 when the list is null.
     */
    public int getNumberOfFileToDownload() {
        if (remoteFilesToDownload != null) {
            return remoteFilesToDownload.length;
        } else {
            return 0;
        }
    }

    /**
     * Returns the internal array itself, which may be null.
     */
    public String[] getRemoteFilesToDownload() {
        return remoteFilesToDownload;
    }

    /**
     * Each name is resolved against the remote URL and saved under the same relative name in the
     * local folder. A failure is logged and the loop continues.
     */
    public void download(boolean updateProgressBar) {
        if (remoteFilesToDownload != null) {
            int index = 0;
            for (String remoteFile : remoteFilesToDownload) {
                // Re-checks containment at download time, since the folder may have changed since
                // the list was built.
                if (!isInsideLocalFolder(remoteFile)) continue;
                try {
                    Utilities.downloadFile(new URL(remoteFolderURL, remoteFile), new File(localFolder, remoteFile), null, 15000, true);
                    // The counter advances only after a successful download, so after failures the
                    // bar stops short of the total.
                    if (updateProgressBar) Utilities.updateProgressBar(++index, remoteFilesToDownload.length);
                } catch (Exception e) {
                    Utilities.printStack(e);
                }

            }
        }
    }
}
