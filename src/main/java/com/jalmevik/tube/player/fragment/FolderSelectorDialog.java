/*
 * Lets the user walk the file system one folder at a time, starting at external storage, and
 * reports the folder in view when OK is pressed. currentFolder, subFolders and showParentEntry
 * together hold the browsing state. getItemNames turns that state into list rows, and onSelection
 * updates all three and pushes the new title and rows into the open dialog. The listener is set by
 * showFor, and after the system recreates the dialog it is recovered from the target fragment.
 */
package com.jalmevik.tube.player.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.ButtonCallback;
import com.afollestad.materialdialogs.MaterialDialog.ListCallback;
import com.jalmevik.tube.mp3.player.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FolderSelectorDialog  extends DialogFragment implements ListCallback {
    private FolderSelectListener listener;

    /**
     * When true, row 0 is the "..." entry that moves up one level, and every folder row shifts
     * down by one. The subFolders initialiser reads currentFolder, so it must stay declared after
     * it, because Java runs field initialisers in source order.
     */
    private boolean showParentEntry = true;
    /**
     * Current folder
     */
    private File currentFolder = Environment.getExternalStorageDirectory();

    /**
     * Sub-folders of {@link #currentFolder}
     */
    private File[] subFolders = listSubFolders();

    String[] getItemNames(){
        // Example: with the parent entry shown and subfolders A and B, the result is {"...", "A",
        // "B"}; without it, {"A", "B"}.
        String[] ret = new String[subFolders.length + (showParentEntry ? 1 : 0)];
        if(showParentEntry){
            ret[0] = "...";
        }

        for (int i = 0; i < subFolders.length; i++) {
            ret[showParentEntry ? i + 1 : i] = subFolders[i].getName();
        }
        return ret;
    }

    File[] listSubFolders() {
        File[] files = currentFolder.listFiles();
        // listFiles returns null when the folder cannot be read, and that shows as an empty list.
        if (files == null) {
            return new File[0];
        } else {
            List<File> directories = new ArrayList<>();
            for (File f : files)
                if (f.isDirectory())
                    directories.add(f);
            // Keeps only folders, dropping plain files, and sorts them with FileNameComparator.
            Collections.sort(directories, new FileNameComparator());
            return directories.toArray(new File[directories.size()]);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A dialog recreated by the system finds its listener again in its target fragment.
        if (listener == null) {
            listener = (FolderSelectListener) getTargetFragment();
        }
        // autoDismiss(false) keeps the dialog open when a row is tapped, so rows only navigate;
        // the button callbacks dismiss it themselves.
        return new MaterialDialog.Builder(getActivity())
                .title(currentFolder.getAbsolutePath())
                .items(getItemNames())
                .itemsCallback(this)
                .callback(dialogCallback)
                .autoDismiss(false)
                .negativeText(R.string.cancel)
                .positiveText("Ok")
                .build();
    }

    private static class FileNameComparator implements Comparator<File> {
        @Override
        public int compare(File f1, File f2) {
            return compareByName(f1, f2);
        }

        public int compareByName(File f1, File f2) {
            // String.compareTo is case-sensitive by char code, so "Zeta" sorts before "alpha".
            return f1.getName().compareTo(f2.getName());
        }
    }

    @Override
    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
        if(showParentEntry && i == 0){
            // Going up keeps the parent entry while the new folder still has a parent. From
            // /storage/emulated it stays shown because /storage lies above, but at / it is hidden.
            currentFolder = currentFolder.getParentFile();
            showParentEntry = currentFolder.getParent() != null;
        }else {
            // Row i maps to subFolders[i - 1] when the parent entry holds row 0; a subfolder
            // always has a parent, so the entry is turned back on.
            currentFolder = subFolders[showParentEntry ? i - 1 : i];
            showParentEntry = true;
        }
        subFolders = listSubFolders();
        // Updates the live dialog in place instead of rebuilding it.
        MaterialDialog parentDialog = (MaterialDialog) getDialog();
        parentDialog.setTitle(currentFolder.getAbsolutePath());
        parentDialog.setItems(getItemNames());
    }

    private final ButtonCallback dialogCallback = new ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog materialDialog) {
            materialDialog.dismiss();
            if (listener != null) {
                // Reports the folder currently in view, not a tapped row, since tapping a row only
                // opens it.
                listener.onFolderSelected(currentFolder);
            }
        }

        @Override
        public void onNegative(MaterialDialog materialDialog) {
            materialDialog.dismiss();
        }
    };

    public void showFor(DownloadFragment parent) {
        listener = parent;
        // The target fragment lets onCreateDialog find the listener again after re-creation, when
        // the field set above is gone.
        setTargetFragment(parent, 0);
        show(parent.getFragmentManager(), "FOLDER_SELECTOR");
    }

    public interface FolderSelectListener {
        void onFolderSelected(File folder);
    }
}
