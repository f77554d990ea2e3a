/*
 * Gson adapter that adds and strips the JSON root key around API payloads. Serializing a VintModel
 * nests its JSON under the model's root name. Deserializing takes the non-"meta" member of the
 * response object as the payload and converts it with a second Gson that has no such adapter; for
 * PagedList results it also copies the after and before cursors from meta.paging. That inner Gson
 * keeps the payload conversion from re-entering this adapter.
 */
package com.veldaria.vint.api;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.model.VintModel;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class VintElementAdapter<T> implements JsonSerializer<VintModel>, JsonDeserializer<T> {

	private static Gson gson = null;
	
    @Override
    public JsonElement serialize(VintModel vintModel, Type typeOfSrc, JsonSerializationContext context) {
            
    	Gson gson = getGson();
    	JsonElement object = gson.toJsonTree(vintModel, typeOfSrc); 
    	     
    	JsonObject wrapper = new JsonObject();
    	// If getRootName returns "user", the output is {"user": {...fields...}}.
    	wrapper.add(vintModel.getRootName(), object);

        return wrapper;
    }

	@Override
	public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				
		Gson gson = getGson();
		JsonObject obj = json.getAsJsonObject();
		JsonElement root = null;
        JsonElement meta = null;

        Set<Map.Entry<String, JsonElement>> set = obj.entrySet();
        // If the object has several members besides meta, the last one iterated becomes the root.
        for (Map.Entry<String, JsonElement> entry : set) {

            if (entry.getKey().equals("meta"))
                meta = entry.getValue();
            else
                root = entry.getValue();
        }

		// Example: {"conversations":[...],"meta":{"paging":{"after":"c2"}}} gives a list built
		// from the array with next cursor "c2", which callers pass back as after.
		T result = gson.fromJson(root, typeOfT);
        // A PagedList response must carry a "meta" object. Without "paging" or a cursor inside it,
        // or with a null cursor, the cursors stay unset.
        if (result instanceof PagedList)
            setPaging(result, meta);

        return result;
	}

    private void setPaging(T result, JsonElement meta) {

        JsonObject paging = meta.getAsJsonObject().getAsJsonObject("paging");
        if (paging != null) {
            if (paging.get("after") instanceof JsonPrimitive)
                ((PagedList)result).setNextCursor(paging.getAsJsonPrimitive("after").getAsString());
            if (paging.get("before") instanceof JsonPrimitive)
                ((PagedList)result).setPreviousCursor(paging.getAsJsonPrimitive("before").getAsString());
        }
    }

    private static Gson getGson() {
    	
    	if (gson == null) {
    		
    		// Same naming policy, @Expose filtering and date format as ApiClient's Gson, plus
    		// DateDeserializer registered for Date fields.
    		gson = new GsonBuilder()
    						.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
    						.excludeFieldsWithoutExposeAnnotation()
                            .registerTypeAdapter(Date.class, new DateDeserializer())
    						.setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
                            .create();
    	}
    	
    	return gson;
    }
}
