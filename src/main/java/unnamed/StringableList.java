/*
 * A raw ArrayList that renders itself as a JSON-style array. asString and toString both use
 * listToString, which encodes each element with JSONValue.toJSONString and writes null elements as
 * null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONValue;

public final class StringableList extends ArrayList implements Stringable, List {

  public static String listToString(List list) {
    // A null list yields the text null instead of throwing.
    if (list == null) return "null";

    boolean first = true;
    StringBuffer buf = new StringBuffer();
    Iterator it = list.iterator();
    buf.append('[');
    while (it.hasNext()) {
      // A comma goes before every element but the first, so an empty list gives "[]".
      if (first) first = false;
      else buf.append(',');
      Object value = it.next();
      if (value == null) buf.append("null");
      else buf.append(JSONValue.toJSONString(value));
    }
    buf.append(']');
    return buf.toString();
  }

  @Override
  public String asString() {
    return listToString(this);
  }

  @Override
  public String toString() {
    return listToString(this);
  }
}
