/*
 * Forwards three points of the level render to WeatherBehind: the start of the translucent chunk
 * layer, and the start and each return of the rain and snow render. beforeWeather and afterWeather
 * wrap each renderSnowAndRain call that finishes normally.
 */
package com.garritor.weatherglass.forge.mixin;

import com.garritor.weatherglass.client.WeatherBehind;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Depth hooks for Glass Weather Behind: before the translucent chunk layer,
 * and around the rain/snow render.
 */
@Mixin(LevelRenderer.class)
abstract class WeatherBehindMixin {

    /**
     * With require = 0 the game still loads if the target method is not found, and this hook then
     * never runs. The same holds for both weather hooks.
     */
    @Inject(method = "renderChunkLayer", at = @At("HEAD"),
            require = 0)
    private void weatherglass$keepDepth(RenderType renderType, PoseStack poseStack,
                                        double camX, double camY, double camZ,
                                        Matrix4f frustumMatrix, CallbackInfo ci) {
        // Only a call for the translucent layer triggers the hook. Every other layer passes
        // through unchanged.
        if (renderType == RenderType.m_110466_()) {
            WeatherBehind.beforeTranslucent();
        }
    }

    @Inject(method = "renderSnowAndRain", at = @At("HEAD"),
            require = 0)
    private void weatherglass$beforeWeather(LightTexture lightTexture, float partialTick,
                                            double camX, double camY, double camZ,
                                            CallbackInfo ci) {
        WeatherBehind.beforeWeather();
    }

    /**
     * RETURN fires at every return of renderSnowAndRain, early ones included. So afterWeather
     * still follows beforeWeather when the method leaves early.
     */
    @Inject(method = "renderSnowAndRain", at = @At("RETURN"),
            require = 0)
    private void weatherglass$afterWeather(LightTexture lightTexture, float partialTick,
                                           double camX, double camY, double camZ,
                                           CallbackInfo ci) {
        WeatherBehind.afterWeather();
    }
}
