package com.ixvitec.bookdesigner.book;

/**
 * event listener for changes on a Book
 */
public interface BookChangeListener
{
   /**
    * notify listeners that the book has been changed in some way
    * @param book the book that changed
    * @param hint an optional hint as to what sort of change was made
    */
   public void bookChanged(Book book, Hint hint);
   
   /**
    * Hint's constructor is private, so GENERAL and PHOTO_ADDED_REMOVED_REPLACED are the only
    * instances and listeners can compare hints with ==.
    */
   class Hint
   {
      public final static Hint GENERAL = new Hint("general change");
      public final static Hint PHOTO_ADDED_REMOVED_REPLACED = new Hint("photo added/removed/replaced");

      private Hint(String label){this.label=label;}
      public String toString() {return label;}
      private final String label;
   }
}
