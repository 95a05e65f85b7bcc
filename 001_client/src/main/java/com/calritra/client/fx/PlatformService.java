/*
 * Opens a URL by starting xdg-open with its output discarded, without waiting for the process to
 * end. A start failure is logged, not thrown.
 */
package com.calritra.client.fx;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Opens addresses in the desktop's browser.
 */
@Slf4j
@Service
public class PlatformService {

  public void showDocument(String url) {
    try {
      new ProcessBuilder("xdg-open", url)
          .redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .redirectError(ProcessBuilder.Redirect.DISCARD)
          .start();
    } catch (IOException e) {
      log.warn("Could not open {} in the browser", url, e);
    }
  }
}
