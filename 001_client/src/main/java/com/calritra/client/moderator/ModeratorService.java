package com.calritra.client.moderator;

import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * The logged-in player's permissions, from the API; none while logged out.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class ModeratorService {

  private volatile Set<String> permissions = Set.of();

  public boolean canUseGapEngineInGames() {
    return permissions.contains("USE_GAP_ENGINE");
  }
}
