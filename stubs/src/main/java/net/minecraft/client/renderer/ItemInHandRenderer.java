// Stand-in for Minecraft's ItemInHandRenderer of the older API that the Forge part targets: in first
// person, an empty main hand shows the player's arm, held out to its side of the view (nothing is
// drawn).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;

public class ItemInHandRenderer {
    public void renderHandsWithItems(float partialTicks, PoseStack poseStack, MultiBufferSource buffers, LocalPlayer player, int light) {
        if (!player.getMainHandItem().isEmpty()) return;
        poseStack.pushPose();
        renderPlayerArm(poseStack, buffers, light, 0, 0, Minecraft.getInstance().options.mainHand().get());
        poseStack.popPose();
    }

    private void renderPlayerArm(PoseStack poseStack, MultiBufferSource buffers, int light, float equippedProgress,
                                 float swingProgress, HumanoidArm side) {
        float f = side == HumanoidArm.RIGHT ? 1 : -1;
        // Only the resting offset is applied here; the game's renderPlayerArm then turns the arm
        // and draws it with the player's skin.
        poseStack.translate(f * 0.64F, -0.6F - equippedProgress * 0.6F, -0.72F);
    }
}
