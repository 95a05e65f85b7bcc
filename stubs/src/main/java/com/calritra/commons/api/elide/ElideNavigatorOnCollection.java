package com.calritra.commons.api.elide;

import com.calritra.commons.api.dto.ElideEntity;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the outside library com.calritra.commons (Elide navigator): a collection request.
 *
 * <p>{@code build()} gives e.g. {@code /data/avatar?include=assignments,assignments.player&filter=tooltip==x};
 * {@code build(customFilter)} joins a non-blank custom RSQL filter in with ';', e.g.
 * {@code /data/avatarAssignment?include=avatar,player&filter=avatar.id==3;id=ge=0}.
 */
public final class ElideNavigatorOnCollection<T extends ElideEntity> {

  private final Class<T> dtoClass;
  private final List<String> includes = new ArrayList<>();
  private String filter;

  ElideNavigatorOnCollection(Class<T> dtoClass) {
    this.dtoClass = dtoClass;
  }

  public ElideNavigatorOnCollection<T> addInclude(String include) {
    includes.add(include);
    return this;
  }

  public ElideNavigatorOnCollection<T> setFilter(Condition<?> condition) {
    filter = ElideNavigator.rsql(condition);
    return this;
  }

  public Class<T> getDtoClass() {
    return dtoClass;
  }

  public String build() {
    return build(null);
  }

  public String build(String customFilter) {
    return ElideNavigator.collectionPath(dtoClass) + ElideNavigator.query(includes, ElideNavigator.and(filter, customFilter));
  }
}
