/*
 * Tests the plugin system as the started program sets it up. This covers stock jars placed in the
 * stock cache and loaded by builder name, and lookup by interface, category, name and version. It
 * also covers the tabs drawer built from the drawer plugins, and decorators dropped from the
 * catalogue drawers, picked in the border dialog or set by command. The placeholder that stands in
 * for an absent plugin and PNGs dropped on the tab strip becoming dynamic cliparts are tested too.
 * Most tests open a fresh project, act through TestProgram commands or Swing events on the event
 * thread, and wait for the page panes to stop morphing before reading the book. Reloading the
 * project checks what each decoration leaves in the project file.
 */
package com.ixvitec.bookdesigner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixvitec.bookdesigner.book.BasicCaption;
import com.ixvitec.bookdesigner.book.BoundingBox;
import com.ixvitec.bookdesigner.book.Page;
import com.ixvitec.bookdesigner.book.PageElement;
import com.ixvitec.bookdesigner.book.Photo;
import com.ixvitec.bookdesigner.enums.EnumBorder;
import com.ixvitec.bookdesigner.enums.EnumCommand;
import com.ixvitec.bookdesigner.enums.EnumMainView;
import com.ixvitec.bookdesigner.enums.EnumSystemCommand;
import com.ixvitec.bookdesigner.commands.SystemCommandFactory;
import com.ixvitec.bookdesigner.freestyleeditor.FreeStyleGlassPane;
import com.ixvitec.bookdesigner.gui.MainWindow;
import com.ixvitec.bookdesigner.gui.PagePane;
import com.ixvitec.bookdesigner.gui.PhotoBorderDialog;
import com.ixvitec.bookdesigner.gui.PhotoUI;
import com.ixvitec.bookdesigner.gui.TwoPageView;
import com.ixvitec.bookdesigner.gui.texteditor.TextUI;
import com.ixvitec.bookdesigner.plugins.BuilderPlugin;
import com.ixvitec.bookdesigner.plugins.Decorator;
import com.ixvitec.bookdesigner.plugins.DecoratorOptionsForm;
import com.ixvitec.bookdesigner.plugins.DecoratorOptionsGlassPane;
import com.ixvitec.bookdesigner.plugins.DrawerPanelContent;
import com.ixvitec.bookdesigner.plugins.DynamicClipartPluginTransferHandler;
import com.ixvitec.bookdesigner.plugins.IDecoratorUI;
import com.ixvitec.bookdesigner.plugins.IDecoratorUserValuesExchange;
import com.ixvitec.bookdesigner.plugins.IMissingDecorator;
import com.ixvitec.bookdesigner.plugins.PhotoDecorator;
import com.ixvitec.bookdesigner.plugins.Plugins;
import com.ixvitec.bookdesigner.plugins.remoteplugindrawerpanel.RemotePluginsDownloadableThumbnail;
import com.ixvitec.bookdesigner.util.Utilities;
import com.ixvitec.gui.tabsdrawer.Tab;
import com.ixvitec.gui.tabsdrawer.TabDrawerPanel;
import com.ixvitec.gui.tabsdrawer.TabStrip;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;

/**
 * J17 stock plugin jars, the tabs drawer and the catalogue's decorations dropped from it, J18 photo borders, stock decorators and the missing-plugin
 * placeholder, J19 dynamic cliparts: through Plugins as the program starts it.
 */
class PluginsTest {

	/**
	 * Plugins are looked up by serialization name. This one is a short name, while POLAROID's is a
	 * full dotted name.
	 */
	private static final String STAMP = "StampPhotoDecorator";
	private static final String POLAROID = "com.ixvitec.bookdesigner.plugins.Misc.Polaroid.PolaroidPhotoDecorator";
	/**
	 * Kept as a list because the tabs test compares order as well as content.
	 */
	private static final List<String> DRAWERS = Arrays.asList("PhotoDecoDrawerPanelContent", "PhotoTitleDecoDrawerPanelContent",
			"CaptionDecoDrawerPanelContent", "ClipartsDrawerPanelContent");

