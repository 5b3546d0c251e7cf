// Stand-in for Minecraft's PlayerModel of the older entity-model API that the Forge part targets: a
// player's arms (f_102811_ right, f_102812_ left: their SRG names), posed from the entity in
// setupAnim (they hang down at rest), and the sleeves over them (f_103375_ right, f_103374_ left),
// which take the arms' pose at the end of setupAnim.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

public class PlayerModel<T extends LivingEntity> {
    public final ModelPart f_102811_ = new ModelPart(), f_102812_ = new ModelPart();
    public final ModelPart f_103375_ = new ModelPart(), f_103374_ = new ModelPart();

    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
        for (ModelPart arm : new ModelPart[] { f_102811_, f_102812_ }) {
            // The rotations are only zeroed here; the game's model swings the arms with limbSwing
            // and ageInTicks.
            arm.f_104203_ = 0;
            arm.f_104204_ = 0;
            arm.f_104205_ = 0;
        }
        f_103375_.m_104315_(f_102811_);
        f_103374_.m_104315_(f_102812_);
    }
}
