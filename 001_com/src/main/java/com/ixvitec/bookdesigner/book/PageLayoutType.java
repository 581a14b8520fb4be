/*
 * Describes where a page layout may be used, as a set of categories plus a set of allowed
 * locations. The standard and "only" checks require every category to match, while the "friendly"
 * checks need just one, and an "only" category also counts as friendly. Jacket and custom-cover
 * parts are mapped onto Location values. Matching also accepts combined values, front/back and
 * flap, in either direction. categoryStr and locationStr render both sets as comma-joined
 * lowercase names.
 */
package com.ixvitec.bookdesigner.book;

import java.util.List;

public class PageLayoutType {

	public enum Category {
		STANDARD,
		JACKET_FRIENDLY,
		JACKET_ONLY,
		CUSTOM_COVER_FRIENDLY,
		CUSTOM_COVER_ONLY
	}

	public enum Location {
		BOOK,
		JACKET_FRONT,
		JACKET_BACK,
		JACKET_FRONT_BACK,
		JACKET_SPINE,
		JACKET_BACK_FLAP,
		JACKET_FRONT_FLAP,
		JACKET_FLAP,
		CUSTOM_COVER_FRONT_BACK,
		CUSTOM_COVER_FRONT,
		CUSTOM_COVER_SPINE,
		CUSTOM_COVER_BACK
	}

	/**
	 * Both arrays are stored by reference exactly as passed in.
	 */
	private final Category[] categories;
	private final Location[] locations;

	public static final PageLayoutType STANDARD = new PageLayoutType(new Category[] { Category.STANDARD }, new Location[] { Location.BOOK });

	public PageLayoutType(Category[] categories, Location[] locations) {
		this.categories = categories;
		this.locations = locations;
	}

	/**
	 * Every category must be STANDARD; an empty array gives true.
	 */
	public boolean isStandard() {
		boolean result = true;
		for (Category category : categories) {
			result &= category == Category.STANDARD;
		}

		return result;
	}

	/**
	 * Every category must be JACKET_ONLY; an empty array also gives true.
	 */
	public boolean isJacketOnly() {
		boolean result = true;
		for (Category category : categories) {
			result &= category == Category.JACKET_ONLY;
		}

		return result;
	}