	@Test
	void stockJarsLoadAtStartEachUnderItsBuildersName() throws Exception {
		TestProgram.start();
		// The jars still in the application folder, compared below with what the stock cache
		// holds.
		Set<String> left = jarNames(new File(Utilities.getApplicationAbsolutePath(), "Plugins/jars-stock"));
		Set<String> stock = jarNames(new File(Application.PLUGINS_STOCK_CACHE_DIRECTORY));
		assertEquals(18, stock.size(), "the plugin jars built into the application folder, in the stock cache");
		// a release start moves them out of the application folder where it may change it
		assertEquals(Application.ALLOW_MODIFICATIONS_TO_APP_BUNDLE ? new TreeSet<>() : stock, left);

		Collection<BuilderPlugin> builders = Plugins.instance().listLoadedPluginsUnsorted(BuilderPlugin.class);
		Set<String> loaded = new TreeSet<>();
		for (BuilderPlugin builder : builders) {
			File jar = builder.getContainingJarFile();
			// Each builder's jar file is named after the builder's serialization name.
			assertEquals(builder.getSerializationName() + ".jar", jar.getName(), "jar of " + builder.getSerializationName());
			// Canonical files are compared so relative paths or links to the same folder still
			// match.
			assertEquals(new File(Application.PLUGINS_STOCK_CACHE_DIRECTORY).getCanonicalFile(), jar.getParentFile().getCanonicalFile());
			assertSame(builder, Plugins.instance().getLocalPlugin(builder.getSerializationName()), "found by its name");
			loaded.add(jar.getName());
		}
		// As sets, this proves every stock jar supplied a builder and that no builder came from
		// elsewhere.
		assertEquals(stock, loaded, "one builder from each jar");

		// the stock folder loaded a second time (as tryLoadFromDisk does) adds no second copy
		Plugins.instance().loadStockPlugins();
		assertEquals(builders.size(), Plugins.instance().listLoadedPluginsUnsorted(BuilderPlugin.class).size());
		assertNull(Plugins.instance().getLocalPlugin("pd_no_such_plugin"));
	}

	@Test
	void pluginsAreSelectedByInterfaceAndCategoryAndReportTheirVersion() throws Exception {
		TestProgram.start();
		Plugins plugins = Plugins.instance();
		// names yields sorted sets, so plugin order does not matter here.
		assertEquals(new TreeSet<>(DRAWERS), names(plugins.listLoadedPlugins(DrawerPanelContent.DrawerPanelContentBuilder.class)));
		assertEquals(new TreeSet<>(Arrays.asList(STAMP,
				"com.ixvitec.bookdesigner.plugins.PagePhotoBorders.wornoutphotodecorator2.RoundedCorners",
				"com.ixvitec.bookdesigner.plugins.PagePhotoBorders.SimpleColorFrame.SimpleColorFrame",
				"com.ixvitec.bookdesigner.plugins.PagePhotoBorders.wornoutphotodecorator2.WornOutPhotoDecorator2")),
				names(plugins.listLoadedPlugins(Decorator.Builder.class, new String[] {PhotoDecorator.PAGE_PHOTO_BORDER_CATEGORY})));
		// Adding a second category empties the result, so a plugin must carry every category asked
		// for, not any one of them.
		assertTrue(plugins.listLoadedPlugins(Decorator.Builder.class, new String[] {PhotoDecorator.PAGE_PHOTO_BORDER_CATEGORY, "kids"}).isEmpty(),
				"every asked category must match");

		BuilderPlugin stamp = plugins.getLocalPlugin(STAMP);
		// The version is available both as the text read from the plugin and as a number.
		assertEquals("1", plugins.getPluginVersion(stamp));
		assertEquals(1, plugins.getPluginVersionInt(stamp));
		assertEquals(5, plugins.getPluginVersionInt(plugins.getLocalPlugin(POLAROID)));

		// each plugin has a class loader of its own: its classes and assets come from its jar only
		assertThrows(ClassNotFoundException.class, () -> Class.forName(stamp.getClass().getName()));
		assertNotNull(stamp.getThumbnail(), "thumbnail read from the plugin's jar");
	}

	@Test
	void tabsDrawerHoldsTheDrawerPluginsAndOpensEach() throws Exception {
		MainWindow window = TestProgram.newProject("Drawer book");
		TabDrawerPanel drawer = TestProgram.field(window, "tabsDrawer");
		TabStrip strip = TestProgram.field(drawer, "tabStrip");
		// Waiting for the full tab count as well as visibility, since tabs may be added after the
		// drawer appears.
		TestProgram.waitUntil("the tabs drawer", () -> drawer.isVisible() && strip.getTabList().size() == DRAWERS.size());
		List<String> tabs = strip.getTabList().stream().map(Tab::getName).collect(Collectors.toList());
		assertEquals(DRAWERS, tabs, "tabs in their tab-index order");

		for (Tab tab : strip.getTabList()) {
			assertNotNull(tab.getText());
			// A click on an open tab's place closes the drawer again. The loop relies on that
			// toggle, and on each tab starting closed.
			clickTab(strip, tab);
			TestProgram.waitUntil(tab.getName() + " open", drawer::isOpen);
			TestProgram.idle();
			// The tab's panel wraps the plugin's content; the inner panel is what the plugin
			// fills.
			JPanel content = tab.getContentPanel().getContentPanel();
			// Component state is read on the Swing thread so the value is current with the UI.
			assertTrue(TestProgram.onEdt(content::isShowing), tab.getName() + " shown");
			assertTrue(TestProgram.onEdt(content::getComponentCount) > 0, tab.getName() + " filled");
			clickTab(strip, tab);
			TestProgram.waitUntil(tab.getName() + " closed", () -> !drawer.isOpen());
		}
	}

