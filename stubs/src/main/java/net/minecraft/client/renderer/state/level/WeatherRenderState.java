// Stand-in for Minecraft's WeatherRenderState: the frame's rain and snow (nothing that the mod reads).
package net.minecraft.client.renderer.state.level;

public class WeatherRenderState {}
