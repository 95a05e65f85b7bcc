package com.calritra.client.player;

import java.util.List;

/**
 * A player's profile as the API's profile endpoint gives it, with the nested records of the
 * statistics, matches and report endpoints. Dates are ISO-8601 strings: instants (e.g.
 * "2024-05-01T18:30:00Z") where the profile parses them, plain text labels (e.g. "2024-05" or
 * "2024-05-01") in the report.
 */
public record PlayerProfileData(
    int playerId,
    boolean ownProfile,
    String createdAt,
    long totalGames,
    String lastGameAt,
    Performance performance,
    Clan clan) {

  /** The EXP rating: its current value (null before any rated game) and its history. */
  public record Performance(Double rating, long games, List<Point> history) {
  }

  /** One game of the EXP history. */
  public record Point(int gameNumber, int gameId, double score, double rating, String recordedAt) {
  }

  /** The player's clan; leaderId is null when the clan has no leader. */
  public record Clan(
      int id,
      String tag,
      String name,
      String description,
      Integer leaderId,
      List<Member> members,
      boolean canManage,
      boolean canLeave) {
  }

  public record Member(int playerId, String login) {
  }

  /** The body of a clan create or edit request. */
  public record Draft(String name, String tag, String description) {
  }

  /** The statistics endpoint's answer. */
  public record Statistics(
      long recordedGames,
      long ratedGames,
      long ratedWins,
      String lastRatedGameAt,
      long wins,
      long losses,
      long draws,
      long unknownResults,
      List<Queue> queues,
      List<Faction> factions,
      List<MapStats> maps) {
  }

  /** A rating queue; mean and deviation are null while the queue is unplayed. */
  public record Queue(String technicalName, String nameKey, long games, Double mean, Double deviation) {
  }

  /** Games per faction; id 1 to 4 is a faction, 0 (random) or any other id unknown. */
  public record Faction(int id, long games, long wins, long losses, long draws) {
  }

  public record MapStats(String name, long games, long wins) {
  }

  /** One page of the match history; pages is the page count. */
  public record MatchPage(int pages, List<Match> matches) {
  }

  /** A played game; result is VICTORY, DEFEAT, DRAW or UNKNOWN, ratingChange null if unrated. */
  public record Match(
      int gameId,
      String mapName,
      String mapFolder,
      String endedAt,
      String queue,
      String result,
      Double ratingChange) {
  }

  /** The detailed statistics report. */
  public record Report(
      long loadedGames,
      long rankedGames,
      long unrankedGames,
      long unknownResults,
      long wins,
      long losses,
      long draws,
      long recentWins,
      long recentDecided,
      String recentFrom,
      String recentTo,
      double averageMinutes,
      Streak maxWinStreak,
      Streak maxLossStreak,
      int worstLossStreak,
      List<QueueResult> queues,
      List<Period> months,
      List<FactionResult> factions,
      List<Relation> teammates,
      List<Relation> opponents,
      List<Period> bestMonths,
      List<Period> worstMonths,
      List<Period> bestDays,
      List<Period> worstDays,
      List<MapTrend> mapsGaining,
      List<MapTrend> mapsLosing,
      List<MapTrend> maps,
      List<Runback> runbacks) {
  }

  /** A run of games with the same result; first and last are the dates of its ends. */
  public record Streak(int size, String first, String last) {
  }

  public record QueueResult(String queue, long games, long wins, long losses, long draws, double ratingChange) {
  }

  /** A month or a day, named by period (e.g. "2024-05" or "2024-05-01"). */
  public record Period(String period, long games, long wins, long losses, long draws, double ratingChange) {
  }

  /** Games per faction id (1 to 4, anything else unknown). */
  public record FactionResult(int faction, long games, long wins, long losses, long draws) {
  }

  /** A teammate or opponent: games together and the rating gained and lost with them. */
  public record Relation(int playerId, String login, long games, long wins, double net, double gained, double lost) {
  }

  public record MapTrend(String map, String folder, long games, long wins, long losses, long draws, double ratingChange) {
  }

  /** An opponent met again: the record in the early and the late games against them. */
  public record Runback(int playerId, String login, long earlyGames, long earlyWins, long lateGames, long lateWins) {
  }
}
