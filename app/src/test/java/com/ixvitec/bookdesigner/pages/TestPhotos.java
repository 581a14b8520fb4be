package com.ixvitec.bookdesigner.pages;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/** Photos for the page tests: real JPEG and PNG files written with ImageIO. */
final class TestPhotos {

	private TestPhotos() {
	}

	/** A w x h photo (a two-colour gradient with a frame) written in the format of its suffix. */
	static File write(File dir, String name, int w, int h, Color from, Color to) throws IOException {
		boolean png = name.toLowerCase().endsWith(".png");
		BufferedImage image = new BufferedImage(w, h, png ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setPaint(new GradientPaint(0, 0, from, w, h, to));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.white);
		g.fillOval(w / 4, h / 4, w / 2, h / 2);
		g.dispose();
		File file = new File(dir, name);
		if (!ImageIO.write(image, png ? "png" : "jpeg", file))
			throw new IOException("no ImageIO writer for " + name);
		return file;
	}

	static File jpeg(File dir, String name) throws IOException {
		return write(dir, name, 1024, 768, new Color(30, 90, 160), new Color(230, 160, 40));
	}

	static File png(File dir, String name) throws IOException {
		return write(dir, name, 800, 600, new Color(40, 140, 60), new Color(200, 40, 80));
	}
}
