package com.garritor.weatherglass.fabric.mixin;

import com.garritor.weatherglass.client.WipeSway;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Drives the local player's third-person main-hand arm with the wipe
 * animation. The arm is blended towards a wiping angle (with the head turn
 * folded in) and back to the model's own pose as the blend factor returns to
 * zero.
 */
@Mixin(PlayerModel.class)
abstract class ThirdPersonArmMixin {
    /**
     * TAIL, so the vanilla pose is already set and the blend starts from it.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V",
            at = @At("TAIL"))
    private void weatherglass$wipe(AvatarRenderState state, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        // Only the local player's model, or the one whose id matches devModelId, is driven.
        if (state.id != mc.player.getId() && state.id != WipeSway.devModelId) {
            return;
        }
        // [0] is added to yaw, [1] to pitch, and [2] is the blend factor. Null means no wipe is
        // running.
        float[] angles = WipeSway.armAngles();
        if (angles == null) {
            return;
        }
        HumanoidArm main = mc.options.mainHand().get();
        ModelPart arm = ((PlayerModel) (Object) this).getArm(main);
        // Mirrors the yaw for a left main hand.
        float outward = main == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        float t = angles[2];
        // -HALF_PI raises the arm to point forward, and the head pitch is added in radians. For
        // example, a 30° head pitch gives -1.571 + 0.524 + angles[1].
        float targetXRot = -Mth.HALF_PI + state.xRot * Mth.DEG_TO_RAD + angles[1];
        float targetYRot = outward * (-0.15F + angles[0]) + state.yRot * Mth.DEG_TO_RAD;
        // t = 0 keeps the model's pose and t = 1 reaches the target. zRot is blended towards zero.
        arm.xRot = Mth.lerp(t, arm.xRot, targetXRot);
        arm.yRot = Mth.lerp(t, arm.yRot, targetYRot);
        arm.zRot = Mth.lerp(t, arm.zRot, 0.0F);
    }
}
