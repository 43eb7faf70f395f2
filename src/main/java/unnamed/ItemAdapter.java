/*
 * Adapts FileRecord items into ItemView rows for a file list, where row 0 is drawn as the open
 * current folder with no info text and no checkbox. Icons are chosen from folder status,
 * archive-name detection or the MIME registry loaded at construction, with a generic file icon as
 * fallback. Selection mode and the selected set are public state; toggleSelection and
 * setSelectionMode change them and then redraw the list.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.LinkedHashSet;
import java.util.Set;

import org.xzip.android.archiver.R;

public final class ItemAdapter extends ArrayAdapter<FileRecord> {
    /**
     * Insertion order is kept; membership relies on FileRecord equality.
     */
    public final Set<FileRecord> selected = new LinkedHashSet<>();
    private final MimeTypeRegistry mimeTypes;
    public boolean selectionMode;

    /**
     * Construct a new ItemAdapter.
     */
    public ItemAdapter(Context context) {
        super(context, 0);
        mimeTypes = MimeTypeParser.loadRegistry(context);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FileRecord item = getItem(position);
        // Reuses the recycled view only when it is already an ItemView.
        ItemView view = (convertView instanceof ItemView) ? ((ItemView) convertView) : new ItemView(getContext());

        view.setText(item.name);
        view.setInfo(position == 0 ? "" : InfoFormatter.formatInfo(getContext(), item.size, item.modified));
        int icon;

        if (position == 0) {
            icon = R.drawable.ic_launcher_folder_open;
        } else if (item.children != null) {
            icon = R.drawable.ic_launcher_folder;
        } else {
            if (FileUtils.isSupportedArchiveName(item.name)) {
                icon = R.drawable.ic_launcher;
            } else {
                icon = mimeTypes.getIconResId(mimeTypes.getMimeType(item.name));
            }
            // A registry result of 0 or less means no icon is known, so the generic file icon is
            // used.
            icon = (icon > 0) ? icon : R.drawable.ic_launcher_file;
        }
        view.setIconResourceId(icon);

        // Row 0 never shows a checkbox, even in selection mode.
        if (selectionMode && position > 0) {
            view.setCheckVisible(true);
            boolean selected = this.selected.contains(item);
            view.setCheckResourceId(selected ? R.drawable.ic_button_checked : R.drawable.ic_button_unchecked);
            view.setHighlighted(selected);
        } else {
            view.setCheckVisible(false);
            view.setHighlighted(false);
        }

        return view;
    }


    public void toggleSelection(FileRecord item) {
        // remove returns false when the item was absent, so one call toggles membership.
        if (!selected.remove(item)) {
            selected.add(item);
        }

        notifyDataSetChanged();
    }

    public void setSelectionMode(boolean selectionMode) {
        // Entering or leaving selection mode always starts with an empty selection.
        selected.clear();
        this.selectionMode = selectionMode;
        notifyDataSetChanged();
    }
}
