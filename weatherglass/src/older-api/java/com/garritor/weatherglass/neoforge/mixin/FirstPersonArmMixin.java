package com.garritor.weatherglass.neoforge.mixin;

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
 * First-person wipe: shifts the main-hand arm by the current {@code WipeSway.offset()} before it is rendered.
 * The off-hand is left untouched.
 */
@Mixin(ItemInHandRenderer.class)
abstract class FirstPersonArmMixin {

    /**
     * Injected at HEAD, so the shift is applied to the pose stack before any of the arm's own
     * transforms in this method.
     */
    @Inject(method = "renderPlayerArm", at = @At("HEAD"))
    private void weatherglass$wipe(PoseStack poseStack, MultiBufferSource buffers, int light,
                                   float inverseArmHeight, float attackValue, HumanoidArm humanoidArm, CallbackInfo ci) {
        // Only the arm on the player's configured main-hand side is moved.
        if (humanoidArm != Minecraft.getInstance().options.mainHand().get()) return;
        // The offset holds at least three elements: X, Y and Z.
        float[] offset = WipeSway.offset();
        // A null offset leaves the arm exactly where vanilla places it.
        if (offset == null) return;

        // The X offset is mirrored for the left arm.
        poseStack.translate(humanoidArm == HumanoidArm.RIGHT ? offset[0] : -offset[0], offset[1], offset[2]);
    }
}
