package com.ixvitec.bookdesigner.book;

import com.ixvitec.bookdesigner.enums.EnumLayoutText;
import com.ixvitec.bookdesigner.enums.EnumPageShadow;
import com.ixvitec.bookdesigner.enums.EnumVertAlignment;
import com.ixvitec.bookdesigner.gui.texteditor.FontBook;
import com.ixvitec.bookdesigner.util.ComputedDistancePhoto;
import com.ixvitec.bookdesigner.util.PageLayoutUtil;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.eventbus.EventBusService;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Book, regroupe une liste de pages, selon le design special IxviTec
 *
 */
public class Book
{
    public static final int MAX_CUSTOMIZATION_NAME_LENGTH = 30;

    private Project project;
    private String customizationName;
    private String coverId;

    private ArrayList<Page> pages; // toutes les pages du livres, sauf les jacket
    private HashMap<Integer, Page> replacedPages;
    public static PageLayout defaultLandscape;
    public static PageLayout defaultPortrait;
    private boolean jacketStatus;       // true si book est une book jacket
    private boolean customCoverStatus;
    private JacketPage[] jacketPages;
    private CustomCoverPage[] customCoverPages;
    private TextHistoryManager textHistoryMgr;
    Pagination pagination = null;

    /**
     * On garde le layoutID lors du dernier changeLayout.
     */
    private Integer lastSelectedLayoutID = Integer.MIN_VALUE;    

    public class PhotoUsage
    {
        public File file;
        public int usage;
        public ArrayList<Integer> pageList;
        /**
         * For example, a photo covering 0.2 of one page and 0.8 of another keeps 0.8.
         */
        public double largestPageSurfaceCover; // largestPageSurfaceCover is just the % that is used by the picture in the single largest page
                                        // of the book, that is if the photo is used a lot on many small page, its surface cover is small
                                        // but if it is used on only one large page, its surface cover is very large
        public PhotoUsage(File file, int usage, ArrayList<Integer> pageList, double surface)
        {
            this.file = file;
            this.usage = usage;
            this.pageList = pageList;
            largestPageSurfaceCover = surface;
        }
        /**
         * A photo used twice on the same page adds that page number twice.
         */
        public void addOneUsage(int pageNumber, double surface)
        {
            usage++;
            if (pageList == null)
                pageList = new ArrayList<>();
            pageList.add(pageNumber);
            if (surface > largestPageSurfaceCover)
                largestPageSurfaceCover = surface;
        }
        public boolean isUsedOnPage(int pageno)
        {
            if (pageList != null)
            {
                for (int page:pageList)
                {
                    if (page == pageno)
                        return true;
                }
            }
            return false;
        }
    }


    private void assignPlaceHoldersToPageElements(Page[] pages)
    {
        for (Page page:pages)
        {
            if (page != null)
            {
                PageLayout pagelayout = project.getPageLayouts().get(page.getPageLayoutId());
                if (pagelayout != null)
                    page.assignPlaceHoldersToPageElements(pagelayout);
                else
                    Utilities.print("Unknown layout id="+page.getPageLayoutId());
            }
        }
    }
    
    private void addDropInElements(Page[] pages)
    {
        for (Page page:pages)
        {
            if (page != null)
            {
                PageLayout pagelayout = project.getPageLayouts().get(page.getPageLayoutId());
                if (pagelayout != null)
                    page.fillWithDropInPageElements(pagelayout);
                else
                    Utilities.print("Unknown layout id="+page.getPageLayoutId());
            }
        }
    }
      
    /********************************************************************************************************
     * Trouve id des layout par defaut
     * 
     */
    private void lookForDefaultLayouts()
    {
        for (Iterator<PageLayout> it=project.getPageLayouts().values().iterator(); it.hasNext(); )
        {
            PageLayout pageLayout = it.next();
            String name = pageLayout.getName();
            if (name != null)
            {
                if (name.equals("default_landscape"))
                    defaultLandscape = pageLayout;
                else
                    if (name.equals("default_portrait"))
                        defaultPortrait = pageLayout;
            }
        }
    }

    /*********************************************************************************************
     * Remplace une nouvelle page (no commence a 1), c'est moins complique que supprimer et ajouter
     * quand vient le temps de changer le layout
     *
     * @param page
     */
    private void replaceBookPage(Page page, int no)
    {
        page.setBook(this);
        if (no > 0 && no <= pages.size())
        {
            Page oldPage = pages.set(no-1, page);
            // Only the most recent replaced page is kept per zero-based index, so a second layout
            // change at the same position overwrites the first.
            replacedPages.put(no - 1, oldPage);
        }
        else
            Utilities.print("Error - replacePage() page no out of range: " + no);
    }
    
     /*********************************************************************************************
     * @see replaceBookPage()
     *
     * @param page  jacket
     */
    private void replaceJacketPage(JacketPage page, int no)
    {
        page.setBook(this);
        if (Page.isJacketPageNumber(no))
        {
            // Jacket page numbers start at -100, so adding 100 gives the array index. For example,
            // page -100 maps to 0 and page -98 maps to 2.
            int index = no - Page.JACKET_PAGE_OFFSET_NUMBER;
            jacketPages[index] = page;
        }
        else
            Utilities.print("Error - replaceJacketPage() not a valid jacket page no: " + no);
    }
    
    /*********************************************************************************************
     * Custom cover, voir replaceJacketPage
     *
     * @param page
     * @param no
     */
    private void replaceCustomCoverPage(CustomCoverPage page, int no)
    {
        page.setBook(this);
        if (Page.isCustomCoverPageNumber(no))
        {
            // Custom cover page numbers start at -200. For example, page -199 maps to index 1.
            int index = no - Page.CUSTOM_COVER_PAGE_OFFSET_NUMBER;
            customCoverPages[index] = page;
        }
        else
            Utilities.print("Error - replaceCustomCoverPage() not a valid custom cover page no: " + no);
    }

    /*********************************************************************************************
     * Supprimer une page, no numerote commencant a 1
     *
     * @param pageno
     */
    private void removePage(int pageno)
    {
        // Numbers outside 1 to the page count are ignored.
        if (pageno > 0 && pageno <= pages.size())
        {
            pages.remove(pageno-1);
            textHistoryMgr.removeTextHistoryPage(pageno);
        }
    }

    /*********************************************************************************************
     * Ajoute une page, no numerote commencant a 1
     *
     * @param beforePageNo, numero+1, si on veut mettre une page apres la page 1, c'est un no de 2
     * @param newpage
     */
    public void insertPage(int beforePageNo, Page newpage)
    {
        // Numbers 0 and below are ignored. A number past the page count appends to the end
        // and leaves the text history unchanged.
        if (beforePageNo > 0)
        {
            if (beforePageNo <= pages.size())
            {
                pages.add(beforePageNo-1, newpage);
                // History for pages from beforePageNo onward is shifted up first, so the new
                // page's entries do not mix with those of the page it pushes down.
                textHistoryMgr.shiftTextHistoryUp(beforePageNo);
                // The helper increments the number before recording, so passing beforePageNo-1
                // records the new page under beforePageNo. For example, inserting before page 3
                // puts the page at index 2 and records its texts as page 3.
                resetTextHistory(beforePageNo-1, newpage);
            }
            else
                pages.add(newpage);
        }
    }

