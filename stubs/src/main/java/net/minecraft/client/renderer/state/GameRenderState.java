// Stand-in for Minecraft's GameRenderState: settings of the frame being drawn.
package net.minecraft.client.renderer.state;

public class GameRenderState {
    public boolean shaderTransparency;

    public boolean useShaderTransparency() { return shaderTransparency; }
}
