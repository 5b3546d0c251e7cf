// Stand-in for Minecraft's LocalPlayer: the player at this client. Place it with setPos and turn
// it with xRot and yRot; set what it holds with setItemInHand.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {}
