// Stand-in for Minecraft's GraphicsResourceAllocator: where render passes get their targets.
package com.mojang.blaze3d.resource;

public interface GraphicsResourceAllocator {}
