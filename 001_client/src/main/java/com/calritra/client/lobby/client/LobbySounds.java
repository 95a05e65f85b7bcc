package com.calritra.client.lobby.client;

import com.calritra.client.audio.AudioClipPlayer;

import javafx.scene.media.AudioClip;

import org.springframework.stereotype.Component;

/**
 * The client lobby's sounds, played through the {@link AudioClipPlayer}. The connector plays them
 * statically, so the bean keeps itself at hand.
 */
@Component
public class LobbySounds {

  private static LobbySounds instance;

  private final AudioClipPlayer audioClipPlayer;
  private AudioClip playerJoined;

  public LobbySounds(AudioClipPlayer audioClipPlayer) {
    this.audioClipPlayer = audioClipPlayer;
    instance = this;
  }

  /**
   * Plays the player-joined sound; on the FX thread.
   */
  public static void playPlayerJoined() {
    if (instance.playerJoined == null) {
      instance.playerJoined = new AudioClip(LobbySounds.class.getResource("/sounds/player_joined.wav").toExternalForm());
    }
    instance.audioClipPlayer.playSound(instance.playerJoined);
  }
}
