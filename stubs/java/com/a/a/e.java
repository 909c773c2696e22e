package com.a.a;

/**
 * Stand-in for the shrunk JSON library class the app was built against. It hands both calls on to
 * Gson: a(Object) writes JSON, a(String, Class) reads it.
 */
public class e {
	private final com.google.gson.Gson gson = new com.google.gson.Gson();

	public String a(Object src) {
		return gson.toJson(src);
	}

	public <T> T a(String json, Class<T> classOfT) {
		return gson.fromJson(json, classOfT);
	}
}
