/*
 * Supplies French text for the fr_CA locale to java.util.ResourceBundle lookups, keyed by
 * constant-style identifiers. The table in contents is handed to the ListResourceBundle superclass
 * through getContents, which builds its key-to-value map from it the first time a key is asked
 * for. Every value here is a String, so getString can be used for every key. Some values keep
 * literal tokens such as __PROJECTNAME__ or __PAGES__, and others carry String.format specifiers
 * such as %s and %d. The bundle returns both unchanged, so the code that shows the text has to
 * fill them in.
 */
package com.ixvitec.bookdesigner.resources;

import java.util.ListResourceBundle;

/**
 * Languages: French (canadian)
 * Country: Canada
 */
public class Resource_fr_CA extends ListResourceBundle
{
    private static final Object[][] contents =
    {
        { "NOT_ENOUGH_MEM_TO_START_APP", "SVP red\u00E9marrez votre ordinateur pour lib\u00E9rer la m\u00E9moire et essayez de nouveau.\n\nIl n'y a pr\u00E9sentement pas suffisamment de m\u00E9moire libre pour faire fonctionner BookDesigner" },
        
        { "ABOUT_RECOVERY_TOOL_OPTION"                      , "Outil de r\u00E9cup\u00E9ration..." },
        { "ABOUT_SUPPORT_UPLOAD_OPTION"                     , "Diagnostic..." },
        { "NO_WRITE_PERMISSION_PROJECT_DIR"                 , "Acc\u00E8s en \u00E9criture refus\u00E9, contactez votre administrateur de syst\u00E8me:" },
        { "INSTALLATION_PROBLEM"                            , "Le logiciel n'a pas \u00E9t\u00E9 install\u00E9 correctement." },
        
        { "BOOK_VERSION_TOO_RECENT"                         , "Ce projet a \u00E9t\u00E9 cr\u00E9\u00E9 avec une version plus r\u00E9cente de BookDesigner.\nSVP t\u00E9l\u00E9chargez la nouvelle version de BookDesigner pour ouvrir ce projet." },
        { "FONT_INSTALLED_RESTART"                          , "De nouvelles polices de caract\u00E8res ont \u00E9t\u00E9 install\u00E9es,\nSVP cliquez sur OK et red\u00E9marrez BookDesigner." },
        { "PROBLEM_DELETING_FILES"                          , "Impossible d'effacer le fichier suivant: " },
        { "INVALID_IMPORT_FILE"                             , "Le fichier import\u00E9 n'est pas un projet IxviTec BookDesigner valide." },
        { "EXPORT_SUCCESS_MSG"                              , "Exportation r\u00E9ussie!\n\nLe fichier a \u00E9t\u00E9 enregistr\u00E9 sur votre disque \u00E0 l'emplacement suivant:\n__PATH__" },
        { "EXPORT_ERROR_MSG"                                , "Erreur pendant l'exportation du projet. Op\u00E9ration annul\u00E9e.\n" },
        { "IMPORT_OVERWRITE_MSG"                            , "Il existe pr\u00E9sentement un projet du m\u00EAme nom.\nImporter ce fichier \u00E9crasera le projet existant.\nVoulez-vous continuer?\n\n(Notez qu'il est possible de faire une copie du projet avant d'importer\nce fichier en utilisant la fonction copier un projet du menu fichier)" },
        { "IMPORT_OVERWRITE_TITLE"                          , "Importer sur un projet existant" },
        { "IMPORT_DONE_EXIT_MSG"                            , "Importation r\u00E9ussie!\n\nVous devez red\u00E9marrer BookDesigner.\nCliquez sur OK pour quitter BookDesigner." },
        
        { "NOT_JPEG_FILE"                                   , "Cette image n'est pas une image jpeg. Le logiciel ne supporte que les images jpeg." },
        { "UNSUPPORTED_IMAGE_TYPE"                          , "Ce type de jpeg est non support\u00E9. SVP convertir cette image en jpeg sRGB (CMYK non support\u00E9)." },
        { "UNSUPPORTED_CHARACTER_SET"                       , "Certains des caract\u00E8res entr\u00E9s ne sont pas support\u00E9s par notre syst\u00E8me d'impression.\n\nVoici la liste des langages pris en charge:\nAfricains, Basque, Catalan, Danois, Dutch, Anglais, Finlandais, Fran\u00E7ais\nGa\u00E9lique, Allemand, Icelandais, Indon\u00E9sien, Italien, Malai, Norv\u00E9gien\nPortuguais, Espagnol, Su\u00E8dois." },
        { "NOT_ENOUGH_RESOLUTION"                           , "La r\u00E9solution de cette image est trop faible pour l\'impression.\nL\'image doit avoir une taille de 800x600 pixels ou plus.\nS\'il s\'agit d\'une photo papier, num\u00E9risez (scannez) la photo de nouveau \u00E0 plus de 300 dpi." },
        { "TOO_BIG_RESOLUTION"                              , "La taille de cette image est trop grande.\nLe maximum accept\u00e9 est 8000x8000 pixels." },
        
        { "PROBLEM_CREATING_WEB_VIEW"                       , "Un probl\u00E8me est survenu pendant la cr\u00E9ation de la visionneuse internet, l'op\u00E9ration est annul\u00E9e." },
        { "PROBLEM_CREATING_PDF"                            , "Un probl\u00E8me est survenu pendant la cr\u00E9ation du fichier PDF, l'op\u00E9ration est annul\u00E9e." },
        { "PROBLEM_CREATING_PREVIEW_BOOK"                   , "Un probl\u00E8me est survenu pendant la cr\u00E9ation de l'aper\u00E7u, l'op\u00E9ration est annul\u00E9e." },
        { "PROBLEM_CREATING_PREVIEW_PAGE"                   , "Un probl\u00E8me est survenu pendant la cr\u00E9ation de l'aper\u00E7u de la page __PAGENO__." },
        
        { "PROJECTNAME_ALREADY_EXIST"                       , "Nom de projet d\u00E9j\u00E0 utilis\u00E9, entrez un nouveau nom." },
        { "SAVEAS_COMPLETED"                                , "Enregistrement termin\u00E9. Vous pouvez maintenant ouvrir le projet <__PROJECTNAME__> \u00E0 partir du menu fichier." },
        { "SAVEAS_EXCEPTION"                                , "Probl\u00E8me lors de la cr\u00E9ation du nouveau projet: " },
        
        { "CANT_LAUNCH_DEFAULT_EMAIL_PROGRAM"               , "Impossible de proc\u00E9der au lancement du logiciel de courriel." },
        { "CANT_LAUNCH_3D_VIEWER"                           , "Impossible de lancer le visionneur IxviTec BookViewer, assurez-vous qu'il a \u00E9t\u00E9 correctement install\u00E9." },
        { "UTF_XML_READING_EXCEPTION1"                      , "Le fichier book.xml du projet est corrompu.\nSVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 44." },
        { "UTF_XML_READING_EXCEPTION2"                      , "Le fichier book.xml du projet est corrompu.\nSVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 45." },
        { "CANNOT_OPEN_PROJECT"                             , "Probl\u00E8me de lecture du projet. Op\u00E9ration annul\u00E9e." },
        { "PROBLEM_OPENING_PROJECT_IMAGE"                   , "Probl\u00E8me de lecture d\'une photo de la page __PAGENO__, la photo a \u00E9t\u00E9 retir\u00E9e du projet." },
        { "PROBLEM_OPENING_PROJECT"                         , "Probl\u00E8me de lecture du projet.\nCertains fonds de pages peuvent \u00EAtre manquant." },
        { "CANNOT_OPEN_PROJECT_CODE_60"                     , "Impossible d'ouvrir le projet...\nSVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 60." },
        { "PROBLEM_OPENING_TOC_PROJECT"                     , "Probl\u00E8me de lecture du projet.\nLe projet sera ouvert sans sa table des mati\u00E8re." },
        { "PROBLEM_SAVING_PROJECT_RENAME"                   , "Un probl\u00E8me est survenu... SVP red\u00E9marrez BookDesigner. (Code d\'erreur 333)" },
        { "PROBLEM_SAVING_PROJECT_IO"                       , "Un probl\u00E8me est survenu lors de la sauvegarde... SVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 34." },
        { "PROBLEM_UPGRADING_BOOK_VERSION_CODE_51"          , "Un probl\u00E8me est survenu lors de la sauvegarde... SVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 51." },
        { "PROBLEM_UPGRADING_BOOK_VERSION_CODE_52"          , "Un probl\u00E8me est survenu lors de la sauvegarde... SVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 52." },
        { "PROBLEM_UPGRADING_BOOK_VERSION_CODE_53"          , "Impossible d'ouvrir le projet...\nSVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 53." },
        { "PROBLEM_UPGRADING_BOOK_VERSION_CODE_54"          , "Impossible d'ouvrir le projet...\nSVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 54." },
        { "EMAIL_MESSAGE_SUBJECT"                           , "Livre photo: __PROJECTNAME__" },
        { "EMAIL_MESSAGE_BODY"                              , "\n" +
                                                              "--\n" + 
                                                              "Comment faire pour voir le magnifique livre photo \"__PROJECTNAME__\" attach\u00E9 \u00E0 ce courriel?\n" + 
                                                              "Tr\u00E8s simple:\n" + 
                                                              "1- T\u00E9l\u00E9chargez et installez, si ce n'est d\u00E9j\u00E0 fait, le visionneur gratuit BookViewer en suivant ce lien:\n" + 
                                                              "   __LINK__\n" + 
                                                              "2- Revenez \u00E0 ce message et ouvrez le fichier \"__PROJECTNAME__.book\" attach\u00E9 \u00E0 ce courriel.\n" + 
                                                              "Et voil\u00E0!" },
        
        
        { "ASK_SENDER_EMAIL_MESSAGE"                        , "Veuillez entrer votre adresse courriel:" },
        { "ASK_SENDER_EMAIL_TITLE"                          , "Adresse courriel de l'exp\u00E9diteur" },
        { "ASK_EMAIL_MESSAGE"                               , "Entrez votre adresse courriel pour recevoir les mises \u00E0 jour\ndu logiciel et pour profiter de nos offres sp\u00E9ciales:" },
        { "ASK_EMAIL_TITLE"                                 , "Mises \u00E0 jour" },
        
        
        { "FUNCTION_NOT_SUPPORTED"                          , "D\u00E9sol\u00E9, cette fonction n'est pas support\u00E9e par votre syst\u00E8me." },
        { "WARNING"                                         , "Attention" },
        
        { "CONNECTING_TO_INTERNET"                          , "Connexion \u00E0 internet en cours..." },
        { "CONNECTING_TO_SERVER"                            , "Connexion aux serveurs de IxviTec..." },
        { "UPDATE_DIALOG_TITLE"                             , "Recherche de mise \u00E0 jour" },
        { "NO_UPDATE_AVAILABLE_MSG"                         , "Aucune mise \u00E0 jour disponible." },
        { "INSTALL_NOW_BUTTON"                              , "Installer Maintenant" },
        { "INSTALL_LATER_BUTTON"                            , "Plus tard" },
        { "UPDATE_DOWNLOAD_COMPLETED"                       , "T\u00E9l\u00E9chargement r\u00E9ussi avec succ\u00E8s!\nCliquez sur OK pour compl\u00E9ter l\'installation." },
        { "UPDATE_DOWNLOAD_FAILED"                          , "\u00C9chec du t\u00E9l\u00E9chargement...\nCliquer sur OK ouvrira votre navigateur internet pour proc\u00E9der \u00E0 l\'installation manuelle." },
        { "UPDATE_DOWNLOAD_MANUAL"                          , "Cliquer sur OK ouvrira votre navigateur internet pour proc\u00E9der \u00E0 l\'installation manuelle." },
        { "UPDATE_CANNOT_OPEN_BROWSER"                      , "BookDesigner a \u00E9chou\u00E9 dans sa tentative d\'ouvrir votre navigateur internet...\nVeuillez naviguer sur %s pour t\u00E9l\u00E9charger la nouvelle version du logiciel manuellement." },
        { "INSTALL_MANDATORY_TO_ORDER"                      , "Vous devez installer la version la plus r\u00E9cente de BookDesigner pour pouvoir placer une commande.\n\nN'h\u00E9sitez pas \u00E0 communiquer avec \"support@bookprint.example\" si vous avez besoin d'assistance." },
        { "NEW_BACKGROUND_TO_DOWNLOAD"                      , "__COUNT__ nouveaux fonds de pages sont disponibles.\n\nVoulez-vous les t\u00E9l\u00E9charger maintenant?" },
        { "SHOW_DOWNLOADED_BACKGROUND"                      , "T\u00E9l\u00E9chargement compl\u00E9t\u00E9 avec succ\u00E8s!\n\nCliquez sur OK pour afficher la liste des nouveaux fonds de pages." },
        { "NEW_PLUGIN_TO_DOWNLOAD"                          , "Le kit de contenu suivant est nouveau ou a \u00E9t\u00E9 mis \u00E0 jour :\n\n__LIST__\nVoulez-vous le t\u00E9l\u00E9charger maintenant?" },
        { "NEW_PLUGINS_TO_DOWNLOAD"                         , "Les __COUNT__ kits de contenu suivants sont nouveaux ou ont \u00E9t\u00E9 mis \u00E0 jour :\n\n__LIST__\nVoulez-vous les t\u00E9l\u00E9charger maintenant?" },
        { "NEW_PLUGINS_DOWNLOADED"                          , "T\u00E9l\u00E9chargement compl\u00E9t\u00E9 avec succ\u00E8s!\n\nCliquez pour quitter BookDesigner.\n\nLe nouveau contenu sera disponible apr\u00E8s que vous ayez red\u00E9marr\u00E9 BookDesigner." },
        { "NEW_PLUGINS_DOWNLOADED_BUTTON"                   , "Quitter BookDesigner" },
        { "NO_BACKGROUND_FOLDER"                            , "Aucun fond de page disponible" },
        { "NO_PHOTO_CORDER_FOLDER"                          , "Aucune bordure de photo disponible" },
        
        { "TAB_NAME_SELECT_PICTURES"                        , "S\u00E9lection des photos" },
        { "TAB_NAME_EDIT_TOC_BOOK"                          , "Table des mati\u00E8res" },
        { "TAB_NAME_EDIT_CALENDAR"                          , "Mise en pages du calendrier" },
        { "TAB_NAME_EDIT_BOOK"                              , "Mise en pages du livre" },
        { "TAB_NAME_ORDER_BOOK"                             , "Commander un livre" },
        { "TAB_NAME_ORDER_CALENDAR"                         , "Commander un calendrier" },
        { "TAB_NAME_SUPPORT"                                , "Aide et support" },
        { "TAB_NAME_PREVIEW"                                , "Aper\u00E7u" },
        { "TAB_NAME_SELECT_PICTURES_TOOLTIP"                , "S\u00E9lectionner les photos \u00E0 ajouter au livre" },
        { "TAB_NAME_EDIT_BOOK_TOOLTIP"                      , "Cr\u00E9er le livre en pla\u00E7ant les photos sur les pages" },
        { "TAB_NAME_EDIT_CALENDAR_TOOLTIP"                  , "Cr\u00E9er le calendrier en pla\u00E7ant les photos sur les pages" },
        { "TAB_NAME_ORDER_BOOK_TOOLTIP"                     , "Commander une version imprim\u00E9e et reli\u00E9e de votre livre" },
        { "TAB_NAME_SUPPORT_TOOLTIP"                        , "R\u00E9ponse \u00E0 la plupart de vos questions, incluant un guide d\'utilisation" },
        { "TAB_NAME_PREVIEW_TOOLTIP"                        , "Affichage du livre tel qu\'il sera imprim\u00E9" },
        
        { "LANDSCAPE"                                       , "paysage" },
        { "PORTRAIT"                                        , "portrait" },
        { "PHOTO_TOOLTIP"                                   , "Glisser-d\u00E9poser une photo\npour permuter ou remplacer" },
        { "NO_IMAGE_IN_DIRECTORY_TOOLTIP"                   , "Le r\u00E9pertoire ne contient aucune image. S\u00E9lectionner un r\u00E9pertoire dans la partie de gauche." },
        { "PHOTO_DROPIN_TOOLTIP"                            , "Glisser-d\u00E9poser une photo\npour l'ajouter au livre" },
        { "PHOTO_DROPIN_CAPTION"                            , "Glisser-d\u00E9poser\nune photo ici" },
        { "CAPTION_DROPIN_TOOLTIP"                          , "Cliquer pour\nmodifier le texte" },
        { "CAPTION_DROPIN_CAPTION"                          , "Cliquer ici pour\najouter du texte" },
        { "TEXTUI_ERROR_MESSAGE"                            , "Erreur de Texte! Code 72\n\nVeuillez contacter support@bookprint.example\n" },
        { "MINIMUM_SCREEN_SIZE_MSG"                         , "Cette application requiert une r\u00E9solution d\'\u00E9cran de " },
        { "MAXIMUM_PAGE_COUNT_LEATHER_WARNING"              , "SVP prendre note que le nombre maximum de pages est de:\n- 80 pages pour les livres en cuirs\n- 100 pages pour les formats aspects su\u00E9d\u00E9s" },
        { "MAXIMUM_PAGE_COUNT_ABSOLUTE_WARNING"             , "Le maximum de 120 pages est atteint." },
        { "EMAIL_SUPPORT_MSG"                               , "Pour communiquer avec notre \u00E9quipe de service \u00E0 la client\u00E8le SVP \u00E9crire \u00E0:\nsupport@bookprint.example" },
        { "PRINT_AT_HOME_WARNING_MSG"                       , "Prennez note que la fonction imprimer \u00E0 la maison n\'offre pas la m\u00EAme qualit\u00E9 que celle\n" +
                                                              "offerte par notre service d\'impression. La technique d\'impression du texte est diff\u00E9rente et\n" +
                                                              "les images de fonds de pages sont limit\u00E9es \u00E0 la faible r\u00E9solution pr\u00E9vue pour l'affichage."  },
        { "NO_PAGE_LAYOUT_FOR_X_PHOTO_PER_PAGE"             , "Aucun mod\u00E8le de page ne correspond \u00E0 ce nombre de photos." },
        
        { "IMAGE_ALREADY_IN_PHOTO_TRAY"                     , "Cette photo est d\u00E9j\u00E0 pr\u00E9sente dans le bac \u00E0 photos." },
        { "PHOTO_TRAY_EMPTY_TAB_NAME"                       , "Aucune Image" },
        { "PHOTO_TRAY_TAB_TOOLTIP"                          , "S\u00E9lectionner un onglet pour afficher les images qu\'il contient." },
        { "PHOTO_TRAY_DND_MSG"                              , "Glissez-d\u00E9posez vos photos ici ou double-cliquez sur une photo pour l\'ajouter" },
        { "CONFIRM_ROTATING_PHOTO_FROM_TRAY_MSG"            , "Cette photo fait partie du livre et doit \u00EAtre retir\u00E9e du livre avant la rotation.\nVoulez-vous continuer?" },
        { "CONFIRM_REMOVE_PHOTO_FROM_TRAY_MSG"              , "Cette photo fait partie du livre, voulez-vous vraiment l'effacer?" },
        { "CONFIRM_REMOVE_PHOTO_FROM_TRAY_TITLE"            , "Enlever une photo du projet" },
        
        { "RESOLUTION_WARNING_DIALOG_MSG"                   , "La r\u00E9solution de cette image est sous le minimum recommand\u00E9.\n" +
                                                              "Nous vous recommandons de rapetisser l\'image si vous l\'avez agrandie ou\n" +
                                                              "de choisir un emplacement plus petit pour la photo.\n\n" +
                                                              "Chaque fois qu\'une image n\'aura pas la r\u00E9solution n\u00E9cessaire,\n" +
                                                              "l\'icone jaune d\'avertissement appara\u00EEtra sur l\'image.\n\n" +
                                                              "Ceci est seulement un avertissement.\n" +
                                                              "L\'image sera imprim\u00E9e, mais sera de qualit\u00E9 inf\u00E9rieure." },
        { "HELP_BUTTON"                                     , "Aide" },
        
        { "CUSTOMIZATION_NAME_ALREADY_EXISTS"               , "Ce nom existe d\u00E9j\u00E0.\nVeuillez choisir un nouveau nom."  },
        { "CUSTOMIZATION_PLEASE_ENTER_A_NAME"               , "Veuillez entrer un nom pour la nouvelle version."  },
        { "CUSTOMIZATION_EDITING_CUSTOM_BOOK"               , "\u00C9dition de : %s"  },
        
        { "NAV_TOOLBAR_PREVIOUS_BUTTON"                     , "Aller \u00E0 la page pr\u00E9c\u00E9dente" },
        { "NAV_TOOLBAR_NEXT_BUTTON"                         , "Aller \u00E0 la page suivante" },
        { "NAV_TOOLBAR_ADD_BUTTON"                          , "Ajouter une page" },
        { "NAV_TOOLBAR_PAGE_DROP_LIST"                      , "Liste des pages du livre" },
        { "VIEW_TOOLBAR_TWO_PAGES_BUTTON"                   , "Afficher deux pages" },
        { "VIEW_TOOLBAR_FOUR_PAGES_BUTTON"                  , "Afficher plusieurs pages de taille moyenne" },
        { "VIEW_TOOLBAR_SIX_PAGES_BUTTON"                   , "Afficher plusieurs pages de petite taille" },
        { "VIEW_TOOLBAR_3D_PREVIEW_TOOLTIPS"                , "Aper\u00E7u 3D du livre (lancement du visionneur)" },
        { "LAYOUT_TOOLBAR_PAGE_LAYOUT_DROP_DOWN"            , "Mod\u00E8les de page" },
        { "LAYOUT_TOOLBAR_PREVIOUS_BUTTON"                  , "Aller au mod\u00E8le de page pr\u00E9c\u00E9dent" },
        { "LAYOUT_TOOLBAR_NEXT_BUTTON"                      , "Aller au mod\u00E8le de page suivant" },
        { "LAYOUT_TOOLBAR_UNDO_BUTTON"                      , "Annuler le dernier changement de mod\u00E8le de page" },
        { "LAYOUT_TOOLBAR_BACKGROUND_BUTTON"                , "Motifs de fond de page" },
        { "LAYOUT_TOOLBAR_BORDER_BUTTON"                    , "Bordure de photo" },
        { "LAYOUT_TOOLBAR_SHADOW_BUTTON"                    , "Ajouter une ombre sous les textes et les photos" },
        { "LAYOUT_TOOLBAR_COLOR_DROP"                       , "Couleur de page" },
        { "LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON"             , "Montrer les mod\u00E8les de page disponibles pour le nombre de photos actuellement sur la page" },
        { "LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_JACKET_PAGES", "Montrer tous les mod\u00E8les de page disponibles pour cette partie de la jaquette" },
        { "LAYOUT_TOOLBAR_SELECT_LAYOUT_BUTTON_CUSTOM_COVER_PAGES", "Montrer tous les mod\u00E8les de page disponibles pour cette partie de la couverture" },
        { "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST"         , "Mod\u00E8les de page" },
        { "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_TOOLTIP" , "Montrer tous les mod\u00E8les de page" },
        { "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NONE_ALLOWED" , "Cette page ne permet pas\nce nombre de photos." },
        { "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_DROP_LIST_NO_USER_LAYOUT", "Aucun mod\u00E8le de page personnel." },
        { "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_0"            , "photo (texte seulement)" },
        { "LAYOUT_TOOLBAR_PHOTO_PER_PAGE_TEXT_1"            , "photo par page" },
        { "LAYOUT_TOOLBAR_PHOTOS_PER_PAGE_TEXT"             , "photos par page" },
        { "LAYOUT_TOOLBAR_FREESTYLE_BUTTON"                 , "Avanc\u00E9" },
        { "LAYOUT_TOOLBAR_FREESTYLE_BUTTON_TOOLTIP"         , "Modifier ce mod\u00E8le de page (Mode avanc\u00E9)" },
        { "LAYOUT_TOOLBAR_CUSTOM_LAYOUTS_TEXT"              , "Mod\u00E8les personnalis\u00E9s" },
        { "LAYOUT_ICON_CUSTOM_LAYOUTS_TOOLTIP"              , "Mod\u00E8le personnalis\u00E9" },
        { "LAYOUT_CALENDAR_TOOLBAR_HORIZONTAL_BUTTON"       , "Photo horizontale" },
        { "LAYOUT_CALENDAR_TOOLBAR_VERTICAL_BUTTON"         , "Photo verticale" },
        { "LAYOUT_CALENDAR_TOOLBAR_FULLPAGE_BUTTON"         , "Photo pleine page" },
        { "LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TEXT"           , "Mod\u00E8les de la communaut\u00E9" },
        { "LAYOUT_TOOLBAR_COMMUNITY_LAYOUTS_TOOLTIP"        , "Choisir parmis les mod\u00E8les de page partag\u00E9s par la communaut\u00E9 IxviTec" },
        { "LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TEXT"     , "Partager ce mod\u00E8le de page..." },
        { "LAYOUT_TOOLBAR_SHARE_COMMUNITY_LAYOUTS_TOOLTIP"  , "Partager ce mod\u00E8le de page avec la communaut\u00E9 IxviTec" },
        { "PAGE_TOOLBAR_SWAP_PAGES_BUTTON_TOOLTIP"          , "Intervertir les pages" },
        { "PHOTO_TOOLBAR_FLIP_BUTTON"                       , "Retourner la photo horizontalement" },
        { "PHOTO_TOOLBAR_ROTATE_BUTTON"                     , "Rotation" },
        { "PHOTO_TOOLBAR_CROP_ZOOM_BUTTON"                  , "Agrandir, r\u00E9duire ou recadrer la photo" },
        { "PHOTO_TOOLBAR_SET_AS_BACKGROUND_BUTTON"          , "D\u00E9finir cette photo comme fond de page" },
        { "PHOTO_TOOLBAR_ZOOMIN_BUTTON"                     , "Agrandir la photo" },
        { "PHOTO_TOOLBAR_ZOOMOUT_BUTTON"                    , "R\u00E9duire la photo" },
        { "PHOTO_TOOLBAR_REMOVE_BUTTON"                     , "Retirer la photo de la page" },
        { "PHOTO_TOOLBAR_REMOVE_EMPTY_PHOTO_BUTTON"         , "Retirer cet emplacement de la page" },
        { "PHOTO_TOOLBAR_REMOVE_TEXT_BUTTON"                , "Retirer cet emplacement de la page" },
        { "PHOTO_TOOLBAR_DECORATOR_OPTIONS"                 , "Modifier les options de ce D\u00E9co" },
        
        { "FREESTYLE_TOOLBAR_APPLY"                           , "Appliquer"  },
        { "FREESTYLE_TOOLBAR_CANCEL"                          , "Annuler"  },
        { "FREESTYLE_TOOLBAR_ADD_PHOTO"                       , "Nouvelle Photo"  },
        { "FREESTYLE_TOOLBAR_ADD_TEXT"                        , "Nouveau Texte"  },
        { "FREESTYLE_TOOLBAR_APPLY_TOOLTIP"                   , "Appliquer les modifications \u00E0 ce mod\u00E8le de page"  },
        { "FREESTYLE_TOOLBAR_CANCEL_TOOLTIP"                  , "Annuler les modifications \u00E0 ce mod\u00E8le de page"  },
        { "FREESTYLE_TOOLBAR_ADD_PHOTO_TOOLTIP"               , "Ajouter un emplacement de photo"  },
        { "FREESTYLE_TOOLBAR_ADD_TEXT_TOOLTIP"                , "Ajouter un emplacement de texte"  },
        { "FREESTYLE_TOOLBAR_SNAPPING_TOOLTIP"                , "Activer/d\u00E9sactiver les guides d'alignement" },
        
        
        { "NAV_TOOLBAR_COVER"                               , "Couverture" },
        { "NAV_TOOLBAR_VIEW_ALL_PAGES"                      , "Toutes les pages" },
        { "NAV_TOOLBAR_FLYLEAF_PAGE"                        , "Page de garde" },
        
        { "CROP_TOOLBAR_ACCEPT_BUTTON"                      , "Appliquer les modifications." },
        { "CROP_TOOLBAR_CANCEL_BUTTON"                      , "Annuler les modifications." },
        
        { "TEXT_DIALOG_TITLE"                               , "Texte" },
        { "TEXT_DIALOG_CANT_GROW_WINDOW"                    , "Le texte d\u00E9borde du cadre, l'op\u00E9ration ne peut \u00EAtre ex\u00E9cut\u00E9e." },
        
        { "BACKGROUND_DIALOG_TITLE"                         , "Fond de page" },
        
        { "BORDER_DIALOG_TITLE"                             , "Bordures et ombres" },
        
        { "ORDER_SELECT_COUNTRY"                            , "S\u00E9lectionnez un pays dans la liste." },
        { "ORDER_SELECT_COUNTRY_REVIEWED"                   , "SVP cochez la boite indiquant que vous avez r\u00E9vis\u00E9 le contenu de votre livre." },
        { "ORDER_SELECT_STATE"                              , "S\u00E9lectionnez un \u00E9tat dans la liste." },
        { "ORDER_SELECT_PROVINCE"                           , "S\u00E9lectionnez une province dans la liste." },
        { "ORDER_ENTER_VALID_QUANTITY"                      , "Entrez une quantit\u00E9 de livre(s) valide." },
        { "ORDER_SELECTED_SALUTATION"                       , "SVP S\u00E9lectionnez une salutation." },
        { "ORDER_ENTER_FIRSTNAME"                           , "Entrez votre pr\u00E9nom." },
        { "ORDER_ENTER_LASTNAME"                            , "Entrez votre nom de famille." },
        { "ORDER_ENTER_ADDRESS"                             , "Entrez votre adresse (maximum de 34 caract\u00E8res par ligne)." },
        { "ORDER_ENTER_CITY"                                , "Entrez le nom de votre ville." },
        { "ORDER_ENTER_VALID_ZIP"                           , "Entrez un zip valide de 5 chiffres." },
        { "ORDER_ENTER_VALID_POSTAL_CODE"                   , "Entrez un code postal valide.\nExemple de code postal: H0H 0H0" },
        { "ORDER_ENTER_INTL_POSTAL_CODE"                    , "Entrez votre code postal." },
        { "ORDER_ENTER_VALID_PHONE"                         , "Entrez un num\u00E9ro de t\u00E9l\u00E9phone valide incluant le code r\u00E9gional.\nExemple de num\u00E9ro de t\u00E9l\u00E9phone: (514)555-0123" },
        { "ORDER_ENTER_EMAIL"                               , "Entrez une adresse de courriel valide (aucun accent ni espace)." },
        { "ORDER_ENTER_INTL_PHONE"                          , "Entrez votre num\u00E9ro de t\u00E9l\u00E9phone." },
        { "ORDER_CLASSIC_BOOK_DESC"                         , "livre photo classique" },
        { "ORDER_SMALL_BOOK_DESC"                           , "livre photo economique" },
        { "ORDER_SUEDE_DESC"                                , "__COLOR__" },
        { "ORDER_LEATHER_DESC"                              , "__COLOR__" },
        { "ORDER_JACKET_DESK"                               , "avec jaquette" },
        { "ORDER_MAN_TITLE"                                 , "M." },
        { "ORDER_WOMAN_TITLE"                               , "Mme" },
        { "ORDER_MISS_TITLE"                                , "Mlle" },
        { "ORDER_KNOWUS_0"                                  , "Comment nous avez-vous connu?" },
        { "ORDER_KNOWUS_1"                                  , "Recommandation par un(e) ami(e)" },
        { "ORDER_KNOWUS_2"                                  , "Recherche Google" },
        { "ORDER_KNOWUS_3"                                  , "Publicit\u00E9 sur un site internet" },
        { "ORDER_KNOWUS_4"                                  , "Revue/Journaux/T\u00E9l\u00E9" },
        { "ORDER_KNOWUS_5"                                  , "Autre" },
        { "ORDER_CONFIRM_NO_DIECUT_NO_JACKET"               , "Couverture s\u00E9lectionn\u00E9e:\nsans fen\u00EAtre et sans jaquette personnalis\u00E9e" },
        { "ORDER_CONNECTING_PAYPAL"                         , "Connexion au service de paiement en cours...<BR/><BR/>" +
                                                              "Si la connexion ne s\'effectue pas dans les 10 secondes<BR/>" +
                                                              "cliquez sur le bouton ci-dessous<BR/>" },
        { "ORDER_CONNECTING_PAYPAL_BUTTON"                  , "Actualiser la page" },
        { "ORDER_ERROR_STEP1"                               , "Une erreur est survenue, veuillez contacter notre \u00E9quipe de support pour obtenir de l\'aide.\n" },
        { "ORDER_UPLOAD_PREPARE_FILES"                      , "Pr\u00E9paration de votre livre pour l\'envoi..." },
        { "ORDER_UPLOAD_PREPARE_ERROR"                      , "Une erreur est survenue pendant la pr\u00E9paration de votre livre pour l\'envoi.\nVeuillez contacter notre \u00E9quipe de support pour obtenir de l\'aide.\n" },
        { "ORDER_UPLOAD_SENDING_FILES"                      , "Envoi de votre livre \u00E0 IxviTec..." },
        { "ORDER_UPLOAD_SENDING_FILES_99"                   , "Fin de l\'envoi (peut prendre jusqu\'\u00E0 2 minutes)" },
        { "ORDER_UPLOAD_COMPLETED"                          , "Transmission r\u00E9ussie. Ouverture du navigateur..." },
        { "ORDER_UPLOAD_SENDING_ERROR"                      , "Une erreur est survenue pendant l\'envoi de votre livre \u00E0 IxviTec.\nVeuillez contacter notre \u00E9quipe de support pour obtenir de l\'aide.\n" },
        { "ORDER_UPLOAD_SERVER_ERROR"                       , "Nous \u00E9prouvons pr\u00E9sentement des probl\u00E8mes de serveur.\nVeuillez soumettre votre commande \u00E0 nouveau dans quelques heures ou contacter notre \u00E9quipe de support pour plus de d\u00E9tails." },
        { "ORDER_UPLOAD_COMPLETED_LABEL"                    , "Connexion au service de paiement..",  },
        { "ORDER_UPLOAD_CANT_CONNECT_SERVER"                , "Votre ordinateur est derri\u00E8re un Pare-feu (Firewall)\nqui emp\u00EAche la connexion avec nos serveurs.\n\nCliquez sur OK pour envoyer votre livre via une m\u00E9thode alternative.\n\nN\'h\u00E9sitez pas \u00E0 communiquer avec \"support@bookprint.example\" au besoin." },
        { "ORDER_UPLOAD_CANT_CONNECT_INTERNET"              , "Impossible de se connecter \u00E0 internet.\nVeuillez vous assurer que vous avez bien acc\u00E8s \u00E0 Internet, quittez BookDesigner et essayez de nouveau." },
        { "ORDER_UPLOAD_MUST_UPDATE"                        , "Afin d\'am\u00E9liorer notre service nous avons effectu\u00E9 une mise \u00E0 jour importante\nde nos serveurs. Ce changement implique que vous deviez installer la nouvelle\n" +
                                                              "version de BookDesigner pour placer une commande. Nous sommes d\u00E9sol\u00E9s de\n" + 
                                                              "l'inconv\u00E9nient que cela vous occasionne.\n\nCliquer sur ok pour aller \u00E0 la page de t\u00E9l\u00E9chargement." },
        { "ORDER_UPLOAD_PAYMENT_PROMPT"                     , "Votre livre a \u00E9t\u00E9 transmis avec succ\u00E8s!\n\n" + 
                                                              "Un courriel de confirmation a \u00E9t\u00E9 envoy\u00E9\n\n"  },
        { "ORDER_UPLOAD_CANCEL_PROMPT"                      , "Voulez-vous vraiment annuler cette commande?" },
        { "ORDER_UPLOAD_CANCEL_RESTART_PROMPT"              , "Cliquez sur OK pour quitter BookDesigner. Veuillez red\u00E9marrer BookDesigner par la suite." },
        { "OPENING_URL_IN_BROWSER_STRING_FORMAT"            , "Ouverture de cet URL dans votre navigateur web:<br/><br/><b>%s</b>" },
        { "OPENING_URL_IN_BROWSER_TRY_AGAIN_BUTTON"         , "Essayer de nouveau" },
        
        { "ORDER_UPLOAD2_RETRY_CHOICE"                      , "Tenter de continuer l'envoi" },
        { "ORDER_UPLOAD2_ALTERNATIVE_CHOICE"                , "Utiliser la m\u00E9thode alternative" },
        { "ORDER_UPLOAD2_INTERNET_CONNECTION_FAILURE_MSG"   , "Impossible de se connecter \u00E0 Internet.\nVeuillez v\u00E9rifier que vous avez pr\u00E9sentement acc\u00E8s \u00E0 internet.\nVoulez-vous tenter de continuer l'envoi ou envoyer votre livre via une m\u00E9thode alternative?\n\n" },
        { "ORDER_UPLOAD2_UPLOAD_SERVER_CONNECTION_FAILURE_MSG", "Le serveur de IxviTec semble \u00E9prouver des probl\u00E8mes.\nVoulez-vous tenter de continuer l'envoi ou envoyer votre livre via une m\u00E9thode alternative?\n\n" },
        { "ORDER_UPLOAD2_UPLOAD_GENERIC_FAILURE_MSG"        , "Il y a un probl\u00E8me dans le processus d'envoi.\nVoulez-vous tenter de continuer l'envoi ou envoyer votre livre via une m\u00E9thode alternative?\n\n" },
        { "ORDER_UPLOAD2_PREPARE_FILES"                     , "Pr\u00E9paration de votre livre pour l\'envoi..." },
        { "ORDER_UPLOAD2_CREATE_SHOPPING_CART"              , "Transmission r\u00E9ussie. Pr\u00E9paration du panier d'achat..." },
        { "ORDER_UPLOAD2_PREPARE_ERROR_LABEL"               , "** Erreur lors de la pr\u00E9paration de la commande, la commande a \u00E9t\u00E9 annul\u00E9e **\n" +
                                                              "Veuillez contacter notre \u00E9quipe de support pour obtenir de l\'aide.\n" },
        { "ORDER_UPLOAD2_ERROR_LABEL"                       , "** Erreur lors de transmission, la commande a \u00E9t\u00E9 annul\u00E9e **\n" +
                                                              "Veuillez contacter notre \u00E9quipe de support pour obtenir de l\'aide.\n" },
        { "ORDER_UPLOAD2_SHOPPING_CART_READY"               , "La panier d'achat est pr\u00EAt. Cliquez sur OK pour ouvrir votre navigateur web." },
        { "ORDER_UPLOAD2_SHOPPING_CART_ERROR"               , "** Une erreur est survenue pendant la cr\u00E9ation du panier d\'achat \u00E0 partir des fichiers re\u00E7us. **\n" +
                                                              "Veuillez contacter notre \u00E9quipe de support pour obtenir de l\'aide.\n" },
        { "ORDER_UPLOAD2_INTERRUPTED"                       , "** Annul\u00E9 **" },
        
        { "TRANSFERRING_FILE_OPERATION_MESSAGE"             , "Envoi du fichier %d de %d" },
        
        { "ORDER_NO_SMALL_LEATHER"                          , "D\u00E9sol\u00E9s, nous n\'offrons pas de couverture en cuir pour le format de livre \u00E9conomique." },
        { "ORDER_NO_SMALL_JACKET"                           , "Les jaquettes ne sont disponibles que pour le format classique." },
        { "ORDER_TAB_CANCEL_YES"                            , "Oui, annulez cette commande" },
        { "ORDER_TAB_CANCEL_NO"                             , "Non" },
        { "ORDER_TAB_CANCEL"                                , "En quittant l\'onglet de commande vous annulerez la commande en cours.\n" +
                                                              "Vous devrez transmettre \u00E0 nouveau votre livre vers nos serveurs\n" +
                                                              "la prochaine fois que vous s\u00E9lectionnerez l\'onglet de commande.\n\n" +
                                                              "D\u00E9sirez-vous toujours annuler cette commande?" },
        { "ORDER_MIN_PAGE_COUNT_YES"                        , "Oui, je vais ajouter des pages" },
        { "ORDER_MIN_PAGE_COUNT_NO"                         , "Non, svp remplir avec des pages blanches" },
        { "ORDER_MIN_PAGE_COUNT"                            , "Votre livre ne poss\u00E8de pas le nombre minimal de pages requis.\n" +
                                                              "Pour commander un livre photo, celui-ci doit avoir un minimum de 20 pages.\n" + 
                                                              "Nous vous sugg\u00E9rons d\'annuler cette commande, d\'ajouter des pages et\n" + 
                                                              "de soumettre la commande \u00E0 nouveau.\n\nVoulez-vous annuler la commande?" },
        { "ORDER_EMPTY_PAGES_YES"                           , "Commander avec des pages vides" },
        { "ORDER_EMPTY_PAGES_NO"                            , "Annuler, je vais corriger" },
        { "ORDER_EMPTY_PAGES_SINGULAR"                      , "La page __PAGES__ est vide (aucune photo, aucun texte).\nQue voulez-vous faire?" },
        { "ORDER_EMPTY_PAGES_PLURAL"                        , "Les pages __PAGES__ sont vides (aucune photo, aucun texte).\nQue voulez-vous faire?" },
        { "ORDER_BLACK_TEXT"                                , "La page __PAGES__ contient du texte de couleur noir sur une page noir.\n" +
                                                              "Veuillez changer la couleur du texte ou retirer le texte." },
        { "PREVIEW_IMAGE_CORRUPTED"                         , "Une photo est corrompue.\nCette photo n\'appara\u00EEtra pas dans le mode aper\u00E7u.\n" +
                                                              "Remplacez cette image avant de placer une commande." },

        { "LOAD_PROJECT_PHOTOTRAY_ERROR"                    , "Erreur pendant le chargement: incapable de trouver une image, le projet peut \u00EAtre corrompu." },
        { "LOAD_PROJECT_ERROR"                              , "Erreur pendant le chargement." },
        { "ADD_PAGE_AT_THE_END_CONFIRM"                     , "Souhaitez-vous ajouter une page \u00E0 la fin du livre?"  },
        
        { "EXPORT_DAT_PROJECT_DONE"                         , "Le fichier suivant a \u00E9t\u00E9 cr\u00E9\u00E9 avec succ\u00E8s:\n__FILENAME__\n\n" +
                                                              "Cliquez sur OK pour allez \u00E0 la page de transmission\n__URL__" },
        { "ORDER_INVALID_COUPON"                            , "Coupon non valide" },
        { "ORDER_COUPON_MIN_PURCHASE"                       , "Votre achat est en de\u00E7a du minimum requis pour profiter de cette promotion.\n" +
                                                              "Notez que le montant minimun est calcul\u00E9 avant taxes et frais de livraison." },
        { "ORDER_COUPON_NOT_APPLIED"                        , "Souhaitez-vous appliquer le coupon <__COUPON__> \u00E0 cette commande?" },
        { "ORDER_LAUNCH_DATE"                               , "SVP prenez note que toutes les commandes re\u00E7ues avant le 29 mai 2006\n" + 
                                                              "seront trait\u00E9es le 29 mai 2006, la date officiel de lancement du service d'impression.\n\n" +
                                                              "Commandez maintenant et soyez parmis les premiers \u00E0 recevoir votre livre photo!" },
        { "ORDER_ALTERNATIVE_WITHOUT_PROJECT"               , "Veuillez ouvrir votre projet avant d'utiliser le processus de commande alternatif."  },
        
        { "TEXT_BRACKET_MSG"                                , "Les caract\u00E8res \"<\", \">\" et \"&\" ne sont pas permis. Ils ont \u00E9t\u00E9 remplac\u00E9 par \"[\", \"]\" ou un espace selon le cas." },
        
        { "SAVE_EMAILED_IMAGE_TITLE"                        , "Enregistrer les images de chacun des pages" },
        { "SAVE_EMAILED_IMAGE_MSG"                          , "Voulez-vous enregistrer les images sur votre disque?" },
        { "SAVE_EMAILED_IMAGE_MESSAGE"                      , "Le fichier PDF a \u00E9t\u00E9 enregistr\u00E9 dans le dossier suivant:\n%s\n\n" + "Vous pouvez maintenant l\'envoyer en tant que pi\u00E8ce-jointe (attachment)\n" + "\u00E0 l\'aide de votre application de courriel (hotmail, gmail, etc)."  },
        
        { "ORDER_TEXT_OVERFLOW_PAGES_YES"                   , "Commander tel quel" },
        { "ORDER_TEXT_OVERFLOW_PAGES_NO"                    , "Annuler, je vais corriger" },
        { "ORDER_TEXT_OVERFLOW_PAGES_SINGULAR"              , "La page __PAGES__ contient une bo\u00EEte de texte\navec plus de caract\u00E8res que permis (bo\u00EEtes rouges)\nQue voulez-vous faire?" },
        { "ORDER_TEXT_OVERFLOW_PAGES_PLURAL"                , "Les pages __PAGES__ contiennent une bo\u00EEte de texte\navec plus de caract\u00E8res que permis (bo\u00EEtes rouges)\nQue voulez-vous faire?" },
        
        { "ORDER_TAB_EXIT_FROM_BROWSER"                     , "Apr\u00E8s avoir compl\u00E9t\u00E9 le paiement vous recevrez une confirmation\n" +
                                                              "de paiement par courriel attestant que la commande est en traitement.\n\n" +
                                                              "Merci de faire affaire avec nous!\n" +
                                                              "L\'\u00E9quipe de IxviTec" },
        { "ORDER_CANNOT_OPEN_BROWSER_PAYPAL"                , "BookDesigner a \u00E9chou\u00E9 dans sa tentative d\'ouvrir votre navigateur internet\n" +
                                                              "pour rejoindre notre service de paiement.\n\n" +
                                                              "Une facture vous sera envoy\u00E9e par courriel dans les 24 heures." },
        { "ORDER_TAB_PAYPAL_BROWSER"                        , "Le site web de notre service de paiement en ligne\n" +
                                                              "sera maintenant affich\u00E9 dans votre navigateur.\n\n" +
                                                              "Merci de faire affaire avec nous!\n" +
                                                              "L\'\u00E9quipe de IxviTec" },
        { "ORDER_TAB_FREE_ORDER"                            , "Votre livre a \u00E9t\u00E9 transf\u00E9r\u00E9 avec succ\u00E8s vers nos serveurs.\n\n" +
                                                              "Merci de faire affaire avec nous!\n" +
                                                              "L\'\u00E9quipe de IxviTec" },
        
        { "START_DIALOG_DEFAULT_PROJECT_NAME"               , "Projet" },
        { "START_DIALOG_DEFAULT_CALENDAR_PROJECT_NAME"      , "Calendrier" },
        { "START_DIALOG_EMPTY_PROJECT"                      , "Livre Vide" },
        { "START_DIALOG_DEL_CONFIRM_MSG"                    , "\u00CAtes-vous certain de vouloir effacer le projet <__NAME__>?" },
        { "START_DIALOG_DEL_CONFIRM_TITLE"                  , "Effacer un projet" },
        { "START_INVALID_PROJECT_NAME"                      , "Un nom de projet ne peut contenir un des caract\u00E8res suivants:\n* / \\ \" ? : ; . , [ ] | = < >" },
        { "START_INVALID_PROJECT_NAME_EXISTS"               , "Un project avec ce nom existe d\u00E9j\u00E0." },
        { "START_INVALID_PROJECT_NAME_EMPTY"                , "SVP entrez un nom pour votre projet." },
        { "START_INVALID_BOOK_VERSION_NAME"                 , "Un nom de version ne peut contenir un des caract\u00E8res suivants:\n* / \\ \" ? : ; . , [ ] | = < >" },
        { "START_DIALOG_CANT_DELETE_CURRENT"                , "Le projet en cours d'\u00E9dition. SVP quitter le projet pour pouvoir ensuite l'effacer." },
        
        { "LANGUAGE_TITLE_DIALOG"                           , "Changement de langue" },
        { "LANGUAGE_CHANGED_MSG"                            , "Le changement a \u00E9t\u00E9 effectu\u00E9 et sera effectif au red\u00E9marrage de BookDesigner." },
        { "LANGUAGE_CHANGED_MSG_ERROR"                      , "Une erreur est survenue, la langue n\'a pu \u00EAtre modifi\u00E9e" },
        
        { "ALL_PAGES_VIEW_DELETE_BUTTON"                    , "Retirer les deux pages du livre." },
        { "ALL_PAGES_VIEW_INSERT_BUTTON"                    , "Ins\u00E9rer deux nouvelles pages \u00E0 la suite de celles-ci." },
        
        { "JACKET_TOOLTIPS_FRONT"                           , "Avant de la jaquette" },
        { "JACKET_TOOLTIPS_BACK"                            , "Arri\u00E8re de la jaquette" },
        { "JACKET_TOOLTIPS_FRONTFLAP"                       , "Rabat Avant" },
        { "JACKET_TOOLTIPS_BACKFLAP"                        , "Rabat Arri\u00E8re" },
        { "JACKET_TOOLTIPS_SPINE"                           , "Dos" },
        
        { "CUSTOM_COVER_TOOLTIPS_FRONT"                     , "Avant de la couverture" },
        { "CUSTOM_COVER_TOOLTIPS_BACK"                      , "Arri\u00E8re de la couverture" },
        { "CUSTOM_COVER_TOOLTIPS_SPINE"                     , "Dos de la couverture" },
        
        { "MERGE_PROJECTS_COMMAND_COPYING_IMAGE"            , "Copie de l'image %d / %d" },
        { "MERGE_PROJECTS_COMMAND_ADDING_PAGE"              , "Ajout de la page %d / %d" },
        { "MERGE_PROJECTS_COMMAND_MERGE_COMPLETE"           , "Importation termin\u00E9e avec succ\u00E8s" },
        
        { "CALENDAR_IMPORT_EVENTS_COMMAND_COMPLETE"         , "Importation termin\u00E9e avec succ\u00E8s" },
        
        { "CLEAN_TEMP_FILES_SUCCESS_MSG"                    , "Fichiers temporaires effac\u00E9s avec succ\u00E8s" },
        { "CLEAN_TEMP_FILES_ERROR_MSG"                      , "Erreur lors l'effacement des fichiers\n" },
        
        { "COPY_OF_SUFFIX"                                  , "Copie de " },
        
        { "RATING_STARS"                                    , "<html>Mettre ma cote de pr\u00E9f\u00E9rence \u00E0 %d<br>(La cote de la communaut\u00E9 est de %d)</html>" },
        { "RATING_STARS_COMMU"                              , "<html>Changer ma cote de pr\u00E9f\u00E9rence \u00E0 %d<br>(La cote de la communaut\u00E9 est de %d)</html>" },
        
        { "COPY_ASSET_FILE_ERROR_MSG"                       , "Erreur lors de la copie du fichier." },
        { "ASSET_IMAGE_ALREADY_IN_PHOTO_TRAY"               , "Une image portant le m\u00EAme nom est d\u00E9j\u00E0 pr\u00E9sente dans le tiroir D\u00E9co.\n\nRemplacer?" },
        { "ASSET_IMAGE_COPIED"                              , "L'image a \u00E9t\u00E9 ajout\u00E9e dans le tiroir D\u00E9co." },
        
        { "CALENDAR_DATE_OUT_OF_RANGE"                      , "Cette date ne peut pas faire partie de ce calendrier.\nLes dates valides sont de __START__ \u00E0 __END__. " },
        { "CALENDAR_COVER_STRING"                           , "Couverture du calendrier" },
        
        { "CALENDAR_PROJECT_IS_NULL_WHILE_SAVING"           , "Un probl\u00E8me est survenu lors de la sauvegarde... SVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 101." },
        { "CALENDAR_EXCEPTION_WHILE_SAVING"                 , "Un probl\u00E8me est survenu lors de la sauvegarde... SVP communiquez avec l\'\u00E9quipe de support en mentionnant le code d\'erreur 102." },
        
        { "CALENDAR_ADD_BACKGROUND_BUTTON"                  , "Ajouter fond de page" },
        { "CALENDAR_REMOVE_BACKGROUND_BUTTON"               , "Retirer fond de page" },
    };
    
    
    /**
     * ListResourceBundle calls this method to get the raw pairs and loads them into its own lookup
     * map. It does this lazily, on the first key request, not on every call. If a key appears
     * twice, the resulting map keeps only one of the values. Because values are read as plain
     * text, the single apostrophes in many messages are only safe with String.format or token
     * replacement. Passed through java.text.MessageFormat, those apostrophes would be taken as
     * quote characters and dropped.
     */
    @Override
    protected Object[][] getContents()
    {
        // Returns the shared static array itself, not a copy. Anything that changes its rows
        // before the superclass builds its lookup map would change what every fr_CA lookup
        // returns.
        return contents;
    }
    
}