    /*********************************************************************************************
     * Transfere les textes de l'ancienne page vers la nouvelle
     *
     * @param oldPage
     * @param newPage
     */
     private void layoutTextBest(Page oldPage, Page newPage, boolean useHistoryToAssignPlaceHoldersContent)
     {
         // In history mode, exact matches (same page, layout and element id) are placed first by
         // fillWithHistory. The remaining captions then take the remaining history entries in list
         // order, until either list runs out.
         if (useHistoryToAssignPlaceHoldersContent)
         {
            Integer pageNumber = oldPage.getPageNumber();
            Integer pageLayoutId = newPage.getPageLayoutId();
            ArrayList<TextHistory> historyList = textHistoryMgr.getTextHistory(pageNumber);
            ArrayList<BasicCaption> newCaptionList = PageLayoutUtil.getCaptionList(newPage, true);
            fillWithHistory(pageNumber, pageLayoutId, historyList, newCaptionList);

            //
            // assigne le texte aux PlaceHolders
            //
            for (BasicCaption caption:newCaptionList)
            {
                if (historyList.size() > 0)
                {
                    // Prendre le premier et l'enlever de la liste
                    TextHistory historyItem = historyList.remove(0);
                    caption.setText(historyItem.getText());
                    caption.setTextAttr(historyItem.getTextAttr());
                    // Each placement is recorded again under the new layout id and the caption's
                    // element id.
                    textHistoryMgr.addTextHistory(historyItem.getText(), historyItem.getTextAttr(), pageNumber, pageLayoutId, caption.getElementId());
                }
                else
                    break;
            }
         }
         else
         {
            // In the other mode, text moves only between captions with the same element id. Every
            // new caption with that id receives the text, and new captions with no matching id are
            // left as created.
            ArrayList<BasicCaption> oldCaptionList = PageLayoutUtil.getCaptionList(oldPage, true);
            ArrayList<BasicCaption> newCaptionList = PageLayoutUtil.getCaptionList(newPage, true);
            //
            // assigne le texte aux PlaceHolders
            //
            for (BasicCaption oldCaption:oldCaptionList)
            {
                // regle les captions si elements id le permet            
                int oldCaptionID = oldCaption.getElementId();
                for (BasicCaption newCaption:newCaptionList)
                {
                    if (newCaption.getElementId() == oldCaptionID)
                    {
                        newCaption.setText(oldCaption.getText(true));
                        newCaption.setDefaultText(oldCaption.getDefaultText(true));
                        newCaption.setTextAttr(new TextAttr(oldCaption));
                        newCaption.copyMetadata(oldCaption);
                    }
                }
            }
         }
     }

     /*********************************************************************************************
     * Un texte (in history) a la priorite sur le texte re-layout
     *
     * @param historyList
     * @param newCaptionList
     */
    private void fillWithHistory(int pageno, int layoutid, ArrayList<TextHistory> historyList, ArrayList<BasicCaption> newCaptionList)
    {
        // This runs backward so that removing index i or j does not skip entries still to be
        // visited. A history entry is used here only when it already holds layout info for this
        // page and layout. Both that entry and its caption are taken out of the lists, so the
        // caller's second pass sees only the leftovers.
        int i = historyList.size();
        while (--i >= 0)
        {
            TextHistory historyItem = historyList.get(i);
            // Est-ce que le contenu correspond au layout?
            TextHistory.LayoutInfo layoutInfo = historyItem.getLayoutInfo(pageno, layoutid);
            if (layoutInfo != null)
            {
                //
                // On va regarder si l'element id existe
                //
                for (int j=newCaptionList.size(); --j>=0; )
                {
                    BasicCaption newcaption = newCaptionList.get(j);
                    if (newcaption.getElementId() == layoutInfo.elementid)
                    {
                        newcaption.setText(historyItem.getText());
                        newcaption.setTextAttr(historyItem.getTextAttr());
                        historyList.remove(i);
                        newCaptionList.remove(j); // Y est pu utile ici
                        break;
                    }
                }
            }
        }
    }
     
/*********************************************************************************************
 * Micmac entre les anciennes photos et les nouvelles, on prend la position la plus pres
 * et le filename est aussi prend
 *
 * @param oldPage
 * @param newPage
 */
    private void layoutPhotos(Page oldPage, Page newPage, boolean useDistancesAndRotationToAssignPlaceHoldersContent)
    {
        // Any exception is caught and logged, so a layout change still returns the new page even
        // if some photos were not transferred.
        try {
            if (useDistancesAndRotationToAssignPlaceHoldersContent)
            {
               ComputedDistancePhoto[] distances = PageLayoutUtil.computeDistanceBetweenPhotos(oldPage, newPage);
               ArrayList<Photo> oldPhotoList = PageLayoutUtil.getPhotoList(oldPage, false);
               ArrayList<Photo> newPhotoList = PageLayoutUtil.getPhotoList(newPage, true);

               // Pairs are taken in the order of the distances array. Since both photos are
               // removed from their lists once matched, each old and each new photo is used at
               // most once, and the first acceptable pair wins. The loop stops as soon as either
               // list is empty.
               for (int i=0; i < distances.length && oldPhotoList.size() > 0 && newPhotoList.size() > 0; i++)
               {
                   if (oldPhotoList.contains(distances[i].photo) && newPhotoList.contains(distances[i].refPhoto))
                   {
                       // A photo is transferred only when both photos are in clipart mode or both
                       // are not.
                       if ((distances[i].refPhoto.isClipartMode() && distances[i].photo.isClipartMode()) ||
                           (!distances[i].refPhoto.isClipartMode() && !distances[i].photo.isClipartMode()))
                       {
                           distances[i].refPhoto.set(distances[i].photo);
                           distances[i].refPhoto.setFile(distances[i].photo.getFile());
                           oldPhotoList.remove(distances[i].photo);
                           newPhotoList.remove(distances[i].refPhoto);
                       }
                   }
               }
            }
            else
            {
               ArrayList<Photo> oldPhotoList = PageLayoutUtil.getPhotoList(oldPage, true);
               ArrayList<Photo> newPhotoList = PageLayoutUtil.getPhotoList(newPage, true);

               for (Photo oldPhoto : oldPhotoList)
               {
                   int oldPhotoID = oldPhoto.getElementId();

                   for (Photo newPhoto : newPhotoList)
                   {
                       // Photos are matched by element id. The first new photo with the same id
                       // and the same clipart mode gets the old photo's content and file.
                       if (newPhoto.getElementId() == oldPhotoID)
                       {
                           // les deux photos doivent etre dans le meme mode clipart
                           if ((newPhoto.isClipartMode() && oldPhoto.isClipartMode()) ||
                              (!newPhoto.isClipartMode() && !oldPhoto.isClipartMode()))
                           {
                              newPhoto.set(oldPhoto);
                              newPhoto.setFile(oldPhoto.getFile());
                              break;
                           }
                       }
                   }
               }
            }
        }
        catch (Exception e)
        {
            Utilities.printStack(e, "change layout (probably PageLayout null)");
        }
    }

