/*
 * Fetches a JSON array through BaseAction and turns each element into an F, reporting the whole
 * list or the first exception to the given callback. One JSONRefCache is shared across all
 * elements of a response. The constructor used decides the path: with an action, elements go
 * through dereferenceOrCreate; with a class, references are resolved and the object is built by
 * reflection.
 */
package com.melvavan.data;

import com.melvavan.actions.BaseAction;
import com.ixdedor.util.CacheCallback;
import com.ixdedor.util.ChainedCacheCallback;
import com.ixdedor.util.ListCacheCallback;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class JSONListCacheCallback <F extends IEtherObject> extends ListCacheCallback<F>{
	private static Logger logger = Logger.getLogger(JSONListCacheCallback.class);
	
	BaseAction<F> action;
	Class c;
	
	/**
	 * Leaves action null, so elements are built by reflection from class c.
	 */
	protected JSONListCacheCallback(Class<F> c){
		this.c = c;
	}
	
	public JSONListCacheCallback(BaseAction<F> a){
		this.action = a;
	}
	
	public void createList(String url, final CacheCallback<List<F>> callback){
		if (logger.isDebug()){
			logger.debug("creating list");
		}
		
		BaseAction.getJSONArray(url, new ChainedCacheCallback<JSONArray>(callback){
			public void onSuccess(JSONArray list, boolean cachedResponse){
				try {
					// A new cache per response means references resolve only within that one
					// array.
					JSONRefCache cache = new JSONRefCache();
					List<F> result = new MyList(list.length());
					
					for (int i=0;i<list.length(); i++){
						JSONObject obj = list.getJSONObject(i);
						
						if (c == null){
							F forum = action.dereferenceOrCreate(obj, cache);
							
							result.add(forum);
						}else{
							// Elements that are "$ref" references are resolved by class name, and
							// ones the cache cannot resolve are skipped.
							if (obj.has("$ref")){
								obj = cache.dereferenceObject(c.getName(), obj);
								if (obj == null){
									continue;
								}
							}
							
							result.add((F)c.getDeclaredConstructor(JSONObject.class, JSONRefCache.class).newInstance(obj, cache));
						}
					}
					
					if (logger.isDebug()){
						logger.debug("result size: "+result.size());
					}
					
					callback.onSuccess(result, cachedResponse);
				}catch (Exception e){
					callback.onError(e, false);
				}
			};
		});
	}
}
