package com.calritra.commons.api.elide;

import com.calritra.commons.api.dto.ElideEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside library com.calritra.commons (Elide navigator): a request for one
 * resource, e.g. {@code /data/avatarAssignment/12?include=avatar,player}.
 */
public final class ElideNavigatorOnId<T extends ElideEntity> {

  private final Class<T> dtoClass;
  private final String id;
  private final List<String> includes = new ArrayList<>();

  ElideNavigatorOnId(Class<T> dtoClass, String id) {
    this.dtoClass = dtoClass;
    this.id = id;
  }

  public ElideNavigatorOnId<T> addInclude(String include) {
    includes.add(include);
    return this;
  }

  public Class<T> getDtoClass() {
    return dtoClass;
  }

  /** The resource path without query, e.g. "/data/avatar/12". */
  public String getPath() {
    return ElideNavigator.collectionPath(dtoClass) + "/" + ElideNavigator.encodeSegment(String.valueOf(id));
  }

  public String build() {
    return getPath() + ElideNavigator.query(includes, null);
  }
}
