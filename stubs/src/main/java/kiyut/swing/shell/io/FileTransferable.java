/*
 * Small working replacement for the kiyut file transferable (kiyut.swing.shell.io), written from
 * this project's callers: only the members the program uses.
 */
package kiyut.swing.shell.io;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Carries a list of files, both as the standard file list flavor and as a flavor that passes the
 * list itself inside this JVM (for platforms whose native file list transfer is unreliable).
 */
public class FileTransferable implements Transferable {

    public static final DataFlavor kiyut_MacBugWorkaroundDataFlavor =
            new DataFlavor(DataFlavor.javaJVMLocalObjectMimeType + ";class=java.util.List", "File List");

    private final List<File> files;

    public FileTransferable(List<File> files) {
        this.files = new ArrayList<File>(files);
    }

    public DataFlavor[] getTransferDataFlavors() {
        return new DataFlavor[] { DataFlavor.javaFileListFlavor, kiyut_MacBugWorkaroundDataFlavor };
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        return DataFlavor.javaFileListFlavor.equals(flavor) || kiyut_MacBugWorkaroundDataFlavor.equals(flavor);
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return new ArrayList<File>(files);
    }
}
