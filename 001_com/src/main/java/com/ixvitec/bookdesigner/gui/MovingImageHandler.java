/*
 * Shows a scaled-down copy of an image in the drag layer of a layered pane and moves it with a
 * Swing timer that ticks about every 33 ms. While no animation is set, each tick moves the pane to
 * the mouse pointer. Once initialBounds is set by startTimer with bounds, dropTimer or
 * interpolation, the ticks instead move and resize the pane from initialBounds to finalBounds over
 * 350 ms. If an animation ends with a photo pair recorded, a REPLACE_PHOTO command runs and the
 * timer stops. startTimer sets the image and originalSize that every rescale uses, and switches
 * quality rendering off until a full stop restores it.
 */
package com.ixvitec.bookdesigner.gui;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.commands.CommandFactory;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.util.Utilities;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;

import javax.swing.JLayeredPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import kiyut.ekspos.ImagePane;

public class MovingImageHandler {

    /**
     * Tick period in milliseconds, held as a double so animTime / DND_ANIM_DURATION below is not
     * an integer division.
     */
    private static final double DND_TIMER_DELAY = 33;
    private static final double DND_ANIM_DURATION = 350;
    /**
     * Longest side, in pixels, given to the pane by startTimer while it follows the cursor.
     */
    private static final int DND_MAX_IMAGE_CURSOR_WIDTH = 75;

    private String name;
    
    private Timer timer;
    private DraggableImagePane imagePane;
    private Point previousPos;
    private Rectangle initialBounds;
    private Rectangle finalBounds;
    /**
     * One-level backup that resetFinalBounds restores; calling setFinalBounds twice before a reset
     * overwrites the first saved value.
     */
    private Rectangle finalBoundsBackup;
    private Rectangle animBounds;

