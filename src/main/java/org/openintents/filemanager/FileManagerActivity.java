/*
 * Each listing comes from showFolder. It rebuilds the adapter from currentDir with an "up" row at
 * position 0, clears any selection and refreshes the options menu. Copy, move and extract first
 * store the chosen files in pendingFiles. The activity then relaunches itself as a writeable-only
 * directory picker, and onActivityResult turns the picked folder into a job. Every job goes
 * through jobDialogs.controller, which is bound in onCreate and unbound in onDestroy, while the
 * dialogs attach in onResume and detach in onPause. Passwords reach the viewer flow through
 * rememberPassword and are removed by job id in onArchiveViewed.
 */
package org.openintents.filemanager;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openintents.distribution.DistributionLibraryActionBarActivity;
import org.xzip.android.archiver.R;

import com.google.common.base.Strings;

import unnamed.ActivityHost;
import unnamed.AdManager;
import unnamed.Analytics;
import unnamed.ArchiveDialogs;
import unnamed.ArchiveJobDialogs;
import unnamed.ArchiveLauncher;
import unnamed.Callback;
import unnamed.CopyTask;
import unnamed.DeleteTask;
import unnamed.DownloadTask;
import unnamed.EntryComparator;
import unnamed.FileRecord;
import unnamed.FileUtils;
import unnamed.IntentMenuBuilder;
import unnamed.ItemAdapter;
import unnamed.ListTask;
import unnamed.MediaSyncNotifier;
import unnamed.MimeTypeParser;
import unnamed.MimeTypeRegistry;
import unnamed.MoveTask;

/**
 * The launcher: browses local folders, starts the jobs on the selected files and hosts their
 * dialogs. Opened with PICK_DIRECTORY it returns the chosen folder; with GET_CONTENT the chosen
 * file; with VIEW it shows a folder or opens an archive.
 */
