// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: in first person, an empty main hand
// shows the player's arm, held out to its side of the view.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.world.entity.HumanoidArm;

public class FirstPersonHandsAndItemsRenderer {
    private final PlayerModel model = new PlayerModel();

    public void renderHandsWithItems(PoseStack poseStack, SubmitNodeCollector collector, LocalPlayer player, int light) {
        if (!player.getMainHandItem().isEmpty()) return;
        poseStack.pushPose();
        // Equip height and attack are fixed at 0 here; the game passes the hand's equip progress
        // and swing.
        renderPlayerArm(poseStack, collector, light, 0, 0, Minecraft.getInstance().options.mainHand().get(), new PlayerRenderState());
        poseStack.popPose();
    }

    private void renderPlayerArm(PoseStack poseStack, SubmitNodeCollector collector, int light, float inverseArmHeight,
                                 float attackValue, HumanoidArm arm, PlayerRenderState state) {
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;
        poseStack.translate(side * 0.64F, -0.6F - inverseArmHeight * 0.6F, -0.72F);
        collector.submitModelPart(model.getArm(arm), poseStack);
    }
}
