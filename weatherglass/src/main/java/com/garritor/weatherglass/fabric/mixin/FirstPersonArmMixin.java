/*
 * Runs at the start of each first-person arm render and shifts the pose stack by the wipe offset
 * from WipeSway, so the arm drawn afterwards is moved. Only the main-hand arm is shifted, and
 * nothing changes while no offset is given.
 */
package com.garritor.weatherglass.fabric.mixin;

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
 * Shifts the first-person main-hand arm during the wipe animation.
 */
@Mixin(FirstPersonHandsAndItemsRenderer.class)
abstract class FirstPersonArmMixin {
    @Inject(method = "renderPlayerArm", at = @At("HEAD"))
    private void weatherglass$wipe(PoseStack poseStack, SubmitNodeCollector collector, int light,
            float inverseArmHeight, float attackValue, HumanoidArm arm, PlayerRenderState state,
            CallbackInfo ci) {
        // The off-hand arm returns here, so only the arm matching the player's main-hand option
        // sways.
        if (arm != Minecraft.getInstance().options.mainHand().get()) {
            return;
        }
        // Null means no wipe is active. Otherwise the array holds x, y and z shifts.
        float[] offset = WipeSway.offset();
        if (offset == null) {
            return;
        }
        // X is negated for a left arm so the sway mirrors: an offset of 0.1 becomes -0.1.
        poseStack.translate(arm == HumanoidArm.RIGHT ? offset[0] : -offset[0],
                offset[1], offset[2]);
    }
}
