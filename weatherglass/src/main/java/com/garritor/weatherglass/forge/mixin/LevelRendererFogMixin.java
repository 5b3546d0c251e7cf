package com.garritor.weatherglass.forge.mixin;

import com.garritor.weatherglass.client.FogBlurRenderer;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the distance-fog blur. The view frustum is reconstructed here
 * from the same (modelView, projection) matrices the level was drawn with,
 * at the end of the level render.
 */
@Mixin(LevelRenderer.class)
abstract class LevelRendererFogMixin {

    /**
     * TAIL, so the blur runs once per renderLevel call, after the whole level is drawn.
     */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void weatherglass$fog(PoseStack poseStack, float partialTick, long finishNanoTime,
                                  boolean renderBlockOutline, Camera camera, GameRenderer gameRenderer,
                                  LightTexture lightTexture, Matrix4f projection, CallbackInfo ci) {
        // JOML's copy constructor, so later changes to poseStack do not alter the matrix
        // the frustum is built from.
        Matrix4f modelView = new Matrix4f(poseStack.m_85850_().m_252922_());
        // Built from the same matrices the level was drawn with, so the blur matches what is on
        // screen.
        Frustum frustum = new Frustum(modelView, projection);
        Vec3 cam = camera.m_90583_();
        frustum.m_113002_(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        FogBlurRenderer.frame();
    }
}
