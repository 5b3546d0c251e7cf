// Stand-in for Minecraft's PlayerModel: a player's arms, posed for each frame in setupAnim (the
// arms hang down at rest).
package net.minecraft.client.model.player;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class PlayerModel {
    private final ModelPart rightArm = new ModelPart(), leftArm = new ModelPart();

    public void setupAnim(AvatarRenderState state) {
        for (ModelPart arm : new ModelPart[] { rightArm, leftArm }) {
            // The arms are only zeroed here; the game's model poses them from the render state's
            // walk and attack.
            arm.xRot = 0;
            arm.yRot = 0;
            arm.zRot = 0;
        }
    }

    public ModelPart getArm(HumanoidArm arm) { return arm == HumanoidArm.RIGHT ? rightArm : leftArm; }
}
