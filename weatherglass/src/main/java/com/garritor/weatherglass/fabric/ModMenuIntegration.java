/*
 * Hands ModMenu the config screen constructor, which it calls with the parent screen to open the
 * WeatherGlass settings.
 */
package com.garritor.weatherglass.fabric;

import com.garritor.weatherglass.WeatherGlassConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return WeatherGlassConfigScreen::new;
    }
}