    /******************************************************************************************************************************************
     * Si allowedLayouts == null on accepte tous les layouts
     *
     * @param id
     * @param allowedLayouts
     * @return
     */
    private boolean isAllowedLayout(int id, int[] allowedLayouts)
    {
        if (allowedLayouts == null)
            return true;

        int i = allowedLayouts.length;

        while (--i >= 0)
        {
            if (id == allowedLayouts[i])
                return true;
        }
        return false;
    }

    /******************************************************************************************************************************************
     * 
     * @return true si la cover a une fenetre
     *
     */
    public boolean isCoverWithWindow()
    {
        // Jacket and custom cover books never report a window.
        if (!isJacket() && !isCustomCover())
        {
            String coverid = getCover();
            // A missing or empty cover id counts as having a window. Otherwise, only an id
            // starting with '1' has no window.
            if (coverid == null || coverid.length() < 1)
                return true;
            return (coverid.charAt(0) != '1');
        }            
        return false;
    }
    
    /******************************************************************************************************************************************
     * 
     * @return true si la cover est en cuir
     *
     */
    public boolean isLeather()
    {
        // Only an id starting with '7' counts as leather. A missing or empty id does not.
        String coverid = getCover();
        if (coverid == null || coverid.length() < 1)
            return false;
        return (coverid.charAt(0) == '7');
    }

/******************************************************************************************************************************************
 * 
 *
 * @param hint BookChangedEvent.Hint
 */
    public void bookChanged(BookChangedEvent.Hint hint)
    {
        // Listeners run synchronously, before this method returns.
        EventBusService.instance().publishSynchronously(new BookChangedEvent(this, hint));
    }

    /*********************************************************************************************
     * Reconstruit l'historique des textes a partir des pages du book
     */
    protected void resetTextHistory()
    {
        // Nothing is rebuilt until init has created the manager.
        if (textHistoryMgr != null)
        {
            textHistoryMgr.clearAllEntries();
            //
            // Historique des textes, utile pour layoutBest
            //
            int pageno = 0;
            for (Page page : pages)
            {
                pageno = resetTextHistory(pageno, page);
            }
        }
    }
    
    private int resetTextHistory(int pageno, Page page)
    {
        PageElement[] elements = page.getPageElements();
        int layoutid = page.getPageLayoutId();
        // The number is incremented before recording, so page numbers start at 1.
        pageno++;
        for (int i=elements.length; --i>=0;)
        {
            if (elements[i] instanceof BasicCaption)
            {
                BasicCaption caption = (BasicCaption)elements[i];
                // Empty captions are not recorded.
                if (!caption.isEmpty())
                    textHistoryMgr.addTextHistory(caption.getText(), new TextAttr(caption), pageno, layoutid, caption.getElementId());
            }
        }
        return pageno;
    }
    
    
    /*********************************************************************************************
     * Une fois que tout est charge, on procede aux drops in
     *
     */
    private void init()
    {
        // A new TextHistoryManager is created here, so any history from before construction is
        // discarded.
        textHistoryMgr = new TextHistoryManager();
        
        // The default layouts are static and shared by all books. Each constructed book overwrites
        // them when its project has layouts with those names, and leaves the previous values when
        // it does not.
        lookForDefaultLayouts();
        //
        // drop in element
        //
        Page[] pagesArray = pages.toArray(new Page[pages.size()]);

        // Drop-in elements are added before placeholder ids are assigned, and the text history is
        // built after both steps, so drop-in captions are included. Jacket and custom cover pages
        // get the same first two steps but are not recorded in the history.
        addDropInElements(pagesArray);

        //
        // Assigne id des placeholders a leur page element
        //
        assignPlaceHoldersToPageElements(pagesArray);

        //
        // Fixe le textHistoryManager
        //
        resetTextHistory();

        //
        // jacket
        //
        if (jacketPages != null)
        {
            addDropInElements(jacketPages);
            assignPlaceHoldersToPageElements(jacketPages);
        }

        //
        // custom cover
        //
        if (customCoverPages != null)
        {
            addDropInElements(customCoverPages);
            assignPlaceHoldersToPageElements(customCoverPages);
        }
        
        // With no cover, the cover for the "custom" material is used when the cover list is
        // loaded. Otherwise "01" is assigned directly, so the remapping in setCover does not apply
        // to it.
        if (coverId == null || coverId.length() == 0)
        {
            // Prend la cover custom si la liste des covers existe, sinon une cover par defaut
            if (CoverInfo.COVER_LIST != null)
            {
                CoverInfo coverInfo = CoverInfo.getCoverForMaterial("custom");
                coverId = coverInfo.getId();
            }
            else
                coverId = "01";
        }
    }
    
    /*********************************************************************************************
     * les pages doivent commencer a 1
     *
     */
    public Book(Project project, Pagination pagination, Page[] pages, JacketPage[] jacketPages, CustomCoverPage[] customCoverPages, String coverId, boolean jacketStatus, boolean customCoverStatus)
    {
        // pages must not be null and must be in book order, since page 1 is index 0.
        this.project = project;
        this.pagination = pagination;
        //
        // la liste de pages
        //
        replacedPages = new HashMap<>(pages.length);
        // The extra capacity of 10 leaves room for inserted pages before the list has to grow.
        this.pages = new ArrayList<>(pages.length + 10); // 10 ajoute pour inserer des pages subseuquemment

        for (Page page : pages)
        {
            // Every page is attached to this book before init, because init reads layouts and
            // builds the text history from these pages.
            page.setBook(this);
            this.pages.add(page);
        }
        //
        // jacket
        //
        if (jacketPages != null)
        {
            this.jacketPages = jacketPages;
            for (Page page:this.jacketPages)
            {
                page.setBook(this);
            }
        }
        //
        // Custom Cover
        //            
        if (customCoverPages != null)
        {
            this.customCoverPages = customCoverPages;
            for (Page page:this.customCoverPages)
            {
                page.setBook(this);
            }
        }        
        // The cover goes through setCover, so listed ids are remapped and null becomes an empty
        // string.
        setCover(coverId);
        this.jacketStatus = jacketStatus;
        this.customCoverStatus = customCoverStatus;
        init();
    }

    
    /**
     * Copie du book a une autre taille, de meme ratio
     * 
     * @param newProject
     * @param srcbook
     * @param copyWidth
     * @param copyHeight
     */
    Book(Project newProject, Book srcbook, int copyWidth, int copyHeight)
    {
        this.project = newProject;
        // coverId is copied as it stands, without going through setCover.
        this.coverId = srcbook.coverId;
        this.jacketStatus = srcbook.jacketStatus;
        this.customCoverStatus = srcbook.customCoverStatus;
        this.pagination = srcbook.pagination;

        //
        // Verifie que le ratio est correct
        //
        Dimension srcBookDim = srcbook.getDimension();
        double srcRatio = (double)srcBookDim.getWidth()/srcBookDim.getHeight();
        // The copy must keep the source proportions within 0.005. For example, a 1000x800 source
        // gives 1.25, and 1500x1200 also gives 1.25, which is accepted.
        double copyRatio = (double)copyWidth/(double)copyHeight;
        if (Math.abs(srcRatio-copyRatio) > 0.005) 
            throw new IllegalArgumentException("Requested copy size don't have the same ration as the source srcbook"); // Pas exactement le memme ration
        
        //
        // Facteur de multiplication des coordonnees
        //
        double multFactor = (double)copyWidth/srcBookDim.getWidth();
        
        //
        // la liste de pages
        //
        replacedPages = new HashMap<>(srcbook.pages.size());
        this.pages = new ArrayList<>(srcbook.pages.size());

        for (Page srcPage : srcbook.pages)
        {
            // Coordinates are scaled by copyWidth divided by the source width. In the example
            // above, 1500/1000 gives 1.5.
            this.pages.add(new Page(this, srcPage, multFactor));
        }
        //
        // jacket
        //
        if (srcbook.jacketPages != null)
        {
            // The source jacket is read as exactly 5 pages and the custom cover as exactly 3.
            jacketPages = new JacketPage[5];
            for (int i=0; i< 5; i++)
            {
                jacketPages[i] = new JacketPage(this, srcbook.jacketPages[i], multFactor);
            }
        }
        //
        // Custom Cover
        //            
        if (srcbook.customCoverPages != null)
        {
            customCoverPages = new CustomCoverPage[3];
            for (int i=0; i< 3; i++)
            {
                customCoverPages[i] = new CustomCoverPage(this, srcbook.customCoverPages[i], multFactor);
            }
        }
        init();
    }

