/*
 * Shows an archive's contents as a browsable folder tree and returns the user's extraction choice
 * to the calling activity as its result. onCreate starts an ArchiveLoadTask on the job's result
 * file. The listing arrives in accept, which stores the root entry, comment and encrypted flag;
 * reloadEntries then fills the list for currentPath, and updateControls syncs the button and menu.
 * Tapping a folder extends currentPath, while Back or the first row walks up. Extraction opens
 * FileManagerActivity as a directory picker, and onActivityResult packs archive, target, path and
 * names into the result before finishing.
 */
package org.openintents.filemanager;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openintents.distribution.DistributionLibraryActionBarActivity;
import org.xzip.android.archiver.R;

import unnamed.AdManager;
import unnamed.ActivityHost;
import unnamed.ArchiveJobDialogs;
import unnamed.ArchiveListing;
import unnamed.ArchiveLoadTask;
import unnamed.Callback;
import unnamed.EntryComparator;
import unnamed.FileRecord;
import unnamed.FileUtils;
import unnamed.ItemAdapter;
import unnamed.MediaSyncNotifier;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

public class ArchiveViewActivity extends DistributionLibraryActionBarActivity
    implements View.OnClickListener,
    AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener,
    Callback, ActivityHost {

    /**
     * Shared empty array, so selectedNames is never null, even after a restore without saved
     * names.
     */
    private static final String[] EMPTY_NAMES = {};
    /**
     * These request codes tell onActivityResult which kind of extraction the picked directory is
     * for.
     */
    private static final int REQUEST_SET_TARGET = 1;
    private static final int REQUEST_PICK_DIRECTORY = 2;
    private static final int REQUEST_EXTRACT_AND_OPEN = 3;
    /**
     * Echoed back in every result intent so the caller can match the result to its job.
     */
    private int jobId;
    private ListView listView;
    private TextView pathView;
    private Button extractButton;
    private String comment;
    private boolean encrypted;

    AdManager purchaseHelper;
    private MenuItem multiSelectItem;
    private MenuItem extractItem;
    private MenuItem commentItem;
    private TextView encryptedMessageView;
    private Comparator<FileRecord> entryComparator;
    private String homePath;
    private ArchiveLoadTask loadTask;
    private FileRecord rootEntry;
    private ItemAdapter adapter;
    /**
     * Relative path inside the archive. It is empty at the root, and each level adds "/name", for
     * example "/docs/img".
     */
    private String currentPath;
    private String[] selectedNames;
    private String archivePath;
    // true only after a fresh onCreate (no saved state), cleared in onPause
    private boolean freshStart;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        jobId = intent.getIntExtra("JOB_ID", 0);
        // Presets a cancelled result that carries the job id, so any finish() without a later
        // setResult still reports the job as cancelled.
        this.setResult(RESULT_CANCELED, new Intent().putExtra("JOB_ID", jobId));
        setContentView(R.layout.activity_archive_view);
        listView = (ListView) findViewById(R.id.archive_list);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        pathView = (TextView) findViewById(R.id.path);
        encryptedMessageView = (TextView) findViewById(R.id.encrypted_message);
        extractButton = (Button) findViewById(R.id.button_extract);
        extractButton.setOnClickListener(this);
        entryComparator = new EntryComparator(PreferenceActivity.getSortBy(this),
            PreferenceActivity.isSortAscending(this));
        adapter = new ItemAdapter(this);
        listView.setAdapter(adapter);

        // A restored path and selection survive rotation; a fresh start begins at the archive root
        // with no names selected.
        currentPath = Strings.nullToEmpty(savedInstanceState == null
            ? null : savedInstanceState.getString("PATH"));
        selectedNames = MoreObjects.firstNonNull(savedInstanceState == null
            ? null : savedInstanceState.getStringArray("NAMES"), EMPTY_NAMES);
        // Throws a NullPointerException if the caller did not supply the ARCHIVE extra.
        archivePath = Preconditions.checkNotNull(getIntent().getStringExtra("ARCHIVE"));
        File resultFile = FileUtils.getJobResultFile(this, jobId);
        // Without the result file there is nothing to show.
        if (resultFile.exists()) {
            loadTask = new ArchiveLoadTask(resultFile, this);
            loadTask.execute();
        } else {
            finish();
        }

        purchaseHelper = new AdManager(this);
        purchaseHelper.initialize(false, false);
        // Records whether this is a new launch rather than a restore; onPause clears it.
        freshStart = savedInstanceState == null;

        // Runtime permissions exist only from API 23, so the request is made only there, under
        // request code 123.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission
                        .READ_EXTERNAL_STORAGE},
                    123);
            }
        }
    }

    /**
     * After read external storage permission has been granted, this triggers loading the folders
     * and files.
     */
    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults) {
        // 123 matches the code used in onCreate and in the Snackbar retry below, so only those
        // requests are handled here.
        if (requestCode == 123 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Before the archive has loaded there is nothing to reload; accept() loads it.
                if (rootEntry != null) reloadEntries();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                    // until user has said 'never ask again'
                    Snackbar.make(findViewById(R.id.root_layout), "Please enable storage permission", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                requestPermissions(
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                                    123);
                            }
                        }).show();
                } else {
                    // Once the rationale may no longer be shown, the only way left is the app's
                    // system settings page, which this action opens.
                    Snackbar.make(findViewById(R.id.root_layout), "Please enable permission from settings", Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK", new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                final Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        }).show();
                }
            }
        }
    }

    @Override
    public final void accept(Object object) {
        // loadTask is cleared here, so onDestroy only cancels a load that has not yet finished.
        ArchiveListing listing = (ArchiveListing) object;
        loadTask = null;
        homePath = FileUtils.getExternalStoragePath();
        rootEntry = listing.root;
        comment = listing.comment;
        encrypted = listing.encrypted;
        // listing.root is the root entry, comment the archive comment and encrypted the
        // encrypted flag.
        extractButton.setVisibility(View.VISIBLE);
        reloadEntries();
        updateControls();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Called when activity gets visible. Note that it is NOT called when the Dialog (or progress
     * "spinning wheel") gets visible! -> Dialogs are an overlay above the Activity, and the
     * Activity still has focus.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (purchaseHelper != null) {
            purchaseHelper.onResumeAds();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        freshStart = false;
        if (purchaseHelper != null) {
            purchaseHelper.onPauseAds();
        }

    }

    @Override
    public void onDestroy() {
        // Cancels a load that is still running when the activity is destroyed.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
        if (purchaseHelper != null) {
            purchaseHelper.release();
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the browse position and the selection so that onCreate can restore them.
        outState.putString("PATH", currentPath);
        outState.putStringArray("NAMES", selectedNames);
    }

    @Override
    public void onBackPressed() {
        // Back first leaves multi-select mode and only walks up a folder when that mode is off.
        if (adapter.selectionMode) {
            adapter.setSelectionMode(false);
            updateControls();
        } else {
            goToParent();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Extract and multi-select are matched by object identity in onOptionsItemSelected; go-to
        // (25), close (26) and comment (28) are matched by item id.
        extractItem = menu.add(0, 22, 0, R.string.menu_extract);
        extractItem.setIcon(R.drawable.ic_menu_set_as);

        multiSelectItem = menu.add(0, 16, 0, R.string.menu_multi_select);
        multiSelectItem.setIcon(R.drawable.ic_menu_multiselect);

        MenuItemCompat.setShowAsAction(extractItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);
        MenuItemCompat.setShowAsAction(multiSelectItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);

        MenuItem goToItem = menu.add(0, 25, 0, R.string.menu_go_to);
        goToItem.setIcon(R.drawable.ic_menu_goto);

        commentItem = menu.add(0, 28, 0, R.string.show_comment);
        commentItem.setIcon(R.drawable.ic_menu_info_details);

        MenuItem closeItem = menu.add(0, 26, 0, R.string.close_archive);
        closeItem.setIcon(R.drawable.ic_menu_close_clear_cancel);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again after each invalidateOptionsMenu from updateControls. The comment item
        // appears only for a non-empty archive comment.
        multiSelectItem.setVisible(!adapter.selectionMode);
        extractItem.setVisible(extractButton.isEnabled());
        commentItem.setVisible(!Strings.isNullOrEmpty(comment));
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item == extractItem) {
            extractSelected();
            return true;
        }
        if (item == multiSelectItem) {
            adapter.setSelectionMode(true);
            updateControls();
            return true;
        } else if (item.getItemId() == 25) {
            // Go-to still finishes with RESULT_CANCELED, but adds the chosen path as GO_TO so the
            // caller can navigate there.
            Callback c = new Callback() {
                @Override
                public final void accept(Object object) {
                    String path = (String) object;
                    // return targetpath via intent
                    setResult(RESULT_CANCELED, new Intent().putExtra("JOB_ID", jobId)
                        .putExtra("GO_TO", path));
                    finish();
                }
            };
            FileManagerActivity.showGoToOptions(this, FileUtils.getExternalStoragePath(), c);
            return true;
        } else if (item.getItemId() == 26) {
            finish();
            return true;
        } else if (item.getItemId() == 28) {
            // Id 1 is built in onCreateDialog. Managed dialogs are created once per id and then
            // reused by showDialog.
            showDialog(1);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        extractSelected();
    }

    @Override
    public Dialog onCreateDialog(int id) {
        if (id == 1) {
            // The message is the archive comment held at creation time. The OK button only closes
            // the dialog.
            return new AlertDialog.Builder(this)
                .setTitle(R.string.archive_comment)
                .setMessage(comment)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                    }
                })
                .create();
        }
        return super.onCreateDialog(id);
    }

    private void extractSelected() {
        // In multi-select mode only the ticked entries are extracted; otherwise the whole archive
        // is, under REQUEST_SET_TARGET.
        if (adapter.selectionMode) {
            extractEntries(adapter.selected, REQUEST_PICK_DIRECTORY);
            return;
        }
        extractWholeArchive();
    }

    @Override
    public boolean onItemLongClick(
        AdapterView<?> parent, View view, int position, long id) {
        // Returning false in selection mode leaves the long press unhandled, so no entry dialog
        // opens.
        if (adapter.selectionMode) return false;
        FileRecord e = adapter.getItem(position);
        showEntryDialog(e);
        return true;
    }

    @Override
    public void onItemClick(
        AdapterView<?> parent, View view, int position, long id) {
        // Row 0 is always the synthetic "up to parent" entry that reloadEntries adds first, so it
        // navigates instead of selecting.
        if (position == 0) {
            if (adapter.selectionMode) {
                adapter.setSelectionMode(false);
                updateControls();
            }
            goToParent();
            return;
        }

        FileRecord e = adapter.getItem(position);
        if (adapter.selectionMode) {
            adapter.toggleSelection(e);
            updateControls();
        } else if (e.children != null) {
            currentPath += "/" + e.name;
            reloadEntries();
        } else {
            showEntryDialog(e);
        }
    }

    @Override
    public void onActivityResult(
        int requestCode, int resultCode, Intent data) {
        // The ad manager gets the first chance at results; when it consumes one, the extraction
        // handling below is skipped.
        if (purchaseHelper.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves the preset result, so the activity stays open on its current
        // folder.
        if (resultCode != RESULT_OK || data == null) return;

        Intent result = new Intent().putExtra("JOB_ID", jobId);
        result.putExtra("ARCHIVE", archivePath);
        result.putExtra("TARGET", data.getData().getPath());

        // Whole-archive extraction returns only the archive and target. The other two codes also
        // pass the folder path, the chosen entry names and whether to open the file after
        // extracting.
        if (requestCode == REQUEST_SET_TARGET) {
            setResult(RESULT_OK, result);
            finish();
        } else if (requestCode == REQUEST_PICK_DIRECTORY || requestCode == REQUEST_EXTRACT_AND_OPEN) {
            result.putExtra("PATH", currentPath);
            result.putExtra("NAMES", selectedNames);
            result.putExtra("OPEN", requestCode == REQUEST_EXTRACT_AND_OPEN);
            setResult(RESULT_OK, result);
            finish();
        }
    }

    private void showEntryDialog(final FileRecord entry) {
        // Item positions must match the switch below: 0 multi-select, 1 extract, and 2
        // extract-and-open, which is offered only for files (no children).
        List<String> items = Lists.newArrayList(new String[]{
            getResources().getString(R.string.menu_multi_select),
            getResources().getString(R.string.menu_extract)});
        if (entry.children == null) {
            items.add(getResources().getString(R.string.extract_and_open));
        }
        new AlertDialog.Builder(this)
            .setTitle(FileUtils.ellipsizeName(entry.name))
            .setItems(items.toArray(new CharSequence[items.size()]),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // Starts multi-select with the long-pressed entry already ticked.
                                adapter.setSelectionMode(true);
                                adapter.toggleSelection(entry);
                                updateControls();
                                break;
                            case 1:
                                extractEntries(Collections.singleton(entry), REQUEST_PICK_DIRECTORY);
                                break;
                            case 2:
                                extractEntries(Collections.singleton(entry), REQUEST_EXTRACT_AND_OPEN);
                                break;
                        }
                    }
                })
            .create()
            .show();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void updateControls() {
        // Must run after accept: in normal mode it reads rootEntry.children to enable the button
        // only when the archive has entries.
        encryptedMessageView.setVisibility(encrypted ? View.VISIBLE : View.GONE);
        if (adapter.selectionMode) {
            extractButton.setText(R.string.extract_selected_files);
            // In selection mode the button stays disabled until at least one entry is ticked.
            extractButton.setEnabled(!adapter.selected.isEmpty());
        } else {
            extractButton.setText(R.string.extract_whole_archive);
            extractButton.setEnabled(!rootEntry.children.isEmpty());
        }
        // invalidateOptionsMenu exists from Honeycomb on; older systems call onPrepareOptionsMenu
        // when the menu opens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            invalidateOptionsMenu();
        }
    }

    private void goToParent() {
        // Drops the last segment: "/docs/img" becomes "/docs", then "". At "" there is no slash,
        // so leaving the root closes the viewer.
        int slashIndex = currentPath.lastIndexOf('/');
        if (slashIndex >= 0) {
            currentPath = currentPath.substring(0, slashIndex);
            reloadEntries();
        } else {
            finish();
        }
    }

    private void reloadEntries() {
        // The header shows the archive name followed by the in-archive path.
        pathView.setText(rootEntry.name + currentPath);
        FileRecord parent = null;
        FileRecord current = rootEntry;
        // omitEmptyStrings ignores the leading slash, so "/docs/img" yields "docs" then "img".
        // parent ends as the node one level above current, and stays null at the root.
        for (String p : Splitter.on('/').omitEmptyStrings().split(currentPath)) {
            parent = current;
            current = findChildEntry(current, p);
        }

        final Map<String, FileRecord> children
            = current == null ? null : current.children;
        // A null here means a path segment no longer exists, or the path ends on a file.
        if (children == null) {
            // If the selected entry has disappeared, there is no point in
            // continuing this activity.
            finish();
            return;
        }

        adapter.clear();
        // The synthetic first row has only a label; onItemClick handles position 0 before it would
        // read this entry's fields.
        FileRecord e = new FileRecord(
            getString(R.string.up_to_parent_folder, getParentLabel(parent)),
            null, null, null);
        adapter.add(e);
        for (FileRecord entry : this.sortedEntries(children.values())) {
            adapter.add(entry);
        }
    }

    private String getParentLabel(FileRecord current) {
        // Inside the archive the label is the parent folder's name; one level below the root it is
        // the archive's own file name.
        if (current != null) {
            return current == rootEntry
                ? FileUtils.getFileName(rootEntry.name)
                : current.name;
        }
        // At the archive root the label names the folder that holds the archive: the home_location
        // string when that folder is the external storage path, otherwise its last name, or "/"
        // when that name is empty.
        String homeParent = FileUtils.getParentPath(rootEntry.name);
        String parentName = homeParent.equals(homePath)
            ? getString(R.string.home_location)
            : FileUtils.getFileName(homeParent);
        if (Strings.isNullOrEmpty(parentName)) return "/";
        return parentName;
    }

    private FileRecord[] sortedEntries(
        Collection<FileRecord> entries) {
        // Copies the map values into an array and sorts it with the comparator built from the sort
        // preferences in onCreate; the map itself is left unchanged.
        FileRecord[] result = new FileRecord[entries.size()];
        entries.toArray(result);
        Arrays.sort(result, entryComparator);
        return result;
    }

    private void extractWholeArchive() {
        // Clears earlier selections so saved state holds no stale names for a whole-archive
        // extraction.
        selectedNames = EMPTY_NAMES;
        pickDestination(REQUEST_SET_TARGET);
    }

    private void extractEntries(
        Set<FileRecord> entries, int requestCode) {
        // An empty selection does nothing: the picker is not started.
        if (entries.isEmpty()) return;
        // When AdManager.isAdFreeUser returns true, the purchase dialog is shown and no extraction
        // starts.
        if (AdManager.isAdFreeUser(this)) {
            String title = this.getString(R.string.get_pro_version);
            this.getString(R.string.purchase_unlimit_extracts2, Integer.valueOf(5),
                getString(R.string.app_name));
            purchaseHelper.showPurchaseDialog(title,
                "org.xzip.android.archiver.unlimited.extracts", true);
        } else {
            // The array is sized to the set, and the transformed view fills it in the set's
            // iteration order.
            selectedNames = new String[entries.size()];
            Function<FileRecord, String> namer = new Function<FileRecord, String>() {
                @Override
                public final String apply(FileRecord o) {
                    return o.name;
                }
            };
            Collections2.transform(entries, namer).toArray(selectedNames);
            pickDestination(requestCode);
        }
    }

    private void pickDestination(int requestCode) {
        // The picker starts in the folder containing the archive and accepts only writable
        // folders. Its answer comes back to onActivityResult under the same request code.
        Intent intent = new Intent("org.openintents.action.PICK_DIRECTORY")
            .setComponent(new ComponentName(this, FileManagerActivity.class))
            .setData(FileUtils.toUri(new File(FileUtils.getParentPath(rootEntry.name))));
        intent.putExtra("org.openintents.extra.TITLE", getString(R.string.extract_title));
        intent.putExtra("org.openintents.extra.BUTTON_TEXT",
            getString(R.string.extract_button));
        intent.putExtra("org.openintents.extra.WRITEABLE_ONLY", true);
        startActivityForResult(intent, requestCode);
    }

    private static FileRecord findChildEntry(
        FileRecord e, String name) {
        // Returning null for a null entry lets one missing segment make the rest of the walk in
        // reloadEntries null, with no extra checks.
        if (e == null) return null;
        final Map<String, FileRecord> c = e.children;
        return c == null ? null : c.get(name);
    }

    @Override
    public final Activity getActivity() {
        // The remaining host callbacks in this viewer either do nothing or return null or false.
        return this;
    }

    @Override
    public final void startIntentForFile(Intent intent, File file) {

    }

    @Override
    public final MediaSyncNotifier getMediaSyncNotifier() {
        return null;
    }

    @Override
    public final Intent createFileIntent(File file) {
        return null;
    }

    @Override
    public final void showFolderOf(File file) {

    }

    @Override
    public final void showToast(String text) {

    }

    @Override
    public final void rememberPassword(String jobId, String password) {

    }

    @Override
    public final ArchiveJobDialogs getJobDialogs() {
        // The viewer has no job dialogs of its own.
        return null;
    }

    @Override
    public final boolean isDialogShowing() {
        return false;
    }

    @Override
    public final void refreshListing() {

    }

    @Override
    public final void onJobsPending() {

    }

    @Override
    public final AdManager getAdsManager() {
        // Gives the host access to the AdManager created in onCreate.
        return purchaseHelper;
    }
}
