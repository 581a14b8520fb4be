/*
 * Snaps points, angles and dimensions to nearby guides in the free-style editor. Each public call
 * wraps its input in a matching SnappingHint, and the shared snappingCandidates method filters the
 * guides with it, sorts the hits by absolute distance and, in red-guides design mode, keeps only
 * page design mode guides. The snap methods then take the nearest candidate, or for points a
 * nearby intersection of two line guides. The snappedGuides methods use a 0.001 tolerance to
 * report the guides a value already lies on. With a controller whose snapping is off, inputs come
 * back unchanged and candidate lists are empty.
 */
package com.ixvitec.bookdesigner.freestyleeditor.snapping;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleController;
import com.ixvitec.bookdesigner.freestyleeditor.guides.AngleGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.DimensionGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.Guide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.LineGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.PageDesignModeGuide;
import com.ixvitec.bookdesigner.freestyleeditor.guides.PagePseudoGuide;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SnappingStrategy {
	/**
	 * Used in the same units as point coordinates and dimensions, both as the point and dimension
	 * hint threshold and as the greatest accepted distance to a line intersection.
	 */
	public static final double DISTANCE_THRESHOLD = 5;

	/**
	 * Angle tolerance in radians for angle snapping.
	 */
	public static final double ANGLE_THRESHOLD = 0.05235987755982988;

	public static Point2D snap(FreeStyleController controller, Set<Guide> guides, Point2D point) {
		return snap(controller, guides, point, null);
	}

	/**
	 * When onlyParallelPseudoGuide is non-null, line guide candidates are limited to those
	 * parallel to it. A new point is returned unless snapping is disabled, in which case the
	 * caller's own instance comes back.
	 */
	public static Point2D snap(FreeStyleController controller, Set<Guide> guides, Point2D pointToSnap,
			LineGuide onlyParallelPseudoGuide) {
		assert pointToSnap != null;
		if (controller != null && !controller.isSnappingEnabled()) {
			return pointToSnap;
		}
		// Working on a copy leaves pointToSnap untouched, which matters because it is still needed
		// below for distances and for guide snapping.
		Point2D result = new Point2D.Double(pointToSnap.getX(), pointToSnap.getY());
		List<SnappingCandidate> snappingCandidates = snappingCandidates(controller, guides, pointToSnap,
				onlyParallelPseudoGuide);

		// Only neighbouring candidates in the sorted list are compared, and a pair where either
		// guide is not a LineGuide leaves the flag as it is. With zero or one candidate the flag
		// stays true.
		boolean allCollinearLineGuides = true;
		for (int i = 1; i < snappingCandidates.size() && allCollinearLineGuides; i++) {
			Guide g1 = snappingCandidates.get(i - 1).getGuide();
			Guide g2 = snappingCandidates.get(i).getGuide();
			if (g1 instanceof LineGuide && g2 instanceof LineGuide) {
				allCollinearLineGuides = ((LineGuide) g1).isCollinearWith((LineGuide) g2);
			}
		}

		// If there's just one snapping candidate or if there are at least
		// two snapping candidates that are collinear use nearest guide
		if (snappingCandidates.size() == 1
				|| (snappingCandidates.size() > 1 && allCollinearLineGuides == true)) {
			// Candidates are sorted, so index 0 is the nearest guide; if that guide is not a line
			// guide, the point stays where it was.
			Guide guide = snappingCandidates.get(0).getGuide();
			if (guide instanceof LineGuide) {
				result.setLocation(((LineGuide) guide).snap(pointToSnap));
			}
		} else if (snappingCandidates.size() > 1) {
			// At least two snapping candidates found - look for a point of intersection.
			List<Point2D> intersections = new ArrayList<Point2D>();
			// Every unordered pair is tried once, so n candidates give n(n-1)/2 tests (3 guides
			// give 3), and pairs for which intersection returns null are skipped.
			for (int i = 0; i < snappingCandidates.size() - 1; i++) {
				for (int j = i + 1; j < snappingCandidates.size(); j++) {
					SnappingCandidate c1 = snappingCandidates.get(i);
					SnappingCandidate c2 = snappingCandidates.get(j);
					Guide g1 = c1.getGuide();
					Guide g2 = c2.getGuide();
					if (g1 instanceof LineGuide && g2 instanceof LineGuide) {
						LineGuide l1 = (LineGuide) g1;
						LineGuide l2 = (LineGuide) g2;
						Point2D intersection = l1.intersection(l2);
						if (intersection != null) {
							intersections.add(intersection);
						}
					}
				}
			}
			boolean foundIntersectionWithinThreshold = false;
			double distance = Double.MAX_VALUE;
			for (Point2D intersection : intersections) {
				double d = pointToSnap.distance(intersection);
				// Keeps the closest intersection within DISTANCE_THRESHOLD: with intersections 4
				// and 2 units away, 2 wins, and one 6 units away is ignored.
				if (d <= DISTANCE_THRESHOLD && d < distance) {
					foundIntersectionWithinThreshold = true;
					distance = d;
					result.setLocation(intersection);
				}
			}
			// No intersection is near enough, so fall back to projecting onto the nearest guide,
			// as in the single-candidate case.
			if (!foundIntersectionWithinThreshold) {
				Guide guide = snappingCandidates.get(0).getGuide();
				if (guide instanceof LineGuide) {
					result.setLocation(((LineGuide) guide).snap(pointToSnap));
				}
			}
		}
		// Runs after every branch, including when there were no candidates; its return value is
		// not used.
		if (controller != null) {
			controller.constrainToBleedingZone(result);
		}
		return result;
	}

	/**
	 * Returns the angle snapped to the nearest angle guide within ANGLE_THRESHOLD, or the angle
	 * unchanged.
	 */
	public static double snap(FreeStyleController controller, Set<Guide> guides, double angle) {
		if (controller != null && !controller.isSnappingEnabled()) {
			return angle;
		}
		List<SnappingCandidate> snappingCandidates = snappingCandidates(controller, guides, angle);
		if (snappingCandidates.size() > 0) {
			SnappingCandidate snappingCandidate = snappingCandidates.get(0);
			if (snappingCandidate.getGuide() instanceof AngleGuide) {
				// The hint's distance is angle minus the guide angle, so subtracting it lands on
				// the guide: 0.5 against guide 0.48 gives distance 0.02 and result 0.48. Java's
				// remainder keeps the sign of its left operand, so the result lies strictly
				// between -2π and 2π.
				return (angle - snappingCandidate.getDistance()) % (2 * Math.PI);
			}
		}
		return angle;
	}

	private static List<SnappingCandidate> snappingCandidates(FreeStyleController controller,
			Set<Guide> guides, double angle) {
		return snappingCandidates(controller, guides, new AngleSnappingHint(angle, ANGLE_THRESHOLD));
	}

	/**
	 * Only the nearest dimension guide is used, so at most one of width and height changes, and a
	 * new Dimensions object is returned only in that case.
	 */
	public static DimensionGuide.Dimensions snap(FreeStyleController controller, Set<Guide> guides,
			DimensionGuide.Dimensions dimensions) {
		if (controller != null && !controller.isSnappingEnabled()) {
			return dimensions;
		}
		List<SnappingCandidate> snappingCandidates = snappingCandidates(controller, guides, dimensions);
		if (snappingCandidates.size() > 0) {
			SnappingCandidate snappingCandidate = snappingCandidates.get(0);
			if (snappingCandidate.getGuide() instanceof DimensionGuide) {
				// A horizontal guide replaces the width and a vertical one the height, matching
				// how DimensionSnappingHint measures them.
				switch (((DimensionGuide) snappingCandidate.getGuide()).getOrientation()) {
				case horizontal:
					return new DimensionGuide.Dimensions(((DimensionGuide) snappingCandidate.getGuide()).getDimension(),
							dimensions.height);
				case vertical:
					return new DimensionGuide.Dimensions(dimensions.width, ((DimensionGuide) snappingCandidate.getGuide())
							.getDimension());
				}
			}
		}
		return dimensions;
	}

	private static List<SnappingCandidate> snappingCandidates(FreeStyleController controller,
			Set<Guide> guides, DimensionGuide.Dimensions dimensions) {
		return snappingCandidates(controller, guides, new DimensionSnappingHint(dimensions,
				DISTANCE_THRESHOLD));
	}

	/**
	 * The tolerance is 0.001 rather than ANGLE_THRESHOLD, so only angle guides the angle
	 * practically matches are reported.
	 */
	public static Set<Guide> snappedGuides(FreeStyleController controller, Set<Guide> guides, double angle) {
		Set<Guide> result = new HashSet<Guide>();
		if (controller != null && !controller.isSnappingEnabled()) {
			return result;
		}
		List<SnappingCandidate> snappingCandidates = snappingCandidates(controller, guides,
				new AngleSnappingHint(angle, 0.001));
		for (SnappingCandidate snappingCandidate : snappingCandidates) {
			result.add(snappingCandidate.getGuide());
		}
		return result;
	}

	public static List<SnappingCandidate> snappingCandidates(FreeStyleController controller,
			Set<Guide> guides, Point2D point) {
		return snappingCandidates(controller, guides, point, null);
	}

	public static List<SnappingCandidate> snappingCandidates(FreeStyleController controller,
			Set<Guide> guides, Point2D point, LineGuide onlyParallelPseudoGuide) {
		return snappingCandidates(controller, guides, new PointSnappingHint(point, DISTANCE_THRESHOLD),
				onlyParallelPseudoGuide);
	}

	public static Set<Guide> snappedGuides(FreeStyleController controller, Set<Guide> guides,
			Point2D point) {
		return snappedGuides(controller, guides, point, null);
	}

	/**
	 * The 0.001 tolerance returns only guides the point practically lies on. The page check below
	 * still runs when snapping is disabled, since that state only empties the candidate list.
	 */
	public static Set<Guide> snappedGuides(FreeStyleController controller, Set<Guide> guides,
			Point2D point, LineGuide onlyParallelPseudoGuide) {

		List<SnappingCandidate> snappingCandidates = snappingCandidates(controller, guides,
				new PointSnappingHint(point, 0.001), onlyParallelPseudoGuide);
		Set<Guide> result = new HashSet<Guide>();
		for (SnappingCandidate snappingCandidate : snappingCandidates) {
			result.add(snappingCandidate.getGuide());
		}
		// A point in the bleeding zone also counts as touching the page edge, reported as a
		// PagePseudoGuide naming each side the point is beyond.
		if (controller != null && controller.isInsideBleedingZone(point)) {
			double x = point.getX();
			double y = point.getY();
			// Sides are chosen independently, so a point at (-2, -3) gets left and top; if the
			// point lies within the page bounds, the set stays empty.
			EnumSet<PagePseudoGuide.Side> sides = EnumSet.noneOf(PagePseudoGuide.Side.class);
			if (x < 0) {
				sides.add(PagePseudoGuide.Side.left);
			}
			if (y < 0) {
				sides.add(PagePseudoGuide.Side.top);
			}
			if (x > controller.getPage().getWidth()) {
				sides.add(PagePseudoGuide.Side.right);
			}
			if (y > controller.getPage().getHeight()) {
				sides.add(PagePseudoGuide.Side.bottom);
			}
			result.add(new PagePseudoGuide(controller.getPage(), sides));
		}
		return result;
	}

	public static List<SnappingCandidate> snappingCandidates(FreeStyleController controller,
			Set<Guide> guides, SnappingHint snappingHint) {
		return snappingCandidates(controller, guides, snappingHint, null);
	}

	/**
	 * Central filter for every snapping query; a null guide set yields an empty list.
	 */
	public static List<SnappingCandidate> snappingCandidates(FreeStyleController controller,
			Set<Guide> guides, SnappingHint snappingHint, LineGuide onlyParallelPseudoGuide) {
		List<SnappingCandidate> result = new ArrayList<SnappingCandidate>();
		if (controller != null && !controller.isSnappingEnabled()) {
			return result;
		}
		if (guides != null) {
			for (Guide guide : guides) {
				if (snappingHint.wouldSnap(guide)) {
					// The parallel filter applies only to line guides, so angle, dimension and
					// other guides pass through whenever the hint accepts them.
					if (onlyParallelPseudoGuide != null && guide instanceof LineGuide) {
						if (onlyParallelPseudoGuide.isParallelTo((LineGuide) guide)) {
							result.add(new SnappingCandidate(guide, snappingHint.distance(guide)));
						}
					} else {
						result.add(new SnappingCandidate(guide, snappingHint.distance(guide)));
					}
				}
			}
		}
		// Sorting by absolute value is needed because angle and dimension distances are signed.
		// The sort is stable, so equal distances keep the set's iteration order.
		Collections.sort(result, new Comparator<SnappingCandidate>() {
			public int compare(SnappingCandidate o1, SnappingCandidate o2) {
				return Double.compare(Math.abs(o1.getDistance()), Math.abs(o2.getDistance()));
			}
		});
		// Filtering after sorting keeps the nearest-first order; in this mode every other guide is
		// dropped, which can leave the list empty.
		if (Application.isDesignModeShowOnlyRedGuides()) {
			List<SnappingCandidate> pageDesignModeGuides = new ArrayList<SnappingCandidate>();
			for (SnappingCandidate snappingCandidate : result) {
				Guide guide = snappingCandidate.getGuide();
				if (guide instanceof PageDesignModeGuide) {
					pageDesignModeGuides.add(snappingCandidate);
				}
			}
			result = pageDesignModeGuides;
		}
		return result;
	}
}
