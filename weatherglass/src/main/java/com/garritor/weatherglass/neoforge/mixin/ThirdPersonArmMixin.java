package com.garritor.weatherglass.neoforge.mixin;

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
 * The same wipes in third person, for the own avatar and the dev model.
 * Applied on top of the animation already written to the arm bones.
 */
@Mixin(PlayerModel.class)
abstract class ThirdPersonArmMixin {
    /**
     * At TAIL the vanilla animation is already on the arm bones, so the lerps below start from it.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/client/renderer/entity/state/AvatarRenderState;)V", at = @At("TAIL"))
    private void weatherglass$wipe(AvatarRenderState state, CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        // There is no player outside a world, so nothing is adjusted.
        if (mc.player == null) {
            return;
        }
        // Only the own avatar and the dev model.
        if (state.id != mc.player.getId() && state.id != WipeSway.devModelId) {
            return;
        }
        // Holds the yaw offset, the pitch offset and the fade, in that order.
        float[] angles = WipeSway.armAngles();
        if (angles == null) {
            return;
        }
        // Only the main-hand arm; the yaw offset is mirrored for the left arm.
        HumanoidArm main = mc.options.mainHand().get();
        ModelPart arm = ((PlayerModel) (Object) this).getArm(main);
        float side = main == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        // Blend factor between the animated pose and the wipe pose.
        float fade = angles[2];
        // Raise the arm toward the head's look direction.
        float xRot = -Mth.HALF_PI + state.xRot * Mth.DEG_TO_RAD + angles[1];
        // The base yaw of -0.15 plus the wipe yaw is mirrored for the left arm. The head yaw is
        // added after mirroring, so it is never flipped. For a right arm with a wipe yaw of 0.1
        // and a head yaw of 0, this gives -0.05.
        float yRot = side * (-0.15F + angles[0]) + state.yRot * Mth.DEG_TO_RAD;
        // A fade of 0 keeps the animated pose and a fade of 1 gives the full wipe pose. zRot
        // blends toward 0 so the arm is not rolled.
        arm.xRot = Mth.lerp(fade, arm.xRot, xRot);
        arm.yRot = Mth.lerp(fade, arm.yRot, yRot);
        arm.zRot = Mth.lerp(fade, arm.zRot, 0.0F);
    }
}
