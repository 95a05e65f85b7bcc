/*
 * Connects eight lobby message types from the server accessor to the matching handlers on
 * TeamMatchmakingService. All listeners are registered once in afterPropertiesSet, and each
 * incoming message looks the service up again through the provider. Unlike PartyChatService, which
 * also listens for PartyInfo, nothing here moves the call onto another thread. Handlers therefore
 * run on whichever thread the accessor delivers on.
 */
package com.calritra.client.teammatchmaking;

import com.calritra.client.AlwaysActiveService;
import com.calritra.client.remote.FafServerAccessor;
import com.calritra.commons.lobby.GameLaunchResponse;
import com.calritra.commons.lobby.MatchmakerInfo;
import com.calritra.commons.lobby.MatchmakerMatchCancelledResponse;
import com.calritra.commons.lobby.MatchmakerMatchFoundResponse;
import com.calritra.commons.lobby.PartyInfo;
import com.calritra.commons.lobby.PartyInvite;
import com.calritra.commons.lobby.PartyKick;
import com.calritra.commons.lobby.SearchInfo;

import lombok.RequiredArgsConstructor;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class TeamMatchmakingMessageRouter implements InitializingBean, AlwaysActiveService {

    private final FafServerAccessor fafServerAccessor;
    /**
     * The ObjectProvider puts off the service lookup until a message arrives, so this router can
     * be built without a TeamMatchmakingService instance already existing.
     */
    private final ObjectProvider<TeamMatchmakingService> teamMatchmakingService;

    @Override
    public void afterPropertiesSet() {
        fafServerAccessor.addEventListener(PartyInvite.class, message -> service().onPartyInvite(message));
        fafServerAccessor.addEventListener(PartyKick.class, message -> service().onPartyKicked(message));
        fafServerAccessor.addEventListener(PartyInfo.class, message -> service().onPartyInfo(message));
        fafServerAccessor.addEventListener(SearchInfo.class, message -> service().onSearchInfoMessage(message));
        fafServerAccessor.addEventListener(MatchmakerMatchFoundResponse.class, message -> service().onMatchFoundMessage(message));
        fafServerAccessor.addEventListener(MatchmakerMatchCancelledResponse.class, message -> service().onMatchCancelledMessage(message));
        fafServerAccessor.addEventListener(GameLaunchResponse.class, message -> service().onGameLaunchMessage(message));
        fafServerAccessor.addEventListener(MatchmakerInfo.class, message -> service().onMatchmakerInfo(message));
    }

    private TeamMatchmakingService service() {
        // getObject is called on every message; Spring throws if no matching bean is available at
        // that moment.
        return teamMatchmakingService.getObject();
    }
}
