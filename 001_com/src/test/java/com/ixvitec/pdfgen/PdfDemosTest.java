package com.ixvitec.pdfgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * P5: the PDF demos, each run by its main in a JVM of its own, in a folder of the test's (they
 * write where they run and set up the program's logging).
 */
class PdfDemosTest {

	@TempDir
	File dir;

	@Test
	void acrosticheAndStickerSheetWriteTheirPdfs() throws Exception {
		run(Acrostiche.class);
		assertEquals("1 612x792", pages(new File(dir, "acrostiche.pdf")));
		assertTrue(new File(dir, "acrostiche_image.jpg").length() > 0, "image written");

		// three 4-inch stickers at 300 dpi, two to a row: one sheet of 2 x 288 + 3 x 18 points square
		List<String> stickers = new ArrayList<>();
		for (Color color : new Color[] { Color.red, Color.green, Color.blue }) {
			BufferedImage image = new BufferedImage(1200, 1200, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			g.setColor(color);
			g.fillOval(0, 0, 1200, 1200);
			g.dispose();
			File file = new File(dir, "sticker-" + stickers.size() + ".png");
			ImageIO.write(image, "png", file);
			stickers.add(file.getPath());
		}
		stickers.add(0, "stickers.pdf");
		run(MonthByMonth.class, stickers.toArray(new String[0]));
		assertEquals("1 630x630", pages(new File(dir, "stickers.pdf")));
	}

	private void run(Class<?> demo, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-cp", System.getProperty("java.class.path"), demo.getName()));
		command.addAll(Arrays.asList(args));
		File output = new File(dir, demo.getSimpleName() + ".out");
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).redirectOutput(output).start();
		assertTrue(process.waitFor(60, TimeUnit.SECONDS), demo.getSimpleName() + " still running");
		assertEquals(0, process.exitValue(), () -> readString(output));
	}

	private static String readString(File file) {
		try {
			return Files.readString(file.toPath());
		} catch (IOException e) {
			return e.toString();
		}
	}

	/** The page count and the first page's size. */
	private static String pages(File pdf) throws Exception {
		PdfReader reader = new PdfReader(pdf.getPath());
		try {
			Rectangle size = reader.getPageSize(1);
			return reader.getNumberOfPages() + " " + Math.round(size.getWidth()) + "x" + Math.round(size.getHeight());
		} finally {
			reader.close();
		}
	}
}
