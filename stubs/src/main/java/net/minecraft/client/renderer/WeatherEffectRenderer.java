// Stand-in for Minecraft's WeatherEffectRenderer: the rain and snow of a frame (nothing is drawn).
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

public class WeatherEffectRenderer {
    public void render(Vec3 cameraPos, WeatherRenderState state) {}
}
