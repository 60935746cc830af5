/*
 * Stores arbitrary objects as Gson JSON strings under caller-chosen names in the private temp_data
 * preferences file, and reads them back by class.
 */
package com.talritix.xtaxi.data_holders;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

public class TempDataHolder
{
    private static final String PREFS_NAME = "temp_data";

    private SharedPreferences prefs;
    private Gson serializer = new Gson();

    public TempDataHolder(Context context)
    {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public <T> void putJsonSerializableData(String name, T data)
    {
        try
        {
            // Serializes by the object's runtime class; a null object throws here and is caught,
            // so nothing is stored.
            String serialized = serializer.toJson(data, data.getClass());
            prefs.edit().putString(name, serialized).commit();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getJsonSerializableData(String name, Class classType)
    {
        T res = null;
        try
        {
            String serialized = prefs.getString(name, null);
            // A missing name gives a null string, for which Gson returns null. The unchecked cast
            // does not fail here; a mismatch between T and classType only surfaces at the caller.
            res = (T) serializer.fromJson(serialized, classType);
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }
        return res;
    }
}