public class FileManagerActivity extends DistributionLibraryActionBarActivity
    implements View.OnClickListener,
    AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener,
    ActivityHost {

    /**
     * Action used when this activity starts itself as a folder picker for copy, move and
     * extraction.
     */
    static final String ACTION_PICK_DIRECTORY = "org.openintents.action.PICK_DIRECTORY";
    /**
     * Request code whose result onActivityResult hands to onArchiveViewed instead of the picker
     * handling.
     */
    public static final int REQUEST_VIEW_ARCHIVE = 5;
    /**
     * Picker request codes. onActivityResult uses them to decide which job to build from
     * pendingFiles.
     */
    private static final int REQUEST_EXTRACT = 6;
    private static final int REQUEST_COPY = 7;
    private static final int REQUEST_MOVE = 8;

    /**
     * Public so the host interface and other screens can reach the job dialogs. getJobDialogs
     * returns the same object.
     */
    public ArchiveJobDialogs jobDialogs;
    AdManager adsManager;
    private MediaSyncNotifier mediaSync;
    private ListView listView;
    private TextView pathView;
    private Button pickButton;
    private ItemAdapter adapter;
    private MimeTypeRegistry mimeTypes;
    private File currentDir;
    /**
     * True only when started with ACTION_PICK_DIRECTORY. It filters files out of listings and
     * disables long clicks and the options menu.
     */
    private boolean pickDirectory;
    /**
     * When true, the pick button is enabled only in folders the app can write to.
     */
    private boolean writeableOnly;
    /**
     * When true, tapping a file returns it as the result instead of opening it.
     */
    private boolean getContent;
    // Files waiting for the destination picked for copy, move or extraction.
    private List<File> pendingFiles = Collections.emptyList();
    // Passwords typed for archives in the viewer, by the list job's id.
    private final Map<String, String> passwords = new HashMap<>();
    /**
     * Null in picker mode because onCreateOptionsMenu returns before creating it.
     * onPrepareOptionsMenu relies on that.
     */
    private MenuItem multiSelectItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Analytics.getInstance().init(this, true);
        setContentView(R.layout.activity_file_manager);
        listView = (ListView) findViewById(R.id.file_list);
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        pathView = (TextView) findViewById(R.id.path);
        pickButton = (Button) findViewById(R.id.button_pick);
        pickButton.setOnClickListener(this);
        adapter = new ItemAdapter(this);
        listView.setAdapter(adapter);
        mimeTypes = MimeTypeParser.loadRegistry(this);

        jobDialogs = new ArchiveJobDialogs(this);
        // Bound here and unbound in onDestroy, so jobs stay connected for the whole life of this
        // activity.
        jobDialogs.controller.bind(this);
        adsManager = new AdManager(this);
        adsManager.initialize(true, false);
        mediaSync = new MediaSyncNotifier();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        // Without a data scheme the filter matches only intents without data. The media scanner
        // broadcasts carry a file Uri, so the scheme must be added.
        filter.addDataScheme("file");
        registerReceiver(mediaSync, filter);

        Intent intent = getIntent();
        String action = intent.getAction();
        // Default start folder when neither saved state nor the intent gives one.
        File start = new File(FileUtils.getExternalStoragePath());
        if (ACTION_PICK_DIRECTORY.equals(action)) {
            pickDirectory = true;
            writeableOnly = intent.getBooleanExtra("org.openintents.extra.WRITEABLE_ONLY", false);
            String title = intent.getStringExtra("org.openintents.extra.TITLE");
            if (title != null) setTitle(title);
            String buttonText = intent.getStringExtra("org.openintents.extra.BUTTON_TEXT");
            if (buttonText != null) pickButton.setText(buttonText);
            pickButton.setVisibility(View.VISIBLE);
            File dir = FileUtils.toFile(intent.getData());
            // The intent's Uri is used only if it names an existing folder. Otherwise the picker
            // starts at external storage.
            if (dir != null && dir.isDirectory()) start = dir;
        } else if (Intent.ACTION_VIEW.equals(action) || Intent.ACTION_GET_CONTENT.equals(action)) {
            // The job dialogs tell another app's caller when a job is already running.
            jobDialogs.action = action;
            // True only on a fresh launch. A recreation from saved state leaves it false.
            jobDialogs.busy = savedInstanceState == null;
            getContent = Intent.ACTION_GET_CONTENT.equals(action);
        }
        // A saved path takes priority over the intent's data, so recreating the activity neither
        // reopens an archive nor restarts a download.
        if (savedInstanceState != null && savedInstanceState.getString("PATH") != null) {
            start = new File(savedInstanceState.getString("PATH"));
        } else if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            start = view(intent.getData(), start);
        }
        showFolder(start);

        // Only the read permission is checked, but both are requested. The folder is listed before
        // the answer and listed again on a grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
            && checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
    }

    /**
     * A folder is shown, an archive opened, a content Uri downloaded; returns the folder to show.
     */
    private File view(Uri uri, File home) {
        // For a file Uri: a folder is shown, a regular file goes to openArchive and its parent
        // folder is shown, and anything else falls back to home.
        if ("file".equals(uri.getScheme())) {
            File file = FileUtils.toFile(uri);
            if (file.isDirectory()) return file;
            if (file.isFile()) {
                openArchive(file);
                return file.getParentFile();
            }
            return home;
        }
        // Other schemes, such as content Uris, are fetched by a DownloadTask while the home folder
        // is shown.
        DownloadTask download = new DownloadTask();
        download.url = uri.toString();
        jobDialogs.controller.start(download, this);
        return home;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Re-lists the current folder once access is granted, since the first listing may have
        // come back empty.
        if (requestCode == 123 && grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFolder(currentDir);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // attach() attaches the dialogs to this screen and replays what came meanwhile.
        jobDialogs.attach();
        adsManager.onResumeAds();
        // Back from another screen, such as Settings: the folder as it is now, in the chosen order.
        showFolder(currentDir);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with attach in onResume, so job dialogs are never attached to a paused screen.
        jobDialogs.detach();
        adsManager.onPauseAds();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(mediaSync);
        jobDialogs.controller.unbind(this);
        adsManager.release();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to restore this folder.
        outState.putString("PATH", currentDir.getPath());
    }

    @Override
    public void onBackPressed() {
        // Back leaves selection mode first, then climbs one folder, and only at the root leaves
        // the activity.
        if (adapter.selectionMode) {
            endSelectionMode();
        } else if (currentDir.getParentFile() != null) {
            showFolder(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lists dir with an "up" row first; in the directory picker only folders are listed.
     */
    void showFolder(File dir) {
        // A null folder, such as the parent of the root, is ignored so the current listing stays.
        if (dir == null) return;
        // Re-listing the same folder, as onResume and refreshListing do, is not counted as
        // navigation.
        if (currentDir != null && !dir.equals(currentDir)) {
            Analytics.getInstance().trackNavigate();
        }
        currentDir = dir;
        pathView.setText(dir.getPath());
        // Any selection is dropped on every listing, because selected entries are resolved against
        // currentDir.
        adapter.setSelectionMode(false);
        adapter.clear();
        File parent = dir.getParentFile();
        // The up row shows the parent's name, or "/" when there is no parent or the parent is the
        // root. For example, /sdcard/Music shows "sdcard", while /sdcard shows "/".
        adapter.add(new FileRecord(getString(R.string.up_to_parent_folder,
            parent == null ? "/" : (parent.getParentFile() == null ? "/" : parent.getName())),
            null, null, null));
        List<FileRecord> entries = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                boolean folder = file.isDirectory();
                if (pickDirectory && !folder) continue;
                // Folders get a null size and an empty children map; files get a null map. A
                // non-null children value is the folder test in onItemClick and showEntryDialog.
                entries.add(new FileRecord(file.getName(), file.lastModified(),
                    folder ? null : file.length(),
                    folder ? Collections.<String, FileRecord>emptyMap() : null));
            }
        }
        // Only the real entries are sorted, so the up row added earlier stays at position 0.
        Collections.sort(entries, new EntryComparator(PreferenceActivity.getSortBy(this),
            PreferenceActivity.isSortAscending(this)));
        adapter.addAll(entries);
        pickButton.setEnabled(!writeableOnly || dir.canWrite());
        // Recomputes menu visibility for the new, empty selection.
        invalidateOptionsMenu();
    }

    /**
     * Resolves by name in the shown folder, so it is valid only for entries of the current
     * listing.
     */
    private File fileOf(FileRecord entry) {
        return new File(currentDir, entry.name);
    }

    private List<File> selectedFiles() {
        List<File> files = new ArrayList<>();
        for (FileRecord entry : adapter.selected) {
            files.add(fileOf(entry));
        }
        return files;
    }

    @Override
    public void onClick(View v) {
        // The directory picker's button returns the shown folder.
        setResult(RESULT_OK, new Intent().setData(Uri.fromFile(currentDir)));
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is always the up row, which climbs one folder and is never selected.
        if (position == 0) {
            if (currentDir.getParentFile() != null) showFolder(currentDir.getParentFile());
            return;
        }
        FileRecord entry = adapter.getItem(position);
        File file = fileOf(entry);
        // In selection mode a tap only toggles the entry, even for folders and archives.
        if (adapter.selectionMode) {
            adapter.toggleSelection(entry);
            invalidateOptionsMenu();
        } else if (entry.children != null) {
            showFolder(file);
        } else if (getContent) {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            finish();
        } else if (FileUtils.isSupportedArchive(file)) {
            openArchive(file);
        } else {
            startIntentForFile(createFileIntent(file), file);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returns false so the up row, selection mode and the picker get no entry menu.
        if (position == 0 || adapter.selectionMode || pickDirectory) return false;
        showEntryDialog(adapter.getItem(position));
        return true;
    }

    private void showEntryDialog(final FileRecord entry) {
        final File file = fileOf(entry);
        final boolean archive = entry.children == null && FileUtils.isSupportedArchive(file);
        // String resource ids double as action ids. The list order maps the dialog's index back to
        // an action. For a plain file the list is multi-select, compress, copy, move, delete, so
        // index 2 means copy.
        final List<Integer> ids = new ArrayList<>(Arrays.asList(R.string.menu_multi_select));
        if (archive) {
            ids.add(R.string.view_archive);
            ids.add(R.string.menu_extract);
        }
        ids.addAll(Arrays.asList(R.string.menu_compress, R.string.menu_copy, R.string.menu_move,
            R.string.menu_delete));
        CharSequence[] items = new CharSequence[ids.size()];
        for (int i = 0; i < items.length; i++) items[i] = getString(ids.get(i));
        new AlertDialog.Builder(this)
            .setTitle(FileUtils.ellipsizeName(entry.name))
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    int action = ids.get(which);
                    if (action == R.string.menu_multi_select) {
                        adapter.setSelectionMode(true);
                        adapter.toggleSelection(entry);
                        invalidateOptionsMenu();
                    } else if (action == R.string.view_archive) {
                        openArchive(file);
                    } else {
                        // Compress, extract, copy, move and delete all go through runAction with
                        // just this file.
                        runAction(action, Collections.singletonList(file));
                    }
                }
            })
            .create()
            .show();
    }

    private void runAction(int action, List<File> files) {
        // An empty list, such as an empty selection, starts nothing.
        if (files.isEmpty()) return;
        if (action == R.string.menu_compress) {
            showCompressDialog(files);
        } else if (action == R.string.menu_delete) {
            confirmDelete(files);
        } else {
            // Kept until the picker answers in onActivityResult.
            pendingFiles = files;
            // Any action other than copy or move is treated as extraction.
            int request = action == R.string.menu_copy ? REQUEST_COPY
                : action == R.string.menu_move ? REQUEST_MOVE : REQUEST_EXTRACT;
            pickDirectory(request, action == R.string.menu_extract
                ? getString(R.string.extract_title) : getString(action),
                request == REQUEST_COPY ? R.string.copy_button
                : request == REQUEST_MOVE ? R.string.move_button : R.string.extract_button);
        }
    }

    private void pickDirectory(int requestCode, String title, int buttonText) {
        // The explicit component keeps the picker inside this app. Starting it at currentDir opens
        // the picker in the folder being browsed.
        Intent intent = new Intent(ACTION_PICK_DIRECTORY)
            .setComponent(new ComponentName(this, FileManagerActivity.class))
            .setData(FileUtils.toUri(currentDir));
        intent.putExtra("org.openintents.extra.TITLE", title);
        intent.putExtra("org.openintents.extra.BUTTON_TEXT", getString(buttonText));
        // Forces the picker to accept only writable destinations.
        intent.putExtra("org.openintents.extra.WRITEABLE_ONLY", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Queues a list job; when it completes the job dialogs open the archive viewer.
     */
    void openArchive(File archive) {
        ListTask task = new ListTask();
        task.path = archive.getPath();
        jobDialogs.controller.start(task, this);
    }

    private void confirmDelete(final List<File> files) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.menu_delete)
            .setMessage(getString(R.string.delete_confirm, files.size()))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    DeleteTask task = new DeleteTask();
                    // The job receives paths, not File objects.
                    for (File file : files) task.files.add(file.getPath());
                    jobDialogs.controller.start(task, FileManagerActivity.this);
                    // The selection ends once the job is queued.
                    endSelectionMode();
                }
            })
            .setNegativeButton(R.string.bookmarks_cancel, null)
            .show();
    }

    /**
     * Asks for the archive's name, format, password and split size. A password is asked a second
     * time and must match.
     */
    private void showCompressDialog(final List<File> files) {
        final View view = LayoutInflater.from(this).inflate(R.layout.dialog_compress, null);
        final EditText nameView = (EditText) view.findViewById(R.id.archive_name);
        final RadioButton b1View = (RadioButton) view.findViewById(R.id.format_b1);
        final EditText passwordView = (EditText) view.findViewById(R.id.password);
        final EditText splitView = (EditText) view.findViewById(R.id.split_size);
        // One file suggests its own name without extension; several files suggest the folder's
        // name.
        nameView.setText(files.size() == 1 ? FileUtils.stripExtension(files.get(0).getName())
            : currentDir.getName());
        new AlertDialog.Builder(this)
            .setTitle(R.string.menu_compress)
            .setView(view)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    boolean b1 = b1View.isChecked();
                    String name = nameView.getText().toString().trim();
                    // A blank name falls back to "archive", so archive.zip or archive.b1 before
                    // deduplication.
                    if (name.isEmpty()) name = "archive";
                    // uniqueFile picks a name not yet taken, so an existing archive is not
                    // overwritten.
                    File target = uniqueFile(currentDir, name + (b1 ? ".b1" : ".zip"));
                    String split = splitView.getText().toString().trim();
                    // The entry is in megabytes: "10" gives 10,485,760 bytes. An empty field gives
                    // Long.MAX_VALUE.
                    long splitSize = split.isEmpty() ? Long.MAX_VALUE : Long.parseLong(split) * 1024 * 1024;
                    ArchiveLauncher launcher = new ArchiveLauncher(FileManagerActivity.this, b1);
                    String password = passwordView.getText().toString();
                    // Without a password archiving starts at once. With one, a second entry must
                    // match before anything is written.
                    if (Strings.isNullOrEmpty(password)) {
                        launcher.archiveFiles(files, target, null, splitSize);
                    } else {
                        askPassword(new ConfirmPasswordCallback(FileManagerActivity.this, password,
                            launcher, files, target, splitSize));
                    }
                }
            })
            .setNegativeButton(R.string.bookmarks_cancel, null)
            .show();
    }

    private void askPassword(final Callback<String> callback) {
        final EditText input = new EditText(this);
        // The entry is masked as a password.
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        new AlertDialog.Builder(this)
            .setTitle(R.string.confirm_password)
            .setView(input)
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    // The typed text, possibly empty, goes to the callback. Cancel calls nothing.
                    callback.accept(input.getText().toString());
                }
            })
            .setNegativeButton(R.string.bookmarks_cancel, null)
            .show();
    }

    /**
     * Ends selection mode after the selection's job was queued.
     */
    public void endSelectionMode() {
        adapter.setSelectionMode(false);
        invalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The picker shows no options of its own.
        if (pickDirectory) return super.onCreateOptionsMenu(menu);
        // These numeric item ids must match the ones used in onPrepareOptionsMenu and
        // onOptionsItemSelected.
        multiSelectItem = menu.add(0, 16, 0, R.string.menu_multi_select);
        multiSelectItem.setIcon(R.drawable.ic_menu_multiselect);
        multiSelectItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        menu.add(0, 22, 0, R.string.menu_extract).setIcon(R.drawable.ic_menu_set_as);
        menu.add(0, 30, 0, R.string.menu_compress);
        menu.add(0, 31, 0, R.string.menu_copy);
        menu.add(0, 32, 0, R.string.menu_move);
        menu.add(0, 33, 0, R.string.menu_delete);
        menu.add(0, 25, 0, R.string.menu_go_to).setIcon(R.drawable.ic_menu_goto);
        menu.add(0, 34, 0, R.string.menu_settings);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (multiSelectItem == null) return super.onPrepareOptionsMenu(menu);
        boolean selecting = adapter.selectionMode;
        boolean any = selecting && !adapter.selected.isEmpty();
        multiSelectItem.setVisible(!selecting);
        // File actions show only while at least one entry is selected.
        for (int id : new int[]{22, 30, 31, 32, 33}) {
            menu.findItem(id).setVisible(any);
        }
        if (any) {
            boolean archives = true;
            for (File file : selectedFiles()) {
                // Extract stays visible only if every selected entry is a regular file in a
                // supported archive format.
                archives &= file.isFile() && FileUtils.isSupportedArchive(file);
            }
            menu.findItem(22).setVisible(archives);
        }
        // "Open with": the apps that view the one selected file.
        menu.removeGroup(Menu.CATEGORY_ALTERNATIVE);
        if (any && adapter.selected.size() == 1) {
            File file = selectedFiles().get(0);
            if (file.isFile()) {
                new IntentMenuBuilder(this, menu).addActivityItems(getComponentName(),
                    createFileIntent(file));
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 16:
                adapter.setSelectionMode(true);
                invalidateOptionsMenu();
                return true;
            case 22:
                runAction(R.string.menu_extract, selectedFiles());
                return true;
            case 30:
                runAction(R.string.menu_compress, selectedFiles());
                return true;
            case 31:
                runAction(R.string.menu_copy, selectedFiles());
                return true;
            case 32:
                runAction(R.string.menu_move, selectedFiles());
                return true;
            case 33:
                runAction(R.string.menu_delete, selectedFiles());
                return true;
            case 25:
                showGoToOptions(this, FileUtils.getExternalStoragePath(), new Callback<String>() {
                    @Override
                    public final void accept(String path) {
                        // The chosen volume path is listed as the new current folder.
                        showFolder(new File(path));
                    }
                });
                return true;
            case 34:
                startActivity(new Intent(this, PreferenceActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results the ad manager handles are not treated as picker or viewer results.
        if (adsManager.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VIEW_ARCHIVE) {
            onArchiveViewed(resultCode, data);
            return;
        }
        // A cancelled picker returns here and leaves pendingFiles as they are; the next runAction
        // replaces them.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) return;
        String target = data.getData().getPath();
        List<File> files = pendingFiles;
        // Cleared before use, so a repeated result cannot run the same job twice.
        pendingFiles = Collections.emptyList();
        // All pending files come from one listing, so the first file's parent is their shared
        // folder.
        if ((requestCode == REQUEST_COPY || requestCode == REQUEST_MOVE) && !files.isEmpty()
            && new File(target).equals(files.get(0).getParentFile())) {
            // Copied or moved into their own folder, the files would replace themselves: no job.
        } else if (requestCode == REQUEST_COPY) {
            CopyTask task = new CopyTask();
            task.destination = target;
            for (File file : files) task.files.add(file.getPath());
            jobDialogs.controller.start(task, this);
        } else if (requestCode == REQUEST_MOVE) {
            MoveTask task = new MoveTask();
            task.target = target;
            for (File file : files) task.files.add(file.getPath());
            jobDialogs.controller.start(task, this);
        } else if (requestCode == REQUEST_EXTRACT) {
            if (files.size() == 1) {
                // A single archive is extracted with an empty inner path, no name list, no open
                // request and no password.
                new ArchiveDialogs(this).queueExtraction(files.get(0), target, "", null, false, null);
            } else {
                new ArchiveDialogs(this).queueMultiExtraction(files, target);
            }
        } else {
            return;
        }
        // Reached by all three request codes, including the same-folder case that starts no job.
        endSelectionMode();
    }

    /**
     * The viewer's answer: go to a folder, or extract (all, the chosen entries, or one entry to
     * open) with the password typed for its list job.
     */
    private void onArchiveViewed(int resultCode, Intent data) {
        if (data == null) return;
        // A missing extra yields 0.
        int jobId = data.getIntExtra("JOB_ID", 0);
        // The list job's result file is deleted however the viewer closed.
        FileUtils.deleteQuietly(FileUtils.getJobResultFile(this, jobId));
        // Removed whether the viewer finished or not, so the typed password is not kept after the
        // viewer closes.
        String password = passwords.remove(String.valueOf(jobId));
        if (resultCode != RESULT_OK) {
            String goTo = data.getStringExtra("GO_TO");
            if (goTo != null) showFolder(new File(goTo));
            return;
        }
        // The viewer's extras pick the archive, the target, the inner path (a missing one becomes
        // empty), the entry names and whether to open the result.
        new ArchiveDialogs(this).queueExtraction(new File(data.getStringExtra("ARCHIVE")),
            data.getStringExtra("TARGET"), Strings.nullToEmpty(data.getStringExtra("PATH")),
            data.getStringArrayExtra("NAMES"), data.getBooleanExtra("OPEN", false), password);
    }

    /**
     * Offers the home folder and the other storage volumes; the chosen path goes to callback.
     */
    public static void showGoToOptions(Activity activity, String homePath,
        final Callback<String> callback) {
        final List<String> paths = new ArrayList<>();
        paths.add(homePath);
        paths.addAll(FileUtils.getOtherStorageVolumes(homePath));
        CharSequence[] items = new CharSequence[paths.size()];
        // Index 0 is labelled as home and the rest show raw paths. The dialog index maps straight
        // back into paths.
        items[0] = activity.getString(R.string.home_location);
        for (int i = 1; i < items.length; i++) items[i] = paths.get(i);
        new AlertDialog.Builder(activity)
            .setTitle(R.string.menu_go_to)
            .setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    callback.accept(paths.get(which));
                }
            })
            .show();
    }

    /**
     * A child of dir named after name that does not exist yet: name itself, else "base (2).ext",
     * "base (3).ext", ... Creates nothing.
     */
    public static File uniqueFile(File dir, String name) {
        File file = new File(dir, name);
        int dot = name.lastIndexOf('.');
        // A dot at position 0 is not treated as an extension separator, so ".b1" becomes ".b1
        // (2)", while "photos.zip" becomes "photos (2).zip".
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        // Checks and returns at once. A file created elsewhere between this check and its use is
        // not prevented.
        for (int i = 2; file.exists(); i++) {
            file = new File(dir, base + " (" + i + ")" + extension);
        }
        return file;
    }

    @Override
    public final Activity getActivity() {
        return this;
    }

    @Override
    public final void startIntentForFile(Intent intent, File file) {
        // If no app can open the intent, or starting it fails, the file's name is shown as a
        // toast.
        try {
            startActivity(intent);
        } catch (Exception e) {
            showToast(file.getName());
        }
    }

    @Override
    public final MediaSyncNotifier getMediaSyncNotifier() {
        return mediaSync;
    }

    @Override
    public final Intent createFileIntent(File file) {
        // The MIME type is looked up from the file name in the registry loaded in onCreate.
        return new Intent(Intent.ACTION_VIEW)
            .setDataAndType(Uri.fromFile(file), mimeTypes.getMimeType(file.getName()));
    }

    @Override
    public final void showFolderOf(File file) {
        // A file shows its containing folder. A folder is shown itself.
        showFolder(file.isDirectory() ? file : file.getParentFile());
    }

    @Override
    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    @Override
    public final void rememberPassword(String jobId, String password) {
        // The entry stays until onArchiveViewed removes it for that job id.
        passwords.put(jobId, password);
    }

    @Override
    public final ArchiveJobDialogs getJobDialogs() {
        return jobDialogs;
    }

    @Override
    public final boolean isDialogShowing() {
        return jobDialogs.isDialogShowing();
    }

    @Override
    public final void refreshListing() {
        // Called as a job ends: the files it made, moved or deleted are listed as they are now.
        showFolder(currentDir);
    }

    @Override
    public final void onJobsPending() {
    }

    @Override
    public final AdManager getAdsManager() {
        return adsManager;
    }

    /**
     * Receives the second password entry and starts archiving only if it matches the first;
     * firstPassword must not be null.
     */
    static final class ConfirmPasswordCallback implements Callback {
        final FileManagerActivity activity;
        final String firstPassword;
        final ArchiveLauncher archiveLauncher;
        /**
         * Raw list of the File objects to archive, passed on unchanged.
         */
        final List files;
        final File target;
        final long splitSize;

        ConfirmPasswordCallback(FileManagerActivity activity,
            String firstPassword, ArchiveLauncher archiveLauncher,
            List files, File target, long splitSize) {
            this.activity = activity;
            this.firstPassword = firstPassword;
            this.archiveLauncher = archiveLauncher;
            this.files = files;
            this.target = target;
            this.splitSize = splitSize;
        }

        @Override
        public final void accept(Object object) {
            String password = (String) object;
            // A null second entry does not match.
            if (firstPassword.equals(password)) {
                // The first entry is passed as the password, and it equals the second one here.
                archiveLauncher.archiveFiles(files, target, firstPassword, splitSize);
                return;
            }
            // On mismatch nothing is archived; the dialog only reports it.
            new AlertDialog.Builder(activity)
                .setMessage(R.string.passwords_do_not_match)
                .setNeutralButton(R.string.bookmarks_cancel, new PasswordMismatchListener(this))
                .show();
        }
    }

    /**
     * Does nothing when the button of the "passwords do not match" dialog is pressed.
     */
    static final class PasswordMismatchListener implements
        DialogInterface.OnClickListener {
        /**
         * Only the reference to the callback is kept; the click itself does nothing beyond dismissing
         * the dialog.
         */
        final ConfirmPasswordCallback callback;

        PasswordMismatchListener(ConfirmPasswordCallback callback) {
            this.callback = callback;
        }

        /**
         * An empty body: the click only closes the dialog, so the user must start compression
         * again.
         */
        @Override
        public final void onClick(DialogInterface dialog, int which) {
        }
    }
}
