/*
 * Converts objects to JSON text and back through one Gson instance; deserialize needs the target
 * class, since the text carries no type.
 */
package unnamed;

import com.google.gson.Gson;

/**
 * Turns objects into JSON text and back (all their fields, private ones included).
 */
public final class ObjectSerializer {

  private final Gson gson = new Gson();

  public final String serialize(Object object) {
    return gson.toJson(object);
  }

  public final <T> T deserialize(String text, Class<T> type) {
    return gson.fromJson(text, type);
  }
}