	/**
	 * One JACKET_FRIENDLY or JACKET_ONLY category is enough.
	 */
	public boolean isJacketFriendly() {
		for (Category category : categories) {
			if (category == Category.JACKET_FRIENDLY || category == Category.JACKET_ONLY) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Every category must be CUSTOM_COVER_ONLY; an empty array gives true.
	 */
	public boolean isCustomCoverOnly() {
		boolean all = true;
		for (Category category : categories) {
			all &= category == Category.CUSTOM_COVER_ONLY;
		}
		return all;
	}

	/**
	 * One CUSTOM_COVER_FRIENDLY or CUSTOM_COVER_ONLY category is enough.
	 */
	public boolean isCustomCoverFriendly() {
		boolean result = false;
		for (Category category : categories) {
			if (category == Category.CUSTOM_COVER_FRIENDLY || category == Category.CUSTOM_COVER_ONLY) {
				return true;
			}
		}
		return result;
	}

	/**
	 * True only when every type allows nothing but BOOK; an empty list gives true.
	 */
	public static boolean isBookLocation(List<PageLayoutType> types) {
		boolean result = true;
		for (PageLayoutType type : types) {
			result &= type.isBookLocation();
		}

		return result;
	}

	public boolean isBookLocation() {
		boolean result = true;
		for (Location location : locations) {
			result &= location == Location.BOOK;
		}
		return result;
	}

	/**
	 * Any part not matched below, including null, falls back to BOOK. For example,
	 * Jacket.Part.front is checked as JACKET_FRONT.
	 */
	public boolean isCorrectForLocation(Jacket.Part part) {

		Location location = Location.BOOK;
		if (part == Jacket.Part.front) {
			location = Location.JACKET_FRONT;
		} else if (part == Jacket.Part.back) {
			location = Location.JACKET_BACK;
		} else if (part == Jacket.Part.front_flap) {
			location = Location.JACKET_FRONT_FLAP;
		} else if (part == Jacket.Part.back_flap) {
			location = Location.JACKET_BACK_FLAP;
		} else if (part == Jacket.Part.spine) {
			location = Location.JACKET_SPINE;
		}

		return isCorrectForLocation(location);
	}

	/**
	 * Unmatched parts fall back to BOOK, just as for jacket parts.
	 */
	public boolean isCorrectForLocation(CustomCover.Part part) {
		Location location = Location.BOOK;
		if (part == CustomCover.Part.front) {
			location = Location.CUSTOM_COVER_FRONT;
		} else if (part == CustomCover.Part.back) {
			location = Location.CUSTOM_COVER_BACK;
		} else if (part == CustomCover.Part.spine) {
			location = Location.CUSTOM_COVER_SPINE;
		}

		return isCorrectForLocation(location);
	}

	/**
	 * Exact matches pass, and combined values match their halves both ways. For example, locations
	 * {JACKET_FRONT_BACK} accept JACKET_FRONT, and a query for JACKET_FLAP accepts a stored
	 * JACKET_BACK_FLAP. Spine and BOOK match only themselves.
	 */
	public boolean isCorrectForLocation(Location location) {

		for (Location loc : locations) {

			if (loc == location) {
				return true;
			}

			if (loc == Location.JACKET_FRONT_BACK) {
				if (location == Location.JACKET_BACK || location == Location.JACKET_FRONT) {
					return true;
				}
			}

			if (location == Location.JACKET_FRONT_BACK) {
				if (loc == Location.JACKET_BACK || loc == Location.JACKET_FRONT) {
					return true;
				}
			}

			if (loc == Location.JACKET_FLAP) {
				if (location == Location.JACKET_BACK_FLAP || location == Location.JACKET_FRONT_FLAP) {
					return true;
				}
			}

			if (location == Location.JACKET_FLAP) {
				if (loc == Location.JACKET_BACK_FLAP || loc == Location.JACKET_FRONT_FLAP) {
					return true;
				}
			}

			if (loc == Location.CUSTOM_COVER_FRONT_BACK) {
				if (location == Location.CUSTOM_COVER_FRONT || location == Location.CUSTOM_COVER_BACK) {
					return true;
				}
			}

			if (location == Location.CUSTOM_COVER_FRONT_BACK) {
				if (loc == Location.CUSTOM_COVER_FRONT || loc == Location.CUSTOM_COVER_BACK) {
					return true;
				}
			}
		}

		return false;
	}


	/**
	 * STANDARD is written by the default branch. For example, {JACKET_FRIENDLY, STANDARD} gives
	 * "jacket_friendly,standard".
	 */
	public String categoryStr() {
		StringBuilder sb = new StringBuilder();
		for (Category category : categories) {
			if (sb.length() > 0) {
				sb.append(",");
			}

			switch (category) {
			case JACKET_FRIENDLY:
				sb.append("jacket_friendly");
				break;
			case JACKET_ONLY:
				sb.append("jacket_only");
				break;
			case CUSTOM_COVER_FRIENDLY:
				sb.append("custom_cover_friendly");
				break;
			case CUSTOM_COVER_ONLY:
				sb.append("custom_cover_only");
				break;
			default:
				sb.append("standard");
			}
		}

		return sb.toString();
	}

	/**
	 * BOOK is written by the default branch, so any location not listed also renders as "book".
	 */
	public String locationStr() {
		StringBuilder sb = new StringBuilder();
		for (Location location : locations) {
			if (sb.length() > 0) {
				sb.append(",");
			}

			switch (location) {
			case JACKET_FRONT:
				sb.append("jacket_front");
				break;
			case JACKET_BACK:
				sb.append("jacket_back");
				break;
			case JACKET_FRONT_BACK:
				sb.append("jacket_front_back");
				break;
			case JACKET_FLAP:
				sb.append("jacket_flap");
				break;
			case JACKET_BACK_FLAP:
				sb.append("jacket_back_flap");
				break;
			case JACKET_FRONT_FLAP:
				sb.append("jacket_front_flap");
				break;
			case JACKET_SPINE:
				sb.append("jacket_spine");
				break;
			case CUSTOM_COVER_FRONT_BACK:
				sb.append("custom_cover_front_back");
				break;
			case CUSTOM_COVER_FRONT:
				sb.append("custom_cover_front");
				break;
			case CUSTOM_COVER_SPINE:
				sb.append("custom_cover_spine");
				break;
			case CUSTOM_COVER_BACK:
				sb.append("custom_cover_back");
				break;
			default:
				sb.append("book");
			}
		}

		return sb.toString();
	}
}
