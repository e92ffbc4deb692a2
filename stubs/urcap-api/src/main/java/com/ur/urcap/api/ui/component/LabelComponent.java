// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.ui.component;

import java.awt.image.BufferedImage;

/**
 * A text or image label, which may also act as a button.
 */
public class LabelComponent extends DivComponent {

    private String text = "";
    private BufferedImage image;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public BufferedImage getImage() {
        return image;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }
}
