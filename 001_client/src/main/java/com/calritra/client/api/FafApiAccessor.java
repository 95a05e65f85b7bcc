package com.calritra.client.api;

import com.calritra.client.config.ClientProperties;
import com.calritra.client.player.PlayerProfileData;
import com.calritra.client.user.UserService;
import com.calritra.client.user.event.LoggedOutEvent;
import com.calritra.commons.api.dto.ElideEntity;
import com.calritra.commons.api.elide.ElideNavigator;
import com.calritra.commons.api.elide.ElideNavigatorOnCollection;
import com.calritra.commons.api.elide.ElideNavigatorOnId;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.BodyInserters;
import org.springframework.web.reactive.function.client.WebClient;
import org.springframework.web.reactive.function.client.WebClientRequestException;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Flux;
import reactor.core.publisher.Mono;
import reactor.util.retry.Retry;

/**
 * The game's HTTP API, called with the logged-in session's token: JSON:API resources mapped to and
 * from the DTOs, and the profile, clan and permission endpoints. JSON:API reads are cached per
 * request path (filter included) until a write or a logout clears the cache.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class FafApiAccessor implements InitializingBean {

  /**
   * Retry.max counts retries after the first try, so one request may be sent up to four times.
   */
  private static final int RETRIES = 3;

  private final ClientProperties clientProperties;
  private final UserService userService;
  private final EventBus eventBus;
  private final ObjectMapper objectMapper;
  private final WebClient.Builder webClientBuilder;

  /**
   * Maps a request path, query included, to its parsed document; entries are only ever removed all
   * at once.
   */
  private final Map<String, JsonNode> cache = new ConcurrentHashMap<>();
  private WebClient webClient;

  @Override
  public void afterPropertiesSet() {
    webClient = webClientBuilder.build();
    // Registering is what lets onLoggedOut receive LoggedOutEvent.
    eventBus.register(this);
  }

  @Subscribe
  public void onLoggedOut(LoggedOutEvent event) {
    // The cached documents were fetched with the previous session's token, so none of them are
    // kept.
    cache.clear();
  }

  public <T extends ElideEntity> Flux<T> getMany(ElideNavigatorOnCollection<T> navigator) {
    return getMany(navigator, null);
  }

  public <T extends ElideEntity> Flux<T> getMany(ElideNavigatorOnCollection<T> navigator, String customFilter) {
    // The built path, filter included, is the cache key, so the same collection with another
    // filter is fetched and stored on its own.
    return cachedGet(navigator.build(customFilter))
        .flatMapIterable(document -> fromDocument(document, navigator.getDtoClass()));
  }

  public <T extends ElideEntity> Mono<T> getOne(ElideNavigatorOnId<T> navigator) {
    // next() keeps the first primary resource; a document without data gives an empty Mono.
    return cachedGet(navigator.build())
        .flatMapIterable(document -> fromDocument(document, navigator.getDtoClass()))
        .next();
  }

  public <T extends ElideEntity> Mono<T> post(ElideNavigatorOnCollection<T> navigator, T object) {
    // The created resource is read back from the response document, so the caller gets the entity
    // as the server returned it.
    return send(HttpMethod.POST, navigator.build(), toDocument(object))
        .flatMapIterable(document -> fromDocument(document, navigator.getDtoClass()))
        .next();
  }

  public <T extends ElideEntity> Mono<Void> patch(ElideNavigatorOnId<T> navigator, T object) {
    // Only the status matters here; the response body is dropped.
    return send(HttpMethod.PATCH, navigator.getPath(), toDocument(object)).then();
  }

  public Mono<Void> delete(ElideNavigatorOnId<?> navigator) {
    return delete(navigator.getPath());
  }

  public Mono<Void> delete(String path) {
    // Sent without a body; like every non-GET call, it empties the whole cache.
    return send(HttpMethod.DELETE, path, null).then();
  }

  public Mono<Void> postMultipartForm(String path, MultiValueMap<String, ?> content) {
    // A MultiValueMap body makes send encode the request as multipart form data.
    return send(HttpMethod.POST, path, content).then();
  }

  /** The logged-in player's permissions, e.g. "ADMIN_AVATAR". */
  public Mono<List<String>> getPermissions() {
    // Goes through send directly rather than cachedGet, so every call asks the server again.
    return send(HttpMethod.GET, "/me", null)
        .map(me -> objectMapper.convertValue(me.path("permissions"), objectMapper.getTypeFactory()
            .constructCollectionType(List.class, String.class)));
  }

  public Mono<PlayerProfileData> getPlayerProfile(int playerId) {
    // read skips the cache, so each profile, statistics, report or match page call reaches the
    // server.
    return read("/players/" + playerId + "/profile", PlayerProfileData.class);
  }

  public Mono<PlayerProfileData.Statistics> getPlayerProfileStatistics(int playerId) {
    return read("/players/" + playerId + "/statistics", PlayerProfileData.Statistics.class);
  }

  public Mono<PlayerProfileData.Report> getPlayerProfileReport(int playerId) {
    return read("/players/" + playerId + "/report", PlayerProfileData.Report.class);
  }

  public Mono<PlayerProfileData.MatchPage> getPlayerProfileMatches(int playerId, int page) {
    return read("/players/" + playerId + "/matches?page=" + page, PlayerProfileData.MatchPage.class);
  }

  /** The invitations the logged-in player received. */
  public Mono<ClanInvitation.Inbox> getClanInvitations() {
    return read("/clan-invitations", ClanInvitation.Inbox.class);
  }

  /** The open invitations of a clan, and the answers to earlier ones. */
  public Mono<ClanInvitation.Inbox> getOutgoingClanInvitations(int clanId) {
    return read("/clans/" + clanId + "/invitations", ClanInvitation.Inbox.class);
  }

  public Mono<ClanInvitation.Decision> respondToClanInvitation(String invitationId, boolean accept) {
    // The body is the JSON object {"accept": true} or {"accept": false}.
    return send(HttpMethod.POST, "/clan-invitations/" + invitationId + "/response", Map.of("accept", accept))
        .map(answer -> objectMapper.convertValue(answer, ClanInvitation.Decision.class));
  }

  public Mono<ClanInvitation.ResponseAcknowledgement> revokeProfileClanInvitation(String invitationId) {
    return send(HttpMethod.DELETE, "/clan-invitations/" + invitationId, null)
        .map(answer -> objectMapper.convertValue(answer, ClanInvitation.ResponseAcknowledgement.class));
  }

  public Mono<Void> createProfileClan(PlayerProfileData.Draft draft) {
    return send(HttpMethod.POST, "/clans", draft).then();
  }

  public Mono<Void> inviteProfileClanMember(int clanId, String login) {
    return send(HttpMethod.POST, "/clans/" + clanId + "/invitations", Map.of("login", login)).then();
  }

  /** A clan action ("edit", "leave", "remove", "transfer", "disband") with its JSON body. */
  public Mono<Void> profileClanAction(int clanId, String action, Object body) {
    // The action becomes the last path segment as given: clan 7 with "leave" posts to
    // /clans/7/leave.
    return send(HttpMethod.POST, "/clans/" + clanId + "/" + action, body).then();
  }

  private <T> Mono<T> read(String path, Class<T> type) {
    // A plain GET whose whole body is converted to the requested type, bypassing the cache.
    return send(HttpMethod.GET, path, null).map(json -> objectMapper.convertValue(json, type));
  }

  private Mono<JsonNode> cachedGet(String path) {
    // The lookup runs when the Mono is built, not when it is subscribed, so a Mono built before a
    // write still emits the old document. Two misses for the same path at once each send a
    // request, and the one that finishes last is what stays stored.
    JsonNode cached = cache.get(path);
    // Only successfully parsed documents are stored; a failed request leaves no entry.
    return cached != null ? Mono.just(cached) : send(HttpMethod.GET, path, null).doOnNext(json -> cache.put(path, json));
  }

  /**
   * Sends a request; 429 and 503 are retried after their Retry-After wait, a 401 posts
   * {@link SessionExpiredEvent}, a connection failure becomes {@link UnreachableApiException}.
   */
  private Mono<JsonNode> send(HttpMethod method, String path, Object body) {
    // The cache is emptied when send is called, before the request runs, and even if the write
    // later fails, because a write may change any cached resource.
    if (method != HttpMethod.GET) {
      cache.clear();
    }
    // defer rebuilds the request on each subscription, so every retry reads the base URL and the
    // session token again.
    return Mono.defer(() -> {
          WebClient.RequestBodySpec request = webClient.method(method)
              .uri(URI.create(clientProperties.getApi().getBaseUrl() + path))
              .headers(headers -> {
                // A null session sends the request without an Authorization header.
                UserService.AuthenticatedSession session = userService.getAuthenticatedSession();
                if (session != null) {
                  headers.setBearerAuth(session.token());
                }
              });
          // A multipart map becomes form parts; any other non-null body is encoded by WebClient's
          // codecs, which gives JSON for the maps, DTOs and ObjectNodes passed here.
          if (body instanceof MultiValueMap<?, ?> parts) {
            // fromMultipartData needs string keys, which the callers of postMultipartForm supply.
            @SuppressWarnings("unchecked")
            MultiValueMap<String, ?> multipart = (MultiValueMap<String, ?>) parts;
            request.body(BodyInserters.fromMultipartData(multipart));
          } else if (body != null) {
            request.bodyValue(body);
          }
          // retrieve turns an error status into a WebClientResponseException. A 401 first posts
          // SessionExpiredEvent. The retry filter then takes only response exceptions that
          // ApiRetryAfter.isRetried accepts, waits with ApiRetryAfter.waitFor, and after the last
          // retry rethrows the original error. A connection failure is a
          // WebClientRequestException, which is not retried and becomes UnreachableApiException.
          // An empty body gives an empty Mono, so nothing is parsed and the caller's Mono
          // completes empty.
          return request.retrieve().bodyToMono(String.class);
        })
        .doOnError(WebClientResponseException.Unauthorized.class, unauthorized -> eventBus.post(new SessionExpiredEvent()))
        .retryWhen(Retry.max(RETRIES)
            .filter(error -> error instanceof WebClientResponseException response && ApiRetryAfter.isRetried(response))
            .doBeforeRetryAsync(signal -> ApiRetryAfter.waitFor(signal.failure()))
            .onRetryExhaustedThrow((spec, signal) -> signal.failure()))
        .onErrorMap(WebClientRequestException.class,
            error -> new UnreachableApiException("The API at " + clientProperties.getApi().getBaseUrl() + " cannot be reached", error))
        .doOnError(error -> log.debug("{} {} failed: {}", method, path, error.toString()))
        .handle((text, sink) -> {
          // Parsing happens after the retry step, so a body that is not valid JSON fails at once;
          // the failure is passed on as an error signal rather than thrown.
          try {
            sink.next(objectMapper.readTree(text));
          } catch (Exception e) {
            sink.error(e);
          }
        });
  }

  /** The resources of a JSON:API document as DTOs, relationships resolved through "included". */
  private <T extends ElideEntity> List<T> fromDocument(JsonNode document, Class<T> type) {
    // Primary and included resources are indexed together by their type/id key, and toDto resolves
    // relationship identifiers through this map.
    Map<String, JsonNode> resources = new HashMap<>();
    JsonNode data = document.path("data");
    List<JsonNode> primary = new ArrayList<>();
    if (data.isArray()) {
      // A data member that is missing, null or a scalar leaves primary empty, so the result is an
      // empty list.
      data.forEach(primary::add);
    } else if (data.isObject()) {
      primary.add(data);
    }
    primary.forEach(resource -> resources.put(key(resource), resource));
    // Included resources are put after the primary ones, so an included entry with the same
    // type/id replaces the primary one in the lookup.
    document.path("included").forEach(resource -> resources.put(key(resource), resource));
    // Shared by every primary resource of the document, so a resource referenced twice becomes one
    // DTO instance.
    Map<String, Object> made = new HashMap<>();
    return primary.stream().map(resource -> type.cast(toDto(resource, type, resources, made))).toList();
  }

  private Object toDto(JsonNode identifier, Class<?> type, Map<String, JsonNode> resources, Map<String, Object> made) {
    String key = key(identifier);
    // Returning the DTO already built for this key is what ends the recursion on cycles: with A
    // linking to B and B back to A, B's link resolves to the A already made.
    if (made.containsKey(key)) {
      return made.get(key);
    }
    // An identifier absent from data and included falls back to the identifier itself, which has
    // no attributes, so the DTO gets only its id.
    JsonNode resource = resources.getOrDefault(key, identifier);
    // The attributes are deep-copied because documents are kept in the cache and reused; adding
    // "id" to the original would alter the cached document.
    ObjectNode attributes = resource.path("attributes").isObject()
        ? ((ObjectNode) resource.path("attributes")).deepCopy() : objectMapper.createObjectNode();
    // The id is put as text, so a numeric 42 becomes "42" before the conversion to the DTO.
    attributes.put("id", resource.path("id").asText());
    Object dto = objectMapper.convertValue(attributes, type);
    // The DTO is registered before its relationships are filled, so a cycle back to it receives
    // this partly built object.
    made.put(key, dto);
    try {
      for (Field field : relationships(type)) {
        // The Java field name must equal the relationship name in the JSON.
        JsonNode linked = resource.path("relationships").path(field.getName()).path("data");
        // A to-many link gets a new list; a to-one link gets a single DTO; a missing or null data
        // member leaves the field as convertValue set it.
        if (linked.isArray()) {
          List<Object> many = new ArrayList<>();
          // isRelationship admits only lists whose element type is an entity, so elementType gives
          // the entity class here.
          linked.forEach(one -> many.add(toDto(one, elementType(field), resources, made)));
          field.set(dto, many);
        } else if (linked.isObject()) {
          field.set(dto, toDto(linked, field.getType(), resources, made));
        }
      }
    } catch (IllegalAccessException e) {
      // fields() has made every field accessible, so this wraps an unexpected reflection failure
      // in an unchecked exception.
      throw new IllegalStateException(e);
    }
    return dto;
  }

  /** A JSON:API document of one resource: set attributes, and relationships as identifiers. */
  private ObjectNode toDocument(ElideEntity entity) {
    ObjectNode resource = objectMapper.createObjectNode().put("type", ElideNavigator.typeOf(entity.getClass()));
    // An entity with a null id is sent without an id member.
    if (entity.getId() != null) {
      resource.put("id", entity.getId());
    }
    ObjectNode attributes = resource.putObject("attributes");
    ObjectNode relationships = resource.putObject("relationships");
    try {
      // getDeclaredFields covers only the entity's own class, so fields inherited from a
      // superclass are not sent.
      for (Field field : fields(entity.getClass())) {
        Object value = field.get(entity);
        // Null fields are left out, so this document cannot set an attribute or link to null; the
        // id travels as the resource's top-level member instead.
        if (value == null || field.getName().equals("id")) {
          continue;
        }
        if (!isRelationship(field)) {
          // Plain fields are serialized with the shared ObjectMapper's settings.
          attributes.set(field.getName(), objectMapper.valueToTree(value));
        } else if (value instanceof List<?> list) {
          ArrayNode identifiers = relationships.putObject(field.getName()).putArray("data");
          // Each list element must be an ElideEntity and is sent as a bare type and id identifier.
          list.forEach(one -> identifiers.add(identifier((ElideEntity) one)));
        } else {
          relationships.putObject(field.getName()).set("data", identifier((ElideEntity) value));
        }
      }
    } catch (IllegalAccessException e) {
      throw new IllegalStateException(e);
    }
    ObjectNode document = objectMapper.createObjectNode();
    document.set("data", resource);
    return document;
  }

  private ObjectNode identifier(ElideEntity entity) {
    return objectMapper.createObjectNode().put("type", ElideNavigator.typeOf(entity.getClass())).put("id", entity.getId());
  }

  private static String key(JsonNode resource) {
    // Builds the lookup key, e.g. "player/42"; missing type and id give empty text, so two
    // resources lacking both share the key "/".
    return resource.path("type").asText() + "/" + resource.path("id").asText();
  }

  private static List<Field> fields(Class<?> type) {
    // Returns a fresh Field list on each call, so toDto repeats the reflection for every resource
    // it builds.
    List<Field> fields = new ArrayList<>();
    for (Field field : type.getDeclaredFields()) {
      if (!Modifier.isStatic(field.getModifiers())) {
        field.setAccessible(true);
        fields.add(field);
      }
    }
    return fields;
  }

  private static List<Field> relationships(Class<?> type) {
    return fields(type).stream().filter(FafApiAccessor::isRelationship).toList();
  }

  private static boolean isRelationship(Field field) {
    // && binds tighter than ||: a field counts if its type is an entity, or if it is a List whose
    // element type is an entity; a Set of entities is sent as an attribute.
    return ElideEntity.class.isAssignableFrom(field.getType())
        || List.class.isAssignableFrom(field.getType()) && ElideEntity.class.isAssignableFrom(elementType(field));
  }

  private static Class<?> elementType(Field field) {
    // A raw List, a wildcard or a type variable yields Object.class, which isRelationship then
    // rejects.
    return field.getGenericType() instanceof ParameterizedType list
        && list.getActualTypeArguments()[0] instanceof Class<?> element ? element : Object.class;
  }
}
