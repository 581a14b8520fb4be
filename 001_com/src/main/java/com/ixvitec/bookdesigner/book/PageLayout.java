/*
 * Models a page template: a fixed width and height, a side, a type, a pair layout id, a mirror
 * flag and an ordered list of place holders. It also keeps cached counts of portrait and landscape
 * photos and a text flag. countPhotos refreshes the counts after holders are added or removed
 * through this class, but edits made directly to the list from getPlaceHolders skip it. The
 * scaling constructor copies a layout and can flip its holders to drop the mirror flag. The static
 * sort and getBestFit rank layouts by the pairwise distances from PageLayoutUtil.
 */
package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.Application;
import com.ixvitec.bookdesigner.enums.EnumOrientation;
import com.ixvitec.bookdesigner.util.ComputedDistanceBetweenLayout;
import com.ixvitec.bookdesigner.util.PageLayoutUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class PageLayout {

	public static final String DEFAULT_LANDSCAPE_NAME = "default_landscape";
	public static final String DEFAULT_PORTRAIT_NAME = "default_portrait";

	/**
	 * Ids at or above this value count as user layouts in isUserLayout.
	 */
	public static final int USER_LAYOUTS_ID_OFFSET = 200000;

	/**
	 * This id is above USER_LAYOUTS_ID_OFFSET, so a layout carrying it also counts as a user
	 * layout.
	 */
	public static final int TEMPORARY_USER_LAYOUT_ID = Integer.MAX_VALUE - 1;

	public enum Side {
		LEFT,
		RIGHT,
		BOTH,
		NONE
	}

	protected Integer id;
	private String name;

	private Side side;
	private Integer pairLayoutId;
	private boolean mirror;
	private boolean haveText;
	private int numberOfPortraitPhotos;
	private int numberOfLandscapePhotos;

	private ArrayList<PlaceHolder> placeHolders;

	private final int width;
	private final int height;

	private final PageLayoutType type;

	private boolean hidden;

	public PageLayout(int id, int width, int height, Side side, PageLayoutType type, int pairLayoutId, boolean mirror, PlaceHolder[] place_holders, boolean hidden) {
		this(id, null, width, height, side, type, pairLayoutId, mirror, place_holders, hidden);
	}

	/**
	 * The holders are copied into a new list, but the list holds the same holder objects. haveText
	 * becomes true if any holder is a CaptionHolder, and the photo counts are computed last, once
	 * the list is filled.
	 */
	public PageLayout(int id, String name, int width, int height, Side side, PageLayoutType type, int pairLayoutId, boolean mirror, PlaceHolder[] place_holders, boolean hidden) {
		placeHolders = new ArrayList<PlaceHolder>(place_holders.length);

		this.id = id;
		this.name = name;
		this.side = side;
		this.type = type;
		this.pairLayoutId = pairLayoutId;
		this.mirror = mirror;
		this.width = width;
		this.height = height;
		this.hidden = hidden;

		for (PlaceHolder placeHolder : place_holders) {
			placeHolders.add(placeHolder);

			if (placeHolder instanceof CaptionHolder) {
				haveText = true;
			}
		}
		countPhotos();
	}

	/**
	 * Starts from a copy at scale 1.0, so sizes stay the same, then overrides the id and hidden
	 * state. The copy's name is always null.
	 */
	public static PageLayout createScaledCopyWithNewID(PageLayout srcPageLayout, int pageLayoutId, boolean switchMirrorAttribute, boolean forcedCopyHiddenState) {
		PageLayout newPageLayout = new PageLayout(srcPageLayout, 1.0, switchMirrorAttribute);
		newPageLayout.id = pageLayoutId;
		newPageLayout.hidden = forcedCopyHiddenState;
		return newPageLayout;
	}

	/**
	 * The photo counts and haveText are copied rather than recomputed. Width and height are
	 * truncated by the int cast; for example, 1000 at scale 0.333 gives 333.
	 */
	public PageLayout(PageLayout srcpage, double scale, boolean switchMirrorAttributes) {

		this.id = srcpage.id;
		this.numberOfPortraitPhotos = srcpage.numberOfPortraitPhotos;
		this.numberOfLandscapePhotos = srcpage.numberOfLandscapePhotos;
		this.haveText = srcpage.haveText;
		this.width = (int)(srcpage.width * scale);
		this.height = (int)(srcpage.height * scale);
		this.name = null;
		this.mirror = srcpage.mirror;
		this.side = srcpage.side;
		this.type = srcpage.type;
		this.pairLayoutId = srcpage.pairLayoutId;
		this.hidden = srcpage.isHidden();

		placeHolders = new ArrayList<PlaceHolder>(srcpage.placeHolders.size());

		for (PlaceHolder srcPlaceHolder : srcpage.placeHolders) {
			PlaceHolder newPlaceHolder = srcPlaceHolder.getScaledCopy(scale);

			// Flipping uses the copy's scaled width, so mirrored boxes stay inside the new page
			// bounds.
			if (this.mirror && switchMirrorAttributes) {
				newPlaceHolder.setBoundingBox(BoundingBox.flip(newPlaceHolder.getBoundingBox(), this.width));
			}

			placeHolders.add(newPlaceHolder);
		}

		// The flag is cleared only when the holders were actually flipped above, so the geometry
		// and the flag stay consistent.
		if (switchMirrorAttributes && this.mirror) {
			this.mirror = false;
		}
	}

	/**
	 * Non-photo holders and photo holders in clipart mode are skipped, so getNumberOfPhotos counts
	 * only real photo slots.
	 */
	public void countPhotos() {
		numberOfPortraitPhotos = 0;
		numberOfLandscapePhotos = 0;

		for (PlaceHolder placeHolder : placeHolders) {
			if (!(placeHolder instanceof PhotoHolder)) {
				continue;
			}

			PhotoHolder photoHolder = (PhotoHolder)placeHolder;
			if (photoHolder.isClipartMode()) {
				continue;
			}

			if (photoHolder.isPortrait()) {
				numberOfPortraitPhotos++;
			} else {
				numberOfLandscapePhotos++;
			}
		}
	}

	public Integer getId() {
		return id;
	}

	/**
	 * Returns the first holder whose element id equals the given id, or null if there is none.
	 * Null entries are skipped.
	 */
	public PlaceHolder getPlaceHolder(Integer id) {
		for (PlaceHolder placeHolder : placeHolders) {
			if (placeHolder == null) {
				continue;
			}

			if (placeHolder.getElementId().equals(id)) {
				return placeHolder;
			}
		}

		return null;
	}

	/**
	 * Returns the live list, not a copy. Callers that add or remove photo holders directly must
	 * call countPhotos afterwards.
	 */
	public List<PlaceHolder> getPlaceHolders() {
		return placeHolders;
	}

	/**
	 * Matches the exact runtime class, so subclasses of cls are excluded. The unchecked cast
	 * relies on the caller choosing a T that fits cls.
	 */
	public <T extends PlaceHolder> List<T> filteredPlaceHolderList(Class cls) {

		List<PlaceHolder> result = new ArrayList<PlaceHolder>();

		for (PlaceHolder placeHolder : placeHolders) {
			if (placeHolder.getClass().equals(cls)) {
				result.add(placeHolder);
			}
		}

		return (List<T>)result;
	}

	public int getPlaceHolderCount() {
		return placeHolders.size();
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Side getSide() {
		return side;
	}

	public PageLayoutType getType() {
		return type;
	}

	public boolean isJacketOnly() {
		return type.isJacketOnly();
	}

	public boolean isJacketFriendly() {
		return type.isJacketFriendly();
	}

	public boolean isCustomCoverOnly() {
		return type.isCustomCoverOnly();
	}

	public boolean isCustomCoverFriendly() {
		return type.isCustomCoverFriendly();
	}

	public boolean isCorrectForLocation(Jacket.Part part) {
		return type.isCorrectForLocation(part);
	}

	public boolean isCorrectForLocation(CustomCover.Part part) {
		return type.isCorrectForLocation(part);
	}

	public boolean isMirror() {
		return mirror;
	}

	public Integer getPairLayoutId() {
		return pairLayoutId;
	}

	public int getNumberOfPhotos() {
		return numberOfPortraitPhotos + numberOfLandscapePhotos;
	}

	public int getPortraitPhotoCount() {
		return numberOfPortraitPhotos;
	}

	public int getLandscapePhotoCount() {
		return numberOfLandscapePhotos;
	}

	public final boolean haveText() {
		return haveText;
	}

	public String getName() {
		return name;
	}

	public boolean isHidden() {
		return hidden;
	}

	/**
	 * Arrays of fewer than three layouts come back unchanged. Otherwise every pair gets a
	 * distance, n*(n-1)/2 entries in all, sorted ascending. A greedy walk then starts at
	 * pageLayouts[0] and repeatedly moves along the shortest remaining pair to an unplaced layout.
	 */
	public static PageLayout[] sort(PageLayout[] pageLayouts) {
		if (pageLayouts.length < 3) {
			return pageLayouts;
		}

		ArrayList<ComputedDistanceBetweenLayout> list = new ArrayList<ComputedDistanceBetweenLayout>(pageLayouts.length * pageLayouts.length);

		for (int i = 0; i < pageLayouts.length; i++) {
			PageLayout iLayout = pageLayouts[i];

			for (int k = i + 1; k < pageLayouts.length; k++) {
				list.add(PageLayoutUtil.computeDistanceBetweenLayout(iLayout, pageLayouts[k]));
			}
		}

		Collections.sort(list, new Comparator<ComputedDistanceBetweenLayout>() {

			@Override
			public int compare(ComputedDistanceBetweenLayout o1, ComputedDistanceBetweenLayout o2) {
				// Equal distances keep their prior order; Collections.sort is stable.
				return Double.compare(o1.distance, o2.distance);
			}
		});

		final int numberOfLayouts = pageLayouts.length;

		ArrayList<PageLayout> result = new ArrayList<PageLayout>(numberOfLayouts);

		PageLayout next = pageLayouts[0];

		// Example with A, B, C and distances AB=1, BC=2, AC=3: A moves to B, B moves to C, and C's
		// only pair leads back to the placed A. Because C is the last layout, it is appended,
		// giving A, B, C.
		while (result.size() < numberOfLayouts && !list.isEmpty()) {

			for (ComputedDistanceBetweenLayout distance : list) {
				if (!distance.contains(next)) {
					continue;
				}

				if (!result.contains(next)) {
					// A pair that leads back to a placed layout is skipped, unless next is the
					// only layout still unplaced, in which case it closes the walk.
					if (result.contains(distance.getOther(next))) {
						if (result.size() == numberOfLayouts - 1) {
							result.add(next);
							break;
						}
						continue;
					}
					result.add(next);
					// Removing the entry is safe inside the for-each loop only because the loop
					// breaks immediately afterwards.
					list.remove(distance);
					next = distance.getOther(next);
					break;
				}
			}
		}

		// After reversal the walk's start, pageLayouts[0], comes last; the example above ends as
		// C, B, A.
		Collections.reverse(result);
		return result.toArray(new PageLayout[numberOfLayouts]);
	}

	/**
	 * Builds a temporary 4x3 layout from the photos, measures its distance to each candidate, and
	 * returns the candidate from the smallest distance. It returns null when no entry contains the
	 * temporary layout, for example when pageLayouts is empty.
	 */
	public static PageLayout getBestFit(PhotoHolder[] photos, PageLayout[] pageLayouts) {
		PageLayout layout = new PageLayout(0, 4, 3, Side.BOTH, PageLayoutType.STANDARD, -1, false, photos, false);

		ArrayList<ComputedDistanceBetweenLayout> list = new ArrayList<ComputedDistanceBetweenLayout>(pageLayouts.length);

		for (PageLayout pageLayout : pageLayouts) {
			list.add(PageLayoutUtil.computeDistanceBetweenLayout(layout, pageLayout));
		}

		Collections.sort(list, new Comparator<ComputedDistanceBetweenLayout>() {

			@Override
			public int compare(ComputedDistanceBetweenLayout o1, ComputedDistanceBetweenLayout o2) {
				return Double.compare(o1.distance, o2.distance);
			}
		});

		for (ComputedDistanceBetweenLayout d : list) {
			if (d.contains(layout)) {
				return d.getOther(layout);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuffer buf = new StringBuffer(100);
		// For example, 2 landscape photos, 1 portrait photo and id 17 give "2H_1V  (17)".
		buf.append(numberOfLandscapePhotos).append("H_").append(numberOfPortraitPhotos).append("V");
		buf.append("  (").append(getId()).append(")");
		return buf.toString();
	}

	/**
	 * A square box counts as landscape because of the >= test. The new holder is inserted just
	 * before the first existing photo holder, or at the end if there is none, and the counts are
	 * refreshed.
	 */
	public PhotoHolder addPhotoPlaceHolder(BoundingBox bb) {

		EnumOrientation orientation;
		if (bb.getWidth() >= bb.getHeight()) {
			orientation = EnumOrientation.LANDSCAPE;
		} else {
			orientation = EnumOrientation.PORTRAIT;
		}

		PhotoHolder result = new PhotoHolder(getNextAvailableElementID(), bb, orientation, false, false, null, null);

		int index;
		for (index = 0; index < placeHolders.size(); index++) {
			PlaceHolder placeHolder = placeHolders.get(index);
			if (placeHolder instanceof PhotoHolder) {
				break;
			}
		}

		placeHolders.add(index, result);

		countPhotos();

		return result;
	}

	/**
	 * Captions go to the front of the list. The photo counts need no refresh because a caption is
	 * not a PhotoHolder.
	 */
	public CaptionHolder addCaptionPlaceHolder(BoundingBox bb) {
		CaptionHolder result = new CaptionHolder(getNextAvailableElementID(), bb, true, false, null);
		placeHolders.add(0, result);
		return result;
	}

	/**
	 * Returns the smallest positive id not in use. For example, ids {1,2,4} give 3, ids {1,2,3}
	 * give 4, and an empty list or only negative ids give 1.
	 */
	private int getNextAvailableElementID() {
		HashSet<Integer> set = new HashSet<Integer>(placeHolders.size());

		int maxId = -1;
		for (PlaceHolder placeHolder : placeHolders) {
			Integer elementId = placeHolder.getElementId();
			set.add(elementId);

			maxId = Math.max(maxId, elementId.intValue());
		}

		if (maxId < 0) {
			return 1;
		}

		for (int i = 1; i <= maxId; i++) {
			if (!set.contains(i)) {
				return i;
			}
		}

		return maxId + 1;
	}

	/**
	 * Removal goes through List.remove and therefore equals. The counts are refreshed only when
	 * something was actually removed.
	 */
	public boolean removePlaceHolder(PlaceHolder placeHolder) {
		boolean removed = placeHolders.remove(placeHolder);

		if (removed) {
			countPhotos();
		}

		return removed;
	}


	/**
	 * Moves the holder toward index 0 one swap at a time. It stops once it has passed a neighbour
	 * it overlaps, or when it reaches the front. In design mode it moves exactly one step.
	 */
	public void moveUp(PlaceHolder placeHolder) {

		boolean foundOverlap = false;

		while (!foundOverlap) {
			int index = placeHolders.indexOf(placeHolder);
			// An index of -1 means the holder is not in this layout; 0 means it is already first.
			if (index <= 0) {
				break;
			}

			PlaceHolder current = placeHolders.get(index);
			PlaceHolder neighbour = placeHolders.get(index - 1);

			if (Application.DESIGN_MODE) {
				// in design mode the holder moves by a single step only
				foundOverlap = true;
			} else {
				foundOverlap = current.overlaps(neighbour);
			}

			placeHolders.remove(index);
			placeHolders.add(index - 1, placeHolder);
		}
	}


	/**
	 * Mirrors moveUp but moves toward the end of the list. It stops after passing an overlapping
	 * neighbour, at the last index, or when the holder is absent.
	 */
	public void moveDown(PlaceHolder placeHolder) {

		boolean foundOverlap = false;

		while (!foundOverlap) {
			int index = placeHolders.indexOf(placeHolder);
			if (index < 0 || index >= placeHolders.size() - 1) {
				break;
			}

			PlaceHolder current = placeHolders.get(index);
			PlaceHolder neighbour = placeHolders.get(index + 1);

			if (Application.DESIGN_MODE) {
				// in design mode the holder moves by a single step only
				foundOverlap = true;
			} else {
				foundOverlap = current.overlaps(neighbour);
			}

			placeHolders.remove(index);
			placeHolders.add(index + 1, placeHolder);
		}
	}

	public void setMirrored(boolean mirror) {
		this.mirror = mirror;
	}

	/**
	 * Unboxes id, so the id must be set before this is called.
	 */
	public boolean isUserLayout() {
		return isUserLayout(this.id.intValue());
	}

	public static boolean isUserLayout(int id) {
		return id >= USER_LAYOUTS_ID_OFFSET;
	}
}
