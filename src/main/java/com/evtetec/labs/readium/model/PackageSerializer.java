/*
 * Writes a Readium Package for Gson by parsing the JSON text from its own toJSON method into a
 * tree, instead of reflecting over its fields.
 */
package com.evtetec.labs.readium.model;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

class PackageSerializer implements JsonSerializer<org.readium.sdk.android.Package> {

    @Override
    public JsonElement serialize(org.readium.sdk.android.Package src, Type typeOfSrc, JsonSerializationContext context) {
        // Parsing the text back into a JsonElement embeds the package as a nested object rather
        // than as one quoted string.
        return new JsonParser().parse(src.toJSON().toString());
    }
}
