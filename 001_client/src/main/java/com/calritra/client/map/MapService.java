package com.calritra.client.map;

import com.calritra.client.config.ClientProperties;

import java.util.Locale;

import javafx.scene.image.Image;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Maps: their preview images, from the address that the settings give
 * ({@code faf-client.vault.map-preview-url-format} with the size and the map folder).
 */
@Service
@RequiredArgsConstructor
public class MapService {

  public enum PreviewSize {
    SMALL, LARGE
  }

  private final ClientProperties clientProperties;

  /** The map's preview, loaded in the background. */
  public Image loadPreview(String folder, PreviewSize size) {
    return new Image(String.format(clientProperties.getVault().getMapPreviewUrlFormat(),
        size.name().toLowerCase(Locale.ROOT), folder), true);
  }
}