	@Test
	void catalogueDecorationsDroppedOnAPhotoAndACaptionAreDownloadedAndApplied() throws Exception {
		MainWindow window = open("Catalogue decorations book");
		Photo photo = addEmptyPhoto(window, 1);
		BasicCaption caption = CaptionEditorTest.addCaption(window, 1, 0.8);
		paint(window, photo);
		// The photo-title drawer is only checked for its entries; nothing is dropped from it.
		assertEquals(List.of("pt_plain"), entryNames(CatalogueTest.drawerEntries(window, "PhotoTitleDecoDrawerPanelContent")));

		List<RemotePluginsDownloadableThumbnail> frames = CatalogueTest.drawerEntries(window, "PhotoDecoDrawerPanelContent");
		assertEquals(List.of("pd_plain"), entryNames(frames));
		// CatalogueTest.drag returns the Transferable the drawer entry would hand to Swing drag
		// and drop.
		Transferable frame = CatalogueTest.drag(window, "PhotoDecoDrawerPanelContent", frames.get(0));
		// The drop goes straight to the photo view's TransferHandler. The glass pane is returned
		// because the download shows its progress there, and its timer is read below.
		Component download = TestProgram.onEdt(() -> {
			PhotoUI ui = photoView(window, photo);
			ui.getTransferHandler().importData(ui, frame);
			return window.getGlassPane();
		});
		// The download and the application of the decorator finish asynchronously, so the name is
		// polled.
		TestProgram.waitUntil("the catalogue's decorator on the photo", () -> "pd_plain".equals(decoratorName(window, 1, photo)));
		// loaded before its progress was due: none shows once the pane is closed
		Thread.sleep(1500);
		assertFalse(((Timer) TestProgram.field(download, "repaintTimer")).isRunning());
		File jar = new File(Application.PLUGINS_CACHE_DIRECTORY, "pd_plain.jar");
		assertTrue(jar.isFile(), "downloaded into the plugins cache");
		// The plugin in use must be the one loaded from the cached jar.
		assertEquals(jar.getCanonicalFile(), Plugins.instance().getLocalPlugin("pd_plain").getContainingJarFile().getCanonicalFile(), "loaded from there");
		reload(window);
		assertEquals("pd_plain", decoratorName(window, 1, photo), "saved and reloaded with the book");

		List<RemotePluginsDownloadableThumbnail> boxes = CatalogueTest.drawerEntries(window, "CaptionDecoDrawerPanelContent");
		assertEquals(List.of("ca_plain"), entryNames(boxes));
		Transferable box = CatalogueTest.drag(window, "CaptionDecoDrawerPanelContent", boxes.get(0));
		// Captions take decorators through their TextUI's own transfer handler.
		TextUI textUI = CaptionEditorTest.textUI(window, 1, caption.getElementId());
		TestProgram.onEdt(() -> textUI.getTransferHandler().importData(textUI, box));
		TestProgram.waitUntil("the catalogue's decorator on the caption", () -> "ca_plain".equals(decoratorName(window, 1, caption)));
	}

	@Test
	void photoBorderFromTheBorderDialogDrawsAndIsSavedWithTheBook() throws Exception {
		MainWindow window = open("Border book");
		Photo photo = addEmptyPhoto(window, 1);
		// The undecorated rendering, compared later to show the border changed pixels.
		BufferedImage before = paint(window, photo);

		// picked then cancelled: the page goes back to no border
		pickBorder(window, STAMP, "buttonCancel");
		// Cancel must undo the selection made in the dialog, leaving no photos decorator on the
		// page.
		assertNull(window.getCurrentBook().getPage(1).getPhotosDecorator());

		pickBorder(window, STAMP, "buttonApply");
		Page page = window.getCurrentBook().getPage(1);
		assertEquals(STAMP, page.getPhotosDecorator().getBuilderSerializationName());
		// Re-read from the book, since the command may have replaced the photo object.
		Photo decorated = photo(window, photo);
		assertFalse(Arrays.equals(pixels(before), pixels(paint(window, decorated))), "the border drawn on the photo");

		reload(window);
		assertEquals(STAMP, window.getCurrentBook().getPage(1).getPhotosDecorator().getBuilderSerializationName());
	}

