package com.ixvitec.bookdesigner.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * The progress counters are static. Each zipFolder() call resets them, so they describe one zip
 * run at a time.
 */
public class FolderZiper {

    private static long zippingProgressFileCount;

    private static long totalFolderFileCount;

    /**
     * Adds a file or folder to a ZIP file
     * 
     * @param path
     *            The virtual "path" where you would like this file to be stored.
     *            You may specify a path such as
     *            "foo/bar/zee" and if ZIP file is opened, there are 3 folders,
     *            each inside the other.
     * @param srcFile
     *            The file to add to ZIP. If the file is actually a folder, its
     *            content is added recursively.
     * @param zip
     *            The instance of @link{ZipOutputStream} where you are storing
     *            all files.
     */
    private static void addToZip(String path, String srcFile,
            ZipOutputStream zip) {
        // Subfolders always recurse with includeSrcFolderInPath true, so below the top level every
        // folder name is kept in the entry path.
        File folder = new File(srcFile);
        if (folder.isDirectory()) {
            addFolderToZip(path, srcFile, zip, true);
        } else {
            byte[] buf = new byte[1024];
            try (FileInputStream in = new FileInputStream(srcFile)) {
                // The entry name is path, "/", then the file name. For example, path "cuba" and
                // file p1.jpg give "cuba/p1.jpg". An empty path gives the file name alone.
                String name = path.length() == 0 ? folder.getName()
                        : new StringBuffer(64).append(path).append("/")
                        .append(folder.getName()).toString();
                ZipEntry zipEntry = new ZipEntry(name);
                zip.putNextEntry(zipEntry);

                int len;
                while ((len = in.read(buf)) > 0) {
                    zip.write(buf, 0, len);
                }
                in.close();

                // A total of -1 means zipFolder() was not asked for progress. Otherwise the bar
                // moves on every 10th file: 10, 20, 30 and so on.
                if (totalFolderFileCount > 0) {
                    zippingProgressFileCount++;
                    if ((zippingProgressFileCount % 10) == 0) {
                        Utilities.updateProgressBar(zippingProgressFileCount,
                                totalFolderFileCount);
                    }
                }
            } catch (Exception ex) {
                // A file that cannot be read is logged, and zipping goes on with the next file.
                ex.printStackTrace();
            }

        }
    }

    /**
     * Adds a directory and its content to a ZIP file
     * 
     * @param path
     *            The virtual "path" where you would like this folder to be
     *            stored. You may specify a path such as
     *            "foo/bar/zee" and if ZIP file is opened, there are 3 folders,
     *            each inside the other.
     * @param srcFolder
     *            The directory to add to ZIP
     * @param zip
     *            The instance of @link{ZipOutputStream} where you are storing
     *            files.
     * @param includeSrcFolderInPath
     *            At the first level, whether the source folder name becomes
     *            part of the stored path.
     */
    private static void addFolderToZip(String path, String srcFolder,
            ZipOutputStream zip, boolean includeSrcFolderInPath) {
        File folder = new File(srcFolder);

        String[] fileList = folder.list();
        if (fileList != null) {
            // list of files may return null
            for (int i = 0; i < fileList.length; i++) {
                String zipPath;
                // This compares references, not contents. It matches the "" literals passed by
                // zipFolder() and set on the next lines, because string literals are interned.
                if (path == "") {
                    // first level.
                    if (includeSrcFolderInPath) {
                        zipPath = folder.getName();
                    } else {
                        zipPath = "";
                    }
                } else {
                    // Below the top level, each folder appends its own name to the inherited path.
                    zipPath = new StringBuffer(64).append(path).append("/")
                            .append(folder.getName()).toString();
                }
                String srcFile = new StringBuffer(64).append(srcFolder)
                        .append("/").append(fileList[i]).toString();
                addToZip(zipPath, srcFile, zip);
            }
        }
    }

