// Stand-in for Minecraft's PlayerRenderState: the local player as a frame draws its hands (nothing
// that the mod reads).
package net.minecraft.client.renderer.state.level;

public class PlayerRenderState {}