	@Test
	void photoCornersFromTheBorderDialogAreStoredOnThePage() throws Exception {
		MainWindow window = open("Corners book");
		addEmptyPhoto(window, 1);
		// Corner styles are listed in the dialog under their enum's toString. They are stored as
		// the page's photos border, not as a decorator.
		pickBorder(window, EnumBorder.BLACK_CORNER.toString(), "buttonApply");
		assertEquals(EnumBorder.BLACK_CORNER, window.getCurrentBook().getPage(1).getPhotosBorder());
		reload(window);
		assertEquals(EnumBorder.BLACK_CORNER, window.getCurrentBook().getPage(1).getPhotosBorder());
	}

	@Test
	void stockDecoratorSetByItsCommandOpensItsOptionsAndIsSavedWithTheBook() throws Exception {
		MainWindow window = open("Polaroid book");
		Photo photo = addEmptyPhoto(window, 1);
		BufferedImage before = paint(window, photo);
		// build(null) makes a fresh decorator instance from the stock builder.
		PhotoDecorator polaroid = (PhotoDecorator) Plugins.instance().getLocalPlugin(POLAROID).build(null);
		TestProgram.execute(EnumCommand.SET_PHOTO_DECORATOR, photo, polaroid, true);
		Photo decorated = photo(window, photo);
		// The command stores the instance it was given, not a copy.
		assertSame(polaroid, decorated.getDecorator());
		assertFalse(Arrays.equals(pixels(before), pixels(paint(window, decorated))), "the decorator drawn on the photo");

		PagePane pagePane = pagePane(window, 1);
		TestProgram.onEdt(() -> {
			// The options are opened as a system command against the page pane, as the page view
			// does.
			SystemCommandFactory.execute(EnumSystemCommand.EDIT_PHOTO_DECORATOR_OPTIONS, pagePane, decorated);
			return null;
		});
		// The options pane replaces the window's glass pane, so both its type and its visibility
		// are awaited.
		TestProgram.waitUntil("the options pane", () -> window.getGlassPane() instanceof DecoratorOptionsGlassPane && window.getGlassPane().isVisible());
		DecoratorOptionsGlassPane options = (DecoratorOptionsGlassPane) window.getGlassPane();
		DecoratorOptionsForm form = TestProgram.find(options, DecoratorOptionsForm.class);
		assertNotNull(form);
		// The form must contain the decorator's own options panel, matched by class.
		assertNotNull(TestProgram.find(form, ((IDecoratorUI) polaroid).getUI().getPanel().getClass()), "the decorator's own options panel");
		TestProgram.onEdt(() -> {
			options.apply();
			return null;
		});
		TestProgram.idle();

		PhotoDecorator applied = photo(window, photo).getDecorator();
		assertEquals(POLAROID, applied.getBuilderSerializationName());
		// The decorator's data after apply, which reload must reproduce exactly.
		String initData = applied.getInitData();
		reload(window);
		PhotoDecorator loaded = photo(window, photo).getDecorator();
		assertEquals(POLAROID, loaded.getBuilderSerializationName());
		assertEquals(initData, loaded.getInitData());
		// Equal data but a new instance shows the decorator was rebuilt from the project file.
		assertNotSame(applied, loaded);

		// removed as the border dialog's Remove does
		TestProgram.execute(EnumCommand.SET_PHOTO_DECORATOR, photo(window, photo), null, true);
		assertNull(photo(window, photo).getDecorator());
	}

