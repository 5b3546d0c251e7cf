// Stand-in for Minecraft's SubmitNodeCollector: takes what a frame submits for drawing. Nothing is
// drawn; each model part is kept with the transform it was submitted with, until the next frame.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;

public class SubmitNodeCollector {
    public final List<Submitted> submitted = new ArrayList<>();

    public void submitModelPart(ModelPart part, PoseStack poseStack) {
        submitted.add(new Submitted(part, new Matrix4f(poseStack.last().pose())));
    }

    public record Submitted(ModelPart part, Matrix4f pose) {}
}
