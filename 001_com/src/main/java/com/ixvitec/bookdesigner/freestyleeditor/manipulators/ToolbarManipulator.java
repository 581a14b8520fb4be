/*
 * Builds and hosts a strip of clickable image buttons drawn in a place holder's rotated frame,
 * offering removal, moves in the page's place-holder list, aspect-ratio changes, an orientation
 * flip and, in design mode, coordinate entry and evenly spaced copies. The constructor builds
 * every button once from the current bounding box and page layout. Each button's listener edits
 * the place holder through inherited helpers and then fires a model-changed event on the
 * controller. Drawing and hit testing both work in the bounding box's own frame, and mouse events
 * go straight to the button list.
 */
package com.ixvitec.bookdesigner.freestyleeditor.manipulators;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.CaptionHolder;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;
import com.ixvitec.bookdesigner.freestyleeditor.ChangePlaceHolderCoordinates;
import com.ixvitec.bookdesigner.freestyleeditor.CopyPlaceHoldersDialog;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleController;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.resources.Resources;
import com.ixvitec.bookdesigner.gui.RotatedCustomToolbar;
import com.ixvitec.bookdesigner.plugins.ClipartDecorator;
import com.ixvitec.bookdesigner.util.Geometry;
import com.ixvitec.bookdesigner.util.swing.UI;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.util.List;
import java.util.Set;

/**
 * this class is responsible for showing a toolbar around a place holder and
 * provide some common actions common for all place holders.
 * 
 */
public class ToolbarManipulator extends Manipulator {

    /**
     * Holds every button in the order it is added; painting, hit testing and mouse handling all
     * delegate to this list.
     */
    private RotatedCustomToolbar.FakeButtonList buttons = new RotatedCustomToolbar.FakeButtonList(5, 5);

    /**
     * Tolerance handed to Geometry.equalsWithEpsilon whenever the current box size is compared
     * with a target ratio.
     */
    private static final double RATIO_EPSILON = 0.0001;

    /**
     * Constructs a new toolbar manipulator
     * 
     * @param controller
     *            the current controller
     * @param placeHolder
     *            the place holder to manipulate
     * @param isMirror
     *            indicates if this manipulator must be made for mirror versions
     *            of the passed place holder
     */
    public ToolbarManipulator(FreeStyleController controller,
	    PlaceHolder placeHolder, boolean isMirror) {
	// The buttons are built right after the base state is set, because building reads the
	// controller and place holder; their enabled and highlighted states are computed only here and
	// no other code in this class changes them.
	super(controller, placeHolder, isMirror);
	buildToolbar();
    }

    @Override
    public BoundingBox boundingBoxInternal() {
	// Returns a new BoundingBox built from the place holder's box, so the toolbar shares the place
	// holder's position, size and rotation.
	return new BoundingBox(getPlaceHolderBoundingBox());
    }

