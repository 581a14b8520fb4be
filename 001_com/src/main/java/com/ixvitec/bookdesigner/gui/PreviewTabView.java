package com.ixvitec.bookdesigner.gui;

import java.awt.Color;

/**
 * Constants for the preview tab
 */
public class PreviewTabView
{

   public final static Color GRADIENT_START_COLOR = new Color(146, 186, 228);
   
   /**
    * was the stitch together version (true) or the regular double pages version(false) choose in the gui for the embedded preview
    */
   public final static boolean CROP_STITCHED_PART = true;

   /**
    * CROP_STITCHED_PART is always true, so this is the ratio PREVIEW_PAGE_RATIO takes.
    */
   private final static double PREVIEW_PAGE_RATIO_CROP = 1.2663398692810457;
   /**
    * Used only when cropping is off, which works out to 2.2 / 1.7 ≈ 1.294.
    */
   public final static double PREVIEW_PAGE_RATIO_NOT_CROP = 2.2 / 1.7;

   /** ratio width / height for one single page */
   private final static double PREVIEW_PAGE_RATIO = CROP_STITCHED_PART ? PREVIEW_PAGE_RATIO_CROP : PREVIEW_PAGE_RATIO_NOT_CROP;
   
   /** proportion of the available height for one page of the preview */
   private final static double PAGE_HEIGHT_PROP = 0.90;
   
   /** vertical space occupied by other components (NAV panels) */
   private final static int VERTICAL_SPACE_HEIGHT = 25;

   private final static String LOGO_PREVIEW_FILENAME = "logopreview.jpg";

}
