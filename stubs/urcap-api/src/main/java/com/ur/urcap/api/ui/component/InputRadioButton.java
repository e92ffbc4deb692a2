// Stand-in for the teach-pendant host's plug-in API (not served by any registry): only what the plug-in calls.
package com.ur.urcap.api.ui.component;

import java.util.List;

/**
 * A radio button; selecting it unselects the others of its group.
 */
public class InputRadioButton {

    private final List<InputRadioButton> group;
    private boolean selected;

    /**
     * @param group the buttons sharing this one's name, this one included.
     */
    public InputRadioButton(List<InputRadioButton> group) {
        this.group = group;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected() {
        for (InputRadioButton each : group) {
            each.selected = each == this;
        }
    }
}
