/*
 * Moves the first-person main-hand arm by the offset from WipeSway. The pose stack is shifted at
 * the start of renderPlayerArm, so the arm that call draws comes out displaced.
 */
package com.garritor.weatherglass.forge.mixin;

import com.garritor.weatherglass.client.WipeSway;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cosmetic wipe-sweep shift applied to the first-person main-hand arm.
 * The offset is mirrored on the X axis for a left main hand.
 */
@Mixin(ItemInHandRenderer.class)
abstract class FirstPersonArmMixin {

    @Inject(method = "renderPlayerArm", at = @At("HEAD"))
    private void weatherglass$wipe(PoseStack pose, MultiBufferSource buffers, int light,
                                   float inverseArmHeight, float swingProgress,
                                   HumanoidArm arm, CallbackInfo ci) {
        // The off hand is skipped. The main-hand setting is read on every call, so a change of
        // hands takes effect at once.
        if (arm != Minecraft.m_91087_().f_91066_.m_232107_().m_231551_()) return;
        float[] off = WipeSway.offset();
        // A null offset means no sweep is running, so nothing moves.
        if (off == null) return;
        // X is negated for a left arm to mirror the sweep: an X offset of 0.1 moves a left arm by
        // -0.1.
        pose.m_252880_(arm == HumanoidArm.RIGHT ? off[0] : -off[0], off[1], off[2]);
    }
}
