/*
 * Shared client setup for the tick tests. It swaps a fresh level and player into the single
 * Minecraft instance, places blocks, advances client ticks through FilmSprites, meshes a block as
 * its glass model would, and reads texels back from the block atlas. All state lives on MC, so
 * each enter discards the previous level and player.
 */
package com.garritor.weatherglass.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The stand-in game of the tick and frame tests: a client with a small level and a player in it. */
final class TickTestWorld {
    static final Minecraft MC = Minecraft.getInstance();

    private TickTestWorld() {}

    static ClientLevel enter(Biome.Precipitation weather) {
        ClientLevel level = new ClientLevel();
        level.biome = Holder.direct(new Biome(weather));
        MC.level = level;
        MC.player = new LocalPlayer();
        return level;
    }

    /**
     * Bounds are inclusive on every axis, so a range such as 64 to 64 fills exactly one layer.
     */
    static void fill(BlockState state, int x0, int y0, int z0, int x1, int y1, int z1) {
        for (int x = x0; x <= x1; x++)
            for (int y = y0; y <= y1; y++)
                for (int z = z0; z <= z1; z++) MC.level.setBlock(new BlockPos(x, y, z), state);
    }

    /**
     * A window in a snowy night: glass in a stone wall, open sky to its north and a roofed room to
     * its south, where the player stands, looking at the glass from arm's length.
     */
    static BlockPos window() {
        ClientLevel level = enter(Biome.Precipitation.SNOW);
        level.dayTime = 18000;
        BlockPos glass = new BlockPos(0, 64, 0);
        // The wall is filled before the glass is set, so the glass replaces the wall's stone at 0,
        // 64, 0 instead of being overwritten by it.
        fill(Blocks.STONE.defaultBlockState(), -2, 63, 0, 2, 66, 0);
        fill(Blocks.STONE.defaultBlockState(), -2, 66, 1, 2, 66, 4);
        level.setBlock(glass, Blocks.GLASS.defaultBlockState());
        MC.player.setPos(0.5, 64, 2.5);
        // Yaw 180 faces north, toward the glass from z 2.5.
        MC.player.yRot = 180;
        MC.player.xRot = (float) Math.toDegrees(Math.atan2(1.12, 1.5));
        return glass;
    }

    /** Client ticks, with the level's clocks running as in the game. */
    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            // The clocks advance before FilmSprites.tick, so each tick sees the new time.
            MC.level.gameTime++;
            MC.level.dayTime++;
            FilmSprites.tick(MC);
        }
    }

    /** Meshes a block as a glass model does when its section is rebuilt: the films it draws. */
    static List<Material.Baked> mesh(BlockPos pos) {
        FilmLayout.Films films = FilmLayout.films(id -> new Material.Baked(atlas().getSprite(id)));
        BlockState state = MC.level.getBlockState(pos);
        List<Material.Baked> drawn = new ArrayList<>();
        FilmLayout.collect(MC.level, pos, state, false,
                side -> !Block.shouldRenderFace(state, MC.level.getBlockState(pos.relative(side)), side), films,
                (side, plane, from, to, film, gap, flags) -> drawn.add(film));
        return drawn;
    }

    static TextureAtlas atlas() { return MC.getAtlasManager().getAtlasOrThrow(AtlasIds.BLOCKS); }

    /** The alpha of a sprite's texel in the block atlas, at level 0. */
    static int alpha(Identifier id, int x, int y) {
        TextureAtlasSprite sprite = atlas().getSprite(id);
        // Level 0 holds four bytes per texel with alpha last, masked to 0 to 255; texel 8,8 of a
        // sprite at 32,16 in a 256-wide atlas reads byte ((16+8)*256+32+8)*4+3 = 24739.
        return atlas().getTexture().pixels(0)[((sprite.y() + y) * sprite.atlasWidth() + sprite.x() + x) * 4 + 3] & 0xFF;
    }

    static boolean blank(Identifier id) {
        TextureAtlasSprite sprite = atlas().getSprite(id);
        for (int y = 0; y < sprite.height(); y++)
            for (int x = 0; x < sprite.width(); x++) if (alpha(id, x, y) != 0) return false;
        return true;
    }

}
