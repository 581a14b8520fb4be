package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kiyut.swing.shell.image.ImageUtilities;
import kiyut.swing.shell.util.ShellUtilities;

/**
 * Represent the photo tray
 */
public class PhotoTray {

  /**
   * Relative path, so it resolves against the working directory. When this file is missing, a
   * missing or non-image photo fails with XmlParseException.
   */
  private static final String IMAGE_NOT_FOUND_FILENAME = "imagenotfound.jpg";

  /* Images Flagged Hidden */
  public static class PhotoTrayItem {
    private final File file;
    private final boolean hidden;

    public PhotoTrayItem(File file, boolean hidden) {
      this.file = file;
      this.hidden = hidden;
    }

    public File getFile() {
      return file;
    }

    public boolean isHidden() {
      return hidden;
    }
  }

  /**
   * get the next unique Id for this photo tray
   * @return next unique id = maxId + 1
   */
  public int getNextUniqueId() {
    // An empty tray gives 1. Ids of 0 or below never raise the result, and gaps are not reused:
    // with keys {3, 7} the next id is 8.
    int id = 0;
    for (int keyid : imageFileMap.keySet()) {
      if (keyid > id)
        id = keyid;
    }
    return id + 1;
  }

  // maps id to file
  private TreeMap<Integer, PhotoTrayItem> imageFileMap;

  /**
   * create a new empty photo tray
   */
  public PhotoTray() {
    imageFileMap = new TreeMap<Integer, PhotoTrayItem>();
  }

  /**
   * add the photo to the photo tray
   * @param projectName project name
   * @param filename filepath
   * @return the next automatic uniqueId
   * @throws XmlParseException if photo fail to add
   */
  public int add(String projectName, String filename) throws XmlParseException {
    int id = getNextUniqueId();
    add(id, projectName, filename);
    return id;
  }

  /**
   * Lookup order for a relative name: proxy dir, then print dir, then xmlSourceDir (only when
   * non-null), then the fallback image. Each step runs only if the previous candidate does not
   * exist. An absolute name starts as is and goes to the print dir only if missing.
   */
  public void add(int id, String projectName, String filename, boolean hidden, File xmlSourceDir)
      throws XmlParseException {
    File file = new File(filename);

    // if "memory mode" ignore the xml-field and use memory file
    if (Application.isSavingFilesToMemoryMap()
        && Application.getInMemoryFiles().getImages().containsKey(file.getName())) {
      // we can't check if the file is an image, so
      // we don't test it
      Object old = imageFileMap.put(new Integer(id), new PhotoTrayItem(file, hidden));
      // The put has already replaced the earlier item when this throws, so the tray keeps the new
      // file under that id.
      if (old != null)
        throw new XmlParseException("<" + projectName + "> The <ImageFile id=" + id + "> isn't unique");
    } else {
      // if the file isn't found in the "current folder"
      // look in the "proxy files"
      if (!file.isAbsolute())
        file = new File(Utilities.getProjectProxyDir(projectName), filename);
      if (!file.exists()) // try in the output folder
        file = new File(Utilities.getProjectPrintDir(projectName), filename);
      // Project Source dir from where the XML file is loaded. This
      // provides additional path mechanism besides 'current folder' and 'proxy file'
      if (xmlSourceDir != null && !file.exists()) { // try in the source dir
        file = new File(xmlSourceDir, filename);
        if (!file.exists()) {
          Utilities.print("<" + xmlSourceDir.getName() + "> Can't find file for <ImageFile id=\"" + id + "\" filename=\""
              + filename + "\"/>");
          // The fallback is copied into the proxy dir under the requested filename. Later loads
          // then find it in the first lookup step.
          file = new File(IMAGE_NOT_FOUND_FILENAME);
          // Could not load imagenotfound.jpg from current application folder. Throw exception.
          if (!file.exists()) {
            throw new XmlParseException("<" + xmlSourceDir.getName() + "> Can't find file for <ImageFile id=\"" + id
                + "\" filename=\"" + filename + "\"/>");
          } else { // Copy imagenotfound.jpg from current application folder to project proxy folder
            File proxyDir = new File(Utilities.getProjectProxyDir(projectName), ".");
            File fileout = new File(Utilities.getProjectProxyDir(projectName), filename);
            try {
              // The filename may contain ".." segments. This refuses to write anywhere that does
              // not resolve under the proxy dir.
              if (!isInsideDir(proxyDir, fileout)) {
                throw new IOException("File is outside the proxy folder: " + filename);
              }
              // A failed copy is only logged. The item then points at the fallback image in the
              // working directory.
              Utilities.copyFile(file, fileout);
              file = fileout;
            } catch (Exception e) {
              // Could not copy imagenotfound.jpg over to the proxy folder
              Utilities.printStack(e);
            }
          }
        }
      }
      // check if the file is really an image file
      if (!Application.isSavingFilesToMemoryMap() && !ImageUtilities.isFileImage(file)) {
        // check and add the imagenotfound.jpg
        file = new File(IMAGE_NOT_FOUND_FILENAME);
        if (!file.exists()) {
          throw new XmlParseException("<" + projectName + "> The <ImageFile id=\"" + id + "\" filename=\"" + filename
              + "\"/> isn't an image file");
        }
      }
      // Same rule as the memory branch: a duplicate id throws after the new item has replaced the
      // old one.
      Object old = imageFileMap.put(new Integer(id), new PhotoTrayItem(file, hidden));
      if (old != null)
        throw new XmlParseException("<" + projectName + "> The <ImageFile id=" + id + "> isn't unique");
    }
  }

