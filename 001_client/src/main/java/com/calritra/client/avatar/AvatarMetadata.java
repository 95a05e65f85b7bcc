package com.calritra.client.avatar;

import lombok.Data;

/**
 * The metadata part of an avatar upload: the avatar's name, sent as JSON.
 */
@Data
public class AvatarMetadata {
  private String name;
}
