/*
 * Renders an SVG document once, at construction, into an ARGB BufferedImage and keeps only that
 * image, so painting, the icon size and PNG output all read the same cached pixels. The private
 * transcoder subclass supplies the buffer through createImage and captures the finished image in
 * writeImage instead of writing it anywhere, which is why transcode is given a null output.
 */
package com.selmevik.automate.utils.utils.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.Icon;

import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;

/**
 * An icon rendered once from an SVG document with Batik
 */
public class SvgIcon implements Icon {

    private final BufferedImage image;

    /**
     * At the document's own size
     */
    public SvgIcon(String uri) throws TranscoderException {
        this(uri, 0, 0);
    }

    public SvgIcon(String uri, int width, int height) throws TranscoderException {
        BufferedImageTranscoder transcoder = new BufferedImageTranscoder();
        // Hints are set only when both sizes are positive; 200 by 0 sets neither, so the
        // document's own size is used.
        if (width > 0 && height > 0) {
            transcoder.addTranscodingHint(ImageTranscoder.KEY_WIDTH, (float) width);
            transcoder.addTranscodingHint(ImageTranscoder.KEY_HEIGHT, (float) height);
        }
        transcoder.transcode(new TranscoderInput(uri), null);
        // Read after transcode returns, once writeImage has stored the rendered image.
        image = transcoder.image;
    }

    public void getPngStream(OutputStream outputStream) throws IOException {
        ImageIO.write(image, "png", outputStream);
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.drawImage(image, x, y, null);
    }

    @Override
    public int getIconWidth() {
        return image.getWidth();
    }

    @Override
    public int getIconHeight() {
        return image.getHeight();
    }

    private static class BufferedImageTranscoder extends ImageTranscoder {
        private BufferedImage image;

        @Override
        public BufferedImage createImage(int width, int height) {
            return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        }

        @Override
        public void writeImage(BufferedImage image, TranscoderOutput output) {
            this.image = image;
        }
    }
}
