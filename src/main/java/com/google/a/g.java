package com.google.a;

import com.google.a.b.d;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects adapters and settings and builds an {@link f} from them.
 */
public final class g {
  private d excluder = d.a;
  private u longSerializationPolicy = u.DEFAULT;
  private e fieldNamingPolicy = d_2.IDENTITY;
  private final Map<Type, h<?>> instanceCreators
      = new HashMap<Type, h<?>>();
  private final List<x> factories = new ArrayList<x>();
  private final List<x> hierarchyFactories = new ArrayList<x>();

  private String datePattern;
  private int dateStyle = DateFormat.DEFAULT;
  private int timeStyle = DateFormat.DEFAULT;

  private boolean generateNonExecutableJson;
  private boolean complexMapKeySerialization;
  private boolean serializeNulls;
  private boolean prettyPrinting;
  private boolean serializeSpecialFloatingPointValues;
  private boolean escapeHtmlChars = true;

  /**
   * Registers an adapter object for the given type.
   *
   * @return this builder instance
   */
  public g registerTypeAdapter(Type type, Object typeAdapter) {
    // Only the four adapter kinds pass this check, and the check runs before anything is
    // registered.
    com.google.a.b.a_2.a(typeAdapter instanceof s
        || typeAdapter instanceof k
        || typeAdapter instanceof h<?>
        || typeAdapter instanceof w);
    // The three branches are independent, so one object implementing several kinds is registered
    // once for each.
    if (typeAdapter instanceof h<?>) {
    	instanceCreators.put(type, (h<?>)typeAdapter);
    }
    if (typeAdapter instanceof s || typeAdapter instanceof k) {
      com.google.a.c.a_2 typeToken = com.google.a.c.a_2.a(type);
      factories.add(v.b(typeToken, typeAdapter));
    }
    if (typeAdapter instanceof w) {
      com.google.a.c.a_2 typeToken = com.google.a.c.a_2.a(type);
      factories.add(com.google.a.b.a.l.a(typeToken, (w)typeAdapter));
    }
    return this;
  }
  
  public f create() {
    List<x> allFactories = new ArrayList<x>();
    allFactories.addAll(factories);
    // Reversing puts later registrations ahead of earlier ones. The hierarchy factories are appended
    // afterward in their own order.
    Collections.reverse(allFactories);
    allFactories.addAll(hierarchyFactories);
    // Date adapters go last, after every other factory.
    addDateAdapters(datePattern, dateStyle, timeStyle, allFactories);
    
    return new f(excluder, fieldNamingPolicy, instanceCreators, serializeNulls,
            complexMapKeySerialization, generateNonExecutableJson, 
            escapeHtmlChars, prettyPrinting, serializeSpecialFloatingPointValues, longSerializationPolicy,
            allFactories);
  }

  /**
   * Registers the date adapter for {@link Date}, {@link Timestamp} and {@link java.sql.Date}.
   *
   * @param datePattern The pattern from which the date should be converted.
   * @param dateStyle Ignored if datePattern is neither null nor blank
   * @param timeStyle Ignored if datePattern is neither null nor blank
   * @param factories The factories to add the date adapters to
   */
  private void addDateAdapters(String datePattern, int dateStyle, int timeStyle, List<x> factories) {
    a_2 adapter;
    // A blank pattern such as "  " counts the same as null.
    if (datePattern == null || "".equals(datePattern.trim())) {
      // With both styles left at their DEFAULT starting values and no pattern, no date adapter is
      // added. Setting only one style also adds nothing.
      if (dateStyle == DateFormat.DEFAULT || timeStyle == DateFormat.DEFAULT) return;
      adapter = new a_2(dateStyle, timeStyle);
    } else {
      adapter = new a_2(datePattern);
    }
    // One adapter instance serves all three date types.
    factories.add(v.a(com.google.a.c.a_2.b(Date.class), adapter));
    factories.add(v.a(com.google.a.c.a_2.b(Timestamp.class), adapter));
    factories.add(v.a(com.google.a.c.a_2.b(java.sql.Date.class), adapter));
  }
}