  /**
   * add an existing ImageFile with its id
   * @param id file id
   * @param projectName project name
   * @param filename filepath
   * @throws XmlParseException if it fails to add the photo
   */
  public void add(int id, String projectName, String filename) throws XmlParseException {
    // Ids added through this overload are hidden exactly when DESIGN_MODE is on.
    final boolean hidden = Application.DESIGN_MODE;
    add(id, projectName, filename, hidden, null);
  }

  /**
   * remove an image file with its id
   * @param id file id
   */
  public void remove(Integer id) {
    // Compares the unboxed value, so any Integer holding -1 is refused.
    if (id != -1) {
      imageFileMap.remove(id);
    } else {
      Utilities.print("Can't remove file id=-1");
    }
  }

  /**
   * remove an image file with its name
   * @param projectName project name
   * @param filename file path
   */
  public void remove(String projectName, String filename) {
    Integer id = getImageFileId(projectName, filename);
    if (id != -1) {
      remove(id);
    } else {
      Utilities.print("Can't remove file from photo tray instance; didn't find file: " + filename);
    }
  }

  /**
   * returns the image id of the given file
   * @param projectName project name
   * @param filename file path
   * @return the image id or -1 if not found
   */
  public Integer getImageFileId(String projectName, String filename) {
    // A relative name is only tried against the proxy dir. Items resolved from the print or source
    // dir will not match and give -1.
    File file = new File(filename);
    if (file.isAbsolute() == false) {
      file = new File(Utilities.getProjectProxyDir(projectName), filename);
    }
    return getImageFileId(file);
  }

  /**
   * returns the image id of the given file
   * @param file image file
   * @return the image id or -1 if not found
   */
  public Integer getImageFileId(File file) {
    // Linear scan in ascending id order. File.equals compares paths as written, not canonical
    // paths, so the first matching id wins.
    for (Map.Entry<Integer, PhotoTrayItem> entry : imageFileMap.entrySet()) {
      if (entry.getValue().getFile().equals(file)) {
        return entry.getKey();
      }
    }
    return -1;
  }

  /**
   * return the file of the image with the given id
   * @param id file id
   * @return photoTray Image
   */
  public File getImageFile(Integer id) {
    PhotoTrayItem photoTrayItem = imageFileMap.get(id);
    if (photoTrayItem != null) {
      return photoTrayItem.getFile();
    }
    return null;
  }

  /**
   * Return whether the image is flagged as hidden
   * @param id the id of the image
   * @return true if the image is hidden, else false
   */
  public boolean isImageHidden(Integer id) {
    PhotoTrayItem photoTrayItem = imageFileMap.get(id);
    if (photoTrayItem != null) {
      return photoTrayItem.isHidden();
    }
    return false;
  }

  /**
   * return the list of files in the photo tray
   * @param includeHiddenPhotos include hidden photos
   * @return file list
   */
  public File[] getImageFiles(boolean includeHiddenPhotos) {
    List<File> files = new ArrayList<File>();
    Collection<PhotoTrayItem> values = imageFileMap.values();
    for (PhotoTrayItem value : values) {
      // In DESIGN_MODE hidden items are always returned, whatever includeHiddenPhotos says. The
      // result is in ascending id order.
      if (value.isHidden() && !includeHiddenPhotos && !Application.DESIGN_MODE) {
        continue;
      }
      files.add(value.getFile());
    }
    return files.toArray(new File[files.size()]);
  }

  /**
   * return the list of hidden files in the photo tray.
   * @return file array
   */
  public File[] getHiddenImageFiles() {
    List<File> files = new ArrayList<File>();
    Collection<PhotoTrayItem> values = imageFileMap.values();
    for (PhotoTrayItem value : values) {
      if (value.isHidden()) {
        files.add(value.getFile());
      }
    }
    return files.toArray(new File[files.size()]);
  }

  /**
   * return a collection of photo tray items.
   * @return photo tray item collection
   */
  public Collection<PhotoTrayItem> getPhotoTrayItems() {
    // Live view of the map: later adds and removes show through it, and removing from it removes
    // from the tray.
    return imageFileMap.values();
  }

  public Collection<PhotoTrayItem> getItems() {
    return imageFileMap.values();
  }

  /**
   * Builds the proxy file name from the MD5 hash of the file URI
   * @param projectName project name
   * @param file file path
   * @return modified file name
   */
  public String encodeFileName(String projectName, File file) {
    // The same URI always gives the same proxy name. getBytes uses the platform charset, so
    // non-ASCII paths can hash differently on another platform.
    MessageDigest md5 = getMD5();
    md5.update(file.toURI().toString().getBytes());
    byte[] bytes = md5.digest();
    String md5String = ShellUtilities.bytesToHexString(bytes);
    return Utilities.getProjectProxyDir(projectName) + "/" + md5String + ".jpg";
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    // The trailing separator keeps a sibling such as "proxyX" from passing as inside "proxy".
    String base = dir.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  /**
   * One digest is shared by every call. digest() resets it, but calls must not overlap.
   */
  private MessageDigest md5 = null;

  private MessageDigest getMD5() {
    if (md5 == null)
      try {
        md5 = MessageDigest.getInstance("MD5");
      } catch (Exception ex) {
        Utilities.print("md5 creation problem: " + ex.toString());
      }
    return md5;
  }
}
