// Stand-in for Minecraft's ModelPart: one part of an entity model, with its rotation in radians.
package net.minecraft.client.model.geom;

public class ModelPart {
    /**
     * These are separate from the f_104203_ fields in this stub; in the game both names are one
     * rotation.
     */
    public float xRot, yRot, zRot;
    /** The rotation under its SRG names, as the older player model (Forge's) poses it. */
    public float f_104203_, f_104204_, f_104205_;

    /** copyFrom's SRG name: takes the other part's rotation. */
    public void m_104315_(ModelPart other) {
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
    }
}
