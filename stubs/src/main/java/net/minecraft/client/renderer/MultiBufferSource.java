// Stand-in for Minecraft's MultiBufferSource: where the older API's renderers draw (nothing is drawn).
package net.minecraft.client.renderer;

public interface MultiBufferSource {}
