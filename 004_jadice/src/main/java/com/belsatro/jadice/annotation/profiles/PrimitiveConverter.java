package com.belsatro.jadice.annotation.profiles;

import com.belsatro.util.base.Strings;

import java.awt.Color;

/**
 * Converts property values to and from their text in annotation profiles: colors as "#rrggbb"
 * (or "#aarrggbb" if not opaque), enum constants by name, other values (numbers, booleans,
 * strings) through their property editors. <code>null</code> stays <code>null</code>.
 */
final class PrimitiveConverter {

  private PrimitiveConverter() {
    // don't instantiate
  }

  static String toXML(final Class<?> type, final Object value) {
    if (value instanceof Color) {
      final Color color = (Color)value;
      return color.getAlpha() == 0xFF
          ? String.format("#%06x", color.getRGB() & 0xFFFFFF)
          : String.format("#%08x", color.getRGB());
    }
    if (value instanceof Enum) {
      return ((Enum<?>)value).name();
    }
    return null != value ? value.toString() : null;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  static <T> T fromXML(final Class<T> type, final String text) {
    if (null == text) {
      return null;
    }
    if (Color.class.equals(type)) {
      if (!text.startsWith("#")) {
        throw new IllegalArgumentException("Not a color: " + text);
      }
      return (T)new Color((int)Long.parseLong(text.substring(1), 16), text.length() > 7);
    }
    if (type.isEnum()) {
      return (T)Enum.valueOf((Class)type, text);
    }
    final Object value = Strings.parsePrimitive(type, text);
    if (null == value) {
      throw new IllegalArgumentException("Can't convert '" + text + "' to " + type);
    }
    return (T)value;
  }
}
