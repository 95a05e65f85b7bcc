/*
 * Exercises AvatarManagementService's avatar administration against a ServerStandIn loaded from
 * the shared server data file, with the client's lobby port and API URL pointed at it. The first
 * test logs in and then lists, searches, uploads, renames, reuploads, assigns, unassigns and
 * deletes, awaiting each future through get. The second checks assignment arguments that fail at
 * once. The third maps a DTO graph whose avatar and assignment refer to each other.
 */
package com.calritra.client.avatar;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calritra.client.Main;
import com.calritra.client.domain.AvatarAssignmentBean;
import com.calritra.client.domain.AvatarBean;
import com.calritra.client.domain.PlayerBean;
import com.calritra.client.mapstruct.AvatarMapper;
import com.calritra.client.mapstruct.CycleAvoidingMappingContext;
import com.calritra.client.user.UserService;
import com.calritra.commons.api.dto.Avatar;
import com.calritra.commons.api.dto.AvatarAssignment;
import com.calritra.commons.api.dto.Player;
import com.calritra.stubs.server.ServerStandIn;

import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

@SpringBootTest(classes = Main.class)
class AvatarManagementTest {

  static ServerStandIn server;

  @Autowired UserService userService;
  @Autowired AvatarManagementService avatars;
  @Autowired AvatarMapper avatarMapper;

  @BeforeAll
  static void start() throws Exception {
    // Platform.startup throws IllegalStateException when the JavaFX toolkit is already running in
    // this JVM, as it is once an earlier test class has started it.
    try {
      Platform.startup(() -> {});
    } catch (IllegalStateException alreadyStarted) {
      // Another test started it.
    }
    // The ports it listens on are read back from it in serverAddress rather than fixed here.
    server = ServerStandIn.start(Path.of("../stubs/server-data.json"), 0, 0);
  }

  @AfterAll
  static void stop() throws Exception {
    server.close();
  }

  /**
   * The suppliers read the static server, so they rely on start having set it.
   */
  @DynamicPropertySource
  static void serverAddress(DynamicPropertyRegistry registry) {
    registry.add("faf-client.server.port", () -> server.lobby().port());
    registry.add("faf-client.api.base-url", () -> "http://127.0.0.1:" + server.api().port());
  }

  /**
   * A ten-second limit turns a request that never completes into a TimeoutException, so the test
   * fails instead of hanging; a failed future surfaces as an ExecutionException.
   */
  static <T> T get(CompletableFuture<T> future) throws Exception {
    return future.get(10, TimeUnit.SECONDS);
  }

  static List<Integer> ids(List<AvatarBean> avatars) {
    return avatars.stream().map(AvatarBean::getId).toList();
  }

  @Test
  void adminListsSearchesUploadsRenamesReuploadsAssignsAndDeletes(@TempDir Path dir) throws Exception {
    get(userService.logIn("Alice"));
    List<AvatarBean> all = get(avatars.getAllAvatars());
    assertEquals(List.of(1, 2, 3, 4), ids(all));
    assertEquals(2, all.get(1).getAssignments().size());
    assertEquals(List.of(3), ids(get(avatars.findAvatarsById("3"))));
    assertEquals(List.of(1), ids(get(avatars.findAvatarsByTooltip("Veteran"))));
    assertEquals(List.of(2, 3), ids(get(avatars.findAvatarsByAssignedUser("Bob"))));
    // Digits only: searched as Bob's id.
    assertEquals(List.of(2, 3), ids(get(avatars.findAvatarsByAssignedUser("2"))));

    Path image = dir.resolve("avatar.png");
    // newImage below differs from these bytes only in the last one, so reading the served URL back
    // shows which upload it holds.
    Files.write(image, new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1});
    get(avatars.uploadAvatar("Newcomer", image));
    AvatarBean added = get(avatars.findAvatarsByTooltip("Newcomer")).get(0);
    String id = String.valueOf(added.getId());
    assertEquals("Rookie", get(avatars.updateAvatarMetadata(id, "Rookie")).getTooltip());
    byte[] newImage = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 2};
    Files.write(image, newImage);
    get(avatars.reuploadAvatar(id, "Rookie", image));
    // After the reupload, the avatar's URL must serve newImage and not the first upload's bytes.
    try (var served = URI.create(added.getUrl()).toURL().openStream()) {
      assertArrayEquals(newImage, served.readAllBytes());
    }

    // The player is given by id alone, with no name; the returned assignment names Carol, so the
    // player's data comes from the server.
    AvatarAssignmentBean assignment = get(avatars.createAvatarAssignment(added, new PlayerBean(3, null)));
    assertEquals("Carol", assignment.getPlayer().getUsername());
    assertEquals(1, get(avatars.getAvatarAssignments(id, true)).size());
    get(avatars.removeAvatarAssignment(String.valueOf(assignment.getId())));
    get(avatars.removeAvatarAssignment(String.valueOf(assignment.getId())));
    // The second removal of the same assignment must not fail, because get would rethrow the
    // failure; the count then drops from one to zero.
    assertEquals(0, get(avatars.getAvatarAssignments(id, true)).size());
    get(avatars.deleteAvatar(id));
    assertEquals(List.of(1, 2, 3, 4), ids(get(avatars.getAllAvatars())));
    // The Spring beans are shared by all tests, so the session is ended here.
    userService.logOut();
  }

  @Test
  void badAssignmentArgumentsFailAtOnceWithoutARequest() {
    AvatarBean avatar = new AvatarBean();
    avatar.setId(1);
    for (CompletableFuture<?> refused : List.of(avatars.createAvatarAssignment(null, new PlayerBean(1, "Alice")),
        avatars.createAvatarAssignment(avatar, new PlayerBean()))) {
      assertTrue(refused.isCompletedExceptionally());
      // handle turns the failure into a plain result, so join returns the IllegalArgumentException
      // itself instead of throwing it.
      assertInstanceOf(IllegalArgumentException.class, refused.handle((result, error) -> error).join());
    }
  }

  @Test
  void mappingKeepsTheAssignmentsBackReference() {
    Avatar avatar = new Avatar();
    avatar.setId("7");
    AvatarAssignment assignment = new AvatarAssignment();
    assignment.setId("9");
    assignment.setAvatar(avatar);
    Player player = new Player();
    player.setId("2");
    player.setLogin("Bob");
    assignment.setPlayer(player);
    avatar.setAssignments(List.of(assignment));

    // The avatar and its assignment refer to each other; assertSame below checks that the mapped
    // assignment points back at the very bean returned.
    AvatarBean bean = avatarMapper.map(avatar, new CycleAvoidingMappingContext());
    AvatarAssignmentBean mapped = bean.getAssignments().get(0);
    assertSame(bean, mapped.getAvatar());
    // The string ids "9" and "2" come out as ints, and the player's login becomes its username.
    assertEquals(9, mapped.getId());
    assertEquals(2, mapped.getPlayer().getId());
    assertEquals("Bob", mapped.getPlayer().getUsername());
  }
}