	@Test
	void bookNamingAnAbsentPluginLoadsWithThePlaceholderThatKeepsNameAndData() throws Exception {
		MainWindow window = open("Absent plugin book");
		Photo photo = addEmptyPhoto(window, 1);
		TestProgram.execute(EnumCommand.SET_PHOTO_DECORATOR, photo,
				Plugins.instance().getLocalPlugin(POLAROID).build(null), true);
		// Switching to another project leaves the first one's file to be edited. The assertion
		// below finds the decorator already written in it.
		open("Absent plugin other book");

		// the book now names a plugin that is nowhere to be had, with its own data
		File project = new File(Utilities.getProjectFile("Absent plugin book"));
		String xml = new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("name=\"" + POLAROID + "\""), "the decorator saved by its name");
		// New decorator data that the placeholder must keep untouched.
		String data = "{\"lines\":[\"kept\",\"\"]}";
		// Rewrites the decorator's name attribute and the CDATA block that follows it. The dots in
		// POLAROID are escaped so they match literally, $1 keeps the other attributes, and the
		// lazy .*? stops at the first closing ]]>.
		xml = xml.replaceAll("name=\"" + POLAROID.replace(".", "\\.") + "\"([^>]*)>\\s*<!\\[CDATA\\[.*?\\]\\]>",
				"name=\"pd_absent_plugin\"$1><![CDATA[" + data + "]]>");
		Files.write(project.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		// The edited file is loaded over the open window, so the book now names a plugin that does
		// not exist.
		load(window, "Absent plugin book");
		PhotoDecorator placeholder = photo(window, photo).getDecorator();
		assertTrue(placeholder instanceof IMissingDecorator, "the missing-decorator placeholder");
		// The placeholder's builder has its own name, while the name it reports as the builder
		// serialization name is the one from the file.
		assertEquals("MissingPhotoDecoPlaceHolder", placeholder.getBuiltBy().getSerializationName());
		assertEquals("pd_absent_plugin", placeholder.getBuilderSerializationName());
		assertEquals(data, placeholder.getInitData());
		assertNotNull(((IDecoratorUserValuesExchange) placeholder).getUserValuesDefinitionJSON(), "the placeholder read its data.json");

		// Reloading writes the project again; the file is then checked for the name and data kept
		// through the placeholder.
		reload(window);
		xml = new String(Files.readAllBytes(project.toPath()), StandardCharsets.UTF_8);
		assertTrue(xml.contains("name=\"pd_absent_plugin\""), "saved again under its own name");
		assertTrue(xml.contains("<![CDATA[" + data + "]]>"), "saved again with its own data");
	}

	@Test
	void pngDroppedOnTheTabStripBecomesAClipartOnAPage() throws Exception {
		MainWindow window = open("Clipart book");
		TabDrawerPanel drawer = TestProgram.field(window, "tabsDrawer");
		TabStrip strip = TestProgram.field(drawer, "tabStrip");
		TestProgram.waitUntil("the tabs drawer", () -> drawer.isVisible() && strip.getTabList().size() == DRAWERS.size());
		// An 80x40 PNG, so the clipart's expected aspect ratio is 80/40 = 2.
		File png = new File(Files.createTempDirectory("clipart").toFile(), "cl_test_red.png");
		BufferedImage red = new BufferedImage(80, 40, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = red.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 80, 40);
		g.dispose();
		ImageIO.write(red, "PNG", png);

		// Design mode is switched on only for the drop and restored in finally, so a failure
		// cannot leave it on for other tests.
		boolean designMode = Application.DESIGN_MODE;
		Application.DESIGN_MODE = true;
		try {
			TestProgram.onEdt(() -> {
				// FileDrop feeds the strip's drop handler directly, without a real drag session.
				strip.drop(new FileDrop(strip, png));
				return null;
			});
			TestProgram.idle();
		} finally {
			Application.DESIGN_MODE = designMode;
		}
		File assets = new File(Application.getPluginsDynamicAssetsPath());
		assertTrue(new File(assets, "cl_test_red.png").exists(), "copied to the dynamic assets");
		// The drop also writes smaller copies named with _2 and _4 suffixes beside the original.
		assertTrue(new File(assets, "cl_test_red_2.png").exists() && new File(assets, "cl_test_red_4.png").exists(), "smaller copies");
		// The drop opens the cliparts drawer; it is closed so it does not cover the page for the
		// next step.
		TestProgram.waitUntil("the cliparts drawer open", drawer::isOpen);
		TestProgram.onEdt(() -> {
			drawer.closeDrawer(false);
			return null;
		});

		// dragged from the drawer's cell for that PNG onto the page
		Transferable clipart = new TransferHandlerAccess(new File(assets, "cl_test_red.png")).transferable();
		PagePane pagePane = pagePane(window, 1);
		// Ids present before the drop, so the new clipart photo can be told apart from elements
		// already there.
		Set<Integer> before = elementIds(window.getCurrentBook().getPage(1));
		TestProgram.onEdt(() -> pagePane.getTransferHandler().importData(pagePane, clipart));
		// The clipart arrives as a Photo that carries a decorator.
		TestProgram.waitUntil("the clipart on the page", () -> Arrays.stream(window.getCurrentBook().getPage(1).getPageElements())
				.anyMatch(e -> !before.contains(e.getElementId()) && e instanceof Photo && ((Photo) e).getDecorator() != null));
		// the page's layout opens for editing with the clipart in it; Enter applies it
		TestProgram.waitUntil("the layout editor", () -> window.getGlassPane() instanceof FreeStyleGlassPane && window.getGlassPane().isVisible());
		TestProgram.onEdt(() -> {
			JComponent editor = (JComponent) window.getGlassPane();
			// Runs the editor's "apply" action directly, the action bound for Enter.
			editor.getActionMap().get("apply").actionPerformed(null);
			return null;
		});
		TestProgram.waitUntil("the layout applied", () -> !(window.getGlassPane() instanceof FreeStyleGlassPane));
		settle(window);

		Photo photo = newPhoto(window.getCurrentBook().getPage(1), before);
		PhotoDecorator deco = photo.getDecorator();
		assertEquals("cl_dynamicclipart", deco.getBuilderSerializationName());
		assertTrue(deco.getInitData().contains("cl_test_red.png"));
		BoundingBox box = photo.getPlaceHolderBoundingBox();
		// Width over height of the placed box must stay near 80/40 = 2, within 0.05.
		assertEquals(2.0, box.getWidth() / box.getHeight(), 0.05, "the clipart keeps the PNG's proportions");
		// The centre pixel of the overlay must be the PNG's solid red.
		BufferedImage overlay = deco.getOverlay(photo.getPlaceHolderBoundingBox(), 1, false);
		assertEquals(Color.RED.getRGB(), overlay.getRGB(overlay.getWidth() / 2, overlay.getHeight() / 2), "the PNG drawn");
	}

