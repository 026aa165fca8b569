/*
 * Parses a JSON array string into a list lazily, turning each element into an item through
 * subclass hooks, and caches the result until init or purge clears it.
 */
package com.ixdedor.util.data;

import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;
import com.ixdedor.util.android.Cacher;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonList<E> implements Cacher {
    private static Logger logger = Logger.getLogger(JsonList.class);

    String json;
    List<E> list;

    protected JsonList() {
    }

    public JsonList(String json) {
        init(json);
    }

    public void init(String json) {
        this.json = json;
        list = null;
    }

    /**
     * Each array element is cast to a JSON object. A JSONException replaces the list with one item
     * from createError, so a parse error still yields a one-item list.
     */
    public void makeList() {
        JSONArray arr;
        try {
            arr = new JSONArray(json);

            list = new MyList<E>(arr.length());
            for (int i = 0; i < arr.length(); i++) {
                JSONObject jsonObject = (JSONObject) arr.get(i);

                list.add(createElement(jsonObject));
            }
        } catch (JSONException e) {
            logger.error(e.getMessage(), e);
            list = new MyList<E>(1);
            list.add(createError(e));
        }
    }

    public List<E> getList() {
        if (list == null)
            makeList();

        return list;
    }

    public int size() {
        return getList() == null ? 0 : list.size();
    }

    /**
     * Drops the parsed list but keeps the JSON, so the next getList parses it again.
     */
    public void purge() {
        list = null;
    }

    protected abstract E createElement(JSONObject jsonObject) throws JSONException;

    protected abstract E createError(JSONException e);
}