    public Project getProject()
    {
        return project;
    }

    public String getProjectName()
    {
        return project.getName();
    }

    public String getCustomizationName()
    {
        return customizationName;
    }

    public void setCustomizationName(String customizationName)
    {
        this.customizationName = customizationName;
    }

    public boolean isBaseBook()
    {
        return project.isBaseBook(this);
    }

    public boolean isProjectHasSomeCustomizations()
    {
        return project.hasSomeCustomizations();
    }

    public String getVersion()
    {
        return project.getVersion();
    }

    public void setCover(String id)
    {
        // The listed ids are replaced by their paired id. Any other id is kept as given.
        if (id != null)
        {
            if (id.equals("01")) 
                id = "02";
            else if (id.equals("11")) 
                id = "12";
            else if (id.equals("04")) 
                id = "02";
            else if (id.equals("14")) 
                id = "12";
            else if (id.equals("71")) 
                id = "70";
        }
        // null is stored as an empty string, so getCover never returns null after this setter.
        coverId = (id != null) ? id : "";
    }

    public String getCover()
    {
        return coverId;
    }

    public void setJacket(boolean bookJacketStatus)
    {
        this.jacketStatus = bookJacketStatus;
    }

    public boolean isJacket()
    {
        return jacketStatus;
    }
    
    /************************************************************
     * @param customCoverStatus
     */
    public void setCustomCover(boolean customCoverStatus)
    {
        this.customCoverStatus = customCoverStatus;
    }

    /**
     * 
     * @return true si le book contient une custom cover!
     */
    public boolean isCustomCover()
    {
        return customCoverStatus;
    }    

    /********************************************************************************************************
     * Je retourne la page reelle, si elle n'existe pas, je cree une jacket vide
     *
     * @param part
     * @return la page
     */
    public Page getJacketPage(Jacket.Part part)
    {
        // The jacket is created empty on first access, so this never returns from a missing array.
        if (jacketPages == null)
            jacketPages = Jacket.createEmptyJacket(this, project.getPageLayouts().values());
        return jacketPages[part.ordinal()];
    }

    public void setJacketPage(JacketPage page)
    {
        if (jacketPages == null)
            jacketPages = Jacket.createEmptyJacket(this, project.getPageLayouts().values());
        // The page is stored in the slot given by its part, replacing any page already there.
        jacketPages[page.getPart().ordinal()] = page;
    }
    
    /******************************************************************************************************************************************
     * Voir getJacketPage
     * 
     * @param part
     * @return la custom cover page
     */
    public Page getCustomCoverPage(CustomCover.Part part)
    {
        // The custom cover is created empty on first access, like the jacket.
        if (customCoverPages == null)
            customCoverPages = CustomCover.createEmptyCustomCover(this, project.getPageLayouts().values());
        return customCoverPages[part.ordinal()];
    }
    
    /******************************************************************************************************************************************
     * Voir setJacketPage
     * 
     * @param page
     */
    public void setCustomCoverPage(CustomCoverPage page)
    {
        if (customCoverPages == null)
            customCoverPages = CustomCover.createEmptyCustomCover(this, project.getPageLayouts().values());
        customCoverPages[page.getPart().ordinal()] = page;
    }

    /********************************************************************************************************
     * @return toutes les pages d'un book jacket
     */
    public Page[] getJacketPages()
    {
        return jacketPages;
    }

    public Collection<? extends Page> getJacketPagesCollection()
    {
        // The returned view is backed by the array, so later setJacketPage calls show through it.
        // When there is no jacket, the result is an empty list.
        if (jacketPages != null)
            return Collections.unmodifiableCollection(Arrays.asList(jacketPages));
        return new ArrayList<>();
    }

    /******************************************************************************************************************************************
     * @return toutes les pages de la custom cover 
     */
    public Page[] getCustomCoverPages()
    {
        return customCoverPages;
    }

    public Collection<? extends Page> getCustomCoverPagesCollection()
    {
        if (customCoverPages != null)
            return Collections.unmodifiableCollection(Arrays.asList(customCoverPages));
        return new ArrayList<>();
    }
    
    public boolean isJacketEmpty()
    {
        Page[] pages = getJacketPages();
        if (pages != null)
        {
            for (Page page:pages)
            {
                if (page != null && !page.isEmpty())
                    return false;
            }
        }
        return true;
    }

    public boolean isCustomCoverEmpty()
    {
        Page[] pages = getCustomCoverPages();
        if (pages != null)
        {
            for (Page page:pages)
            {
                if (page != null && !page.isEmpty())
                    return false;
            }
        }
        return true;
    }

    /******************************************************************************************************************************************
     * @return true si les pages, la jacket et la custom cover sont vides
     */
    public boolean isEmpty()
    {
        // null slots are skipped. The book is empty only if every book page, jacket page and
        // custom cover page is empty.
        Page[] pages = getPages();
        if (pages != null)
        {
            for (Page page:pages)
            {
                if (page != null && !page.isEmpty())
                    return false;
            }
        }
        return isJacketEmpty() && isCustomCoverEmpty();
    }    
    
    /*******************************************************************************************************
     * @return le photo tray du projet
     */
    public PhotoTray getPhotoTray()
    {
        return project.getPhotoTray();
    }

    /**
     * Une nouvelle page blanche
     *
     * @param insertAfterPageNo
     * @return
     */
    public Page insertBlankPage(Integer insertAfterPageNo)
    {
        // The page must exist, so the blank page can be inserted only after an existing book page.
        // Otherwise the result is null.
        Page page = getPage(insertAfterPageNo);
        if (page != null)
        {
            Page blankPage = new Page(this);
            insertPage(insertAfterPageNo + 1, blankPage);
            return blankPage;
        }
        return null;
    }

