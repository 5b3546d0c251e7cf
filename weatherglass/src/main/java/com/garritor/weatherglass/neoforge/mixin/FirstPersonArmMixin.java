/*
 * Shifts the first-person arm during a wipe by translating the pose stack at the start of
 * renderPlayerArm. The arm drawn after that point is moved by WipeSway's offset. Only the
 * main-hand arm is shifted, and x is mirrored for the left arm.
 */
package com.garritor.weatherglass.neoforge.mixin;

import com.garritor.weatherglass.client.WipeSway;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wipes in first person: the main-hand arm is shifted by the offset from
 * {@code WipeSway}.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
abstract class FirstPersonArmMixin {
    /**
     * Injected at HEAD so the translation applies to everything renderPlayerArm draws afterwards.
     */
    @Inject(method = "renderPlayerArm", at = @At("HEAD"))
    private void weatherglass$wipe(
        PoseStack poseStack,
        SubmitNodeCollector collector,
        int light, float inverseArmHeight, float attackValue, HumanoidArm arm,
        PlayerRenderState state,
        CallbackInfo ci
    ) {
        // Only the main-hand arm sways.
        if (arm != Minecraft.getInstance().options.mainHand().get()) {
            // The off-hand arm returns without any translation.
            return;
        }
        // A null offset means no wipe is active, and the pose stack is left as it was.
        float[] offset = WipeSway.offset();
        // For example, an x offset of 0.1 moves a right main arm by +0.1 and a left main arm by
        // -0.1; y and z are used as they are.
        if (offset != null) {
            // The left arm mirrors x.
            poseStack.translate(arm == HumanoidArm.RIGHT ? offset[0] : -offset[0], offset[1], offset[2]);
        }
    }
}
