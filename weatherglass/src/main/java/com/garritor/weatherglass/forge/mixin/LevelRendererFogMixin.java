/*
 * Calls FogBlurRenderer.frame() once for each renderLevel call, after everything earlier in that
 * method has run.
 */
package com.garritor.weatherglass.forge.mixin;

import com.garritor.weatherglass.client.FogBlurRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the distance-fog blur at the end of the level render.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererFogMixin {

    /**
     * TAIL injects just before the final return of renderLevel. The parameters are only there to
     * match the target's signature and are not used.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void weatherglass$fog(PoseStack poseStack, float partialTick, long finishNanoTime,
                                  boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                                  LightTexture lightTexture, Matrix4f projection, CallbackInfo ci) {
        FogBlurRenderer.frame();
    }
}
