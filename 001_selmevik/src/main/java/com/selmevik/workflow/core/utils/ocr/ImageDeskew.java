package com.selmevik.workflow.core.utils.ocr;

import java.awt.image.BufferedImage;

/**
 * Measures the skew of a scanned text page with a Hough transform over the lower edges of dark
 * pixels: text lines vote for their angle, and the angle with the strongest lines wins. The angle
 * is searched within +/-20 degrees; with wide search (when no auto-rotation follows to set the
 * page upright) within +/-45 degrees.
 */
public class ImageDeskew {
	private static final double STEP = 0.2;

	private final BufferedImage image;
	private final double maxAngle;

	public ImageDeskew(BufferedImage image, boolean autoRotation) {
		this.image = image;
		this.maxAngle = autoRotation ? 20 : 45;
	}

	/**
	 * The skew in degrees; positive when lines fall to the right (clockwise on screen).
	 */
	public double getSkewAngle() {
		int width = image.getWidth();
		int height = image.getHeight();
		int steps = (int) Math.round(2 * maxAngle / STEP) + 1;
		double[] sin = new double[steps];
		double[] cos = new double[steps];
		for (int i = 0; i < steps; i++) {
			double radians = Math.toRadians(-maxAngle + i * STEP);
			sin[i] = Math.sin(radians);
			cos[i] = Math.cos(radians);
		}
		int maxDistance = (int) Math.ceil(Math.hypot(width, height));
		int[][] votes = new int[steps][2 * maxDistance + 1];

		for (int y = 1; y < height - 1; y++) {
			for (int x = 1; x < width - 1; x++) {
				// A dark pixel above a light one: the bottom edge of a character.
				if (isDark(x, y) && !isDark(x, y + 1)) {
					for (int i = 0; i < steps; i++) {
						int distance = (int) Math.round(y * cos[i] - x * sin[i]) + maxDistance;
						votes[i][distance]++;
					}
				}
			}
		}

		// Lines score by the square of their votes, so long text lines outweigh noise.
		int bestStep = steps / 2;
		double bestScore = -1;
		for (int i = 0; i < steps; i++) {
			double score = 0;
			for (int count : votes[i]) {
				score += (double) count * count;
			}
			if (score > bestScore) {
				bestScore = score;
				bestStep = i;
			}
		}
		return -maxAngle + bestStep * STEP;
	}

	private boolean isDark(int x, int y) {
		int rgb = image.getRGB(x, y);
		int luminance = (((rgb >> 16) & 0xff) * 299 + ((rgb >> 8) & 0xff) * 587 + (rgb & 0xff) * 114) / 1000;
		return luminance < 128;
	}
}
