// Stand-in for NeoForge's IBlockStateModelExtension: what NeoForge adds to every block state model,
// its parts, particle material and material flags at a place in the level. The stand-in game's
// models emit their quads through Fabric API's emitter; here those quads make the model's one part.
package net.neoforged.neoforge.client.extensions;

import java.util.List;

import net.fabricmc.fabric.api.client.renderer.v1.mesh.MutableMesh;
import net.fabricmc.fabric.api.client.renderer.v1.mesh.QuadView;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.chunk.ChunkSectionLayer;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.geometry.QuadCollection;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

public interface IBlockStateModelExtension {
    default void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                              List<BlockStateModelPart> parts) {
        BlockStateModel self = (BlockStateModel) this;
        MutableMesh mesh = new MutableMesh();
        // The cull test never culls, so every emitted quad reaches the mesh and is filed under its
        // own cull face below.
        self.emitQuads(mesh.emitter(), level, pos, state, random, side -> false);
        // A quad with no layer of its own is drawn in the block's layer.
        ChunkSectionLayer own = (self.materialFlags() & 1) != 0 ? ChunkSectionLayer.TRANSLUCENT : ChunkSectionLayer.SOLID;
        QuadCollection.Builder quads = new QuadCollection.Builder();
        mesh.forEach(q -> quads.addCulledFace(q.cullFace(), new BakedQuad(
            corner(q, 0), corner(q, 1), corner(q, 2), corner(q, 3),
            UVPair.pack(q.u(0), q.v(0)), UVPair.pack(q.u(1), q.v(1)), UVPair.pack(q.u(2), q.v(2)), UVPair.pack(q.u(3), q.v(3)),
            q.nominalFace(), new BakedQuad.MaterialInfo(null, q.chunkLayer() != null ? q.chunkLayer() : own, -1))));
        parts.add(quads.build()::getQuads);
    }

    private static Vector3f corner(QuadView quad, int i) { return new Vector3f(quad.x(i), quad.y(i), quad.z(i)); }

    /** The stand-in game's models carry no texture, so there is no particle material. */
    default Material.@Nullable Baked particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) { return null; }

    default int materialFlags(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        return ((BlockStateModel) this).materialFlags();
    }
}
