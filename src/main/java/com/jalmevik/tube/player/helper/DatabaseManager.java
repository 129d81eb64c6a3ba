/*
 * Process-wide singleton owning the open helper for "TubeMP3.db", a DaoMaster over its writable
 * database, and one DaoSession that all callers share. getInstance is synchronized, so concurrent
 * first calls from worker threads build only one instance. buildJoinQuery is a standalone string
 * helper for distinct-join SQL.
 */
package com.jalmevik.tube.player.helper;

import android.content.Context;

import com.jalmevik.tube.player.entity.DaoMaster;
import com.jalmevik.tube.player.entity.DaoSession;

public class DatabaseManager {

    private static DatabaseManager instance;
    private DaoMaster.DevOpenHelper openHelper;
    private DaoMaster daoMaster;
    private DaoSession daoSession;

    private DatabaseManager(Context context){
        // The application context keeps the singleton from holding an activity. DevOpenHelper
        // means a schema version change wipes all stored data.
        openHelper = new DaoMaster.DevOpenHelper(context.getApplicationContext(), "TubeMP3.db", null);
        // Opens or creates the file on the calling thread, running onCreate on first use.
        daoMaster = new DaoMaster(openHelper.getWritableDatabase());
        daoSession = daoMaster.newSession();
    }

    public static synchronized DatabaseManager getInstance(Context context){
        if(instance == null){
            instance = new DatabaseManager(context);
        }
        return instance;
    }

    public DaoSession getDaoSession(){
        return daoSession;
    }

    public DaoMaster getDaoMaster(){
        return daoMaster;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        try{
            if(instance != null && instance.getDaoMaster().getDatabase().isOpen()){
                instance.getDaoMaster().getDatabase().close();
            }
            instance = null;
            daoMaster = null;
            openHelper.close();
            openHelper = null;
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public static String buildJoinQuery(String destinationTableName, String mappingTableName, String destinationMappingId, String mappingDestinationId, String mappingSourceId, String sourceId){
        // Example: ("D","M","_id","D_ID","S_ID","7") gives "select distinct t1.* from D t1 inner
        // join M t2 on t1._id = t2.D_ID where t2.S_ID = 7". Arguments are pasted in as text, so a
        // string id must already carry its quotes.
        return String.format("select distinct t1.* from %s t1 inner join %s t2 on t1.%s = t2.%s where t2.%s = %s", destinationTableName, mappingTableName, destinationMappingId, mappingDestinationId, mappingSourceId, sourceId);
    }
}
