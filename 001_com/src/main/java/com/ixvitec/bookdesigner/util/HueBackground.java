package com.ixvitec.bookdesigner.util;

import com.jhlabs.image.GrayscaleFilter;
import com.jhlabs.image.PinPHueFilter;
import com.ixvitec.bookdesigner.Application;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Filename format is [fileName]<Dash>[hue][LowerCaseExtension]
 * examples: villagers.jpg villagers-29.jpg.
 * 
 * We support "true-gray" images, like "villagers-gray.jpg"
 * 
 */
public class HueBackground {

    /**
     * fileName holds the filtered name rebuilt by makeFilteredFileName(), not the name passed in.
     */
    public final String fileName;
    public final float hue;
    public final boolean blackAndWhite;
    public final boolean realColors;

    /**
     * Zero marks "not computed yet". A concurrent recomputation stores the same value, so races
     * are harmless.
     */
    private volatile int hashCode;

    public HueBackground(String fileName, float hue, boolean blackAndWhite,
            boolean realColors) {
        this.hue = hue;
        this.blackAndWhite = blackAndWhite;
        this.realColors = realColors;
        this.fileName = makeFilteredFileName(fileName);
    }

    public static HueBackground createFromFilename(String backgroundName) {
        if (backgroundName != null) {
            // Every part of the pattern is optional, so any non-null name matches. A hue or
            // "-gray" is read only when it directly follows the part before the first dash:
            // "12-29-gray.jpg" gives hue 0.29 with gray.
            Pattern p = Pattern
                    .compile("^[^-]*(-(\\d+))?+(-gray)?+");
            Matcher matcher = p.matcher(backgroundName);
            if (matcher.find()) {
                //
                // Hue
                //
                String hueString = matcher.group(2);
                String bwString= matcher.group(3);
                float hue= 0.0f;
                if ( hueString != null) {
                    // The digits are read as a fraction, so "29" gives 0.29 and "5" gives 0.5. As
                    // a result, "-05" and "-5" are different hues.
                    hue = Float.parseFloat("0." + hueString);
                }
                boolean blackAndWhite= bwString != null;
                // Real colors apply only when there are neither hue digits nor "-gray".
                boolean realColors = ((hueString == null) || (hueString
                        .length() == 0)) && !blackAndWhite;
                
                String fileName = backgroundName;
                return new HueBackground(fileName, hue, blackAndWhite, realColors);
            }
        }
        return null;
    }