	@Test
	void tabStripTakesPngsOnlyInDesignModeAndNotTheNamesOfItsSmallerCopies() throws Exception {
		MainWindow window = open("Clipart rules book");
		TabDrawerPanel drawer = TestProgram.field(window, "tabsDrawer");
		TabStrip strip = TestProgram.field(drawer, "tabStrip");
		TestProgram.waitUntil("the tabs drawer", () -> drawer.isVisible() && strip.getTabList().size() == DRAWERS.size());
		File dir = Files.createTempDirectory("clipart").toFile();
		File plain = new File(dir, "cl_rules_plain.png");
		File half = new File(dir, "cl_rules_2.png");
		for (File f : new File[] {plain, half})
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_ARGB), "PNG", f);
		File assets = new File(Application.getPluginsDynamicAssetsPath());

		boolean designMode = Application.DESIGN_MODE;
		try {
			// The drop runs to completion on the Swing thread before the check, so an absent file
			// means it was ignored.
			Application.DESIGN_MODE = false;
			TestProgram.onEdt(() -> {
				strip.drop(new FileDrop(strip, plain));
				return null;
			});
			assertFalse(new File(assets, plain.getName()).exists(), "ignored outside design mode");

			Application.DESIGN_MODE = true;
			// Run later because the refusal opens a message box. closeMessage then reads and
			// closes it, and the text must name the '_2' suffix.
			TestProgram.later(() -> strip.drop(new FileDrop(strip, half)));
			assertTrue(TestProgram.closeMessage().contains("'_2'"));
			assertFalse(new File(assets, half.getName()).exists(), "a name of a smaller copy refused");
		} finally {
			Application.DESIGN_MODE = designMode;
		}
		// The drawer opens even though both drops were refused or ignored, so it is closed here as
		// well.
		TestProgram.waitUntil("the cliparts drawer open", drawer::isOpen);
		TestProgram.onEdt(() -> {
			drawer.closeDrawer(false);
			return null;
		});
	}

	// ---------------------------------------------------------------------------------------------

	private static Set<String> jarNames(File dir) {
		// Sorted names of the .jar files directly in the folder.
		return Arrays.stream(dir.listFiles((d, n) -> n.endsWith(".jar"))).map(File::getName).collect(Collectors.toCollection(TreeSet::new));
	}

	private static Set<String> names(Collection<? extends BuilderPlugin> builders) {
		// Sorted serialization names, so sets from different listings compare regardless of order.
		return builders.stream().map(BuilderPlugin::getSerializationName).collect(Collectors.toCollection(TreeSet::new));
	}

	/** A click on the tab strip where the tab lies (tabs run down the strip after the header). */
	private static void clickTab(TabStrip strip, Tab tab) throws Exception {
		TestProgram.onEdt(() -> {
			// firstTabOffset is private, so it is called by reflection to find where the first tab
			// begins.
			Method first = TabStrip.class.getDeclaredMethod("firstTabOffset");
			first.setAccessible(true);
			int y = (Integer) first.invoke(strip);
			for (Tab t : strip.getTabList()) {
				if (t == tab)
					break;
				// Tabs run down the strip, so each earlier tab's width moves y. For example, with
				// an offset of 40 and earlier tabs 100 and 120 wide, the third tab starts at y =
				// 260.
				y += t.getWidth();
			}
			// The click lands at half the tab's height across and half its width down, in the
			// middle of the tab's place on the strip.
			MouseEvent click = new MouseEvent(strip, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, tab.getHeight() / 2,
					y + tab.getWidth() / 2, 1, false, MouseEvent.BUTTON1);
			strip.dispatchEvent(click);
			return null;
		});
	}

	/** Opens the page toolbar's border dialog for page 1, picks a border and closes with the button. */
	private static void pickBorder(MainWindow window, String border, String button) throws Exception {
		Page page = window.getCurrentBook().getPage(1);
		// The rectangle is the area the dialog is placed against.
		PhotoBorderDialog dialog = TestProgram.onEdt(() -> new PhotoBorderDialog(page, new Rectangle(100, 100, 550, 575)));
		// Shown through later so the test thread does not wait inside setVisible.
		TestProgram.later(() -> dialog.setVisible(true));
		TestProgram.waitUntil("the border dialog", dialog::isShowing);
		// Border labels are kept in a private map keyed by border name, so a missing name fails
		// the assertion.
		Map<String, JLabel> labels = TestProgram.field(dialog, "borderLabels");
		JLabel label = labels.get(border);
		assertNotNull(label, border + " listed");
		TestProgram.onEdt(() -> {
			// A press event on the label is what selects a border in the dialog.
			label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		JButton close = TestProgram.field(dialog, button);
		TestProgram.later(close::doClick);
		TestProgram.waitUntil("the dialog closed", () -> !dialog.isShowing());
		// The dialog's choice may restart the page views, so the panes are awaited before the book
		// is read.
		settle(window);
	}

	/** An empty photo added on the page, as a decorator dropped on free page space adds one. */
	private static Photo addEmptyPhoto(MainWindow window, int pageNo) throws Exception {
		Set<Integer> before = elementIds(window.getCurrentBook().getPage(pageNo));
		// Adds a photo on the page with no image in it; the new element is then found by its id.
		TestProgram.execute(EnumCommand.ADD_PHOTO_TO_PAGE, null, pageNo, 0.3, 0.3, 216.0, 144.0);
		return newPhoto(window.getCurrentBook().getPage(pageNo), before);
	}

	private static Set<Integer> elementIds(Page page) {
		return Arrays.stream(page.getPageElements()).map(PageElement::getElementId).collect(Collectors.toSet());
	}

	private static Photo newPhoto(Page page, Set<Integer> before) {
		for (PageElement element : page.getPageElements())
			if (element instanceof Photo && !before.contains(element.getElementId()))
				return (Photo) element;
		// Reached when the command added no photo, failing the test with the page number.
		throw new AssertionError("no new photo on page " + page.getPageNumber());
	}

	/** The photo as the book now holds it (commands may replace the page's elements). */
	private static Photo photo(MainWindow window, Photo photo) {
		// Looked up by page and element id each time, so later commands that rebuild the page are
		// followed.
		return (Photo) window.getCurrentBook().getPage(photo.getPageNumber()).getPageElement(photo.getElementId());
	}

	/** The name of the decorator of a photo or caption of the page as the book now holds it (read on the Swing thread); null without one. */
	private static String decoratorName(MainWindow window, int pageNo, PageElement element) {
		try {
			return TestProgram.onEdt(() -> {
				PageElement now = window.getCurrentBook().getPage(pageNo).getPageElement(element.getElementId());
				// Any element that is not a Photo is taken to be a BasicCaption.
				Decorator decorator = now instanceof Photo ? ((Photo) now).getDecorator() : ((BasicCaption) now).getDecorator();
				return decorator != null ? decorator.getBuilderSerializationName() : null;
			});
		} catch (Exception e) {
			// The checked exception is wrapped so the method can be polled from waitUntil
			// conditions.
			throw new IllegalStateException(e);
		}
	}

	private static List<String> entryNames(List<RemotePluginsDownloadableThumbnail> entries) {
		return entries.stream().map(entry -> entry.getInfo().getName()).collect(Collectors.toList());
	}

	/** The edit view's page pane that shows the page. */
	private static PagePane pagePane(MainWindow window, int pageNo) throws Exception {
		TwoPageView view = TestProgram.field(TestProgram.field(window, "editBookView"), "twoPageView");
		// Falls back to the right pane whenever the left one is not showing the page, without
		// checking the right one.
		return view.leftPagePane.getPage() != null && view.leftPagePane.getPage().getPageNumber() == pageNo ? view.leftPagePane : view.rightPagePane;
	}

	/** A new project, once its pages are shown (a page change may morph for half a second). */
	private static MainWindow open(String name) throws Exception {
		MainWindow window = TestProgram.newProject(name);
		// Waits for morphing to end before any test touches the pages.
		settle(window);
		return window;
	}

	private static void settle(MainWindow window) throws Exception {
		TwoPageView view = TestProgram.field(TestProgram.field(window, "editBookView"), "twoPageView");
		TestProgram.waitUntil("the pages shown", () -> {
			try {
				// The morphing flags are private, so they are read by reflection on the Swing
				// thread. Both panes must be still before the wait ends.
				return TestProgram.onEdt(() -> !(Boolean) TestProgram.field(view.leftPagePane, "morphing")
						&& !(Boolean) TestProgram.field(view.rightPagePane, "morphing"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** The photo as its page draws it. */
	private static BufferedImage paint(MainWindow window, Photo photo) throws Exception {
		TestProgram.waitUntil("the photo's view", () -> {
			try {
				// The view may not exist yet right after a command, so it is polled until present.
				return photoView(window, photo) != null;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		TestProgram.idle();
		return TestProgram.onEdt(() -> {
			PhotoUI ui = photoView(window, photo);
			// BufferedImage refuses a zero width or height, so a view not yet laid out is drawn
			// into a 1x1 image.
			BufferedImage image = new BufferedImage(Math.max(1, ui.getWidth()), Math.max(1, ui.getHeight()), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			ui.paint(g);
			g.dispose();
			return image;
		});
	}

	private static PhotoUI photoView(MainWindow window, Photo photo) throws Exception {
		for (Component c : pagePane(window, photo.getPageNumber()).getComponents())
			if (c instanceof PhotoUI && ((PhotoUI) c).getPhoto().getElementId().equals(photo.getElementId()))
				return (PhotoUI) c;
		return null;
	}

	private static int[] pixels(BufferedImage image) {
		// Every pixel in row-major order, so two renderings compare with Arrays.equals.
		return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
	}

	/** Saves the open project and loads it again, as opening it from the start dialog does. */
	private static void reload(MainWindow window) throws Exception {
		load(window, window.getProjectName());
	}

	private static void load(MainWindow window, String name) throws Exception {
		// The old project object, so the wait can tell when loadProject has replaced it.
		Object before = window.getCurrentProject();
		// Run later so loading happens on the Swing thread while this thread polls.
		TestProgram.later(() -> window.loadProject(name, EnumMainView.EDIT_BOOK));
		TestProgram.waitUntil("project " + name + " loaded", () -> window.getCurrentProject() != before && window.getCurrentBook() != null);
		settle(window);
	}

	/** A drop of one file, as the desktop delivers it. */
	private static class FileDrop extends DropTargetDropEvent {
		private final File file;

		FileDrop(JComponent target, File file) {
			// Built on the target's own drop target context at (5,5), offering and asking for
			// copy, as a desktop file drop would.
			super(target.getDropTarget().getDropTargetContext(), new Point(5, 5), DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY);
			this.file = file;
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			// Only the file-list flavour is offered, which is the flavour a desktop file drop
			// carries.
			return DataFlavor.javaFileListFlavor.equals(flavor);
		}

		@Override
		public Transferable getTransferable() {
			return new Transferable() {
				public DataFlavor[] getTransferDataFlavors() {
					return new DataFlavor[] {DataFlavor.javaFileListFlavor};
				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {
					return DataFlavor.javaFileListFlavor.equals(flavor);
				}

				public Object getTransferData(DataFlavor flavor) {
					// The single file, wrapped in a list as the file-list flavour requires.
					return Arrays.asList(file);
				}
			};
		}

		@Override
		public void acceptDrop(int dropAction) {
		}

		@Override
		public void rejectDrop() {
		}

		@Override
		public void dropComplete(boolean success) {
		}
	}

	/** The drag source of a dynamic clipart cell in the cliparts drawer. */
	private static class TransferHandlerAccess extends DynamicClipartPluginTransferHandler {
		TransferHandlerAccess(File png) {
			// Only the PNG file is given; the second argument is left null.
			super(png, null);
		}

		Transferable transferable() {
			// createTransferable is protected, so this subclass exposes it. The component argument
			// is null because no drawer cell is involved.
			return createTransferable(null);
		}
	}
}