    /*****************************************************************************************************
     * Supprime une paire de pages adjacentes
     *
     * @param pageno1 premiere page d'une paire de pages adjacente
     * @param pageno2 deuxieme page d'une paire de pages adjacente
     */
    public void removePages(int pageno1, int pageno2)
    {
        Page page1 = getPage(pageno1);
        Page page2 = getPage(pageno2);
        if (page1 != null)
        {
            pages.remove(page1);
            textHistoryMgr.removeTextHistoryPage(pageno1);
        }
        if (page2 != null)
        {
            pages.remove(page2);
            // Once page1 is gone, the page that was pageno2 has moved down to pageno1, so its
            // history is removed under that number. For example, removing 5 and 6 clears history
            // for page 5 twice.
            textHistoryMgr.removeTextHistoryPage((page1 != null)? pageno1: pageno2);
        }
    }    

    /******************************************************************************************************************************************
     * Deplace count pages a partir de pagenoFrom vers pagenoTo
     *
     * @param pagenoFrom
     * @param pagenoTo
     * @param count
     */
    public void movePage(int pagenoFrom, int pagenoTo, int count)
    {
        // The move is done by inserting copies of the references first and removing the originals
        // afterwards. The target must not fall inside the moved block: a forward move needs
        // from+count <= to, and a backward move needs from-count >= to. For example, moving 2
        // pages from 5 to 4 is rejected because 5-2 < 4. A target one past the page count moves
        // the pages to the end.
        if (pagenoFrom != pagenoTo && pagenoTo <= getPageCount() + 1 && (pagenoFrom >= pagenoTo || pagenoFrom+count <= pagenoTo) && (pagenoFrom <= pagenoTo || pagenoFrom-count >= pagenoTo))
        {
            Page[] list = new Page[count];
            //
            // Memorise les pages
            //
            for (int i=0; i<count; i++)
            {
                list[i] = getPage(pagenoFrom+i);
                if (list[i] == null)
                {
                    Utilities.print("Can't complete the requested pages move: page "+pagenoFrom+" do not exist");
                    return;
                }
            }
            //
            // insere les pages a la nouvelle position, ce qui fait petit decalage
            //
            for (int i=0; i<count; i++)
            {
                insertPage(pagenoTo+i, list[i]);
            }
            //
            // supprime les pages a leur ancienne position
            //
            for (int i=0; i<count; i++)
            {
                //
                // decalage du a l'insertion des pages precedente
                //
                if (pagenoTo > pagenoFrom)
                    removePage(pagenoFrom);
                else
                    removePage(pagenoFrom+count);
            }
        }
        else
        {
            Utilities.print("Can't execute the requested pages move: from="+pagenoFrom+" to="+pagenoTo+" count="+count);
        }
    }
    

    /******************************************************************************************************************************************
     * Ne prend que les pages normales
     *
     * @return le nombre de photos sur les pages normales du book
     */
    public int getPhotoCountForProgressCounter()
    {
        int photoCount = 0;
        for (Page page : pages)
        {
            photoCount += page.getPhotoCount();
        }
        return photoCount;
    }

    public int getPhotoCountCustomCoverPagesForProgressCounter()
    {
        int photoCount = 0;
        for (Page page : getCustomCoverPages())
        {
            photoCount += page.getPhotoCount();
        }
        return photoCount;
    }

    public int getPhotoCountJacketPagesForProgressCounter()
    {
        int photoCount = 0;
        for (Page page : getJacketPages())
        {
            photoCount += page.getPhotoCount();
        }
        return photoCount;
    }

    /********************************************************************************************************
     * Ne prend que les pages normales
     * 
     * @return le nombre de pages
     */
    public int getPageCount()
    {
        return pages.size();
    }

    /********************************************************************************************************
     * @return Tout
     */
    public Page[] getPagesIncludingJacketAndCover()
    {
        // Order is book pages, then jacket, then custom cover.
        List<Page> allPages = new ArrayList<>();
        allPages.addAll(getPagesCollection());
        allPages.addAll(getJacketPagesCollection());
        allPages.addAll(getCustomCoverPagesCollection());
        
        return allPages.toArray(new Page[allPages.size()]);
    }
    
    public Page[] getPages()
    {
        // This returns a new array each time, so changing it does not change the book.
        return pages.toArray(new Page[pages.size()]);
    }

    public Collection<Page> getPagesCollection()
    {
        // This is a read-only view that reflects later inserts and removals.
        return Collections.<Page>unmodifiableCollection(pages);
    }
    

    /********************************************************************************************************
     * Page du book, de la jacket ou de la custom cover
     *
     * @param no, 1 till n pour les pages du book, sinon numero de page jacket ou custom cover
     * @return la page
     */
    public Page getPage(int no)
    {
        // Book pages (1 to n) are checked first, then jacket numbers, then custom cover numbers.
        // Any exception, such as a missing array or a bad index, is logged and gives null.
        try
        {
            if (no > 0 && no <= pages.size())
            {
                return pages.get(no - 1);
            }
            else
                if (Page.isJacketPageNumber(no))
                {
                    int index = no - Page.JACKET_PAGE_OFFSET_NUMBER;
                    return jacketPages[index];
                }
                else
                    if (Page.isCustomCoverPageNumber(no))
                    {
                        int index = no - Page.CUSTOM_COVER_PAGE_OFFSET_NUMBER;
                        return customCoverPages[index];
                    }
        }
        catch (Exception e)
        {
            Utilities.print(e.toString());
        }
        return null;
    }

    /*********************************************************************************************
     * Remet la page remplacee lors d'un changement de layout (no commence a 1)
     *
     * @param no
     */
    public void revertPage(int no)
    {
        if (no > 0 && no <= pages.size())
        {
            // This restores whatever replacedPages holds for the zero-based index of page no.
            pages.set(no - 1, replacedPages.get(no - 1));
        }
    }

    /***************************************************************************************************
     * @return numero de page (1 to n, ou numero jacket / custom cover), -1 sinon
     */
    public int getPageNumber(Page page)
    {
        // Book pages are looked up through the list's indexOf, but jacket and custom cover pages
        // are compared by identity. This is the inverse of getPage: jacket slot i gives -100+i,
        // and custom cover slot i gives -200+i.
        int index = pages.indexOf(page);
        if (index != -1)
        {
            return index + 1;
        }
        else
        {
            if (jacketPages != null && jacketPages.length > 0)
            {
                // The jacket array is expected to hold 5 slots and the custom cover array 3,
                // matching the sizes built by the copy constructor.
                for (int i = 0; i < 5; i++)
                {
                    Page jacketpage = jacketPages[i];
                    if (page == jacketpage)
                        return Page.JACKET_PAGE_OFFSET_NUMBER + i;
                }
            }
            if (customCoverPages != null && customCoverPages.length > 0)
            {
                for (int i = 0; i < 3; i++)
                {
                    Page jacketpage = customCoverPages[i];
                    if (page == jacketpage)
                        return Page.CUSTOM_COVER_PAGE_OFFSET_NUMBER + i;
                }
            }
        }
        return -1;
    }

