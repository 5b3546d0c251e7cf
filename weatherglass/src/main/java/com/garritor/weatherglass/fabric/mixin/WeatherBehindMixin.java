/*
 * Swaps the main target's depth for the weather pass: at the start of the weather render it
 * switches to the pre-translucent copy, and on exit it restores the full depth; both steps do
 * nothing unless depth was kept this frame.
 */
package com.garritor.weatherglass.fabric.mixin;

import com.garritor.weatherglass.client.WeatherBehind;

import net.minecraft.client.renderer.WeatherEffectRenderer;
import net.minecraft.client.renderer.state.level.WeatherRenderState;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Bracket Minecraft's weather pass with {@link WeatherBehind}. {@code require = 0} so a missing
 * target never stops the mod loading.
 */
@Mixin(WeatherEffectRenderer.class)
public abstract class WeatherBehindMixin {

    @Inject(
            method = "render",
            at = @At("HEAD"),
            require = 0)
    private void weatherglass$beforeWeather(Vec3 cameraPos, WeatherRenderState weatherState,
                                            CallbackInfo ci) {
        // The full depth is saved before it is overwritten, so rain tests only against depth drawn
        // before translucent sections.
        WeatherBehind.beforeWeather();
    }

    @Inject(
            method = "render",
            at = @At("RETURN"),
            require = 0)
    private void weatherglass$afterWeather(Vec3 cameraPos, WeatherRenderState weatherState,
                                           CallbackInfo ci) {
        // RETURN can fire at several exits, but afterWeather clears the kept flag, so the depth is
        // restored only once.
        WeatherBehind.afterWeather();
    }
}
