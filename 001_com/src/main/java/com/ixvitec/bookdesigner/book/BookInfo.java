/*
 * Holds the settings of one book project and moves them to and from JSON text through
 * JsonSerializer. These settings are the version, operating system, language, email, names, page
 * count, jacket and cover flags, cover id, seller and project type. createJSON fills a fresh
 * instance through the private all-fields constructor and serializes it, and load parses a UTF-8
 * file back into an instance. The remaining members are plain accessors over the fields.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.util.JsonSerializer;
import com.ixvitec.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;

public class BookInfo {

    private static final Logger logger = Log.getLogger();

    String bookDesignerVersion;
    private String operatingSystem;
    String email;
    String projectName;
    String customizationName;
    int pageCount;
    boolean emptyJacket;
    /**
     * Starts as true, unlike the other flags, so an instance made by the no-argument constructor
     * reports an empty custom cover until a setter or the all-fields constructor changes it.
     */
    boolean emptyCustomCover = true;
    boolean isJacket;
    boolean isCustomCover;
    String coverID;
    boolean dieCut;
    String language;
    boolean pro;
    boolean airTransat;
    String projectType;

    public BookInfo() {
    }

    /**
     * operatingSystem comes first and bookDesignerVersion second, the reverse of the field order;
     * both are Strings, so a swapped pair of arguments compiles without complaint.
     */
    private BookInfo(String operatingSystem, String bookDesignerVersion, String language, String email, String projectName, String customizationName, int pageCount, boolean emptyJacket, boolean emptyCustomCover, boolean isJacket, boolean isCustomCover, String coverID, boolean dieCut, boolean pro, boolean airTransat, String sellerName, String projectType) {
        this.bookDesignerVersion = bookDesignerVersion;
        this.operatingSystem = operatingSystem;
        this.language = language;
        this.email = email;
        this.projectName = projectName;
        this.customizationName = customizationName;
        this.pageCount = pageCount;
        this.emptyJacket = emptyJacket;
        this.emptyCustomCover = emptyCustomCover;
        this.isJacket = isJacket;
        this.isCustomCover = isCustomCover;
        this.coverID = coverID;
        this.dieCut = dieCut;
        this.pro = pro;
        this.airTransat = airTransat;
        this.sellerName = sellerName;
        this.projectType = projectType;
    }

    /**
     * Returns null when the file cannot be opened, the UTF-8 reader cannot be made, or reading
     * throws IOException, and each such case is only logged. Any other exception from fromJSON
     * reaches the caller, after the finally block has closed the reader.
     */
    public static BookInfo load(File jsonFile) {
        BookInfo bookInfo = null;
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            try {
                String line;
                // readLine drops line terminators and lines are appended with no separator, so the
                // two lines {"pageCount": and 24} become the single string {"pageCount":24}.
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                String jsonString = sb.toString();
                // The full file text is logged at debug level, so every field in it, email
                // included, appears in the log when debug is enabled.
                logger.debug("About to create class from json string: " + jsonString);
                bookInfo = (BookInfo) JsonSerializer.fromJSON(jsonString, BookInfo.class);
            } catch (IOException e) {
                logger.error("IOException while loading BookInfo file from: " + jsonFile.getAbsolutePath(), e);
            } finally {
                // Closing in finally releases the file whether parsing succeeded or threw; a
                // failed close is logged and does not change the returned value.
                try {
                    reader.close();
                } catch (IOException e) {
                    logger.error("IOException while closing BookInfo file: " + jsonFile.getAbsolutePath(), e);
                }
            }
        } catch (FileNotFoundException e) {
            logger.error("FileNotFoundException while loading BookInfo file from: " + jsonFile.getAbsolutePath(), e);
        } catch (UnsupportedEncodingException e) {
            logger.error("UnsupportedEncodingException while loading BookInfo file from: " + jsonFile.getAbsolutePath(), e);
        }
        return bookInfo;
    }

    /**
     * Builds an instance only to serialize it, so the caller gets the JSON string and no BookInfo
     * object. The version argument lands in bookDesignerVersion.
     */
    public static String createJSON(String operatingSystem, String bookDesignerVersionShortStr, String language, String email, String projectName, String customizationName, int pageCount, boolean emptyJacket, boolean emptyCustomCover, boolean isJacket, boolean isCustomCover, String coverID, boolean dieCut, boolean pro, boolean airTransat, String sellerName, String projectType) {
        BookInfo o = new BookInfo(operatingSystem, bookDesignerVersionShortStr, language, email, projectName, customizationName, pageCount, emptyJacket, emptyCustomCover, isJacket, isCustomCover, coverID, dieCut, pro, airTransat, sellerName, projectType);
        String json = JsonSerializer.toJSON(o);
        return json;
    }

    /**
     * Declared after the factory methods, but the private constructor sets it like the other
     * fields.
     */
    String sellerName;

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getOperatingSystem() {
        return operatingSystem;
    }

    public void setOperatingSystem(String operatingSystem) {
        this.operatingSystem = operatingSystem;
    }

    public boolean isAirTransat() {
        return airTransat;
    }

    public void setAirTransat(boolean airTransat) {
        this.airTransat = airTransat;
    }

    /***
     * The version short string.
     */
    public String getBookDesignerVersion() {
        return bookDesignerVersion;
    }

    public void setBookDesignerVersion(String bookDesignerVersion) {
        this.bookDesignerVersion = bookDesignerVersion;
    }

    public String getCoverID() {
        return coverID;
    }

    public void setCoverID(String coverID) {
        this.coverID = coverID;
    }

    public String getCustomizationName() {
        return customizationName;
    }

    public void setCustomizationName(String customizationName) {
        this.customizationName = customizationName;
    }

    public boolean isDieCut() {
        return dieCut;
    }

    public void setDieCut(boolean dieCut) {
        this.dieCut = dieCut;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEmptyJacket() {
        return emptyJacket;
    }

    public void setEmptyJacket(boolean emptyJacket) {
        this.emptyJacket = emptyJacket;
    }

    public boolean isEmptyCustomCover() {
        return emptyCustomCover;
    }

    public void setEmptyCustomCover(boolean emptyCustomCover) {
        this.emptyCustomCover = emptyCustomCover;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public int getPageCount() {
        return pageCount;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public boolean isPro() {
        return pro;
    }

    public void setPro(boolean pro) {
        this.pro = pro;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    /**
     * The setter for the isJacket field is named setJacket, so the bean property seen by tools is
     * jacket, not isJacket.
     */
    public boolean isJacket() {
        return isJacket;
    }

    public void setJacket(boolean jacket) {
        isJacket = jacket;
    }

    /**
     * Same naming as the jacket pair: field isCustomCover, property customCover.
     */
    public boolean isCustomCover() {
        return isCustomCover;
    }

    public void setCustomCover(boolean customCover) {
        isCustomCover = customCover;
    }
}
