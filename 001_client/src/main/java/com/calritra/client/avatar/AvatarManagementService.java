/*
 * Wraps the API accessor for avatar administration: listing and searching avatars, uploading,
 * renaming and deleting them, and creating or removing player assignments. Each search builds an
 * Elide collection query that includes assignments and their players. It maps every DTO to a bean
 * with its own CycleAvoidingMappingContext and turns any failure into an empty list. Write methods
 * log failures and pass them through to the returned CompletableFuture. Assignment DTOs are
 * converted by mapAvatarAssignment, which combines the avatar and player mappers.
 */
package com.calritra.client.avatar;

import com.calritra.client.api.FafApiAccessor;
import com.calritra.client.domain.AvatarAssignmentBean;
import com.calritra.client.domain.AvatarBean;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.mapstruct.AvatarMapper;
import com.calritra.client.mapstruct.CycleAvoidingMappingContext;
import com.calritra.client.mapstruct.PlayerMapper;
import com.calritra.commons.api.dto.Avatar;
import com.calritra.commons.api.dto.AvatarAssignment;
import com.calritra.commons.api.dto.Player;
import com.calritra.commons.api.elide.ElideNavigator;
import com.calritra.commons.api.elide.ElideNavigatorOnCollection;
import com.calritra.commons.api.elide.ElideNavigatorOnId;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.context.annotation.Lazy;
import org.springframework.core.io.FileSystemResource;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.reactive.function.client.WebClientResponseException;

import reactor.core.publisher.Mono;

import static com.calritra.commons.api.elide.ElideNavigator.qBuilder;

@Lazy
@Service
@Slf4j
@RequiredArgsConstructor
public class AvatarManagementService {

  private final FafApiAccessor fafApiAccessor;
  private final AvatarMapper avatarMapper;
  private final PlayerMapper playerMapper;

  /**
   * The includes make each mapped avatar carry its assignments and the assigned players.
   */
  public CompletableFuture<List<AvatarBean>> getAllAvatars() {
    ElideNavigatorOnCollection<Avatar> navigator = ElideNavigator.of(Avatar.class).collection()
        .addInclude("assignments")
        .addInclude("assignments.player");

    log.debug("Fetching all avatars");

    // A new context per DTO means no mapping state is shared between avatars in the list.
    return fafApiAccessor.getMany(navigator)
        .map(avatarDto -> avatarMapper.map(avatarDto, new CycleAvoidingMappingContext()))
        .collectList()
        .onErrorReturn(List.of())
        .toFuture();
  }

  /**
   * Uses the cached path, identical to passing bypassCache false.
   */
  public CompletableFuture<List<AvatarAssignmentBean>> getAvatarAssignments(String avatarId) {
    return getAvatarAssignments(avatarId, false);
  }

  public CompletableFuture<List<AvatarAssignmentBean>> getAvatarAssignments(String avatarId, boolean bypassCache) {
    ElideNavigatorOnCollection<AvatarAssignment> navigator = ElideNavigator.of(AvatarAssignment.class).collection()
        .addInclude("avatar")
        .addInclude("player")
        .setFilter(qBuilder().string("avatar.id").eq(avatarId));

    log.debug("Fetching avatar assignments for avatar: {} (bypassCache: {})", avatarId, bypassCache);

    // A non-empty custom filter is used to bypass the cache
    String customFilter = bypassCache ? "id=ge=0" : "";

    return fafApiAccessor.getMany(navigator, customFilter)
        .map(this::mapAvatarAssignment)
        .collectList()
        .onErrorReturn(List.of())
        .toFuture();
  }

  /**
   * Matching on id still yields a list: empty when nothing matches or the request fails.
   */
  public CompletableFuture<List<AvatarBean>> findAvatarsById(String id) {
    ElideNavigatorOnCollection<Avatar> navigator = ElideNavigator.of(Avatar.class).collection()
        .addInclude("assignments")
        .addInclude("assignments.player")
        .setFilter(qBuilder().string("id").eq(id));

    log.debug("Searching avatars by ID: {}", id);

    return fafApiAccessor.getMany(navigator)
        .map(avatarDto -> avatarMapper.map(avatarDto, new CycleAvoidingMappingContext()))
        .collectList()
        .onErrorReturn(List.of())
        .toFuture();
  }

  /**
   * Avatars have no name field here; the tooltip serves as the name, as updateAvatarMetadata
   * shows.
   */
  public CompletableFuture<List<AvatarBean>> findAvatarsByTooltip(String tooltip) {
    ElideNavigatorOnCollection<Avatar> navigator = ElideNavigator.of(Avatar.class).collection()
        .addInclude("assignments")
        .addInclude("assignments.player")
        .setFilter(qBuilder().string("tooltip").eq(tooltip));

    log.debug("Searching avatars by tooltip: {}", tooltip);

    return fafApiAccessor.getMany(navigator)
        .map(avatarDto -> avatarMapper.map(avatarDto, new CycleAvoidingMappingContext()))
        .collectList()
        .onErrorReturn(List.of())
        .toFuture();
  }

