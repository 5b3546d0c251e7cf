// Stand-in for Fabric API's LevelRenderContext: what a level render event hands its listeners
// (nothing that the mod reads).
package net.fabricmc.fabric.api.client.rendering.v1.level;

public interface LevelRenderContext {
}
