/*
 * Answers read-only JSON:API GET requests from an in-memory JSON tree, where each type's records
 * sit in the top-level array named by the type plus "s". The list route keeps the records that
 * pass a parsed filter, and the single route returns 404 when find matches no id. Both routes
 * build their answer with document, which turns records into resource objects and follows each
 * dotted include path one level at a time. Resources reached this way are gathered in a map keyed
 * by type and id, so each appears once in included. A filter term compares the strings that values
 * collects along relationship identifiers.
 */
package com.calritra.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.StreamSupport;

/**
 * Part of the server stand-in: JSON:API reads under {@code /data/{type}} and
 * {@code /data/{type}/{id}}, generic over the data file's collections. The resources of type
 * {@code t} are the records of the top-level array {@code t + "s"} (e.g. {@code player} →
 * {@code players}). A record's {@code id} is the resource id; a field holding a resource identifier
 * ({@code {"type": "player", "id": "1"}}) or an array of them is a relationship, every other field
 * an attribute. Reads take {@code include} (comma-separated, dotted paths) and an RSQL
 * {@code filter} ({@code ==}, {@code =in=}, {@code =ge=}, joined with {@code ;}, dotted paths
 * through relationships).
 */
public class JsonApi {

  private final ObjectNode data;

  JsonApi(ObjectNode data) {
    this.data = data;
  }

  void register(ApiServer api) {
    api.on("GET", "/data/{type}", request -> {
      Predicate<JsonNode> filter = request.query().containsKey("filter")
          ? new Rsql(request.query().get("filter")).parse() : record -> true;
      List<JsonNode> found = StreamSupport.stream(collection(request.param("type")).spliterator(), false)
          .filter(filter).toList();
      return ApiServer.Response.ok(document(request.param("type"), found, request.query().get("include"), true));
    });
    api.on("GET", "/data/{type}/{id}", request -> find(request.param("type"), request.param("id"))
        .map(record -> document(request.param("type"), List.of(record), request.query().get("include"), false))
        .map(ApiServer.Response::ok)
        .orElseGet(() -> ApiServer.Response.error(404, "not_found")));
  }

  /** The records of a type, e.g. {@code collection("player")} is the data file's "players". */
  public ArrayNode collection(String type) {
    return data.withArray(type + "s");
  }

  public Optional<ObjectNode> find(String type, String id) {
    return StreamSupport.stream(collection(type).spliterator(), false)
        .filter(record -> record.path("id").asText().equals(id))
        .map(ObjectNode.class::cast)
        .findFirst();
  }

  public static ObjectNode identifier(String type, String id) {
    return ApiServer.MAPPER.createObjectNode().put("type", type).put("id", id);
  }

  /** A JSON:API document of the records, with the resources that the include paths reach. */
  public ObjectNode document(String type, List<JsonNode> records, String include, boolean many) {
    ObjectNode document = ApiServer.MAPPER.createObjectNode();
    ArrayNode primary = ApiServer.MAPPER.createArrayNode();
    records.forEach(record -> primary.add(resource(type, record)));
    document.set("data", many ? primary : primary.get(0));
    Map<String, JsonNode> included = new LinkedHashMap<>();
    for (String path : include == null || include.isBlank() ? new String[0] : include.split(",")) {
      List<JsonNode> level = records;
      for (String field : path.trim().split("\\.")) {
        List<JsonNode> next = new ArrayList<>();
        for (JsonNode record : level) {
          for (JsonNode id : identifiers(record.path(field))) {
            find(id.path("type").asText(), id.path("id").asText()).ifPresent(linked -> {
              next.add(linked);
              included.putIfAbsent(id.path("type").asText() + "/" + id.path("id").asText(),
                  resource(id.path("type").asText(), linked));
            });
          }
        }
        level = next;
      }
    }
    if (!included.isEmpty()) {
      document.putArray("included").addAll(included.values());
    }
    return document;
  }

  /** A record as a JSON:API resource object. */
  public ObjectNode resource(String type, JsonNode record) {
    ObjectNode resource = identifier(type, record.path("id").asText());
    ObjectNode attributes = resource.putObject("attributes");
    ObjectNode relationships = resource.putObject("relationships");
    record.fields().forEachRemaining(field -> {
      if (field.getKey().equals("id")) {
        return;
      }
      if (isIdentifier(field.getValue()) || field.getValue().isArray() && field.getValue().size() > 0
          && isIdentifier(field.getValue().get(0))) {
        relationships.putObject(field.getKey()).set("data", field.getValue());
      } else {
        attributes.set(field.getKey(), field.getValue());
      }
    });
    return resource;
  }