  /**
   * Example: "12345" filters on assignments.player.id, while "Alice12" or "" filters on
   * assignments.player.login. A null identifier throws from matches before any request is made,
   * not through the future.
   */
  public CompletableFuture<List<AvatarBean>> findAvatarsByAssignedUser(String userIdentifier) {
    boolean isNumericId = userIdentifier.matches("^[0-9]+$");

    ElideNavigatorOnCollection<Avatar> navigator = ElideNavigator.of(Avatar.class).collection()
        .addInclude("assignments")
        .addInclude("assignments.player")
        .setFilter(qBuilder().string(isNumericId ? "assignments.player.id" : "assignments.player.login")
            .eq(userIdentifier));

    log.debug("Searching avatars by assigned user: {}", userIdentifier);

    return fafApiAccessor.getMany(navigator)
        .map(avatarDto -> avatarMapper.map(avatarDto, new CycleAvoidingMappingContext()))
        .collectList()
        .onErrorReturn(List.of())
        .toFuture();
  }

  /**
   * Builds a two-part form: the image file under "file" and an AvatarMetadata holding the name
   * under "metadata".
   */
  public CompletableFuture<Void> uploadAvatar(String name, Path avatarImageFile) {
    log.debug("Uploading new avatar: {}", name);
    MultiValueMap<String, Object> multipartContent = new LinkedMultiValueMap<>();
    multipartContent.add("file", new FileSystemResource(avatarImageFile.toFile()));
    AvatarMetadata metadata = new AvatarMetadata();
    metadata.setName(name);
    multipartContent.add("metadata", metadata);

    return fafApiAccessor.postMultipartForm("/avatars/upload", multipartContent)
        .doOnSuccess(unused -> log.debug("Successfully uploaded avatar: {}", name))
        .doOnError(throwable -> log.error("Failed to upload avatar: {}", name, throwable))
        .toFuture();
  }

  /**
   * Same form as uploadAvatar, posted to the avatar's own path; id "7" gives /avatars/7/upload.
   */
  public CompletableFuture<Void> reuploadAvatar(String id, String name, Path avatarImageFile) {
    log.debug("Reuploading avatar {} with name: {}", id, name);
    MultiValueMap<String, Object> multipartContent = new LinkedMultiValueMap<>();
    multipartContent.add("file", new FileSystemResource(avatarImageFile.toFile()));
    AvatarMetadata metadata = new AvatarMetadata();
    metadata.setName(name);
    multipartContent.add("metadata", metadata);

    String urlPath = "/avatars/" + id + "/upload";
    return fafApiAccessor.postMultipartForm(urlPath, multipartContent)
        .doOnSuccess(unused -> log.debug("Successfully reuploaded avatar: {}", id))
        .doOnError(throwable -> log.error("Failed to reupload avatar: {}", id, throwable))
        .toFuture();
  }

  /**
   * Patches only the id and tooltip, then reads the avatar back through the same navigator, so the
   * bean reflects what the server stored. then() subscribes to the read only after the patch
   * completes, and a failed patch skips the read.
   */
  public CompletableFuture<AvatarBean> updateAvatarMetadata(String id, String name) {
    log.debug("Updating avatar metadata {} with name: {}", id, name);
    Avatar avatar = new Avatar();
    avatar.setId(id);
    avatar.setTooltip(name);

    ElideNavigatorOnId<Avatar> navigator = ElideNavigator.of(Avatar.class).id(id);

    return fafApiAccessor.patch(navigator, avatar)
        .then(fafApiAccessor.getOne(navigator))
        .map(updatedAvatar -> avatarMapper.map(updatedAvatar, new CycleAvoidingMappingContext()))
        .doOnSuccess(avatarBean -> log.debug("Successfully updated avatar metadata: {}", id))
        .doOnError(throwable -> log.error("Failed to update avatar metadata: {}", id, throwable))
        .toFuture();
  }

  /**
   * Deletes by raw path; unlike removeAvatarAssignment, a 404 here fails the future.
   */
  public CompletableFuture<Void> deleteAvatar(String id) {
    log.debug("Deleting avatar: {}", id);
    String urlPath = "/avatars/" + id;
    log.debug("DELETE request to: {}", urlPath);

    return fafApiAccessor.delete(urlPath)
        .doOnSuccess(unused -> log.debug("Successfully deleted avatar: {}", id))
        .doOnError(throwable -> log.error("Failed to delete avatar: {}", id, throwable))
        .toFuture();
  }

