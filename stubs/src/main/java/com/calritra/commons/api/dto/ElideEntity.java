package com.calritra.commons.api.dto;

/**
 * Stand-in for the outside library com.calritra.commons (API DTOs): a JSON:API resource.
 *
 * <p>Conventions of every DTO: the class names its JSON:API type with
 * {@link com.fasterxml.jackson.annotation.JsonTypeName}; {@code id} is the resource id; a field whose
 * type is an {@code ElideEntity}, or a {@code List} of them, is a relationship; every other field is
 * an attribute under its field name.
 */
public interface ElideEntity {

  String getId();

  void setId(String id);
}
