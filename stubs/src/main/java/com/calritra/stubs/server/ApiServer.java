package com.calritra.stubs.server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Part of the server stand-in: the HTTP API on 127.0.0.1. Routes are registered with
 * {@link #on}, path patterns (regular expressions) name their parameters in braces (e.g.
 * {@code /data/{type}/{id}}); the
 * latest route that matches answers. A route registered with {@code on} needs the bearer token of a
 * logged-in player (else 401). Requests are handled one at a time, each is printed.
 */
public class ApiServer implements Closeable {

  public static final ObjectMapper MAPPER = new ObjectMapper();

  public interface Handler {
    Response handle(Request request) throws IOException;
  }

  /** A request: path parameters, decoded query parameters, the raw body, the player of the token. */
  public record Request(String method, Map<String, String> params, Map<String, String> query, String contentType,
                        byte[] body, Integer playerId) {
    public String param(String name) {
      return params.get(name);
    }

    public JsonNode json() throws IOException {
      return body.length == 0 ? MAPPER.createObjectNode() : MAPPER.readTree(body);
    }
  }

  public record Response(int status, String contentType, byte[] body, Map<String, String> headers) {
    public static Response json(int status, Object body) {
      try {
        return new Response(status, "application/json", MAPPER.writeValueAsBytes(body), Map.of());
      } catch (IOException e) {
        throw new UncheckedIOException(e);
      }
    }

    public static Response ok(Object body) {
      return json(200, body);
    }

    /** A refused request: the status and a JSON body {@code {"error": code}}. */
    public static Response error(int status, String code) {
      return json(status, Map.of("error", code));
    }
  }

  /** Thrown by a route to refuse a request: answered with the status and {@code {"error": code}}. */
  public static class Refused extends RuntimeException {
    private final int status;

    public Refused(int status, String code) {
      super(code);
      this.status = status;
    }
  }

  private record Route(String method, Pattern path, List<String> names, boolean open, Handler handler) {
  }

  private static final Pattern PARAMETER = Pattern.compile("\\{(\\w+)}");

  private final ServerStandIn server;
  private final HttpServer http;
  private final List<Route> routes = new CopyOnWriteArrayList<>();

  public ApiServer(ServerStandIn server, int port) throws IOException {
    this.server = server;
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
    http.createContext("/", this::serve);
    http.start();
  }

  /** Registers a route that needs a logged-in player's token; the returned action removes it. */
  public Runnable on(String method, String pathPattern, Handler handler) {
    return add(method, pathPattern, false, handler);
  }

  /** Registers a route that answers without a token (e.g. images). */
  public void onPublic(String method, String pathPattern, Handler handler) {
    add(method, pathPattern, true, handler);
  }

  private Runnable add(String method, String pathPattern, boolean open, Handler handler) {
    List<String> names = new ArrayList<>();
    Matcher parameters = PARAMETER.matcher(pathPattern);
    while (parameters.find()) {
      names.add(parameters.group(1));
    }
    Pattern path = Pattern.compile(parameters.replaceAll("([^/]+)"));
    Route route = new Route(method, path, names, open, handler);
    routes.add(0, route);
    return () -> routes.remove(route);
  }

  private void serve(HttpExchange exchange) throws IOException {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    Integer playerId = auth != null && auth.startsWith("Bearer ") ? server.playerOfToken(auth.substring(7)) : null;
    Response response;
    try {
      response = answer(exchange, method, path, playerId);
    } catch (Refused refused) {
      response = Response.error(refused.status, refused.getMessage());
    } catch (IOException | RuntimeException e) {
      response = Response.error(400, "bad_request");
      System.out.println("[api] could not handle the request: " + e);
    }
    String who = playerId == null ? "-" : server.playerById(playerId).map(p -> p.path("login").asText()).orElse("?");
    System.out.println("[api] " + who + " " + method + " " + exchange.getRequestURI() + " -> " + response.status());
    response.headers().forEach(exchange.getResponseHeaders()::add);
    exchange.getResponseHeaders().add("Content-Type", response.contentType());
    exchange.sendResponseHeaders(response.status(), response.body().length == 0 ? -1 : response.body().length);
    exchange.getResponseBody().write(response.body());
    exchange.close();
  }

  private Response answer(HttpExchange exchange, String method, String path, Integer playerId) throws IOException {
    for (Route route : routes) {
      Matcher matcher = route.path().matcher(path);
      if (!route.method().equals(method) || !matcher.matches()) {
        continue;
      }
      if (!route.open() && playerId == null) {
        return Response.error(401, "unauthorized");
      }
      Map<String, String> params = new HashMap<>();
      for (int i = 0; i < route.names().size(); i++) {
        params.put(route.names().get(i), matcher.group(i + 1));
      }
      Map<String, String> query = new HashMap<>();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
        String[] parts = pair.split("=", 2);
        query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
      }
      byte[] body = exchange.getRequestBody().readAllBytes();
      String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
      return route.handler().handle(new Request(method, params, query, contentType, body, playerId));
    }
    return Response.error(404, "not_found");
  }

  private static String decode(String text) {
    return URLDecoder.decode(text, StandardCharsets.UTF_8);
  }

  public int port() {
    return http.getAddress().getPort();
  }

  @Override
  public void close() {
    http.stop(0);
  }
}
