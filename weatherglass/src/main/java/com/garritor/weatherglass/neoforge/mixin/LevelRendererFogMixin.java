/*
 * Mixin adds a callback to LevelRenderer.renderLevel; the handler's parameter list mirrors that
 * method's arguments, followed by the CallbackInfo, but none of them are used.
 */
package com.garritor.weatherglass.neoforge.mixin;

import com.garritor.weatherglass.client.FogBlurRenderer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each frame to {@link FogBlurRenderer} at the end of level rendering, once the world is drawn.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererFogMixin {
    /**
     * TAIL inserts the call just before renderLevel's final return, so it follows all of that
     * method's drawing.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void weatherglass$fog(GraphicsResourceAllocator resourceAllocator, DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, Matrix4f frustumMatrix, Matrix4f projectionMatrix, Matrix4f bobProjectionMatrix, GpuBufferSlice fogValue, Vector4f fogColor, boolean shouldRenderSky, CallbackInfo ci) {
        // No camera, matrix or fog values are forwarded, because frame takes no arguments.
        FogBlurRenderer.frame();
    }
}
