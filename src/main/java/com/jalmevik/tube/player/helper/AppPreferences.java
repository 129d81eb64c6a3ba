/*
 * Wraps one private SharedPreferences file that holds the picked folder, the download folder, the
 * schedule flag and the last song list stored as JSON. A single editor, created in the
 * constructor, serves every write, and each write is committed straight away. Reads go directly to
 * the preferences object. getInstance lazily builds one shared instance from the first Context it
 * is given; later contexts are ignored.
 */
package com.jalmevik.tube.player.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalmevik.tube.player.entity.Song;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AppPreferences {
    private static String preferencesName = "MP3_Downloader";
    public SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    private Context context;

    private final String pickedFolderKey = "pickedFolder";
    private final String lastSongListKey = "last_list_song";
    private final String downloadFolderKey = "chose_download_folder";
    private final String lastScheduleTimeKey = "lastScheduleTime";
    private final String scheduleStateKey = "scheduleState";


    public AppPreferences(Context context) {
        this.context = context;
        // MODE_PRIVATE keeps the file readable only by this app.
        preferences = this.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    private static AppPreferences instance;

    public static AppPreferences getInstance(Context context){
        // The first Context is kept for the life of the process; pass an application context if
        // that matters.
        if(instance == null){
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public void setBoolean(String key, boolean value){
        editor.putBoolean(key, value);
        // commit writes synchronously, so a read made right afterwards sees the new value.
        editor.commit();
    }

    public void setString(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }

    public String getString(String key){
        String value = null;
        try{
            // A missing key gives null. Any exception, such as a non-string value stored under the
            // key, is swallowed and also gives null.
            value = preferences.getString(key,null);
        }catch(Exception ex){

        }
        return value;
    }

    public void setFolder(File folder){
        setString(pickedFolderKey, folder.getAbsolutePath());
    }

    public File getFolder(){
        File folder = null;
        String path = getString(pickedFolderKey);
        // Returns null when no path is stored or the saved folder no longer exists on disk, so
        // callers must handle null.
        if(!TextUtils.isEmpty(path)){
            File tmp = new File(path);
            if(tmp.exists()){
                folder = tmp;
            }
        }

        return folder;
    }

    public ArrayList<Song> getLastSongList(){
        String list = getString(lastSongListKey);
        // The anonymous TypeToken subclass keeps the generic List<Song> type at runtime for Gson.
        // If nothing is stored, fromJson receives null and returns null.
        Type listType = new TypeToken<List<Song>>(){}.getType();
        return new Gson().fromJson(list, listType);
    }

    public void setLastSongList(ArrayList<Song> list){
        setString(lastSongListKey, new Gson().toJson(list));
    }

    public void setDownloadFolder(String folder){
        setString(downloadFolderKey, folder);
    }

    public String getDownloadFolder(){
        return getString(downloadFolderKey);
    }

    public void setScheduleState(boolean state){
        setBoolean(scheduleStateKey, state);
    }

    public boolean getScheduleState(){
        // Defaults to false when the flag has never been set.
        return preferences.getBoolean(scheduleStateKey, false);
    }
}
