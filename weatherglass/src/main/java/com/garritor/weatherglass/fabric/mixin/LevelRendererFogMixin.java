package com.garritor.weatherglass.fabric.mixin;

import com.garritor.weatherglass.client.FogBlurRenderer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4fc;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Runs at the tail of world rendering. */
@Mixin(LevelRenderer.class)
abstract class LevelRendererFogMixin {
    /**
     * TAIL fires once world rendering for the frame has finished, and FogBlurRenderer draws that
     * frame's fog. The parameters only match the target's signature.
     */
    @Inject(method = "render", at = @At("TAIL"))
    private void weatherglass$fog(GraphicsResourceAllocator allocator, DeltaTracker deltaTracker,
            boolean renderBlockOutline, CameraRenderState camera, Matrix4fc modelViewMatrix,
            GpuBufferSlice terrainFog, Vector4f fogColor, boolean shouldRenderSky, CallbackInfo ci) {
        FogBlurRenderer.frame();
    }
}
