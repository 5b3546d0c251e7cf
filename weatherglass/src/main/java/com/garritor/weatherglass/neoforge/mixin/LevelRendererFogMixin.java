package com.garritor.weatherglass.neoforge.mixin;

import com.garritor.weatherglass.client.FogBlurRenderer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hands each frame to {@link FogBlurRenderer} at the end of level rendering, once the world is drawn.
 * The {@link Frustum} is built here from the model-view and culling projection matrices.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererFogMixin {
    /**
     * TAIL runs after the world has been drawn, so the blur sees the finished frame.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void weatherglass$fog(GraphicsResourceAllocator resourceAllocator, DeltaTracker deltaTracker, boolean renderBlockOutline, Camera camera, Matrix4f frustumMatrix, Matrix4f projectionMatrix, Matrix4f bobProjectionMatrix, GpuBufferSlice fogValue, Vector4f fogColor, boolean shouldRenderSky, CallbackInfo ci) {
        Frustum frustum = new Frustum(frustumMatrix, bobProjectionMatrix);
        Vec3 cam = camera.position();
        // Frustum planes are camera-relative, so the camera position must be set before any
        // visibility test, or world-space boxes would be culled against the wrong origin.
        frustum.prepare(cam.x, cam.y, cam.z);
        FogBlurRenderer.frame();
    }
}