    private void buildToolbar() {
	BoundingBox bb = getPlaceHolderBoundingBox();
	double width = bb.getWidth();
	double height = bb.getHeight();
	RotatedCustomToolbar.FakeButton button;
	// create a "remove" button
	button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
		Application.getBufferedImageResource("20_remove", "png"),
		Application.getBufferedImageResource("20_remove_roll", "png"),
		Application.getBufferedImageResource("20_remove_click", "png"),
		Resources.bundle.getString("removePlaceHolder"), 2, 2);
	Dimension dim = button.getPreferredSize();
	// Each preferred size is divided by the editor scale, with the cast truncating toward zero;
	// for example a 24 by 24 button at scale 2.0 becomes 12 by 12, and at scale 0.5 it becomes 48
	// by 48.
	dim.width = (int) (dim.width / controller.getScale());
	dim.height = (int) (dim.height / controller.getScale());
	button.setPreferredSize(dim);
	button.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		RemovePlaceHolderFromLayout();
		if (controller != null)
		    controller.fireModelChangedEvent(true);
	    }
	});
	buttons.add(button);

	// if this element has at least one element overlapping it, then we will
	// create
	// the "go up"/"go down" buttons
	boolean hasOverlapUp = false, hasOverlapDown = false;
	List<PlaceHolder> pagePlaceHolders = controller.getPageLayout()
		.getPlaceHolders();
	// Sorts each overlapping holder by its index relative to this one: an earlier index sets
	// hasOverlapUp and a later one sets hasOverlapDown. If this holder is not in the list its
	// index is -1, so every overlap counts as down.
	for (PlaceHolder ph : pagePlaceHolders)
	    if (ph != placeHolder && ph.overlaps(placeHolder))
		if (pagePlaceHolders.indexOf(placeHolder) > pagePlaceHolders
			.indexOf(ph))
		    hasOverlapUp = true;
		else
		    hasOverlapDown = true;
	// the "Move up" button
	button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
		Application.getBufferedImageResource("20_up", "png"),
		Application.getBufferedImageResource("20_up_roll", "png"),
		Application.getBufferedImageResource("20_up_click", "png"),
		Resources.bundle.getString("zOrderUp"), 8, 2);
	dim = button.getPreferredSize();
	dim.width = (int) (dim.width / controller.getScale());
	dim.height = (int) (dim.height / controller.getScale());
	button.setPreferredSize(dim);
	button.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		MovePlaceHolderUp();
		if (controller != null)
		    controller.fireModelChangedEvent(true);
	    }
	});
	// Up is enabled when an overlapping holder sits earlier in the list; design mode also allows
	// it whenever this holder is not already first.
	button.setEnabled(hasOverlapUp
		|| (Application.DESIGN_MODE && pagePlaceHolders.indexOf(placeHolder) >= 1));
	buttons.add(button);
	// The "Move down" button
	button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
		Application.getBufferedImageResource("20_down", "png"),
		Application.getBufferedImageResource("20_down_roll", "png"),
		Application.getBufferedImageResource("20_down_click", "png"),
		Resources.bundle.getString("zOrderDown"), 8, 2);
	dim = button.getPreferredSize();
	dim.width = (int) (dim.width / controller.getScale());
	dim.height = (int) (dim.height / controller.getScale());
	button.setPreferredSize(dim);
	button.addActionListener(new ActionListener() {
	    @Override
	    public void actionPerformed(ActionEvent e) {
		MovePlaceHolderDown();
		if (controller != null)
		    controller.fireModelChangedEvent(true);
	    }
	});
	// Down is the mirror case: enabled when an overlapping holder sits later, or in design mode
	// whenever this holder is not last.
	button.setEnabled(hasOverlapDown
		|| (Application.DESIGN_MODE && pagePlaceHolders.indexOf(placeHolder) < pagePlaceHolders
		.size() - 1));
	buttons.add(button);

	// Set only when the 4:3 or 1:1 check matches, and used to keep the fit button from being
	// highlighted as well.
	boolean foundStandardRatio = false;
	// Ratio, height:width, adjust buttons
	if (placeHolder instanceof PhotoHolder) {
	    // The three fixed-ratio buttons exist only for photo holders and only when the controller
	    // allows mirror editing.
	    if (controller.isAllowIsMirrorEditing()) {
		button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
			Application.getBufferedImageResource("20_3-2", "png"),
			Application.getBufferedImageResource("20_3-2_roll", "png"),
			Application.getBufferedImageResource("20_3-2_click", "png"),
			Resources.bundle.getString("ratio3_2"), 8, 2);
		dim = button.getPreferredSize();
		dim.width = (int) (dim.width / controller.getScale());
		dim.height = (int) (dim.height / controller.getScale());
		button.setPreferredSize(dim);
		button.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			adjustPlaceHolderRatio(3, 2, true);
			if (controller != null)
			    controller.fireModelChangedEvent(true);
		    }
		});
		// The ratio matches in either orientation; for example 300 by 200 passes the first test
		// (300 equals 200 * 3 / 2).
		if (Geometry.equalsWithEpsilon(width, height * 3 / 2,
			RATIO_EPSILON)
			|| Geometry.equalsWithEpsilon(height, width * 3 / 2,
				RATIO_EPSILON))
		    button.setHighlighted(true);
		buttons.add(button);

		button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
			Application.getBufferedImageResource("20_4-3", "png"),
			Application.getBufferedImageResource("20_4-3_roll", "png"),
			Application.getBufferedImageResource("20_4-3_click", "png"),
			Resources.bundle.getString("ratio4_3"), 2, 2);
		dim = button.getPreferredSize();
		dim.width = (int) (dim.width / controller.getScale());
		dim.height = (int) (dim.height / controller.getScale());
		button.setPreferredSize(dim);
		button.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			adjustPlaceHolderRatio(4, 3, true);
			if (controller != null)
			    controller.fireModelChangedEvent(true);
		    }
		});
		if (Geometry.equalsWithEpsilon(width, height * 4 / 3,
			RATIO_EPSILON)
			|| Geometry.equalsWithEpsilon(height, width * 4 / 3,
				RATIO_EPSILON)) {
		    button.setHighlighted(true);
		    foundStandardRatio = true;
		}
		buttons.add(button);

		button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
			Application.getBufferedImageResource("20_1-1", "png"),
			Application.getBufferedImageResource("20_1-1_roll", "png"),
			Application.getBufferedImageResource("20_1-1_click", "png"),
			Resources.bundle.getString("ratio1_1"), 2, 2);
		dim = button.getPreferredSize();
		dim.width = (int) (dim.width / controller.getScale());
		dim.height = (int) (dim.height / controller.getScale());
		button.setPreferredSize(dim);
		button.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			adjustPlaceHolderRatio(1, 1, true);
			if (controller != null)
			    controller.fireModelChangedEvent(true);
		    }
		});
		// A box that is already square gets a highlighted but disabled 1:1 button, since pressing
		// it would change nothing.
		if (Geometry.equalsWithEpsilon(width, height, RATIO_EPSILON)) {
		    button.setHighlighted(true);
		    button.setEnabled(false);
		    foundStandardRatio = true;
		}
		buttons.add(button);
	    }
	    // Fit image ratio
	    if (placeHolder.getDecorator() == null
		    || placeHolder.getDecorator().getClass()
		    .getAnnotation(ClipartDecorator.class) == null) {
		button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
			Application.getBufferedImageResource("20_fit", "png"),
			Application.getBufferedImageResource("20_fit_roll", "png"),
			Application.getBufferedImageResource("20_fit_click", "png"),
			Resources.bundle.getString("ratioFit"), 8, 2);
		dim = button.getPreferredSize();
		dim.width = (int) (dim.width / controller.getScale());
		dim.height = (int) (dim.height / controller.getScale());
		button.setPreferredSize(dim);
		// Enabled only when an image dimension was available at build time, which is what lets the
		// no-argument adjustPlaceHolderRatio read that dimension.
		button.setEnabled(getAssociatedImageDimension() != null);
		button.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			adjustPlaceHolderRatio();
			if (controller != null)
			    controller.fireModelChangedEvent(true);
		    }
		});
		Dimension imageDimension = controller
			.getAssociatedImageDimension(placeHolder);
		// When the box already has the image's width-to-height ratio and no standard ratio
		// matched, pressing fit would be a no-op, so it is disabled. It is also highlighted when
		// mirror editing is allowed.
		if (!foundStandardRatio
			&& imageDimension != null
			&& Geometry
				.equalsWithEpsilon(width / height, imageDimension
					.getWidth()
					/ imageDimension.getHeight(), RATIO_EPSILON)) {
		    if (controller.isAllowIsMirrorEditing())
			button.setHighlighted(true);
		    button.setEnabled(false);
		}
		buttons.add(button);

		// Changing orientation button
		button = new RotatedCustomToolbar.FakeButton(
			controller.getEditorPanel(),
			Application.getBufferedImageResource("20_orientation", "png"),
			Application.getBufferedImageResource("20_orientation_roll", "png"),
			Application.getBufferedImageResource("20_orientation_click", "png"),
			Resources.bundle.getString("ratioOrientation"), 8, 2);
		dim = button.getPreferredSize();
		dim.width = (int) (dim.width / controller.getScale());
		dim.height = (int) (dim.height / controller.getScale());
		button.setPreferredSize(dim);
		button.addActionListener(new ActionListener() {
		    @Override
		    public void actionPerformed(ActionEvent e) {
			// Passing the current width and height as the target ratio always matches, so
			// adjustPlaceHolderRatio takes its swap branch; 300 by 200 becomes 200 by 300.
			BoundingBox bb = placeHolder.getBoundingBox();
			adjustPlaceHolderRatio(bb.getWidth(), bb.getHeight(), true);
			if (controller != null)
			    controller.fireModelChangedEvent(true);
		    }
		});
		button.setEnabled(true);
		buttons.add(button);
	    }
	}
	// The two coordinate buttons below use fixed French tooltips rather than the resource bundle.
	if (Application.DESIGN_MODE) {
	    button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
		    Application.getBufferedImageResource("20_coor", "png"),
		    Application.getBufferedImageResource("20_coor_roll", "png"),
		    Application.getBufferedImageResource("20_coor_click", "png"),
		    "Entrer les coordonnées manuellement...", 8, 2);

	    dim = button.getPreferredSize();
	    dim.width = (int) (dim.width / controller.getScale());
	    dim.height = (int) (dim.height / controller.getScale());
	    button.setPreferredSize(dim);
	    button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    BoundingBox originalBoundingBox = getPlaceHolderBoundingBox();
		    ChangePlaceHolderCoordinates dialog = new ChangePlaceHolderCoordinates(
			    originalBoundingBox);
		    dialog.pack();
		    // Keeps the packed width but forces the dialog height to 130.
		    dialog.setSize(dialog.getWidth(), 130);
		    // center dialog over:
		    UI.centerComponent(dialog, controller.getEditorPanel());
		    dialog.setVisible(true);
		    // The result is read once setVisible returns; the place holder moves only when the
		    // dialog reports success.
		    if (dialog.isSuccess()) {
			movePlaceHolder(dialog.getNewX(), dialog.getNewY(),
				dialog.getNewWidth(), dialog.getNewHeight(),
				dialog.getNewAngle());
			if (controller != null)
			    controller.fireModelChangedEvent(true);
		    }
		}
	    });
	    button.setEnabled(true);
	    buttons.add(button);

	    button = new RotatedCustomToolbar.FakeButton(controller.getEditorPanel(),
		    Application.getBufferedImageResource("20_coor", "png"),
		    Application.getBufferedImageResource("20_coor_roll", "png"),
		    Application.getBufferedImageResource("20_coor_click", "png"),
		    "Créer des copies espacées également...", 8, 2);

	    dim = button.getPreferredSize();
	    dim.width = (int) (dim.width / controller.getScale());
	    dim.height = (int) (dim.height / controller.getScale());
	    button.setPreferredSize(dim);
	    button.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    BoundingBox originalBoundingBox = getPlaceHolderBoundingBox();
		    CopyPlaceHoldersDialog dialog = new CopyPlaceHoldersDialog(
			    originalBoundingBox);
		    dialog.pack();
		    // center dialog over:
		    UI.centerComponent(dialog, controller.getEditorPanel());

		    dialog.setVisible(true);
		    if (dialog.isSuccess()) {
			int nCopies = dialog.getNCopies();
			// Each copy keeps x, width, height and angle and is shifted down by yStep times its
			// position; with y = 50, yStep = 100 and two copies, the new boxes start at y = 150
			// and 250.
			int yStep = dialog.getYStep();
			for (int i = 0; i < nCopies; i++) {
			    BoundingBox bb = new BoundingBox(
				    originalBoundingBox.getX(),
				    originalBoundingBox.getY()
					    + yStep * (i + 1),
				    originalBoundingBox.getWidth(),
				    originalBoundingBox.getHeight(),
				    originalBoundingBox.getAngle());
			    // Only caption and photo holders are copied; for any other holder type the loop
			    // adds nothing but the model-changed event is still fired.
			    if (placeHolder instanceof CaptionHolder) {
				controller.addCaptionPlaceHolder(bb);
			    } else if (placeHolder instanceof PhotoHolder) {
				controller.addPhotoPlaceHolder(bb);
			    }
			}
			if (controller != null)
			    controller.fireModelChangedEvent(true);
		    }
		}
	    });
	    button.setEnabled(true);
	    buttons.add(button);

	}
    }

    /**
     * Resizes the box in place at the same origin and angle, so that its width-to-height ratio
     * becomes numerator:denominator. With allowFlipOrientation the ratio is applied in the box's
     * current orientation, and a box already at the ratio has its sides swapped.
     */
    private void adjustPlaceHolderRatio(double numerator, double denominator,
	    boolean allowFlipOrientation) {
	BoundingBox bb = getPlaceHolderBoundingBox();
	double width = bb.getWidth();
	double height = bb.getHeight();

	if (allowFlipOrientation) {
	    // if the original ratio is not equal to the target ratio (in any
	    // orientation) then the orientation must be taken into account,
	    // otherwise the orientation is flipped
	    if (!Geometry.equalsWithEpsilon(width, height * numerator
		    / denominator, RATIO_EPSILON)
		    && !Geometry.equalsWithEpsilon(width * numerator / denominator,
			    height, RATIO_EPSILON)) {
		// Landscape or square boxes keep their width and portrait boxes keep their height. For
		// 4:3, a 400 by 400 box becomes 400 by 300, and a 200 by 400 box becomes 300 by 400.
		if (width >= height)
		    height = width * denominator / numerator;
		else
		    width = height * denominator / numerator;
	    } else {
		// Reached when the box already has the ratio in either orientation, so a press toggles
		// between landscape and portrait.
		double temp = width;
		width = height;
		height = temp;
	    }
	} else if (width >= height)
	    height = width * denominator / numerator;
	else
	    width = height * numerator / denominator;
	movePlaceHolder(bb.getX(), bb.getY(), width, height, bb.getAngle());
    }

    /**
     * Adjust the size of current place such as the place holder has an
     * aggregate ratio with the aggregate ratio of the associated image
     */
    private void adjustPlaceHolderRatio() {
	// Only called from the fit button, which is enabled only when this dimension was non-null when
	// the toolbar was built.
	Dimension dimension = getAssociatedImageDimension();
	adjustPlaceHolderRatio(dimension.getWidth(), dimension.getHeight(),
		false);
    }

    /**
     * Returns null instead of a guide set because the toolbar is never dragged.
     */
    @Override
    public Set<Guide> moveTo(Point2D newMousePosition) {
	// toolbars cannot be moved
	return null;
    }

    @Override
    public void processMouseEvent(MouseEvent e, boolean isCurrentManipulator) {
	buttons.processMouseEvent(e, isCurrentManipulator);
    }

    @Override
    public boolean contains(Point2D globalPoint) {
	// Maps the global point into the bounding box's unrotated local frame, where the buttons are
	// laid out, before hit testing.
	Point2D rotatedPoint = boundingBox().inverseAffineTransform()
		.transform(globalPoint, null);
	return buttons.contains(rotatedPoint);
    }

    @Override
    public void draw(Graphics2D g2d, Guide.HighlightState highlightState) {
	BoundingBox bb = boundingBox();
	// The incoming transform is saved and restored after painting, so later drawing on the same
	// graphics is not left in the box's rotated frame.
	AffineTransform graphicsTransform = g2d.getTransform();
	g2d.setTransform(bb.affineTransform(graphicsTransform));
	buttons.paint(g2d);
	g2d.setTransform(graphicsTransform);
    }

    /**
     * The toolbar contributes no snapping guides.
     */
    @Override
    public void buildGuides(PlaceHolder placeHolder, Set<Guide> guides) {
    }

}