  private static boolean isIdentifier(JsonNode node) {
    return node.isObject() && node.size() == 2 && node.has("type") && node.has("id");
  }

  private static List<JsonNode> identifiers(JsonNode value) {
    List<JsonNode> ids = new ArrayList<>();
    if (isIdentifier(value)) {
      ids.add(value);
    } else if (value.isArray()) {
      value.forEach(one -> {
        if (isIdentifier(one)) {
          ids.add(one);
        }
      });
    }
    return ids;
  }

  /** The values that a dotted path reaches from a record, through its relationships. */
  private List<String> values(JsonNode record, String path) {
    List<JsonNode> level = List.of(record);
    String[] fields = path.split("\\.");
    for (int i = 0; i < fields.length - 1; i++) {
      String field = fields[i];
      level = level.stream().flatMap(one -> identifiers(one.path(field)).stream())
          .flatMap(id -> find(id.path("type").asText(), id.path("id").asText()).stream())
          .map(JsonNode.class::cast)
          .toList();
    }
    String last = fields[fields.length - 1];
    List<String> values = new ArrayList<>();
    for (JsonNode one : level) {
      JsonNode value = one.path(last);
      if (isIdentifier(value)) {
        values.add(value.path("id").asText());
      } else if (value.isArray()) {
        value.forEach(item -> values.add(isIdentifier(item) ? item.path("id").asText() : item.asText()));
      } else if (!value.isMissingNode() && !value.isNull()) {
        values.add(value.asText());
      }
    }
    return values;
  }

  /** An RSQL filter parsed into a test of records. */
  private final class Rsql {
    private final String text;
    private int pos;

    Rsql(String text) {
      this.text = text;
    }

    Predicate<JsonNode> parse() {
      Predicate<JsonNode> predicate = term();
      // Terms join only by ';' (and); RSQL's ',' (or) and parenthesised groups are not supported
      // here.
      while (accept(';')) {
        predicate = predicate.and(term());
      }
      if (pos != text.length()) {
        throw new IllegalArgumentException("Unexpected '" + text.substring(pos) + "' in filter");
      }
      return predicate;
    }

    private Predicate<JsonNode> term() {
      int start = pos;
      while (pos < text.length() && text.charAt(pos) != '=') {
        pos++;
      }
      String selector = text.substring(start, pos).trim();
      int opEnd = text.indexOf('=', pos + 1) + 1;
      String operator = text.substring(pos, opEnd);
      pos = opEnd;
      List<String> arguments = new ArrayList<>();
      if (accept('(')) {
        do {
          arguments.add(value());
        } while (accept(','));
        expect(')');
      } else {
        arguments.add(value());
      }
      return record -> matches(values(record, selector), operator, arguments);
    }

    private String value() {
      if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) {
        char quote = text.charAt(pos++);
        StringBuilder value = new StringBuilder();
        while (text.charAt(pos) != quote) {
          value.append(text.charAt(pos) == '\\' ? text.charAt(++pos) : text.charAt(pos));
          pos++;
        }
        pos++;
        return value.toString();
      }
      int start = pos;
      while (pos < text.length() && ";,()".indexOf(text.charAt(pos)) < 0) {
        pos++;
      }
      return text.substring(start, pos);
    }

    private boolean accept(char c) {
      if (pos < text.length() && text.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    private void expect(char c) {
      if (!accept(c)) {
        throw new IllegalArgumentException("Expected '" + c + "' at " + pos + " in filter");
      }
    }
  }

  private static boolean matches(List<String> values, String operator, List<String> arguments) {
    return switch (operator) {
      case "==", "=in=" -> values.stream().anyMatch(arguments::contains);
      case "=ge=" -> values.stream().anyMatch(value -> Double.parseDouble(value) >= Double.parseDouble(arguments.get(0)));
      // Only ==, =in= and =ge= are known here, and any other operator throws; RSQL also defines
      // operators such as !=, =lt=, =gt=, =le= and =out=.
      default -> throw new IllegalArgumentException("Unknown operator " + operator);
    };
  }
}