  /**
   * Invalid input yields an already-failed future rather than a thrown exception, so callers
   * handle both cases in one place.
   */
  public CompletableFuture<AvatarAssignmentBean> createAvatarAssignment(AvatarBean avatar, PlayerBean player) {
    log.debug("Creating avatar assignment: avatar={}, player={}",
        avatar != null ? avatar.getId() : null, player != null ? player.getId() : null);

    if (avatar == null || avatar.getId() == null) {
      log.error("Avatar is null or has no ID");
      return CompletableFuture.failedFuture(new IllegalArgumentException("Avatar must have a valid ID"));
    }
    if (player == null || player.getId() == null) {
      log.error("Player is null or has no ID");
      return CompletableFuture.failedFuture(new IllegalArgumentException("Player must have a valid ID"));
    }

    AvatarAssignment assignmentInput = new AvatarAssignment();

    Avatar avatarDto = new Avatar();
    // API DTO ids are strings, so the bean's id is converted with String.valueOf.
    avatarDto.setId(avatar.getId() != null ? String.valueOf(avatar.getId()) : null);
    assignmentInput.setAvatar(avatarDto);

    Player playerDto = new Player();
    playerDto.setId(player.getId() != null ? String.valueOf(player.getId()) : null);
    assignmentInput.setPlayer(playerDto);

    assignmentInput.setSelected(false); // Not selected by default

    String urlPath = "/data/avatarAssignment";
    log.debug("POST request to: {} with avatar.id={}, player.id={}", urlPath, avatar.getId(), player.getId());

    ElideNavigatorOnCollection<AvatarAssignment> navigator = ElideNavigator.of(AvatarAssignment.class).collection();

    // The created assignment is fetched again with avatar and player included, because
    // mapAvatarAssignment fills those fields only when they are present.
    return fafApiAccessor.post(navigator, assignmentInput)
        .flatMap(createdAssignment -> {
          log.debug("Avatar assignment created with ID: {}, fetching full details", createdAssignment.getId());
          ElideNavigatorOnId<AvatarAssignment> getNavigator =
              ElideNavigator.of(AvatarAssignment.class).id(createdAssignment.getId())
              .addInclude("avatar")
              .addInclude("player");
          return fafApiAccessor.getOne(getNavigator);
        })
        .map(this::mapAvatarAssignment)
        .doOnSuccess(assignment -> log.debug("Successfully created avatar assignment"))
        .doOnError(throwable -> log.error("Failed to create avatar assignment: avatar.id={}, player.id={}",
            avatar.getId(), player.getId(), throwable))
        .toFuture();
  }

  public CompletableFuture<Void> removeAvatarAssignment(String assignmentId) {
    log.debug("Removing avatar assignment: {}", assignmentId);

    ElideNavigatorOnId<AvatarAssignment> navigator = ElideNavigator.of(AvatarAssignment.class).id(assignmentId);
    // Built only so the log lines can show the endpoint.
    String urlPath = navigator.build();
    log.debug("DELETE request to: {}", urlPath);

    return fafApiAccessor.delete(navigator)
        .onErrorResume(WebClientResponseException.NotFound.class, notFound -> {
          log.debug("Avatar assignment {} was already removed (404 from {}), treating as success", assignmentId, urlPath);
          return Mono.empty();
        })
        .doOnSuccess(unused -> log.debug("Successfully removed avatar assignment: {}", assignmentId))
        .doOnError(throwable -> {
          log.error("Failed to remove avatar assignment: {} (endpoint: {})", assignmentId, urlPath, throwable);
          // Log more details for 403 errors
          if (throwable instanceof WebClientResponseException.Forbidden) {
            log.warn("403 Forbidden - likely missing OAuth scopes. Please re-authenticate to get 'upload_avatar' scope.");
          }
        })
        .toFuture();
  }

  /**
   * Maps the assignment by hand. The string id is parsed to an int ("42" gives 42), and a
   * non-numeric id throws, which fails the surrounding Mono. A null selected becomes false, and
   * the nested avatar and player are mapped only when present, each with a new mapping context.
   */
  private AvatarAssignmentBean mapAvatarAssignment(AvatarAssignment assignment) {
    AvatarAssignmentBean bean = new AvatarAssignmentBean();

    if (assignment.getId() != null) {
      bean.setId(Integer.parseInt(assignment.getId()));
    }
    bean.setSelected(assignment.getSelected() != null ? assignment.getSelected() : false);
    bean.setExpiresAt(assignment.getExpiresAt());
    bean.setCreateTime(assignment.getCreateTime());
    bean.setUpdateTime(assignment.getUpdateTime());

    if (assignment.getAvatar() != null) {
      bean.setAvatar(avatarMapper.map(assignment.getAvatar(), new CycleAvoidingMappingContext()));
    }

    if (assignment.getPlayer() != null) {
      bean.setPlayer(playerMapper.map(assignment.getPlayer(), new CycleAvoidingMappingContext()));
    }

    return bean;
  }
}
