/*
 * A Gson type adapter factory that reads a JSON null into any field declared exactly as String as
 * the empty string, and writes such fields through the writer unchanged.
 */
package com.norrilin.mobilesdk.util;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads a JSON null into a String field as "".
 */
public class NullStringToEmptyAdapterFactory<T> implements TypeAdapterFactory {

	@SuppressWarnings("unchecked")
	@Override
	public <U> TypeAdapter<U> create(Gson gson, TypeToken<U> type) {
		// Returning null tells Gson this factory does not handle the type, so every type other
		// than String falls through to the other adapters.
		if (type.getRawType() != String.class) {
			return null;
		}
		return (TypeAdapter<U>) new StringAdapter();
	}

	private static class StringAdapter extends TypeAdapter<String> {
		@Override
		public String read(JsonReader reader) throws IOException {
			// A null token must be consumed with nextNull; otherwise the reader stays on it and
			// the next read fails.
			if (reader.peek() == JsonToken.NULL) {
				reader.nextNull();
				return "";
			}
			return reader.nextString();
		}

		@Override
		public void write(JsonWriter writer, String value) throws IOException {
			// Writing is not the mirror of reading: a null String goes out as JSON null, not as
			// "".
			writer.value(value);
		}
	}
}
