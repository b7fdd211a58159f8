/*
 * Keeps per-ad show, click, download and startp counters and uploads them through a repeating
 * cycle on a handler thread. Each cycle writes the in-memory pending records to the "ntesadstat"
 * preferences in batches of up to 30 under timestamp keys, then reads every stored batch back,
 * merges records that share an id and flight id, and uploads each batch with StatUploader.
 * onResponse deletes a stored batch only after a successful reply that names its key, so failed
 * batches stay and are sent again in a later cycle. startWorker must run before any of this
 * happens.
 */
package com.netease.ad.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.netease.ad.AdCore;
import com.netease.ad.model.AdConstants;
import com.netease.ad.model.KeyedResponse;
import com.netease.ad.net.ResponseListener;
import com.netease.ad.net.StatUploader;
import com.netease.ad.util.AdLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatManager implements ResponseListener {

	/**
	 * Delay between cycles, 300,000 ms (5 minutes).
	 */
	public static int flushIntervalMs = 300000;
	private static StatManager instance = new StatManager();
	private final String storeName = "ntesadstat";
    /**
     * Records waiting to be stored; flushToStorage writes them out and then clears the table.
     */
    Hashtable<String, StatRecord> pending;
    private HandlerThread workerThread;
    private Handler handler;
    /**
     * Non-null while an upload is outstanding, which makes loadPendingStats skip loading.
     */
    StatUploader uploader;
    /**
     * Keys seen in the last load; onResponse deletes only keys in this set.
     */
    Set<String> persistedKeys;
    
    public StatManager() {
        this.pending = new Hashtable<String, StatRecord>();
        this.workerThread = null;
        this.handler = null;
        this.uploader = null;
        this.persistedKeys = null;
    }

    @Override
    public void onResponse(AdConstants result) {
        // Only a KeyedResponse with code 0 removes its stored batch.
        if (result != null && result.code == 0 && result instanceof KeyedResponse){
        	
        	final String key = ((KeyedResponse)result).getKey();
        	if(this.persistedKeys.contains(key)){
        		SharedPreferences prefs = AdCore.getInstance().getContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove(key);
                editor.commit();
        	}else{
        		AdLogger.warn("wrong key:" + key);
        	}
        }
        // Cleared on every reply, failures included, so the next cycle can load and send again.
        uploader = null;
    }
    
    public static StatManager getInstance() {
        return StatManager.instance;
    }
    
    public void startWorker() {
        Looper looper = null;
        try {
            // If the worker thread cannot be started, the handler falls back to the main looper.
            workerThread = new HandlerThread("adconter.handler");
            workerThread.start();
            looper = workerThread.getLooper();
        } catch (Exception e) {
        	looper = Looper.getMainLooper();
        	workerThread = null;
        	AdLogger.error("HandlerThread adconter.handler excep.", e);
        }
        handler = new Handler(looper) {
            @Override
            public void dispatchMessage(Message msg) {
                switch (msg.what) {
                    default: break;
                    case 0: {
                        // Storing pending records before loading lets the same cycle upload the
                        // newest counts.
                        flushToStorage();
                        loadPendingStats();
                        scheduleFlush();
                        break;
                    }
                }
            }
        };
        // The first cycle runs 50 ms after start.
        handler.sendEmptyMessageDelayed(0, 50);
    }
    
    private void loadPendingStats() {
        if (this.uploader == null) {
        	SharedPreferences prefs = AdCore.getInstance().getContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
            Map<String, ?> allData = prefs.getAll();
            
            persistedKeys = allData.keySet();
            // Nothing is stored, so no upload starts and uploader stays null.
            if(persistedKeys == null || persistedKeys.size() == 0) return ;
            
            HashMap<String , StatRecord> map = new HashMap<String, StatRecord>(); 
            StatRecord item;
            StatRecord existed;
            for(String key : persistedKeys) {
            	final Object stored = allData.get(key);
            	if(stored == null) continue;
            	
            	// Cleared for each stored batch, so records are merged only within one batch,
            	// never across batches.
            	map.clear();
                final List<StatRecord> records = parseRecords(stored.toString());
                for(int i = 0; i < records.size(); i++) {
                    item = records.get(i);
                    // Records match on "id_flightId"; e.g. two "a_f" entries with show 2 and 3
                    // become one record with show 5.
                    existed = map.get(item.id+"_"+item.flightId);
                    if(existed == null)
                    	map.put(item.id+"_"+item.flightId, item);
                    else
                    	existed.merge(item);
                }
            	
            	uploadBatch(key, map);
            }
        }
    }
    
    /**
     * The array is filled from the map before the map is cleared, so the upload keeps its records.
     */
    private void uploadBatch(String key, HashMap<String , StatRecord> count) {
    	if(count.size() == 0) return ;
    	
    	StatRecord[] records = new StatRecord[count.size()];
    	count.values().toArray(records);
        this.uploader = new StatUploader(key, records);
        this.uploader.send(this);
        count.clear();
    }
    
    private void scheduleFlush() {
    	// Checks first so only one delayed cycle message is queued.
    	if(handler.hasMessages(0) == false)
    		handler.sendEmptyMessageDelayed(0, flushIntervalMs);
    }
    
    /**
     * Synchronized so two flushes cannot run at once; e.g. 65 pending records are stored as
     * batches of 30, 30 and 5.
     */
    private synchronized void flushToStorage() {
        if(pending.size() == 0) return;
       
        Iterator<String> itr = pending.keySet().iterator();
        while(itr.hasNext()) {
        	JSONArray batch = new JSONArray();
        	int i = 0;
        	try {
        		while(itr.hasNext()) {
        			i++;
        			// The counter rises before the check, so the break comes before a 31st key is
        			// taken and each batch holds at most 30.
        			if(i > 30) break;
                    final String key = itr.next();
                    batch.put(pending.get(key).toJson());
                }
        	} catch (Exception e) {
        		e.printStackTrace();
        	}
            // A batch can be empty when the first entry threw, and then nothing is stored for it.
            if(batch.length() == 0) continue;
            
            final String data = batch.toString();
            SharedPreferences prefs = AdCore.getInstance().getContext().getSharedPreferences(storeName, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            long stamp = System.currentTimeMillis();
            while(prefs.contains(""+stamp)) stamp++;
            editor.putString(""+stamp, data);
            editor.commit();
        }
        pending.clear();
    }
    
    /**
     * Returns the records read before the first bad element; text that is not a JSON array gives
     * an empty list.
     */
    private List<StatRecord> parseRecords(String ret) {
        List<StatRecord> array = new ArrayList<StatRecord>();
        
        try {
			final JSONArray arr = new JSONArray(ret);
            for(int i = 0; i < arr.length(); i++) {
                final JSONObject item = arr.getJSONObject(i);
                array.add(new StatRecord(item));
            }
		} catch (JSONException e) {
			e.printStackTrace();
		}
        return array;
    }


    
    public class StatRecord {
        /**
         * Counter values, kept in the same order as countKeys.
         */
        public int[] counts;
        public final String[] countKeys;
        public String id;
        public String flightId;
        
        public StatRecord(JSONObject jd) {
            this.counts = new int[4];
            this.countKeys = new String[] { "show", "click", "download", "startp" };
            // A missing id or flight_id becomes "" and a missing counter becomes 0.
            this.id = jd.optString("id");
            this.flightId = jd.optString("flight_id");
            for(int i = 0; i < 4; i++) {
                this.counts[i] = jd.optInt(this.countKeys[i]);
            }
        }
        
        /**
         * Adds the other record's counters; the caller must already have matched id and flight id.
         */
        public void merge(StatRecord item) {
            for(int i = 0; i < 4; i++) {
                counts[i] += item.counts[i];
            }
        }
        
        public JSONObject toJson() {
            final JSONObject x = new JSONObject();
            try {
                x.put("id", id);
                x.put("flight_id", flightId);
                for(int i = 0; i < 4; i++) {
                    // Zero counters are left out, and the constructor reads a missing counter back
                    // as 0, so a record survives being stored and read back.
                    if(counts[i] > 0)
                        x.put(this.countKeys[i], counts[i]);
                }
            } catch (JSONException e) {}
            return x;
        }
    }
}
