// Stand-in for Minecraft's Transparency: how a material blends with what lies behind it.
package com.mojang.blaze3d.platform;

public enum Transparency { NONE, TRANSLUCENT }
