/*
 * Synchronizes a local folder with a remote folder described by a content.xml that lists file
 * names with integer versions. The constructor fetches and parses that list and, with a
 * caller-supplied VersionValidator, keeps only entries missing locally or whose local copy it
 * judges older; download then fetches each kept entry and records its version through the
 * validator. A bad URL, an unknown host or malformed XML in the constructor are logged and leave
 * nothing to download. The XML needs a RemoteFolderSynch root with a FileList child whose entries
 * carry filename and version, and optionally name_en and name_fr.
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

public class RemoteFolderSynchWithVersionInfo {

    // Tag names
    private static final String REMOTE_FOLDER_SYNC_NODE = "RemoteFolderSynch";
    private static final String FILE_LIST_NODE = "FileList";

    // Attribute names
    private static final String FILENAME_ATTR = "filename";
    private static final String VERSION_ATTR = "version";
    private static final String NAME_EN_ATTR = "name_en";
    private static final String NAME_FR_ATTR = "name_fr";

    private URL remoteFolderURL;
    private File localFolder;

    /**
     * Null when nothing needs downloading or the constructor stopped early;
     * getNumberOfFilesToDownload maps null to 0.
     */
    private FileInfo[] remoteFilesToDownload;

    public RemoteFolderSynchWithVersionInfo(String remoteFolderURLStr, File localFolder, VersionValidator versionValidator) {

        try {
            this.remoteFolderURL = new URL(remoteFolderURLStr);
        }
        catch (MalformedURLException e) {
            Utilities.printStack(e, "RemoteFolderSyncWithVersionInfo");
            // Returning here also leaves localFolder unset.
            return;
        }

        this.localFolder = localFolder;

        // Created before listing so the local listing in getFilesToDownload returns an array.
        if (!localFolder.exists()) {
            // The local destination folder doesn't exist, create it
            localFolder.mkdirs();
        }

        String contentXmlStr = null;
        try {

            // Retrieve the content.xml from the remote folder
            contentXmlStr = Utilities.readTextFile(new URL(remoteFolderURL, "content.xml"));
        }
        catch (UnknownHostException e) {

            // An unknown host only logs; contentXmlStr stays null and nothing is queued.
            Utilities.print("Cannot read remote file: '" + remoteFolderURL + "'");
        }
        catch (Exception e) {
            Utilities.printStack(e);
            return;
        }

        // Null or empty content leaves the download list null.
        if ((contentXmlStr != null) && (contentXmlStr.length() > 0)) {
            try {

                // Parse the content.xml
                ArrayList<FileInfo> remoteFileList = parseFileList(contentXmlStr);

                // Get the list of files to download
                remoteFilesToDownload = getFilesToDownload(remoteFileList, versionValidator);

            }
            catch (MalformedXMLException e) {
                Utilities.print(e.toString());
            }
        }
    }

    public int getNumberOfFilesToDownload() {
        if (remoteFilesToDownload != null) {
            return remoteFilesToDownload.length;
        }
        return 0;
    }

    /**
     * Returns the internal array itself, which may be null.
     */
    public FileInfo[] getRemoteFilesToDownload() {
        return remoteFilesToDownload;
    }

    /**
     * Each file is handled on its own: a failure is logged and skipped, and the progress bar
     * advances only for files that succeed.
     */
    public void download(boolean updateProgressBar, VersionValidator versionValidator) {

        int index = 0;
        if (remoteFilesToDownload != null) {
            for (FileInfo remoteFileInfo : remoteFilesToDownload) {
                try {

                    // Download the corresponding file
                    File localFile = new File(localFolder, remoteFileInfo.getFilename());
                    // Rejects names that resolve outside the folder, such as "../other.txt",
                    // before anything is downloaded.
                    if (!isInsideFolder(localFolder, localFile)) {
                        throw new IOException("File '" + remoteFileInfo.getFilename() + "' is outside of the local folder '" + localFolder + "'");
                    }
                    Utilities.downloadFile(new URL(remoteFolderURL, remoteFileInfo.getFilename()), localFile, null, 15000);

                    // The version marker is written only after the download returned normally.
                    versionValidator.writeVersionMarkerFile(localFile, remoteFileInfo.getVersion());

                    if (updateProgressBar) {
                        index++;
                        Utilities.updateProgressBar(index, remoteFilesToDownload.length);
                    }
                }
                catch (Exception e) {
                    Utilities.printStack(e);
                }
            }
        }
    }

    /**
     * Canonical paths resolve ".." and symbolic links; the appended separator keeps "/data/plug"
     * from matching "/data/plugins2/x", and the folder itself does not count as inside.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String folderPath = folder.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
        return filePath.startsWith(prefix);
    }

    private ArrayList<FileInfo> parseFileList(String contentXmlStr) throws MalformedXMLException, XmlParseException {
        ArrayList<FileInfo> extractedFileList = new ArrayList<FileInfo>();

        SmallXMLParser XMLParser = new SmallXMLParser(contentXmlStr);

        Node remotenode = XMLParser.getRootNode();
        // The root name must match exactly; otherwise XmlParseException is thrown.
        if (remotenode.getName().equals(REMOTE_FOLDER_SYNC_NODE)) {
            Node listNode = remotenode.getNode(FILE_LIST_NODE);
            ArrayList<Node> fileListNode = listNode.getChildNodesList();
            for (Node fileNode: fileListNode) {
                String filename = fileNode.getAttributeValue(FILENAME_ATTR);
                String version  = fileNode.getAttributeValue(VERSION_ATTR);
                String nameEN   = fileNode.getAttributeValue(NAME_EN_ATTR);
                String nameFR   = fileNode.getAttributeValue(NAME_FR_ATTR);
                // Entries missing a filename or version are dropped silently; a non-integer
                // version is logged and the entry skipped.
                if (filename != null &&  version != null) {
                    int v = 0;
                    try {
                        v = Integer.parseInt(version);
                    }
                    catch (Exception e) {
                        Utilities.printStack(e);
                        continue;  // Not a correct version format, skip the file
                    }

                    FileInfo info = new FileInfo(filename, v, nameEN, nameFR);
                    extractedFileList.add(info);
                }

            }
        } else {
            throw new XmlParseException("Invalid content.xml: can't find <RemoteFolderSync> node at root level");
        }

        return extractedFileList;
    }


    /**
     * Matches each remote entry to a local file by exact name, searching the local listing
     * linearly.
     */
    private FileInfo[] getFilesToDownload(ArrayList<FileInfo> remoteFiles, VersionValidator versionValidator) {
        ArrayList<FileInfo> remoteFilesToDownload = new ArrayList<FileInfo>(remoteFiles.size());
        if (remoteFiles != null) {
            File[] localFiles = localFolder.listFiles();
            for (FileInfo remoteFileInfo : remoteFiles) {
                File foundInLocalFolderFile = null;
                for (File localFile : localFiles) {
                    if (localFile.getName().equals(remoteFileInfo.getFilename())) {
                        foundInLocalFolderFile = localFile;
                        break;
                    }
                }
                if (foundInLocalFolderFile == null) {
                    remoteFilesToDownload.add(remoteFileInfo);
                } else {
                    // The file exists on the local disk, check if it's older than the remote file
                    try {
                        // If the validator throws, the error is logged and the file is not
                        // downloaded.
                        boolean localFileOlder = versionValidator.isLocalFileOlder(foundInLocalFolderFile, remoteFileInfo.getVersion());
                        if (localFileOlder) {
                            remoteFilesToDownload.add(remoteFileInfo);
                        }
                    }
                    catch (Exception e) {
                        Utilities.print("Error determining if remote file is older. EXCEPTION: " + e);
                    }
                }
            } // for
        }

        // Returns null rather than an empty array when nothing needs downloading.
        return (remoteFilesToDownload.size() > 0) ? remoteFilesToDownload.toArray(new FileInfo[remoteFilesToDownload.size()]) : null;
    }
    
    /**
     * Decides how a local file's version is compared and recorded, so the same implementation
     * should be passed to the constructor and to download.
     */
    public interface VersionValidator {
        public boolean isLocalFileOlder(File localFile, int version);
        public void writeVersionMarkerFile(File localFile, int version);
    }
    
    public static class FileInfo {
        private String filename;
        private int version;
        private String nameEN;
        private String nameFR;


        /**
         * Private, so instances come only from parsing content.xml.
         */
        private FileInfo(String filename, int version, String nameEN, String nameFR) {
            this.filename = filename;
            this.version  = version;
            this.nameEN   = nameEN;
            this.nameFR   = nameFR;
        }

        public String getFilename() {
            return filename;
        }

        public int getVersion() {
            return version;
        }

        public String getNameEN() {
            return nameEN;
        }

        public String getNameFR() {
            return nameFR;
        }
        
    }

}
