package com.calritra.client.mapstruct;

import com.calritra.client.domain.AvatarAssignmentBean;
import com.calritra.client.domain.AvatarBean;
import com.calritra.commons.api.dto.Avatar;
import com.calritra.commons.api.dto.AvatarAssignment;

import org.mapstruct.Context;
import org.mapstruct.Mapper;

/**
 * API avatars and their assignments to beans; the context keeps the assignments' back references.
 */
@Mapper(componentModel = "spring", uses = PlayerMapper.class)
public interface AvatarMapper {

  AvatarBean map(Avatar dto, @Context CycleAvoidingMappingContext context);

  AvatarAssignmentBean map(AvatarAssignment dto, @Context CycleAvoidingMappingContext context);
}
