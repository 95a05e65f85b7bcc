package com.calritra.commons.api.elide;

import com.calritra.commons.api.dto.ElideEntity;
import com.github.rutledgepaulv.qbuilders.conditions.Condition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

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

  /** The JSON:API type, e.g. "avatar". */
  public String getType() {
    return ElideNavigator.typeOf(dtoClass);
  }

  /** The collection path without query, e.g. "/data/avatar". */
  public String getPath() {
    return ElideNavigator.collectionPath(dtoClass);
  }

  public List<String> getIncludes() {
    return Collections.unmodifiableList(includes);
  }

  /** The RSQL filter, not encoded. */
  public Optional<String> getFilter() {
    return Optional.ofNullable(filter);
  }

  /** The RSQL filter with a non-blank custom filter joined in with ';', not encoded. */
  public Optional<String> getFilter(String customFilter) {
    return Optional.ofNullable(ElideNavigator.and(filter, customFilter));
  }

  public String build() {
    return build(null);
  }

  public String build(String customFilter) {
    return getPath() + ElideNavigator.query(includes, ElideNavigator.and(filter, customFilter));
  }

  @Override
  public String toString() {
    return build();
  }
}
