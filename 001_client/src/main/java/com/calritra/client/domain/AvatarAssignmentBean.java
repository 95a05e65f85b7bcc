package com.calritra.client.domain;

import java.time.OffsetDateTime;

import lombok.Getter;
import lombok.Setter;

/**
 * An avatar given to a player; a player shows the one selected assignment's avatar.
 */
@Getter
@Setter
public class AvatarAssignmentBean {
  private Integer id;
  private boolean selected;
  private OffsetDateTime expiresAt;
  private OffsetDateTime createTime;
  private OffsetDateTime updateTime;
  private AvatarBean avatar;
  private PlayerBean player;
}
