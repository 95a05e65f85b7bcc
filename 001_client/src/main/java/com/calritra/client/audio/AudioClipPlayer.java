/*
 * Lazily created Spring component that plays whichever JavaFX AudioClip it is given.
 */
package com.calritra.client.audio;

import javafx.scene.media.AudioClip;

import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
@Lazy
public class AudioClipPlayer {

  public void playSound(AudioClip audioClip) {
    audioClip.play();
  }
}