    /**
     * Strips everything from the first dash up to the last extension.
     * @param backgroundName
     * @return the bare name with its extension, or null if the name is null.
     */
    public static String extractBareFilename(String backgroundName) {
        if (backgroundName != null ) {
            int indexOfFirstDash = backgroundName.indexOf("-");
            // For example, "villagers-29.jpg" gives "villagers.jpg", and a name without a dash
            // comes back unchanged. A name without "." throws StringIndexOutOfBoundsException.
            return backgroundName.substring(0, indexOfFirstDash == -1 ? backgroundName.lastIndexOf(".") : indexOfFirstDash) +
                backgroundName.substring(backgroundName.lastIndexOf("."), backgroundName.length());
        }
        return null;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof HueBackground))
            return false;
        HueBackground other = (HueBackground) obj;
        return ((this.fileName == null && other.fileName == null || this.fileName.equals(other.fileName))
                && (this.hue == other.hue) && this.blackAndWhite == other.blackAndWhite
                    &&  this.realColors  == other.realColors);
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // put it in a local variable so the cached value is read and written once.
        int result = hashCode;
        // Only fileName is hashed. That stays consistent with equals(), because equal objects
        // always share a fileName.
        if (result == 0) {
            result = 17;
            result = 31 * result + (fileName == null ? 0 : fileName.hashCode());
            hashCode = result;
        }
        return result;
    }

    public BufferedImage getFilteredBufferedImage(File imageFile)
            throws IOException {

        // Now let's change the colors, shall we?
        BufferedImage sourceImage = ImageIO.read(imageFile);
        return filterImage(sourceImage);

    }

    /**
     * @param image
     * @return the image unchanged for real colors, otherwise a filtered copy.
     */
    public BufferedImage filterImage(BufferedImage image) {
        
        // The same instance is returned, not a copy. Drawing on the result changes the caller's
        // image.
        if (realColors) {
            // No filter needed, don't waste cycles filtering the image.
            return image;
        }
        
        if (blackAndWhite) {
            GrayscaleFilter f = new GrayscaleFilter();
            return f.filter(image, null);
        }
        
        PinPHueFilter f = new PinPHueFilter(hue);
        return f.filter(image, null);
    }

    /**
     * Saves the filtered image to the given folder, using the original image
     * from Application.BACKGROUND_IMAGE_PATH.
     * 
     * @param outputFolder
     *            The folder where to place the filtered image.
     */
    public void saveFilteredImage(File outputFolder) {
        if (fileName != null) {
            saveFilteredImage(new File(Application.BACKGROUND_IMAGE_PATH,
                    getOriginalFileName()), outputFolder);
        }

    }

    /**
     * Saves the filtered image to the given folder, using the given source
     * image. Nothing is done if the filtered image already exists.
     * 
     * @param sourceImageFile
     *            The image to filter.
     * @param outputFolder
     *            The folder where to place the filtered image.
     */
    public void saveFilteredImage(File sourceImageFile, File outputFolder) {
        if (fileName != null && (sourceImageFile != null)) {
            File outputFile = new File(outputFolder, fileName);
            // An existing file is never overwritten, even if it came from a different source
            // image.
            if (outputFile.exists() == false) {
                try {
                    BufferedImage image = getFilteredBufferedImage(sourceImageFile);
                    // Only a ".png" name is written as PNG. Every other extension is written as
                    // JPEG.
                    String formatName= fileName.endsWith(".png") ? "png":"jpg";
                    ImageIO.write(image, formatName, outputFile);
                } catch (Exception e) {
                    // On failure the error is logged and no file is written.
                    Utilities.printStack(e, "saveFilteredImage");
                }
            }
        }
    }

    //
    // Private methods
    //

    private String makeFilteredFileName(String name) {
        if (name != null) {
            int indexDash = name.indexOf("-");
            // The base name stops at the first dot or the first dash, whichever comes first, and a
            // name without "." throws. The hue keeps at most three digits after "0.": 0.29f gives
            // "29" and 0.123456f gives "123". For "villagers-29.jpg", the outputs are
            // "villagers-29.jpg", "villagers-gray.jpg" or "villagers.jpg".
            String nameStr = name.substring(0, Math.min(name.indexOf("."),
                    indexDash != -1 ? indexDash : Integer.MAX_VALUE));
            String hueStr = Float.toString(hue).substring(2,
                    Math.min(Float.toString(hue).length(), 5));
            String ext = name.substring(name.indexOf("."));
            // At most one of the two flags may be set.
            assert(!blackAndWhite && !realColors || (blackAndWhite ^ realColors));
            if (realColors) {
                return new StringBuffer(32).append(nameStr).append(ext)
                        .toString();
            }
            if (blackAndWhite) {
                return new StringBuffer(32).append(nameStr).append("-gray").append(ext)
                        .toString();
            }
            return new StringBuffer(32).append(nameStr).append("-")
                    .append(hueStr).append(ext).toString();
        }
        return null;
    }

    /**
     * villagers-29.jpg would give villagers.jpg .
     * 
     * @return the file name without the part from the first dash on, keeping
     *         the extension; the file name itself if it has no dash.
     */
    public String getOriginalImageName() {
        // Unlike getOriginalFileName(), this does not cut at a dot that comes before the first
        // dash.
        String ext = fileName.substring(fileName.indexOf("."));
        int dashIndex = fileName.indexOf("-");
        if (dashIndex != -1) {
            return new StringBuffer(100).append(
                    fileName.substring(0, dashIndex)).append(ext).toString();
        } else {
            return fileName;
        }
    }

    private String getOriginalFileName() {
        int indexDash = fileName.indexOf("-");
        String name = fileName.substring(0, Math.min(fileName.indexOf("."),
                indexDash != -1 ? indexDash : Integer.MAX_VALUE));
        String ext = fileName.substring(fileName.indexOf("."));
        return new StringBuilder(name).append(ext).toString();
    }

    /**
     * Makes sure the filtered background image exists in the project's
     * background folder, creating the folder and the image if needed.
     */
    public static void makeSureHueImageExists(String projectName,
            String backgroundNameWithHue) {

        // Source.
        File backgroundDir = Utilities.getProjectBackgroundDir(projectName);
        if (!backgroundDir.exists())
            backgroundDir.mkdirs();

        // backgroundNameWithHue must not be null, or the next line throws NullPointerException.
        HueBackground hueBackground = HueBackground
                .createFromFilename(backgroundNameWithHue);
        File filteredImageFile = new File(backgroundDir, hueBackground.fileName);

        // saveFilteredImage() checks again for the same file. The message is printed only when
        // this method found the file missing.
        if (!filteredImageFile.exists()) {
            hueBackground
                    .saveFilteredImage(Utilities.getProjectBackgroundDir(projectName));
            Utilities.print("makeSureHueImageExists() had to create "
                    + backgroundNameWithHue);
        }

    }
}
