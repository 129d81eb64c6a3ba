/*
 * Lazily builds a single Volley RequestQueue. It uses a disk cache in the app's cache directory
 * and a HurlStack-backed network, and starts the queue's dispatcher threads once at construction.
 * getInstance returns that same queue holder to every caller.
 */
package com.jalmevik.tube.player.helper;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

public class RequestQueueManager {

    private static RequestQueueManager instance;
    private RequestQueue requestQueue;

    private RequestQueueManager(Context context){
        // The cache is capped at 2 * 1024 * 1024 = 2,097,152 bytes.
        DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), 2 * 1024 * 1024);
        BasicNetwork network = new BasicNetwork(new HurlStack());
        requestQueue = new RequestQueue(cache, network);
        requestQueue.start();
    }

    public static RequestQueueManager getInstance(Context context){
        if(instance == null){
            instance = new RequestQueueManager(context);
        }
        return instance;
    }

    public RequestQueue getRequestQueue(){
        return requestQueue;
    }
}
