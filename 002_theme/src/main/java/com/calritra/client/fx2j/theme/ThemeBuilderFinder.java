package com.calritra.client.fx2j.theme;

import com.calritra.client.fx2j.theme.player.ProfileHubBuilder;

import io.github.sheikah45.fx2j.api.Fx2jBuilder;
import io.github.sheikah45.fx2j.api.Fx2jBuilderFinder;

import java.net.URL;

/**
 * Returns the builder of each view that the theme compiles into code; other views load from FXML.
 */
public class ThemeBuilderFinder implements Fx2jBuilderFinder {

    @Override
    public Fx2jBuilder<?, ?> findBuilder(URL location) {
        String path = location.getPath();
        if (path.endsWith("theme/main_ethereal.fxml")) {
            return new MainEtherealBuilder();
        }
        if (path.endsWith("theme/player/profile_hub.fxml")) {
            return new ProfileHubBuilder();
        }
        return null;
    }
}
