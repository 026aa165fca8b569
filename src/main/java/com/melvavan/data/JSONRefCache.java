/*
 * Keeps server JSON objects by their "$id" string in an LRU cache, so that later "$ref"
 * placeholders can be swapped for the full object. dereferenceList and dereferenceObject walk
 * incoming data: an element carrying "$ref" is looked up, and any other element is stored. An
 * object must therefore be seen before a reference to it can resolve. Lookups that miss return
 * null and only log, and the name and className arguments are used for logging or ignored.
 */
package com.melvavan.data;

import android.support.v4.util.LruCache;

import com.ixdedor.util.Logger;
import com.ixdedor.util.Printer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A memory cache that stores all the objects sent in de-referenced form by the server, this then allows
 * the $ref links to dereferenced
 */
public class JSONRefCache {

    private static Logger logger = Logger.getLogger(JSONRefCache.class);

    /**
     * Holds at most 200 entries; putting a 201st evicts the least recently used one, so a
     * reference to an evicted object fails the same way as an unknown id.
     */
    LruCache<String, JSONObject> cache = new LruCache<String, JSONObject>(200);

    /**
     * An object without "$id" makes getString throw; the exception is logged and the object is not
     * cached. A repeated id replaces the earlier entry.
     */
    public void saveObject(JSONObject obj) {
        try {
            String id = obj.getString("$id");
            if (logger.isDebug()) {
                String type = "Unknown";
                if (obj.has("EntityType")) {
                    type = obj.getString("EntityType");
                }
                if (logger.isDebug()) {
                    logger.trace("saving object with id(" + id + ") type(" + type + ")");
                }
            }
            cache.put(id, obj);
        } catch (JSONException e) {
            logger.error("Error parsing this: " + obj, e);
        }
    }

    /**
     * Returns null rather than throwing for an unknown id; with debug logging on, it prints the
     * whole cache to help trace the miss.
     */
    public JSONObject getObject(String id) throws JSONException {

        JSONObject result = cache.get(id);
        if (result == null) {
            if (logger.isDebug()) {
                logger.debug("couldn't find this ref(" + id + ") in this: " + Printer.print(cache));
            } else {
                logger.warn("couldn't find this ref(" + id + ")");
            }
        }
        return result;
    }

    public JSONArray dereferenceList(String name, JSONObject parent) throws JSONException {
        return dereferenceList(name, parent.getJSONArray(name));
    }

    /**
     * Mutates the passed array in place and returns that same array. Elements are handled in index
     * order, so a "$ref" at index 3 can resolve an object first stored from index 1 of the same
     * list. A non-object element makes getJSONObject throw.
     */
    public JSONArray dereferenceList(String name, JSONArray list) throws JSONException {
        if (logger.isDebug()) {
            logger.trace("dereferencing this list for '" + name + "': " + Printer.print(list));
        }

        for (int i = 0; i < list.length(); i++) {
            JSONObject elem = list.getJSONObject(i);
            if (elem.has("$ref")) {
                // found a ref, replace this element in the array with the one from hte cache
                String refID = elem.getString("$ref");
                JSONObject fromCache = getObject(name, refID);
                // An unresolved reference stays in the array as its "$ref" stub.
                if (fromCache == null) {
                    logger.warn("Could not dereference value for " + name + " with ref: " + refID);
                } else {
                    list.put(i, fromCache);
                }
            } else {
                saveObject(elem);
            }
        }

        if (logger.isDebug()) {
            logger.trace("returning dereferenced list: " + Printer.print(list));
        }

        return list;
    }

    public JSONObject dereferenceObject(String className, JSONObject elem) throws JSONException {
        if (logger.isDebug()) {
            logger.trace("dereferencing this object for '" + className + "': " + Printer.print(elem));
        }

        return dereferenceObject(elem);
    }

    /**
     * Returns the cached object for a "$ref" stub, or null if the cache misses; any other object
     * is cached and returned unchanged.
     */
    public JSONObject dereferenceObject(JSONObject elem) throws JSONException {
        if (elem.has("$ref")) {
            String refID = elem.getString("$ref");
            elem = getObject(refID);
        } else {
            saveObject(elem);
        }
        return elem;
    }

    /**
     * name is unused; this behaves exactly like saveObject(obj).
     */
    public void saveObject(String name, JSONObject obj) {
        saveObject(obj);
    }

    public JSONObject getObject(String name, String id) throws JSONException {
        return getObject(id);
    }
}
