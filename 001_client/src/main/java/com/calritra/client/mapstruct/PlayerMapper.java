/*
 * Maps an API player to a player bean, copying login into username and leaving clan and social
 * status unset for the lobby's messages to fill.
 */
package com.calritra.client.mapstruct;

import com.calritra.client.domain.PlayerBean;
import com.calritra.commons.api.dto.Player;

import org.mapstruct.Context;
import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * API players to player beans.
 */
@Mapper(componentModel = "spring")
public interface PlayerMapper {

  @Mapping(target = "username", source = "login")
  @Mapping(target = "clan", ignore = true)
  @Mapping(target = "socialStatus", ignore = true)
  PlayerBean map(Player dto, @Context CycleAvoidingMappingContext context);
}