    public PageLayout getPageLayout(Integer id)
    {
        return project.getPageLayouts().get(id);
    }

    public void addPageLayout(PageLayout newPageLayout)
    {
        project.getPageLayouts().put(newPageLayout.getId(), newPageLayout);
    }

    public void removePageLayout(Integer id)
    {
        project.getPageLayouts().remove(id);
    }

    /********************************************************************************************************
     * On cherche le id le plus grand, et on fixe le id le plus grand + 1 pour le nouveau layout
     *
     * @return id du prochain layout utilisateur
     */
    public int nextUserPageLayoutId()
    {
        // Starting at Integer.MIN_VALUE means an empty layout map yields 200000.
        int maxID = Integer.MIN_VALUE;
        for (Integer id : project.getPageLayouts().keySet())
        {
            // The id 2147483646 is never taken as the maximum.
            if (id > maxID && id != 2147483646)
                maxID = id;
        }
        // User layout ids start at 200000. For example, if the largest id is 150 the result is
        // 200000, and if it is 200005 the result is 200006.
        if (maxID < 200000)
            return 200000;
        return maxID + 1;
    }

    /*******************************************************************************************************
     *
     * @return all page layouts of the related project
     */
    public Collection<PageLayout> getPageLayouts()
    {
        // This is a live view of the project's layout map.
        return project.getPageLayouts().values();
    }


    public Collection<PageLayout> getUsedPageLayouts()
    {
        return project.getUsedPageLayouts();
    }

    public Dimension getDimension()
    {        
        return project.getDimension();
    }
    
    /*******************************************************************************************************
     * Swap zone de texte de page a page ou sur la meme page
     *
     * @param srcPageno
     * @param srcElementId
     * @param destPageno
     * @param destElementId
     * @return
     */
    public boolean swapCaption(int srcPageno, int srcElementId, int destPageno, int destElementId)
    {
        Page srcPage = getPage(srcPageno);
        Page destPage = getPage(destPageno);
        
        if (srcPage != null && destPage != null)
        {
            PageElement srcElement = srcPage.getPageElement(srcElementId);
            PageElement destElement = destPage.getPageElement(destElementId);
            
            if (srcElement != null && destElement != null && (srcElement instanceof BasicCaption) && (destElement instanceof BasicCaption))
            {
                // Copies are taken before replaceCaption changes either page, so the history
                // updates below use the pre-swap texts. The source page receives the destination
                // caption object itself, and the destination page receives a copy of the source
                // caption.
                BasicCaption srcCaptionCopy = new BasicCaption((BasicCaption)srcElement, 1.0);
                BasicCaption destCaptionCopy = new BasicCaption((BasicCaption)destElement, 1.0);
                
                // Swap 
                BasicCaption destCaption = (BasicCaption)destElement;
                srcPage.replaceCaption(destCaption, srcElementId);
                destPage.replaceCaption(srcCaptionCopy, destElementId);
                
                // On the same page, removal is narrowed by layout id. Across pages, it is narrowed
                // by page number only.
                if (srcPageno == destPageno)
                {
                    int layoutid = srcPage.getPageLayoutId();
                    textHistoryMgr.removeTextHistory(srcCaptionCopy.getText(), srcPageno, layoutid);
                    textHistoryMgr.removeTextHistory(destCaptionCopy.getText(), destPageno, layoutid);
                }
                else
                {
                    textHistoryMgr.removeTextHistory(srcCaptionCopy.getText(), srcPageno);
                    textHistoryMgr.removeTextHistory(destCaptionCopy.getText(), destPageno);
                }
                // Each text is recorded again at its new page, layout and element id.
                textHistoryMgr.addTextHistory(srcCaptionCopy.getText(), new TextAttr(srcCaptionCopy), destPageno, destPage.getPageLayoutId(), destElementId);
                textHistoryMgr.addTextHistory(destCaptionCopy.getText(), new TextAttr(destCaptionCopy), srcPageno, srcPage.getPageLayoutId(), srcElementId);
                bookChanged(new BookChangedEvent.Hint(new int[] {srcPage.getPageNumber(), destPage.getPageNumber()}, BookChangedEvent.Kind.CAPTION_CHANGED));
                
                return true;
            }
        }
        return false;
    }

  /********************************************************************************************************
   * Page pageno Changed
   *
   * @param pageno
   * @param newLayoutId
   */
    public Page changeLayout(Integer pageno, Integer newLayoutId, boolean useDistancesAndHistoryToAssignPlaceHoldersContent)
    {
        if (pageno > 0 && pageno <= pages.size())
        {
            // The page's current layout id is kept before the change, so getLastSelectedLayoutID
            // returns the layout the page had before its most recent change.
            lastSelectedLayoutID = getPage(pageno).getPageLayoutId();
            return changeLayoutBookPage(pageno, newLayoutId, useDistancesAndHistoryToAssignPlaceHoldersContent);
        }
        else
            if (Page.isJacketPageNumber(pageno))
            {
                lastSelectedLayoutID = getPage(pageno).getPageLayoutId();
                return changeLayoutJacketPage(pageno, newLayoutId, useDistancesAndHistoryToAssignPlaceHoldersContent);
            }
            else
                if (Page.isCustomCoverPageNumber(pageno))
                {
                    lastSelectedLayoutID = getPage(pageno).getPageLayoutId();
                    return changeLayoutCustomCoverPage(pageno, newLayoutId, useDistancesAndHistoryToAssignPlaceHoldersContent);
                }
        // Numbers outside all three ranges log an error and return null without changing anything.
        Utilities.print("Error - changeLayout() not a valid book page nor a valid jacket page: " + pageno);
        return null;
    }

    /********************************************************************************************************
     * Change layout d'une page du book  (no commence a 1)
     *
     * @param pageno
     * @param newLayoutId
     * @return la nouvelle page dans le book
     */
    public Page changeLayoutBookPage(Integer pageno, Integer newLayoutId, boolean useDistancesAndHistoryToAssignPlaceHoldersContent)
    {
        // This does not check pageno itself. changeLayout checks that it is between 1 and the page
        // count.
        Page oldPage = getPage(pageno);
        Page newPage = createPageWithNewLayout(getPageLayout(newLayoutId), oldPage, useDistancesAndHistoryToAssignPlaceHoldersContent);
        replaceBookPage(newPage, pageno);
        return newPage;
     }

