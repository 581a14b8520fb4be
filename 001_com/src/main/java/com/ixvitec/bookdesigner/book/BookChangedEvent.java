package com.ixvitec.bookdesigner.book;

/**
 * Sent by the Book to inform any listener on modification (add photo, etc).
 */
public class BookChangedEvent {

    final public Book book;
    final public Hint hint;

    public BookChangedEvent(Book book, Hint hint) {
        this.book = book;
        this.hint = hint;
    }

    /**
     * Lets listeners limit what they refresh.
     */
    public enum Kind {
        // You do not know the kind of modification. Refresh everything.
        GENERAL,
        // Photo files have been set
        PHOTO_SET_FILE,
        // A photo has been added, removed or replaced
        PHOTO_ADDED_REMOVED_REPLACED,
        PHOTO_ADDED_TO_BACKGROUND,
        CAPTION_CHANGED
    }

    static public class Hint {

        /**
         * Null when the change is not tied to specific pages.
         */
        final public int[] pageNumbers;
        final public Kind kind;

        public Hint(int[] pageNumbers, Kind kind) {
            this.pageNumbers = pageNumbers;
            this.kind = kind;
        }

        /**
         * A single page is wrapped in a one-element array.
         */
        public Hint(int pageNumber, Kind kind) {
            pageNumbers = new int[1];
            pageNumbers[0] = pageNumber;
            this.kind = kind;
        }

        public Hint(Kind kind) {
            this.pageNumbers = null;
            this.kind = kind;
        }
    }
}
