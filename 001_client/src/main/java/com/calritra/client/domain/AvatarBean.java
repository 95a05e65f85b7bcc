package com.calritra.client.domain;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An avatar: its image address, its name (tooltip) and the players it is assigned to.
 */
@Getter
@Setter
public class AvatarBean {
  private Integer id;
  private String tooltip;
  private String url;
  private List<AvatarAssignmentBean> assignments;
}
