package com.calritra.commons.api.elide;

import com.calritra.commons.api.dto.ElideEntity;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.github.rutledgepaulv.qbuilders.builders.GeneralQueryBuilder;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;
import com.github.rutledgepaulv.qbuilders.visitors.RSQLVisitor;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Stand-in for the outside library com.calritra.commons (Elide navigator): JSON:API request paths.
 *
 * <p>{@code of(Avatar.class).collection()} builds {@code /data/avatar?include=…&filter=…},
 * {@code of(Avatar.class).id("12")} builds {@code /data/avatar/12?include=…}. Filters are RSQL from
 * {@link #qBuilder()}. Query values come percent-encoded, so a built path is sent as a finished URI
 * (for example {@code URI.create(baseUrl + navigator.build())}), not as a URI template.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public final class ElideNavigator<T extends ElideEntity> {

  private static final String DATA_PATH = "/data/";
  /** RSQL values made only of these characters need no quotes. */
  private static final Pattern PLAIN_VALUE = Pattern.compile("[^\\s\"'();,=!~<>]+");
  /** Characters left as they are in a query value; '&', '+', '#', '%' and others are encoded. */
  private static final String QUERY_SAFE = "-._~!$'()*,;=:@/?";

  private final Class<T> dtoClass;

  public static <T extends ElideEntity> ElideNavigator<T> of(Class<T> dtoClass) {
    return new ElideNavigator<>(dtoClass);
  }

  public static GeneralQueryBuilder qBuilder() {
    return new GeneralQueryBuilder();
  }

  public ElideNavigatorOnCollection<T> collection() {
    return new ElideNavigatorOnCollection<>(dtoClass);
  }

  public ElideNavigatorOnId<T> id(String id) {
    return new ElideNavigatorOnId<>(dtoClass, id);
  }

  /** The JSON:API type of a DTO class, from its {@link JsonTypeName}, e.g. "avatar". */
  public static String typeOf(Class<?> dtoClass) {
    JsonTypeName typeName = dtoClass.getAnnotation(JsonTypeName.class);
    if (typeName == null || typeName.value().isEmpty()) {
      throw new IllegalArgumentException(dtoClass.getName() + " names no JSON:API type");
    }
    return typeName.value();
  }

  static String collectionPath(Class<?> dtoClass) {
    return DATA_PATH + typeOf(dtoClass);
  }

  /** A filter condition as RSQL, e.g. {@code avatar.id==3} or {@code tooltip=="two words"}. */
  static String rsql(Condition<?> condition) {
    return condition.query(new RSQLVisitor(ElideNavigator::rsqlValue));
  }

  private static String rsqlValue(Object value) {
    String text = Objects.toString(value);
    if (PLAIN_VALUE.matcher(text).matches()) {
      return text;
    }
    return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
  }

  /**
   * Joins two RSQL filters with ';' (and). A null or blank part is left out; null when both are.
   */
  static String and(String filter, String other) {
    boolean hasFilter = filter != null && !filter.isBlank();
    boolean hasOther = other != null && !other.isBlank();
    if (hasFilter && hasOther) {
      return filter + ";" + other;
    }
    return hasFilter ? filter : hasOther ? other : null;
  }

  /** The query string ("" or "?include=a,b&filter=…") for the given includes and filter. */
  static String query(List<String> includes, String filter) {
    StringBuilder query = new StringBuilder();
    if (!includes.isEmpty()) {
      query.append("include=").append(encode(String.join(",", includes)));
    }
    if (filter != null) {
      query.append(query.isEmpty() ? "" : "&").append("filter=").append(encode(filter));
    }
    return query.isEmpty() ? "" : "?" + query;
  }

  /** Percent-encodes a path segment. */
  static String encodeSegment(String value) {
    return encode(value, "-._~!$'()*,;=:@");
  }

  private static String encode(String value) {
    return encode(value, QUERY_SAFE);
  }

  private static String encode(String value, String safe) {
    StringBuilder encoded = new StringBuilder();
    for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
      char c = (char) (b & 0xff);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || safe.indexOf(c) >= 0) {
        encoded.append(c);
      }
      else {
        encoded.append('%').append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
            .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
      }
    }
    return encoded.toString();
  }
}
