/*
 * Scores how closely two page layouts, or the photos on two pages, resemble each other, where a
 * lower distance means a closer match. Layout distance adds up the pairwise photo-holder
 * distances, applies a huge offset when exactly one layout is a user layout, subtracts a bonus for
 * matching photo counts, and adds the difference in covered area. Photo distances are built for
 * every pair of photos across two pages and returned sorted in ascending order. Helpers extract a
 * page's photos or captions in element order.
 */
package com.ixvitec.bookdesigner.util;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.PageLayout;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.book.PhotoHolder;
import com.ixvitec.bookdesigner.book.PlaceHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;

public class PageLayoutUtil {

    public static ComputedDistanceBetweenLayout computeDistanceBetweenLayout(PageLayout layout1, PageLayout layout2) {
        double distance = 0;

        List<PhotoHolder> photos1 = layout1.filteredPlaceHolderList(PhotoHolder.class);
        List<PhotoHolder> photos2 = layout2.filteredPlaceHolderList(PhotoHolder.class);

        // Every holder of layout2 is compared with every holder of layout1, so a layout with 3
        // holders against one with 4 adds 12 terms.
        for (PhotoHolder photo2 : photos2) {
            for (PhotoHolder photo1 : photos1) {
                distance += ComputedDistanceBetweenLayout.computeDistance(photo1, photo2);
            }
        }

        // Strongly favour (or penalise) user layouts
        if (layout1.isUserLayout() && !layout2.isUserLayout()) {
            // The offset is so large that, once applied, adding 50000 or an area difference cannot
            // change the double, so user-layout status decides the order. No offset applies when
            // both or neither are user layouts.
            distance -= 8.988465674311579E307;
        } else if (!layout1.isUserLayout() && layout2.isUserLayout()) {
            distance += 8.988465674311579E307;
        }

        // The bonus requires equal totals and equal landscape and portrait counts. For example,
        // two layouts that each hold 3 photos, 2 landscape and 1 portrait, get 50000 subtracted.
        if (layout1.getNumberOfPhotos() == layout2.getNumberOfPhotos()) {
            if (layout1.getLandscapePhotoCount() == layout2.getLandscapePhotoCount()) {
                if (layout1.getPortraitPhotoCount() == layout2.getPortraitPhotoCount()) {
                    distance -= 50000;
                }
            }
        }

        // We count the surface, the smaller the distance better it is
        double coverage1 = 0;
        // Covered area is the sum of width times height for each holder; overlapping holders are
        // counted twice. For example, two holders of 0.5 by 0.5 give 0.5.
        for (PlaceHolder placeHolder : photos1) {
            BoundingBox photo1bb = placeHolder.getBoundingBox();
            coverage1 += photo1bb.getWidth() * photo1bb.getHeight();
        }
        double coverage2 = 0;
        for (PlaceHolder placeHolder : photos2) {
            BoundingBox photo2bb = placeHolder.getBoundingBox();
            coverage2 += photo2bb.getWidth() * photo2bb.getHeight();
        }

        distance += Math.abs(coverage1 - coverage2);
        return new ComputedDistanceBetweenLayout(layout1, layout2, distance);
    }

    /**
     * Page1 skips photos with no file, while page2 keeps them, so empty slots on page2 still get
     * pairs. The result has size times size entries and is empty if either list is empty. Each
     * ComputedDistancePhoto is built with page2's photo first.
     */
    public static ComputedDistancePhoto[] computeDistanceBetweenPhotos(Page page1, Page page2) {
        ArrayList<Photo> page1PhotoList = getPhotoList(page1, false);
        ArrayList<Photo> page2PhotoList = getPhotoList(page2, true);

        ArrayList<ComputedDistancePhoto> distances = new ArrayList<ComputedDistancePhoto>(page1PhotoList.size() * page2PhotoList.size());

        // Compute the distance matrix
        ListIterator<Photo> it2 = page2PhotoList.listIterator();
        while (it2.hasNext()) {
            Photo photo2 = it2.next();
            ListIterator<Photo> it1 = page1PhotoList.listIterator();
            while (it1.hasNext()) {
                Photo photo1 = it1.next();
                distances.add(new ComputedDistancePhoto(photo2, photo1));
            }
        }
        Collections.sort(distances, new Comparator<ComputedDistancePhoto>() {
            @Override
            public int compare(ComputedDistancePhoto o1, ComputedDistancePhoto o2) {
                // Pairs with equal distances keep their insertion order, since the sort is stable.
                return Double.compare(o1.distance, o2.distance);
            }

        });
        return distances.toArray(new ComputedDistancePhoto[distances.size()]);
    }

    /**
     * Photos keep page element order. With includeEmptyPhoto false, photos whose getFile() is null
     * are left out.
     */
    public static ArrayList<Photo> getPhotoList(Page oldPage, boolean includeEmptyPhoto) {
        PageElement elements[] = oldPage.getPageElements();
        ArrayList<Photo> photoList = new ArrayList<Photo>(elements.length);
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof Photo) {
                Photo photo = (Photo) elements[i];
                if (includeEmptyPhoto || photo.getFile() != null) photoList.add(photo);
            }
        }
        return photoList;
    }

    /**
     * Same scan as getPhotoList, but it keeps BasicCaption elements and filters them on isEmpty().
     */
    public static ArrayList<BasicCaption> getCaptionList(Page oldPage, boolean includeEmptyCaption) {
        PageElement elements[] = oldPage.getPageElements();
        ArrayList<BasicCaption> captionList = new ArrayList<BasicCaption>(elements.length);
        for (int i = 0; i < elements.length; i++) {
            if (elements[i] instanceof BasicCaption) {
                if (includeEmptyCaption || !((BasicCaption) elements[i]).isEmpty()) captionList.add((BasicCaption) elements[i]);
            }
        }
        return captionList;
    }
}
