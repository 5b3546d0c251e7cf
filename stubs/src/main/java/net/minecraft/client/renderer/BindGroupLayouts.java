// Stand-in for Minecraft's BindGroupLayouts: the uniform groups a pipeline binds.
package net.minecraft.client.renderer;

public enum BindGroupLayouts { GLOBALS, PROJECTION, DYNAMIC_TRANSFORMS }
