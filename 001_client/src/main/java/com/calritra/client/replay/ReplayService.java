package com.calritra.client.replay;

import org.springframework.stereotype.Service;

/**
 * Replays. The profile holds it; the replay launch comes with the game launch (issue 5).
 */
@Service
public class ReplayService {
}