    /********************************************************************************************************
     * Change layout d'une page du book jacket
     *
     * @param pageno  numero de page jacket
     * @param newLayoutId
     * @return la nouvelle page
     */
    public Page changeLayoutJacketPage(Integer pageno, Integer newLayoutId, boolean useDistancesAndHistoryToAssignPlaceHoldersContent)
    {
        // A failed cast or any other exception is logged and gives null, and the jacket is left
        // unchanged.
        try
        {
            JacketPage oldPage = (JacketPage) getPage(pageno);
            JacketPage newPage = (JacketPage) createPageWithNewLayout(getPageLayout(newLayoutId), oldPage, useDistancesAndHistoryToAssignPlaceHoldersContent);
            replaceJacketPage(newPage, pageno);
            return newPage;
        }
        catch (Exception e)
        {
            Utilities.print(e.toString());
        }
        return null;
     }
    
/********************************************************************************************************
 * Change layout d'une page du Custom cover, voir changeLayoutJacketPage, meme procedure
 * 
 * @param pageno
 * @param newLayoutId
 * @param useDistancesAndHistoryToAssignPlaceHoldersContent
 * @return 
 */
    public Page changeLayoutCustomCoverPage(Integer pageno, Integer newLayoutId, boolean useDistancesAndHistoryToAssignPlaceHoldersContent)
    {
        try
        {
            CustomCoverPage oldPage = (CustomCoverPage) getPage(pageno);
            CustomCoverPage newPage = (CustomCoverPage) createPageWithNewLayout(getPageLayout(newLayoutId), oldPage, useDistancesAndHistoryToAssignPlaceHoldersContent);
            replaceCustomCoverPage(newPage, pageno);
            return newPage;
        }
        catch (Exception e)
        {
            Utilities.print(e.toString());
        }
        return null;
    }

    /********************************************************************************************************
     * Cree une nouvelle page avec le layout donne, en transferant photos et textes de l'ancienne page
     *
     * @param pageLayout
     * @param oldPage
     * @param useDistancesAndHistoryToAssignPlaceHoldersContent
     * @return
     */
    public Page createPageWithNewLayout(PageLayout pageLayout, Page oldPage, boolean useDistancesAndHistoryToAssignPlaceHoldersContent)
    {
        // Only jacket and custom cover pages carry a part, and it is passed to the factory so the
        // new page keeps its slot.
        Jacket.Part jacketPart = null;
        CustomCover.Part customCoverPart = null;
        
        if (oldPage.isJacketPage())
            jacketPart = ((JacketPage)oldPage).getPart();
        if (oldPage.isCustomCoverPage())
            customCoverPart = ((CustomCoverPage)oldPage).getPart();

        // Everything except the layout comes from the old page, including the UUID and metadata,
        // so the new page keeps the old page's identity.
        Page newPage = BookFactory.createPage(pageLayout,
                                              oldPage.getWidth(),
                                              oldPage.getHeight(),
                                              oldPage.getUserSelectedColor(),
                                              oldPage.getAllowedLayouts(),
                                              oldPage.getBackground(),
                                              oldPage.getBackgroundType(),
                                              oldPage.getPhotosBorder(),
                                              oldPage.getPhotosDecorator(),
                                              oldPage.getShadow(),
                                              jacketPart,
                                              customCoverPart,
                                              oldPage.getUUID(),
                                              oldPage.getMetadata(),
                                              oldPage.isLayoutChangesAllowed(),
                                              oldPage.isBackgroundFlipped());
        //
        // Transfere les photos et les textes
        //
        layoutPhotos(oldPage, newPage, useDistancesAndHistoryToAssignPlaceHoldersContent);
        // Photos are transferred before texts. In both steps, the same flag chooses between
        // matching by distance or history and matching by element id.
        layoutTextBest(oldPage, newPage, useDistancesAndHistoryToAssignPlaceHoldersContent);
        
        return newPage;
    }
    
    public Integer getLastSelectedLayoutID()
    {
        return lastSelectedLayoutID;
    }   
    
    /*******************************************************************************************************
     * Creation de menue pour choisir un page layout
     *
     * @return la liste des layouts utilisables
     */
    public PageLayout[] createPageLayoutList(int photoPerPage, EnumLayoutText layoutsText, PageLayout.Side side, int[] allowedLayouts)
    {
        return createPageLayoutList(photoPerPage, layoutsText, side, -1, -1, allowedLayouts);
    }
    
    /*******************************************************************************************************
     * Creation de menue pour choisir un page layout
     *
     * @param photoPerPage
     * @param layoutsText  voir EnumLayoutText
     * @param landscapeCount
     * @param portraitCount
     * @param allowedLayouts si différent de null levez layoutText, landscapeCount et portraitCount
     * @return la liste des layouts utilisables
     */
    public PageLayout[] createPageLayoutList(int photoPerPage, EnumLayoutText layoutsText, PageLayout.Side side, int landscapeCount, int portraitCount, int[] allowedLayouts)
    {
        // A list of allowed ids overrides the text and photo-count filters.
        if (allowedLayouts != null)
        {
            layoutsText = EnumLayoutText.DONT_CARE;
            portraitCount = -1;
            landscapeCount = -1;
        }
        
        Collection<PageLayout> usedPageLayouts = project.getUsedPageLayouts();
        ArrayList<PageLayout> list = new ArrayList<>(usedPageLayouts.size());

        for (PageLayout layout : usedPageLayouts)
        {
            //
            // je n'integre pas ceux qui sont hidden ou ceux reserves a la jacket ou a la custom cover
            //
            if (!layout.isHidden() && !layout.isJacketOnly() && !layout.isCustomCoverOnly())
            {
                // An empty allowedLayouts array matches no layout, while null matches all layouts.
                if (layout.getNumberOfPhotos() == photoPerPage && isAllowedLayout(layout.getId(), allowedLayouts))
                {
                    boolean haveText = layout.haveText();
                    // DONT_CARE keeps every layout, WITH_TEXT keeps only layouts that have text,
                    // and WITHOUT_TEXT keeps only layouts without text. Any other value skips
                    // every layout.
                    if (layoutsText != EnumLayoutText.DONT_CARE && (layoutsText != EnumLayoutText.WITH_TEXT || !haveText) && (layoutsText != EnumLayoutText.WITHOUT_TEXT || haveText))
                        continue;
                    PageLayout.Side layoutSide = layout.getSide();
                    // BOTH on either side matches any side.
                    if (layoutSide != PageLayout.Side.BOTH && side != PageLayout.Side.BOTH && layoutSide != side)
                        continue;
                    // -1 in either count turns this filter off. A layout is dropped only when both
                    // counts differ and it is not a user layout. For example, asking for 2
                    // landscape and 1 portrait keeps a layout with 2 landscape and 0 portrait.
                    if (landscapeCount != -1 && portraitCount != -1 && (landscapeCount != layout.getLandscapePhotoCount() && portraitCount != layout.getPortraitPhotoCount() && !layout.isUserLayout()))
                        continue;
                    list.add(layout);
                }
            }
        }
        //
        // Order des valeurs not sorted
        //
        return list.toArray(new PageLayout[list.size()]);
    }

    /*******************************************************************************************************
     * Creation de menue pour choisir un page layout utilisateur
     *
     * @return la liste des layouts utilisables
     */
    public PageLayout[] createUserPageLayoutsList()
    {
        ArrayList<PageLayout> list = new ArrayList<>(project.getPageLayouts().size());

        // Only layouts in the project's used set are candidates. The capacity uses the size of the
        // full layout map.
        for (PageLayout layout : project.getUsedPageLayouts())
        {
            if (layout.isUserLayout())
            {
                list.add(layout);
            }
        }
        return list.toArray(new PageLayout[list.size()]);
    }
    
