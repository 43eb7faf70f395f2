/*
 * Immutable pair of a list entry's display text and the resource id of its icon.
 */
package org.openintents.filemanager;

/**
 * A list item of the file manager: its text and icon.
 */
public final class IconifiedText {
    public final String text;
    public final int iconResId;

    public IconifiedText(String text, int iconResId) {
        this.text = text;
        this.iconResId = iconResId;
    }
}
