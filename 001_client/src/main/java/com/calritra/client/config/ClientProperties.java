/*
 * Bound by Spring Boot from kebab-case keys, e.g. faf-client.api.base-url goes to
 * getApi().getBaseUrl(), the prefix FafApiAccessor puts before each path. The groups are final and
 * created with the object, so binding fills them through their setters and they are never null.
 */
package com.calritra.client.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The client's settings, read from {@code application.yml} under {@code faf-client}.
 */
@Data
@Component
@ConfigurationProperties(prefix = "faf-client")
public class ClientProperties {

  private final Server server = new Server();
  private final Api api = new Api();
  private final Vault vault = new Vault();
  private final Website website = new Website();
  private final GapEngine gapEngine = new GapEngine();

  @Data
  public static class Server {
    private String host;
    /**
     * Stays 0 when no port is configured.
     */
    private int port;
  }

  @Data
  public static class Api {
    private String baseUrl;
  }

  @Data
  public static class Vault {
    private String mapPreviewUrlFormat;
    private String replayDownloadUrlFormat;
  }

  @Data
  public static class Website {
    private String baseUrl;
  }

  @Data
  public static class GapEngine {
    private String manifestUrl;
    private String manifestFallbackUrl;
  }
}
