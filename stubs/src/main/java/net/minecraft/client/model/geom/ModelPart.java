// Stand-in for Minecraft's ModelPart: one part of an entity model, with its rotation in radians.
package net.minecraft.client.model.geom;

public class ModelPart {
    public float xRot, yRot, zRot;
}
