/*
 * Base for data objects built from JSON. Its readers never throw JSONException: a missing key or a
 * parse failure is logged and yields the default or null. Its writers skip null or blank values.
 * Nested objects and lists are built by reflection through a (JSONObject, JSONRefCache)
 * constructor, after the cache has resolved any reference in the JSON, and lists go through
 * ListCreator, whose createItem can be overridden for other element types.
 */
package com.melvavan.data;

import com.ixdedor.util.Date;
import com.ixdedor.util.GenUtils;
import com.ixdedor.util.Logger;
import com.ixdedor.util.MyList;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EtherObject implements IEtherObject {
 	private static Logger logger = Logger.getLogger(EtherObject.class);
 	
 	public boolean isEmpty(){
 		return false;
 	}
	public long getId(){
 		return 0;
 	}
 	
 	protected void addToJson(String name, JSONObject value, JSONObject json) throws JSONException {
 		if (value != null){
 			json.put(name, value);
 		}
 	}
 	
 	protected void addToJson(String name, Object value, JSONObject json) throws JSONException {
 		if (value != null){
 			json.put(name, value);
 		}
 	}
 	
 	/**
 	 * Blank strings, as judged by GenUtils.isBlank, are left out of the JSON; the four-argument
 	 * form can force them in.
 	 */
 	protected void addToJson(String field, String value, JSONObject json) throws JSONException {
		if (!GenUtils.isBlank(value)){
			json.put(field, value);
		}
	}
 	
 	protected void addToJson(String field, String value, JSONObject json, boolean forceIfBlank) throws JSONException {
		if (forceIfBlank){
			json.put(field, value);
		}else{
			addToJson(field, value, json);
		}
	}
 	
 	/**
 	 * Only traces the missing key, and only when debug logging is on; callers then return their
 	 * fallback.
 	 */
 	protected static void fail(String name, JSONObject json){
 		if (logger.isDebug()){
 			logger.trace("no value for "+name+" found");
 		}
 	}
 	
 	public static String getString(final String name, JSONObject json) {
 		try{
	 		if (json.has(name)){
	 			return json.getString(name);
	 		}
	    }catch (JSONException e){logger.error(e.getMessage(), e);}
	    
	    fail(name, json);
	    
	    return null;
	}
 	
 	protected boolean getBoolean(final String name, JSONObject json, boolean def) {
 		try{
	 		if (json.has(name)){
	 			return json.getBoolean(name);
	 		}
	    }catch (JSONException e){logger.error(e.getMessage(), e);}
	    
	    fail(name, json);
	    
	    return def;
	}
 	
 	/**
 	 * Example: with no "Id" key and def -1, the result is -1; a value that cannot be read as an
 	 * int logs a JSONException and also yields def.
 	 */
 	protected int getInt(final String name, JSONObject json, final int def) {
 		int result = def;
 		try{
	 		if (json.has(name)){
	 			result = json.getInt(name);
	 			return result;
	 		}
	    }catch (JSONException e){logger.error(e.getMessage(), e);}
	    
	    fail(name, json);
	    
	    return result;
	}
 	
 	protected long getLong(final String name, JSONObject json, final long def) {
 		long result = def;
 		try{
	 		if (json.has(name)){
	 			result = json.getLong(name);
	 			return result;
	 		}
	    }catch (JSONException e){logger.error(e.getMessage(), e);}
	    
	    fail(name, json);
	    
	    return result;
	}
 	
 	protected double getDouble(final String name, JSONObject json, final double def) {
 		double result = def;
 		try{
	 		if (json.has(name)){
	 			result = json.getDouble(name);
	 			return result;
	 		}
	    }catch (JSONException e){logger.error(e.getMessage(), e);}
	    
	    fail(name, json);
	    
	    return result;
	}
 	
 	protected float getFloat(final String name, JSONObject json, final float def) {
 		return (float)getDouble(name, json, def);
	}
 	
 	/**
 	 * The string is passed to the util Date constructor; only JSONException is caught here.
 	 */
 	protected Date getDate(final String name, JSONObject json) {
 		try{
	 		if (json.has(name)){
	 			return new Date(json.getString(name));
	 		}
	    }catch (JSONException e){logger.error(e.getMessage(), e);}
	    
	    fail(name, json);
	    
	    return null;
	}
 	
 	/**
 	 * The value is first dereferenced through the cache, then constructed. Any exception,
 	 * including the RuntimeException that createObject raises when the constructor itself fails,
 	 * is logged and gives null.
 	 */
 	protected <T> T getObject(final String name, Class<T> c, JSONObject json, JSONRefCache cache){
 		Object o = null;
 		
 		try{
	 		if (json.has(name)){
	 			JSONObject classJSON = cache.dereferenceObject(json.getJSONObject(name));
	 			
	 			o = createObject(c, classJSON, cache);
	 		}
	    }catch (Exception e){
	    	logger.warn(e.getMessage(), e);
	    	fail(name, json);
	    }
	    
	    return (T) o;
 	}
 	
 	/**
 	 * Needs a declared constructor taking (JSONObject, JSONRefCache); if none can be invoked, it
 	 * logs and returns null, but an exception thrown inside that constructor is rethrown wrapped.
 	 */
 	protected Object createObject(Class c, JSONObject classJSON, JSONRefCache cache){
 		if (classJSON != null){//a missing object simply yields null
			try {
				return (Object)c.getDeclaredConstructor(JSONObject.class, JSONRefCache.class).newInstance(classJSON, cache);
			}catch (InvocationTargetException ie){
				//the constructor itself failed, so pass that failure on
				throw new RuntimeException(ie);
			}catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		
		return null;
 	}
 	
 	/**
 	 * Never returns null: a missing key or a dereference failure gives an empty array, so callers
 	 * can loop without checks.
 	 */
 	protected JSONArray getJSONArray(final String name, JSONObject json, JSONRefCache cache) {
 		if (json.has(name)){
 			try{
	 			return cache.dereferenceList(name, json);
 			}catch (JSONException e){logger.error(e.getMessage(), e);}
	    }
	    
	    return new JSONArray();
	}
 	
 	protected JSONObject getJSONObject(final String name, JSONObject json, JSONRefCache cache){
 		try{
	 		if (json.has(name)){
	 			JSONObject result = cache.dereferenceObject(json.getJSONObject(name));
	 			
	 			return result;
	 		}
	    }catch (Exception e){logger.error(e.getMessage(), e);}
	    
	    fail(name, json);
	    
	    return null;
 	}
 	
 	
 	/**
 	 * Each array element must be an object; the string is read from its stringName key.
 	 */
 	protected List<String> getStringList(final String name, final String stringName, JSONObject json, JSONRefCache cache){
 		ListCreator creator = new ListCreator<String>(String.class){
			@Override
 			public String createItem(JSONObject json, JSONRefCache cache){
				return getString(stringName, json);
			}
		};
		
 		return (List<String>)creator.getList(name, json, cache);
 	}
 	
 	protected List getObjectList(final String name, Class c, JSONObject json, JSONRefCache cache){
 		return (List)new ListCreator(c).getList(name, json, cache);
 	}
 	
	/**
	 * Inner, non-static class, so createItem uses the enclosing object's createObject.
	 */
	class ListCreator<E> {
		Class c;
		
		protected ListCreator(Class<E> c){
			this.c = c;
		}
		
		public E createItem(JSONObject json, JSONRefCache cache){
			return (E)createObject(c, json, cache);
		}
		
		/**
		 * Null entries are skipped with a warning; a JSONException part-way, such as a non-object
		 * entry, stops the loop and returns the items built so far, added through
		 * MyList.addUnique.
		 */
		protected List<E> getList(final String name, JSONObject json, JSONRefCache cache){
			JSONArray arr = getJSONArray(name, json, cache);
	 		
	 		MyList<E> result = new MyList<E>(arr.length());
		    
		    try{
			    for (int i=0;i<arr.length();i++){
			    	JSONObject json2 = arr.isNull(i) ? null : arr.getJSONObject(i);
			    	
			    	if (json2 == null){
			    		logger.warn("found null value in this list: "+name);
			    	}else{
				    	result.addUnique(createItem(json2, cache));
			    	}
			    }
		    }catch (JSONException e){logger.error(e.getMessage(), e);}
			
			return result;
		}
	}
}
