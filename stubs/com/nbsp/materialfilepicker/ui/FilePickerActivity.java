// Stand-in for the material file picker library's FilePickerActivity (not served): lists the
// folders and files of external storage and returns the picked file's absolute path as the
// String extra "result_file_path". Back cancels.
package com.nbsp.materialfilepicker.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FilePickerActivity extends Activity implements AdapterView.OnItemClickListener {
    private File root;
    /**
     * The files behind the rows, in row order. Outside the root the first row is the parent.
     */
    private final List<File> entries = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        root = Environment.getExternalStorageDirectory();
        ListView listView = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        setContentView(listView);
        openFolder(root);
    }

    private void openFolder(File folder) {
        setTitle(folder.getAbsolutePath());
        entries.clear();
        adapter.clear();
        // No way up from the storage root.
        if (!folder.equals(root)) {
            entries.add(folder.getParentFile());
            adapter.add("..");
        }
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                entries.add(file);
                // Folders end with "/", e.g. "Music/".
                adapter.add(file.isDirectory() ? file.getName() + "/" : file.getName());
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        if (file.isDirectory()) {
            openFolder(file);
        } else {
            setResult(RESULT_OK, new Intent().putExtra("result_file_path", file.getAbsolutePath()));
            finish();
        }
    }
}
