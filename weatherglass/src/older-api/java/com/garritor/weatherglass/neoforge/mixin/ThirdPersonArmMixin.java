package com.garritor.weatherglass.neoforge.mixin;

import com.garritor.weatherglass.client.WipeSway;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Third-person wipe: after vanilla has posed the player model, blends the main-hand arm toward a raised pose
 * driven by {@code WipeSway.armAngles()}. Applies to the local player and to the model with {@code WipeSway.devModelId}.
 */
@Mixin(PlayerModel.class)
abstract class ThirdPersonArmMixin {

    /**
     * Injected at TAIL so the blend starts from the angles vanilla just set; anything written
     * earlier would be overwritten by vanilla.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void weatherglass$wipe(LivingEntity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                                   float headYaw, float headPitch, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // Other players' models keep the vanilla pose. The model with devModelId still uses the
        // local player's main-hand setting.
        if (!(mc.player != null && (entity == mc.player || entity.getId() == WipeSway.devModelId))) return;

        float[] pose = WipeSway.armAngles();
        if (pose == null) return;

        HumanoidArm mainArm = mc.options.mainHand().get();
        // The cast goes through Object because the mixin class is not a PlayerModel subtype at
        // compile time.
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        ModelPart arm = (mainArm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm);

        // headPitch and headYaw arrive in degrees. For example, 30° × rad ≈ 0.524 rad.
        final float rad = (float) (Math.PI / 180.0);
        float sign = (mainArm == HumanoidArm.RIGHT) ? 1f : -1f; // swing outward
        float weight = pose[2]; // blend weight: 0 = vanilla pose, 1 = full wipe pose

        // Arm raised forward, following the head's pitch and yaw, plus the wipe's offsets.
        float raised = (float) (-Math.PI / 2.0) + headPitch * rad + pose[1];
        // With pose[0] = 0 and a level head, the right arm turns -0.15 rad and the left arm +0.15
        // rad.
        float across = sign * (-0.15f + pose[0]) + headYaw * rad;
        // Mth.lerp does not clamp, so a weight outside 0..1 extrapolates past either pose.
        arm.xRot = Mth.lerp(weight, arm.xRot, raised);
        arm.yRot = Mth.lerp(weight, arm.yRot, across);
        // Blending toward 0 fades out any vanilla roll as the weight rises.
        arm.zRot = Mth.lerp(weight, arm.zRot, 0.0f);
        // Vanilla copied the arms onto the sleeves before this ran, so the sleeve takes the new pose.
        (mainArm == HumanoidArm.RIGHT ? model.rightSleeve : model.leftSleeve).copyFrom(arm);
    }
}
