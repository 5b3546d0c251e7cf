package com.garritor.weatherglass.forge.mixin;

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
 * Cosmetic wipe-sweep pose applied to the third-person main-hand arm of the
 * local player (or the dev model). After setupAnim, the arm angles are blended
 * toward a raised, head-following pose plus the sway from WipeSway, and its sleeve follows.
 */
@Mixin(PlayerModel.class)
abstract class ThirdPersonArmMixin {

    /**
     * TAIL, so the blend starts from the angles setupAnim already set.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"))
    private void weatherglass$wipe(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                   float ageInTicks, float headYaw, float headPitch,
                                   CallbackInfo ci) {
        Minecraft mc = Minecraft.m_91087_();
        // Only the local player or the entity whose id equals WipeSway.devModelId is posed; with
        // no local player nothing changes.
        if (mc.f_91074_ == null || (entity != mc.f_91074_ && entity.m_19879_() != WipeSway.devModelId)) return;

        float[] angles = WipeSway.armAngles();
        if (angles == null) return;
        HumanoidArm main = mc.f_91066_.m_232107_().m_231551_();
        PlayerModel<?> model = (PlayerModel<?>) (Object) this;
        ModelPart arm = main == HumanoidArm.RIGHT ? model.f_102811_ : model.f_102812_;
        // Mirrors the base yaw and sway for a left main hand; head yaw is not mirrored.
        float sign = main == HumanoidArm.RIGHT ? 1.0F : -1.0F;

        // -1.5707964 is -π/2; 0.017453292 is π/180, turning degrees into radians. headPitch 30
        // gives -1.571 + 0.524 = -1.047 before sway.
        float pitch = -1.5707964F + headPitch * 0.017453292F + angles[1];   // raised, following head pitch, plus sway
        float yaw   = sign * (-0.15F + angles[0]) + headYaw * 0.017453292F; // following head yaw, plus sway
        float roll  = 0.0F;

        // angles[2] is the blend amount toward the wipe pose
        arm.f_104203_ = Mth.m_14179_(angles[2], arm.f_104203_, pitch);
        arm.f_104204_ = Mth.m_14179_(angles[2], arm.f_104204_, yaw);
        // The roll target is 0, so a full blend levels the roll.
        arm.f_104205_ = Mth.m_14179_(angles[2], arm.f_104205_, roll);
        // setupAnim copied the arms onto the sleeves before this ran, so the sleeve takes the new pose.
        (main == HumanoidArm.RIGHT ? model.f_103375_ : model.f_103374_).m_104315_(arm);
    }
}
