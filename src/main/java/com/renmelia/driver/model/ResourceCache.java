/*
 * Resolves resource names to generated ids by reflecting on R.string and R.drawable, storing each
 * successful lookup in a per-type static map shared by all callers.
 */
package com.renmelia.driver.model;

import android.content.Context;

import com.renmelia.driver.R;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

/**
 * 
 * Caches resource ids looked up by name via reflection.
 *
 */
public class ResourceCache {
    
    private static final String TAG = ResourceCache.class.getSimpleName();

    private static final Map<String, Integer> stringsCache = new Hashtable<String, Integer>();
    private static final Map<String, Integer> drawableCache = new Hashtable<String, Integer>();
    private static final Map<String, Integer> rawCache = new Hashtable<String, Integer>();
    
    private static final Class stringsClass = R.string.class;
    private static final Class drawableClass = R.drawable.class;
    private static final Class rawClass = R.raw.class;

    /**
     * Only passed to Field.getInt; the R fields read are static, so the argument is ignored.
     */
    private static Object object = new Object();

	public static int getStringId(final String stringName) {
    	return getResourceId(stringsClass, stringName, stringsCache);
    }
    
	public static String getString(final Context ctx, final String stringName) {
	    int stringResId = getStringId(stringName);
	    // A name with no matching field falls back to itself, so getString(ctx, "no_such_name")
	    // returns "no_such_name".
	    return (stringResId != -1 ? ctx.getString(stringResId) : stringName);
    }

	public static int getDrawableId(final String drawableName) {
    	return getResourceId(drawableClass, drawableName, drawableCache);
    }
    
    /**
     * A name that does not match is not stored, so each later call for it repeats the reflection
     * and again returns -1. stringName must be non-null because Hashtable rejects null keys.
     */
    private static int getResourceId(final Class resourceClass, final String stringName, final Map<String, Integer> cache) {
    	Integer id = cache.get(stringName);
    	if (id == null) {
    		id = -1;

    		try {
    			Field field = resourceClass.getDeclaredField(stringName);
    			id = field.getInt(object);
    			cache.put(stringName, id);
    		} catch (Exception e) {
    			// Couldn't find name. Return -1.
    		}
    	}
    	return id;
    }

}