    /**
     * Full pixel size of the dragged image; each rescale fits this size to the pane's current
     * size.
     */
    private Dimension originalSize;
    private DTPhoto destPhoto;
    private DTPhoto droppedPhoto;
    private double animTime;
    /**
     * Set when a stop is requested mid-animation, so that endOfInterpolation performs the real
     * stop.
     */
    private boolean stopTimerAfterAnimation;

    
    public void init(final MainWindow mainWindow, JLayeredPane layeredPane, final boolean followCursor) {
        imagePane = new DraggableImagePane();
        imagePane.setUseImageSize(false);
        imagePane.setVisible(false);
        imagePane.setOpaque(false);
        previousPos = new Point();
        animBounds = new Rectangle();
        // Index 0 within DRAG_LAYER puts the pane in front of other components in that layer.
        layeredPane.add(imagePane, JLayeredPane.DRAG_LAYER, 0);
        timer = new Timer((int)DND_TIMER_DELAY, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Point pos = null;
                if (followCursor) {
                    pos = MouseInfo.getPointerInfo().getLocation();
                    // pos stays null when followCursor is false, which also disables the cursor
                    // branch further down.
                    SwingUtilities.convertPointFromScreen(pos, mainWindow.getContentPane());
                }
                try {
                    if (imagePane != null) {
                        if (initialBounds != null) {
                            animTime += DND_TIMER_DELAY;
                            double animProgress = animTime / DND_ANIM_DURATION;
                            // Progress grows by 33/350 per tick: ticks at 33, 66, ..., 330 ms give
                            // 0.094 up to 0.943.
                            if (animProgress < 1 && finalBounds != null) {
                                if (pos != null && droppedPhoto == null) {
                                    // Until a drop is recorded, the target moves with the pointer,
                                    // so the animation chases the cursor.
                                    finalBounds.setLocation(pos.x, pos.y);
                                }
                                // At animTime 330, (330+33)/350 is above 1, so this frame snaps to
                                // the exact target instead of stopping at 94 percent.
                                if ((animTime + DND_TIMER_DELAY) / DND_ANIM_DURATION > 1) {
                                    animProgress = 1;
                                }
                                // When the dropped photo has no file, the bounds are not updated,
                                // and the pane stays put until time runs out.
                                if (droppedPhoto == null || droppedPhoto.getFile() != null) {
                                    animBounds.setBounds(initialBounds);
                                    // Linear blend per component; for example, x going from 100 to
                                    // 400 at progress 0.5 gives 100 + 150 = 250.
                                    animBounds.x += (int) ((finalBounds.x - initialBounds.x) * animProgress);
                                    animBounds.y += (int) ((finalBounds.y - initialBounds.y) * animProgress);
                                    animBounds.width += (int) ((finalBounds.width - initialBounds.width) * animProgress);
                                    animBounds.height += (int) ((finalBounds.height - initialBounds.height) * animProgress);
                                    imagePane.setBounds(animBounds);
                                    // The same factor is used on both axes, so the image keeps its
                                    // aspect ratio while the pane resizes.
                                    double scale = Utilities.scaleToFill(originalSize, animBounds.getSize());
                                    imagePane.setImageRescale(scale, scale);
                                }
                            }
                            else {
                                // Reached on the eleventh tick (animTime 363), or at once if
                                // finalBounds is null.
                                endOfInterpolation();
                            }
                        }
                        else if (followCursor && pos != null && (pos.x != previousPos.x || pos.y != previousPos.y)) {
                            if (finalBounds != null) {
                                // The size comes from finalBounds, so a target set by
                                // setFinalBounds also resizes the pane while it follows the
                                // cursor.
                                imagePane.setSize(finalBounds.getSize());
                                double scale = Utilities.scaleToFill(originalSize, finalBounds.getSize());
                                imagePane.setImageRescale(scale, scale);
                            }
                            imagePane.setLocation(pos.x, pos.y);
                            previousPos.x = pos.x;
                            previousPos.y = pos.y;
                        }
                    }
                } 
                catch (Exception e) {
                    Utilities.print("*** EXCEPTION ON INTERPOLATION *** " + e.toString());
                    // Any failure ends the animation through the normal end path, so the failing
                    // code is not repeated on every tick.
                    endOfInterpolation();
                }
            }
        });
    }
            
    private void endOfInterpolation() {
        // Cleared first so later ticks fall back to cursor mode and the stopTimer call below takes
        // its full-stop branch.
        initialBounds = null;
        if (droppedPhoto != null) {
            try {
                Utilities.print("[DND] replace photo");
                CommandFactory.execute(EnumCommand.REPLACE_PHOTO, new Object[]{destPhoto, droppedPhoto});
            }
            finally {
                // Inside finally so the timer stops even if the replace command throws.
                stopTimerAfterAnimation = true;
            }
        }
        if (stopTimerAfterAnimation) {
            stopTimerAfterAnimation = false;
            stopTimer();
        }
    }

    public MovingImageHandler(MainWindow mainWindow, JLayeredPane layeredPane, boolean followCursor, String name) {
        this.name = name;
        init(mainWindow, layeredPane, followCursor);
    }
    
    public void setFinalBounds(Rectangle finalBounds) {
        this.finalBoundsBackup = this.finalBounds;
        this.finalBounds = finalBounds;
        imagePane.setHighlight(true);
    }
    public void resetFinalBounds() {
        this.finalBounds = this.finalBoundsBackup;
        imagePane.setHighlight(false);
    }

    public void startTimer(BufferedImage image, Rectangle absBounds) {
        initialBounds = absBounds;
        startTimer(image);
    }
    
    public void startTimer(BufferedImage image) {
        // Quality rendering stays off until stopTimer reaches its full-stop branch.
        CommandFactory.execute(EnumCommand.DISABLE_QUALITY_RENDER, null);
        int dragImageWidth  = 0;
        int dragImageHeight = 0;
        if (image != null) {
            dragImageWidth  = image.getWidth(null);
            dragImageHeight = image.getHeight(null);
        }

        // make the drawn width smaller than the real size ...
        originalSize = new Dimension(dragImageWidth, dragImageHeight);
        // A 300x200 image gives ratio 1.5 and becomes 75x50; a 200x300 image takes the else branch
        // and becomes 50x75; a square image becomes 75x75.
        if (dragImageWidth > dragImageHeight) {
            double ratio = (double) dragImageWidth / dragImageHeight;
            int maxHeight = (int) (DND_MAX_IMAGE_CURSOR_WIDTH / ratio);
            dragImageWidth = DND_MAX_IMAGE_CURSOR_WIDTH;
            dragImageHeight = maxHeight;
        }
        else {
            double ratio = (double) dragImageWidth / dragImageHeight;
            int maxHeight = (int) (DND_MAX_IMAGE_CURSOR_WIDTH * ratio);
            dragImageWidth = maxHeight;
            dragImageHeight = DND_MAX_IMAGE_CURSOR_WIDTH  ;
        }

        imagePane.setImage(image);
        // Placed at (-w, -h), so it sits entirely above and left of the origin until the first
        // cursor tick moves it.
        finalBounds = new Rectangle(-dragImageWidth, -dragImageHeight, dragImageWidth, dragImageHeight);
        // Backup set to the same rectangle so that resetFinalBounds returns to the cursor-sized
        // bounds.
        finalBoundsBackup = finalBounds;
        imagePane.setBounds(finalBounds);
        double scale = Utilities.scaleToFill(originalSize, imagePane.getSize());
        imagePane.setImageRescale(scale, scale);
        imagePane.setVisible(true);
        stopTimerAfterAnimation = false;
        droppedPhoto = null;
        animTime = 0;
        timer.start();
    }

    public void stopTimer(PhotoUI dndSource) {
        stopTimer(dndSource, false);
    }
    public void stopTimer() {
        stopTimer(null, false);
    }
    public void stopTimer(PhotoUI dndSource, boolean force) {
        // During an animation a non-forced stop only sets a flag; endOfInterpolation calls back
        // here once initialBounds is null.
        if (initialBounds != null && !force) {
            stopTimerAfterAnimation = true;
        }
        else {
            CommandFactory.execute(EnumCommand.RESTORE_QUALITY_RENDER, null);
            if (imagePane != null) {
                imagePane.setVisible(false);
            }
            this.timer.stop();
            initialBounds = null;
            finalBounds = null;
            finalBoundsBackup = null;
            destPhoto = null;
            droppedPhoto = null;
        }
    }

    public void dropTimer(DTPhoto photoDest, Rectangle photoDestAbsBounds, DTPhoto droppedPhoto) {
        // Both photos are wrapped in new DTPhotoTransferable objects, and these are passed to the
        // replace command when the animation ends.
        this.destPhoto = new DTPhotoTransferable(photoDest);
        this.droppedPhoto = new DTPhotoTransferable(droppedPhoto);
        // Animates from wherever the pane is now to the destination's bounds; the timer must
        // already be running for any tick to happen.
        initialBounds = imagePane.getBounds();
        finalBounds = photoDestAbsBounds;
        animTime = 0;
    }

    /**
     * Like dropTimer, but the animation starts from the given source bounds instead of the pane's
     * current position.
     */
    public void interpolation(DTPhoto to, Rectangle toAbsBounds, DTPhoto from, Rectangle fromAbsBounds) {
        this.destPhoto = new DTPhotoTransferable(to);
        this.droppedPhoto = new DTPhotoTransferable(from);
        initialBounds = fromAbsBounds;
        finalBounds = toAbsBounds;
        animTime = 0;
    }
    
    
    private static class DraggableImagePane extends ImagePane {

         private boolean highlight;

         public DraggableImagePane() {
             super();
             highlight = false;
         }

         @Override
         public void paintComponent(Graphics g) {
             super.paintComponent(g);
             if (highlight) {
                 g.setColor(Application.DEFAULT_PAGE_ELEMENT_DROP_HIGHLIGHT);
                 // Drawn after the image, so the highlight colour covers the whole pane.
                 g.fillRect(0, 0, getWidth(), getHeight());
             }
         }

        /**
         * @return the highlight
         */
        public boolean isHighlight() {
            return highlight;
        }

        /**
         * @param highlight the highlight to set
         */
        public void setHighlight(boolean highlight) {
            this.highlight = highlight;
        }
    }
}
