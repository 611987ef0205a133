/*
 * Turns one day's coin statistics JSON into a CoinStats: the 'stats_date' string plus one
 * single-entry map per coin source found, keyed by the VIA_ constants and signed by direction.
 */
package com.pelredor.neo.Models;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Coins {
    public static final int VIA_REGISTER = 0;
    public static final int VIA_MAKE_DBLOG = 1;
    public static final int VIA_SEARCH = 2;
    public static final int VIA_REMOVE_DBLOG = 3;
    private static final String[] type_keys = {"VIA_REGISTER", "VIA_SEARCH", "VIA_MAKE_DBLOG", "VIA_REMOVE_DBLOG"};
    public static class CoinStats{
        public String date_str;
        public ArrayList<HashMap<Integer, Integer>> stats;
    }
    /**
     * Entries are added in the order register, make_dblog, remove_dblog, search, each only if its
     * key exists. Removals are always negative and search is positive only when is_incoming.
     * Example: {"VIA_SEARCH":5,"VIA_REMOVE_DBLOG":2} with is_incoming false gives [{3:-2},{2:-5}].
     */
    public static CoinStats json2bean(JSONObject json, boolean is_incoming){
        CoinStats coin_stats = new CoinStats();
        try{
            if(json.has("stats_date") && !json.isNull("stats_date")) {
                coin_stats.date_str = json.getString("stats_date"); }
            coin_stats.stats = new ArrayList<>();
            HashMap<Integer, Integer> item;
            if(json.has("VIA_REGISTER")) {
                item = new HashMap<>();
                item.put(VIA_REGISTER, json.getInt("VIA_REGISTER"));
                coin_stats.stats.add(item);
            }
            if(json.has("VIA_MAKE_DBLOG")){
                item = new HashMap<>();
                item.put(VIA_MAKE_DBLOG, json.getInt("VIA_MAKE_DBLOG"));
                coin_stats.stats.add(item);
            }
            if(json.has("VIA_REMOVE_DBLOG")){
                item = new HashMap<>();
                item.put(VIA_REMOVE_DBLOG, -json.getInt("VIA_REMOVE_DBLOG"));
                coin_stats.stats.add(item);
            }
            if(json.has("VIA_SEARCH")){
                item = new HashMap<>();
                item.put(VIA_SEARCH, is_incoming ? json.getInt("VIA_SEARCH") : -json.getInt("VIA_SEARCH"));
                coin_stats.stats.add(item);
            }
        } catch(JSONException e){
            e.printStackTrace();
        }
        return coin_stats;
    }
}
