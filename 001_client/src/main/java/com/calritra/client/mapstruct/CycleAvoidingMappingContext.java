package com.calritra.client.mapstruct;

import java.util.IdentityHashMap;
import java.util.Map;

import org.mapstruct.BeforeMapping;
import org.mapstruct.MappingTarget;
import org.mapstruct.TargetType;

/**
 * Maps each source object once, so back references (an avatar's assignments pointing at the avatar)
 * end at the bean already made instead of looping.
 */
public class CycleAvoidingMappingContext {

  private final Map<Object, Object> knownInstances = new IdentityHashMap<>();

  @BeforeMapping
  public <T> T getMappedInstance(Object source, @TargetType Class<T> targetType) {
    return targetType.cast(knownInstances.get(source));
  }

  @BeforeMapping
  public void storeMappedInstance(Object source, @MappingTarget Object target) {
    knownInstances.put(source, target);
  }
}