    /*********************************************************************************************************
     * @return toutes les urn de hue background utilise dans le book
     */
    public List<String> getHueBackgroundList()
    {
        ArrayList<String> list = new ArrayList<>();
        for (Page page : pages)
        {
            if (page.isHueBackground())
                list.add(page.getBackground());
        }

        if (this.jacketPages != null)
        {
            for (Page page : jacketPages)
            {
                if (page.isHueBackground())
                    list.add(page.getBackground());
            }
        }
        
        if (this.customCoverPages != null)
        {
            for (Page page : customCoverPages)
            {
                if (page.isHueBackground())
                    list.add(page.getBackground());
            }
        }
        return list;
    }    
    
   /*******************************************************************************************************
    * Menu photos usage
    *
    * @param computePhotoSurface: calcul la surface couverte par la photo (1.0 = 100%), on veut savoir si la photo est placee sur une petite ou grande page
    * @return les photos utilises dans le livre
    */
   public Collection<PhotoUsage> getPhotosUsage(boolean computePhotoSurface)
   {
      // Usage is grouped by File. Jacket and custom cover pages are counted under their negative
      // page numbers.
      HashMap<File, PhotoUsage> usageMap = new HashMap<>();
       
      for (Page page : pages)
      {
          addPhotosUsage(usageMap, page, computePhotoSurface);
      }

      if (jacketPages != null)
      {
          for (Page jacketpage : jacketPages)
          {
              addPhotosUsage(usageMap, jacketpage, computePhotoSurface);
          }
      }
      
      if (customCoverPages != null)
      {
          for (Page page : customCoverPages)
          {
              addPhotosUsage(usageMap, page, computePhotoSurface);
          }
      }        
      
      return usageMap.values();
   }
   
   private void addPhotosUsage(HashMap<File, PhotoUsage> usageMap, Page page, boolean computePhotoSurface)
   {
        int pageNumber = page.getPageNumber();
        PageElement[] elements = page.getPageElements();

        for (int i = elements.length; --i >= 0;)
        {
            if (elements[i] != null && elements[i] instanceof Photo)
            {
                File file = ((Photo)elements[i]).getFile();
                if (file != null)
                {
                    // When surfaces are not computed, -1 is recorded.
                    double surface = -1;
                    if (computePhotoSurface)
                        surface = project.computePhotoSurfaceOnPage(elements[i].getWidth(), elements[i].getHeight());
                    addFileUsageToMap(usageMap, file, pageNumber, surface);
                }
            }
        }
        
      // A user background image counts as one usage covering the whole page (1.0). A null
      // background file is ignored by addFileUsageToMap.
      if (page.getBackgroundType() == Page.ImageBackgroundType.USER_IMAGE)
      {
         File file = page.getBackgroundFile();
         addFileUsageToMap(usageMap, file, pageNumber, 1.0);
      }
   }

   /**
    * Usage is grouped by File, so a photo used on several pages gets one entry. A null file is
    * ignored.
    */
   private void addFileUsageToMap(HashMap<File, PhotoUsage> usageMap, File file, int pageNumber, double photoSurface)
   {
       if (file != null)
       {
           if (usageMap.containsKey(file))
           {
               PhotoUsage pusage = usageMap.get(file);
               pusage.addOneUsage(pageNumber, photoSurface);
           }
           else
           {
               ArrayList<Integer> pageList = new ArrayList<>();
               pageList.add(pageNumber);
               usageMap.put(file, new PhotoUsage(file, 1, pageList, photoSurface));
           }
       }
   }
   
    /********************************************************************************************************************************************
     * 
     *  @param oldText null new text item
     *  @param text
     *  @param textAttr
     *  @param pageNumber
     *  @param pageLayoutId
     *  @param elementId
     */
    public void updateTextHistory(String oldText, String text, TextAttr textAttr, int pageNumber, Integer pageLayoutId, int elementId)
    {
        // The existing entry is found by old text and page number. When oldText is null or has no
        // entry, a new entry is added instead.
        TextHistory item = textHistoryMgr.getTextHistory(oldText, pageNumber);
        if (item != null)
        {
            item.updateText(text, textAttr);
        }
        else textHistoryMgr.addTextHistory(text, textAttr, pageNumber, pageLayoutId, elementId);
    }

   
  /************************************************************************************
   * Ce layout est-il utilise dans le book
   *
   * @return si le layout est utilise dans un book
   */
   public boolean isPageLayoutUsed(int id)
   {
      // Only book pages are checked. Jacket and custom cover pages never make a layout count as
      // used here.
      for ( Page page : pages )
      {
         if ( page.getPageLayoutId() == id )
         {
            return true;
         }
      }
      return false;
   }

   
  /************************************************************************************
   * @return si le book contient page a l'ombre noir
   */
   public boolean containsOldShadowStyle()
   {
       // Only book pages are checked, and any exception is logged and treated as false.
       try
       {
           for (Page page : pages)
           {
               if (page.getShadow() == EnumPageShadow.BLACK_BOTTOM_RIGHT_BLUR)
                   return true;
           }
       }
       catch (Exception e)
       {
           Utilities.printStack(e);
       }
      return false;
   }
   
//
//------------------------------------------------------------------------------
//============================== P A G I N A T I O N ===========================
//------------------------------------------------------------------------------
// 
    
  /************************************************************************************
   * @return true si le livre est pagine
   */
   public boolean isPaginated()
   {
        // A book without a Pagination object is treated as unpaginated.
        return pagination != null;
   }

   public Pagination getPagination()
   {
        return pagination;
   }
   
   public void setBookPagination(Pagination pagination)
   {
        this.pagination = pagination;
   }
   
   /************************************************************************************
   * Contient la partie texte de la pagination
   */
   public static class Pagination
   {
        private boolean shownOnFirstPage = false;
        private int alignment = 0;
        private EnumVertAlignment verticalAlignment = EnumVertAlignment.BOTTOM;
        private EnumPageShadow shadowStyle = EnumPageShadow.NONE;
        private String fontName = FontBook.LIBERATION_SANS.getName();
        private int fontSize = 12;
        private Color color = Color.BLACK;

        /**
         * The only constructor sets every field, so the field initializers are always replaced.
         */
        public Pagination(boolean shownOnFirstPage, Color color, String fontName, int fontSize, EnumPageShadow shadowStyle, int alignment, EnumVertAlignment verticalAlignment)
        {
            this.shownOnFirstPage = shownOnFirstPage;
            this.color = color;
            this.fontName = fontName;
            this.fontSize = fontSize;
            this.shadowStyle = shadowStyle;
            this.alignment = alignment;
            this.verticalAlignment = verticalAlignment;
        }

        public int getAlignment()
        {
            return alignment;
        }
        
        public boolean isShownOnFirstPage()
        {
            return shownOnFirstPage;
        }

        public EnumVertAlignment getVerticalAlignment()
        {
            return verticalAlignment;
        }
        
        
        public EnumPageShadow getShadowStyle()
        {
            return shadowStyle;
        }

        public String getFontName()
        {
            return fontName;
        }

        public int getFontSize()
        {
            return fontSize;
        }

        public Color getColor()
        {
            return color;
        }        
    }
}
