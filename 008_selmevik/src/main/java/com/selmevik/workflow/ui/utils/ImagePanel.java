package com.selmevik.workflow.ui.utils;

import java.awt.Graphics;
import java.awt.Image;

import javax.swing.JPanel;

/**
 * A panel that paints an image at its top left corner over its background. A null image leaves the
 * plain background.
 */
public class ImagePanel extends JPanel
{
    private final Image image;

    public ImagePanel(Image image)
    {
        this.image = image;
    }

    @Override
    protected void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        if (image != null)
            g.drawImage(image, 0, 0, this);
    }
}
