package com.calritra.client.domain;

import java.time.OffsetDateTime;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A name a player used before: the name and when it was changed (null if not known).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class NameRecordBean {
  private String name;
  private OffsetDateTime changeTime;
}
