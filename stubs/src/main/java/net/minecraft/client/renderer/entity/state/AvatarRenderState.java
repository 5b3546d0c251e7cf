// Stand-in for Minecraft's AvatarRenderState: a player as a frame draws it: its entity id and its
// head's turn in degrees.
package net.minecraft.client.renderer.entity.state;

public class AvatarRenderState {
    public int id;
    public float xRot, yRot;
}
