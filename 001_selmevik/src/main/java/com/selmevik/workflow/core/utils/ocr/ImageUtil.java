package com.selmevik.workflow.core.utils.ocr;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Image helpers for OCR pre-processing.
 */
public class ImageUtil {

	/**
	 * Rotates the image by the angle (degrees, clockwise on screen) around (cx, cy) onto a white
	 * canvas of the same size.
	 */
	public static BufferedImage rotate(BufferedImage image, double angle, int cx, int cy) {
		BufferedImage rotated = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = rotated.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(image, AffineTransform.getRotateInstance(Math.toRadians(angle), cx, cy), null);
		graphics.dispose();
		return rotated;
	}
}