    /**
     * Creates a ZIP file
     * 
     * @param srcFolder
     *            The directory you want to be included in your ZIP.
     * @param destZipFile
     *            The full path to the final ZIP file. It may exist or not, it
     *            will work either way.
     * @param updateProgressBar
     *            If true, the progress bar is updated while files are added.
     * @param includeSrcFolder If true, creates a new level. Otherwise, files under the root folder are added at the top level of the ZIP file.
     */
    public static void zipFolder(String srcFolder, String destZipFile,
            boolean updateProgressBar, boolean includeSrcFolder) {
        ZipOutputStream zip = null;
        FileOutputStream fileWriter = null;

        try {
            fileWriter = new FileOutputStream(destZipFile);
            zip = new ZipOutputStream(fileWriter);
            // STORED equals 0, so this sets deflate level 0. Entries are still written with the
            // DEFLATED method, but without compression.
            zip.setLevel(ZipOutputStream.STORED);
        } catch (Exception ex) {
            Utilities.printStack(ex);
            throw new RuntimeException(ex);
        }

        // Progress is off by default. It is enabled only by the count below.
        zippingProgressFileCount = 0;
        totalFolderFileCount = -1;

        if (updateProgressBar) {
            // Counted before zipping so the bar has a total to measure against.
            totalFolderFileCount = recursiveFileCount(new File(srcFolder));
        }

        // Starting with the "" literal marks the top level for addFolderToZip().
        addFolderToZip("", srcFolder, zip, includeSrcFolder);

        try {
            zip.flush();
            zip.close();
        } catch (Exception ex) {
            Utilities.printStack(ex);
        }
    }

    /**
     * Extracts a zip file to a destination folder.
     * 
     * @param srcZip
     *            the zip file.
     * @param destFolder
     *            Destination of the file. It can be a new one. It should *not*
     *            exist as a file.
     * @throws IOException
     *             something bad.
     */
    public static void unzipFolder(File srcZip, File destFolder,
            boolean updateProgressBar) throws IOException {

        // This precondition is checked only when assertions are enabled.
        assert (destFolder != null && (destFolder.exists() == false || destFolder
                .isDirectory()));

        // Create the desitnation folder if needed.
        destFolder.mkdirs();

        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(srcZip,
                ZipFile.OPEN_READ)) {
        int BUFFER = 2048;
        java.util.Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry zipEntry = entries.nextElement();
            // Empty folders in the archive are not recreated.
            if (zipEntry.isDirectory()) {
                // Folders are created from the files' parent paths.
                continue;
            }
            // Entries such as "../x" resolve outside destFolder and are skipped. The appended
            // separator stops a sibling folder "dest2" from passing a prefix test against "dest".
            File dest = new File(destFolder, zipEntry.getName());
            // Skip entries that would land outside the destination folder.
            if (!dest.getCanonicalPath().startsWith(
                    destFolder.getCanonicalPath() + File.separator)) {
                continue;
            }
            dest.getParentFile().mkdirs();

            try (BufferedInputStream is = new BufferedInputStream(zipFile
                    .getInputStream(zipEntry))) {

            int currentByte;

            // establish buffer for writing file
            byte data[] = new byte[BUFFER];

            // write the current file to disk
            try (FileOutputStream fos = new FileOutputStream(dest);
                    BufferedOutputStream os = new BufferedOutputStream(fos, BUFFER)) {

            // read and write until last byte is encountered
            while ((currentByte = is.read(data, 0, BUFFER)) != -1) {
                os.write(data, 0, currentByte);
            }
            os.flush();
            os.close();
            is.close();
            }
            }
        }
        zipFile.close();
        }

    }

    /**
     * Counts folders as well as files at every level, while a plain file counts as 1. For example,
     * a folder holding one subfolder with 2 files gives 3.
     */
    public static long recursiveFileCount(File srcFolder) {
        int fileCount = 0;
        if (srcFolder.isDirectory()) {
            File[] files = srcFolder.listFiles();
            fileCount += files.length;
            for (File file : files) {
                if (file.isDirectory()) {
                    fileCount += recursiveFileCount(file);
                }
            }
        } else {
            fileCount++;
        }
        return fileCount;
    }

    // sample main just for testing
    public static void main(String[] args) {
        zipFolder(
                "C:\\Documents and Settings\\Sample User\\Application Data\\IxviTec\\BookDesigner\\cuba",
                "C:\\MesDocuments\\cuba.zip", true, true);

    }
}
