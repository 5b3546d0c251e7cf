package com.garritor.weatherglass.client;

import com.garritor.weatherglass.WeatherGlassConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Client-side fog on the inside of glass faces: wiped clearings, breath
 * patches, and the atlas slots that show them.
 */
public final class FogRuns {

    /** Number of atlas slots a face can occupy. */
    public static final int SLOTS = 24;

    private FogRuns() {}

    private record Key(BlockPos pos, Direction side) {}

    private static final class Face {
        final Key key;
        final int size; // simulation resolution
        final float[] clear; // 0 = untouched, up to DRAWN where wiped open
        final float[] breath; // breath patch strength per cell
        final float[] cover; // fog cover per cell, resampled
        // What cover was last computed from: a change next door moves the fog line.
        float[] distances;
        int mask;
        final int variant;
        int slot = -1; // atlas slot, or -1 while not holding one
        /**
         * Starting at −HOLD makes a fresh face count as dry from the first tick.
         */
        int lastBreath = -HOLD; // tick of the last breath landed here
        float[] density; // max(cover × (1 - clear), breath), refreshed once per tick
        /**
         * MIN_VALUE never equals a tick count, so the first density call always computes.
         */
        int densityTick = Integer.MIN_VALUE;

        Face(Key key, int size, int mask, float[] distances) {
            this.key = key;
            this.size = size;
            this.clear = new float[size * size];
            this.breath = new float[size * size];
            this.cover = new float[size * size];
            this.distances = distances;
            this.mask = mask;
            this.variant = FrostPattern.rimVariant(key.pos, key.side);
        }

        boolean refit(BlockAndTintGetter level) {
            int m = RainExposure.windowEdges(level, key.pos, key.side);
            float[] d = FogCover.distances(level, key.pos, key.side);
            if (m == mask && Arrays.equals(d, distances)) return false;
            mask = m;
            distances = d;
            return true;
        }

        boolean empty() {
            for (int i = 0; i < clear.length; i++)
                if (clear[i] > 0f || breath[i] > 0f) return false;
            return true;
        }

        /** Whether any breath is left on this face. */
        boolean breathy() {
            for (float b : breath) if (b > 0f) return true;
            return false;
        }

        /** Resamples the fog cover over the face; with frost off the cover is zero. */
        void cover(boolean frost) {
            // A cover of 0 gives zero fog everywhere when frost is off.
            float[] f = FogCover.factors(distances, frost ? FogCover.cover() : 0f);
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Samples are taken at cell centres. Rows run top-down, while FogCover is
                    // given height from the bottom.
                    cover[y * size + x] = FogCover.at(f,
                        along(key.side, (x + 0.5f) / size),
                        1f - (y + 0.5f) / size);
                }
            }
        }
    }

    private static final Map<Key, Face> FACES = new HashMap<>();
    /** Read from the render side while writes happen on tick, hence concurrent. */
    private static final Map<Key, Integer> SLOT_OF = new ConcurrentHashMap<>();
    /** Owner per atlas slot: which face the slot's sprite should be showing. */
    private static final Face[] OWNER = new Face[SLOTS];
    private static final boolean[] STALE = new boolean[SLOTS];
    private static ClientLevel lastLevel;

    private static int size = 16;

    public static int slot(BlockPos pos, Direction side) {
        // Skips building a Key when no face holds a slot.
        if (SLOT_OF.isEmpty()) return -1;
        var s = SLOT_OF.get(new Key(pos, side));
        return s == null ? -1 : s;
    }

    public static int faces() {
        return FACES.size();
    }

    /** The face's density at the sim size, or null if there's no run here.
        Cached per tick. */
    public static float @Nullable [] density(BlockPos pos, Direction side) {
        Face f = FACES.get(new Key(pos, side));
        if (f == null) return null;
        // Density is rebuilt at most once per tick. The returned array is shared and overwritten
        // in place on a later tick.
        if (f.densityTick != ticks || f.density == null) {
            if (f.density == null) f.density = new float[f.clear.length];
            for (int i = 0; i < f.density.length; i++)
                f.density[i] = Math.max(f.cover[i] * (1f - f.clear[i]), f.breath[i]);
            f.densityTick = ticks;
        }
        return f.density;
    }

    public static int breathFaces() {
        int n = 0;
        for (Face f : FACES.values()) if (f.breathy()) n++;
        return n;
    }

    public static float strongestBreath() {
        float best = 0f;
        for (Face f : FACES.values()) for (float b : f.breath) best = Math.max(best, b);
        return best;
    }

    public static int size() {
        return size;
    }

    /** Breath cells above 0.1, for the HUD. */
    public static int breathCells() {
        int n = 0;
        for (Face f : FACES.values())
            for (float b : f.breath) if (b > 0.1f) n++;
        return n;
    }

    // --- preview knobs: draw or use the finger without input ---
    public static volatile boolean devDrawing, devFinger;

    /** Last point of the stroke, so consecutive ticks on the same face join into a line. */
    private static Key lastKey;
    private static float lastU, lastV;

    public static void tick(Minecraft mc, int simSize) {
        ClientLevel level = mc.level;
        // A new level or sim size drops every face. Faces built at the old size would no longer
        // match the size draw is called with.
        if (level != lastLevel || simSize != size) {
            // Faces are released before the map is cleared, since release reads each face's slot
            // and key. After a level change the old blocks are not re-extracted (null client);
            // when only the size changed they are.
            for (Face f : new ArrayList<>(FACES.values())) release(f, level == lastLevel ? mc : null);
            FACES.clear();
            size = simSize;
            lastLevel = level;
        }

        // No ticks advance while paused or without a level, so wipes and breath neither fade nor
        // refog.
        if (level == null || mc.isPaused()) return;
        ticks++;

        WeatherGlassConfig cfg = WeatherGlassConfig.get();
        if (!cfg.inside) {
            for (Face f : new ArrayList<>(FACES.values())) release(f, mc);
            FACES.clear();
            return;
        }

        RandomSource rng = level.getRandom();
        LocalPlayer player = mc.player;

        // Holding use with an empty main hand against a fogged glass face wipes it.
        boolean drawing = cfg.snowOn() && player != null && player.getMainHandItem().isEmpty()
                && (mc.options.keyUse.isDown() || devDrawing);
        BlockHitResult hit = drawing ? aim(mc, level, FINGER_REACH) : null;
        WipeSway.wiping = hit != null;
        WipeSway.finger = player != null && (player.isShiftKeyDown() || devFinger);
        if (hit != null) {
            Key key = new Key(hit.getBlockPos().immutable(), hit.getDirection());
            Vec3 local = hit.getLocation().subtract(key.pos.getX(), key.pos.getY(), key.pos.getZ());
            float u = u(key.side, local), v = (float) (1.0 - local.y);
            Face face = face(mc, level, key);
            if (face != null) {
                // The player is non-null here, because hit is only set while drawing, which
                // requires a player.
                float r = player.isShiftKeyDown() || devFinger ? FINGER : FIST;
                // Same face as last tick: join the points; otherwise start a new dot.
                if (key.equals(lastKey)) line(face, lastU, lastV, u, v, r);
                else line(face, u, v, u, v, r);
            }
            // The stroke point is kept even when no face could be made, so the next tick joins
            // from here.
            lastKey = key; lastU = u; lastV = v;
        } else {
            lastKey = null;
        }

        // Breath lands on nearby glass while not wiping.
        if (cfg.breath && cfg.snowOn() && player != null && !player.isSpectator() && !drawing) {
            BlockHitResult bhit = aimAny(mc, level, BREATH_REACH);
            if (bhit != null) {
                Key key = new Key(bhit.getBlockPos().immutable(), bhit.getDirection());
                Vec3 local = bhit.getLocation().subtract(key.pos.getX(), key.pos.getY(), key.pos.getZ());
                float u = u(key.side, local), v = (float) (1.0 - local.y);
                // How much condensation already covers this spot.
                float frost = cfg.condensationOn() ? FogCover.at(
                    FogCover.factors(FogCover.distances(level, key.pos, key.side), FogCover.cover()),
                    along(key.side, u), 1f - v) : 0f;
                // The next breath comes after 56 to 75 ticks, and only where existing frost is
                // below 0.5.
                if (frost < 0.5f && ticks >= nextBreath) {
                    nextBreath = ticks + BREATH + rng.nextInt(20);
                    rise = RISE;
                    // Breaths close to the previous one on the same plane grow the patch, up to the cap.
                    double along = (key.side.getAxis() == Direction.Axis.X
                        ? key.pos.getZ() : key.pos.getX()) + along(key.side, u);
                    double y = key.pos.getY() + 1.0 - v;
                    boolean same = breathKey != null && breathKey.side == key.side
                        && plane(breathKey) == plane(key)
                        && Math.abs(along - breathAlong) < SAME && Math.abs(y - breathY) < SAME;
                    // A breath away from the last spot restarts the count at 0. Repeats cap at
                    // SPREAD_BREATHS, 5.
                    breaths = same ? Math.min(SPREAD_BREATHS, breaths + 1) : 0;
                    breathAlong = along; breathY = y;
                    breathKey = key; breathU = u; breathV = v;
                }
            }
        }
        // Each breath is applied for RISE ticks, 10 in a row, adding up to 0.045 × 1.6 = 0.072 per
        // tick at the centre.
        if (rise > 0 && breathKey != null) {
            rise--;
            // Spread grows linearly with repeated breaths: 0 gives 1.0, 2 gives 1 + 0.7·2/5 =
            // 1.28, and 5 gives SPREAD, 1.7.
            breathe(mc, level, breathKey, breathU, breathV, 0.045f,
                1f + (SPREAD - 1f) * breaths / SPREAD_BREATHS);
        }

        // Every 10 ticks the edges and distances are refitted and the cover resampled. A changed
        // mask marks the slot stale.
        boolean refog = ticks % 10 == 0;
        // This iterates over a copy because empty faces are removed from FACES inside the loop.
        for (Face f : new ArrayList<>(FACES.values())) {
            float[] c = f.clear;
            // Breath fades only after HOLD ticks with no new breath on this face. From 1.0 it
            // takes BREATH_FADE, 400 more ticks, to reach zero.
            boolean dry = ticks - f.lastBreath > HOLD;
            for (int i = 0; i < c.length; i++) {
                // Wiped cells fog back over REFOG ticks.
                if (c[i] > 0f) c[i] = Math.max(0f, c[i] - 1f / REFOG);
                // Breath holds for HOLD ticks, then fades over BREATH_FADE ticks.
                if (dry && f.breath[i] > 0f) f.breath[i] = Math.max(0f, f.breath[i] - 1f / BREATH_FADE);
            }
            if (refog) {
                if (f.refit(level) && f.slot >= 0) STALE[f.slot] = true;
                f.cover(cfg.condensationOn());
            }
            // Empty ignores cover, so a face with only fog cover gives its slot back.
            if (f.empty()) {
                release(f, mc);
                FACES.remove(f.key);
            } else if (refog && f.slot >= 0) {
                // Pixels may have changed; re-render even without a draw.
                STALE[f.slot] = true;
            }
        }
    }

    // --- breath ---------------------------------------------------------------
    // A breath every BREATH ticks, each landing for RISE ticks; repeated breaths
    // in the same spot grow the patch toward SPREAD.
    private static final int BREATH = 56, RISE = 10, SPREAD_BREATHS = 5;
    private static final float GAIN = 0.45f;
    private static final float RX = 0.26f, RY = 0.22f; // patch radii in face units
    private static final float SPREAD = 1.7f; // patch scale after SPREAD_BREATHS breaths
    /** Wipe radius with a bare hand, in sixteenths of a face. */
    private static final float FIST = 4f;
    private static int nextBreath, rise;
    // Which face the breath is on, and where.
    private static Key breathKey;
    private static float breathU, breathV;
    private static int breaths; // consecutive breaths in the same spot
    private static double breathAlong, breathY;
    private static final float SAME = 0.30f;
    private static final int HOLD = 700; // ticks a breath holds before fading
    private static final int BREATH_FADE = 400; private static final float BREATH_FROST = 0.8f;

    private static void breathe(Minecraft mc, ClientLevel level, Key centre, float u, float v, float amount, float spread) {
        float rx = RX * spread, ry = RY * spread;
        // The direction in which u grows on this side.
        Direction along = switch (centre.side) {
            case SOUTH -> Direction.EAST; case NORTH -> Direction.WEST;
            case EAST -> Direction.NORTH; default -> Direction.SOUTH; };
        // The patch may cross into the 3×3 neighbouring blocks on the same side. Moving du blocks
        // along u puts the centre at u − du there, and v grows downward, so a block below sees v −
        // 1.
        for (int dv = -1; dv <= 1; dv++) for (int du = -1; du <= 1; du++) {
            float cu = u - du, cv = v - dv;
            // Neighbours whose face misses the ellipse's bounding box are skipped before a face or
            // slot is taken for them.
            if (cu + rx < 0 || cu - rx > 1 || cv + ry < 0 || cv - ry > 1) continue;
            Key key = new Key(centre.pos.relative(along, du).below(dv), centre.side);
            if (!foggable(level, key)) continue;
            Face f = face(mc, level, key);
            if (f == null) continue;
            int n = f.size;
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                float fu = ((x + .5f) / n - cu) / rx, fv = ((y + .5f) / n - cv) / ry;
                float r = fu * fu + fv * fv;
                if (r >= 1f) continue;
                int i = y * n + x;
                // Soft toward the edge of the ellipse.
                f.breath[i] = Math.min(1f, f.breath[i] + amount * Math.min(1f, (1f - r) * 2f) * 1.6f);
            }
            f.lastBreath = ticks;
            // Faces held in FACES always own a slot, so the index is valid.
            STALE[f.slot] = true;
        }
    }

    // --- drawing --------------------------------------------------------------

    private static void line(Face f, float u0, float v0, float u1, float v1, float halfPixels) {
        int n = f.size;
        // The radius is in cells. FIST (4) is 4 cells at size 16 and 8 at size 32.
        float r = halfPixels * n / 16f;
        float dist = Math.max(Math.abs(u1 - u0), Math.abs(v1 - v0)) * n;
        // Two samples per cell of travel keep a fast stroke from leaving gaps. A single point
        // still gets at least two stamps.
        float steps = Math.max(1f, dist * 2f);
        for (int s = 0; s <= steps; s++) {
            float cx = (u0 + (u1 - u0) * s / steps) * n,
                  cy = (v0 + (v1 - v0) * s / steps) * n;
            for (int y = (int) Math.floor(cy - r); y <= (int) Math.ceil(cy + r); y++)
                for (int x = (int) Math.floor(cx - r); x <= (int) Math.ceil(cx + r); x++) {
                    if (x < 0 || y < 0 || x >= n || y >= n) continue;
                    float dx = x + .5f - cx, dy = y + .5f - cy;
                    if (dx * dx + dy * dy <= r * r) {
                        // Max keeps restamping from going above DRAWN and from lowering a fresher
                        // wipe.
                        f.clear[y * n + x] = Math.max(f.clear[y * n + x], DRAWN);
                        f.breath[y * n + x] = 0f; // wiping also removes breath
                    }
                }
        }
        if (f.slot >= 0) STALE[f.slot] = true;
    }

    private static Face face(Minecraft mc, ClientLevel level, Key key) {
        Face f = FACES.get(key);
        if (f != null) return f;
        int slot = -1;
        // Takes the lowest free slot. With all SLOTS in use no face is made, and callers skip the
        // spot.
        for (int i = 0; i < SLOTS; i++) if (OWNER[i] == null) { slot = i; break; }
        if (slot < 0) return null; // all slots taken
        f = new Face(key, size, RainExposure.windowEdges(level, key.pos, key.side),
            FogCover.distances(level, key.pos, key.side));
        f.cover(WeatherGlassConfig.get().condensationOn());
        f.slot = slot;
        // The owner and SLOT_OF are set before the block is dirtied, so re-extraction sees the
        // slot.
        OWNER[slot] = f;
        STALE[slot] = true;
        FACES.put(key, f);
        SLOT_OF.put(key, slot);
        dirty(mc, key.pos);
        return f;
    }

    private static void release(Face f, Minecraft mc) {
        if (f.slot < 0) return;
        OWNER[f.slot] = null;
        // Stale with no owner makes draw clear the slot to transparent.
        STALE[f.slot] = true;
        SLOT_OF.remove(f.key);
        f.slot = -1;
        // Re-extract the block so it stops using the slot.
        if (mc != null) dirty(mc, f.key.pos);
    }

    private static void dirty(Minecraft mc, BlockPos pos) {
        mc.levelExtractor.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(),
            pos.getX(), pos.getY(), pos.getZ());
    }

    // --- rays -----------------------------------------------------------------

    private static BlockHitResult aim(Minecraft mc, ClientLevel level, double reach) {
        BlockHitResult hit = aimAny(mc, level, reach);
        return hit != null && fogged(level, new Key(hit.getBlockPos(), hit.getDirection())) ? hit : null;
    }

    private static BlockHitResult aimAny(Minecraft mc, ClientLevel level, double reach) {
        LocalPlayer player = mc.player;
        // This uses mc.player without a check. Both callers only reach here after player != null.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1f).scale(reach));
        BlockHitResult hit = level.clip(new ClipContext(eye, end,
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, player));
        // Only side faces count. Floors and ceilings are ignored.
        if (hit.getType() != HitResult.Type.BLOCK || !hit.getDirection().getAxis().isHorizontal()) return null;
        Key key = new Key(hit.getBlockPos(), hit.getDirection());
        return foggable(level, key) ? hit : null;
    }

    /** Whether there is something to wipe: with cover below 0.05 only a breathed
        face or a visible rim counts. */
    private static boolean fogged(ClientLevel level, Key key) {
        // With cover below 0.05, a face with no breath and no visible rim has nothing to wipe.
        if (FogCover.cover() < 0.05f) {
            Face face = FACES.get(key);
            boolean breathy = face != null && face.breathy();
            boolean rim = FilmSprites.rimVisibility() > 0f
                && RainExposure.windowEdges(level, key.pos, key.side) != 0;
            if (!breathy && !rim) return false;
        }
        return foggable(level, key);
    }

    /** Glass that faces the inside: outside behind it, not outside in front of it. */
    private static boolean foggable(ClientLevel level, Key key) {
        if (!GlassBlocks.is(level.getBlockState(key.pos)) || PlainGlass.has(key.pos)) return false;
        Direction out = key.side.getOpposite();
        // Glass counts only if the side behind the face is outside and the side in front is not.
        return (RainExposure.check(level, key.pos, out) & 4) != 0
            && RainExposure.outside(level, key.pos, out)
            && !RainExposure.outside(level, key.pos, key.side);
    }

    /** Local u across the face; north and east come out mirrored. */
    private static float u(Direction side, Vec3 local) {
        return switch (side) {
            case SOUTH -> (float) local.x;
            case NORTH -> (float) (1.0 - local.x);
            case EAST -> (float) (1.0 - local.z);
            default -> (float) local.z;
        };
    }

    /** u measured along the world axis. */
    private static float along(Direction side, float u) {
        // Undoes the mirroring of u, so the value grows along the world X or Z axis.
        return side == Direction.NORTH || side == Direction.EAST ? 1f - u : u;
    }

    /** Which block plane a face lies on. */
    private static int plane(Key key) {
        return key.side.getAxis() == Direction.Axis.X ? key.pos.getX() : key.pos.getZ();
    }

    // --- slot access ----------------------------------------------------------

    /** Did this slot's pixels change since it was last built? Clears the flag. */
    static boolean takeStale(int slot) {
        boolean s = STALE[slot];
        STALE[slot] = false;
        return s;
    }

    /** Marks every slot for rebuilding. */
    public static void markAllStale() { Arrays.fill(STALE, true); }

    /** Composites one face into the slot's buffer: fog, rim and breath. A slot
        without a matching face comes out fully transparent. */
    static void draw(int slot, int size, byte[] rgba, float frost, boolean fog) {
        Face f = OWNER[slot];
        // A slot whose face was built at another size stays transparent until rebuilt at the
        // current size.
        if (f == null || f.size != size) {
            Arrays.fill(rgba, 0, size * size * 4, (byte) 0);
            return;
        }
        WeatherGlassConfig c = WeatherGlassConfig.get();
        if (fog) FrostPattern.drawFog(rgba, size, f.mask, frost, f.variant,
            c.fogOpacity, c.fogWhite);
        else Arrays.fill(rgba, 0, size * size * 4, (byte) 0);

        // The breath layer, with its own opacity and colour.
        if (breathLayer == null || breathLayer.length < size * size * 4) breathLayer = new byte[size * size * 4];
        FrostPattern.drawFog(breathLayer, size, 0, BREATH_FROST, f.variant, c.breathOpacity, c.breathWhite);

        // The rim layer, blended over the fog below the breath.
        if (rimLayer == null || rimLayer.length < size * size * 4) rimLayer = new byte[size * size * 4];
        FrostPattern.drawRim(rimLayer, size, f.mask, frost, f.variant, FilmSprites.rimVisibility());
        for (int p = 0; p < size * size; p++) {
            int i = p * 4;
            // Fog alpha is scaled by cover and by how far the cell is wiped open.
            float a = (rgba[i + 3] & 0xff) * f.cover[p] * (1f - f.clear[p]);
            float b = (rimLayer[i + 3] & 0xff) * (1f - f.clear[p]);
            if (b > 0f) {
                float rb = b / 255f, ra = a / 255f;
                // This is standard "over" compositing of the rim onto the fog. Colours are
                // weighted by their alpha share.
                float out = rb + ra * (1f - rb);
                for (int c2 = 0; c2 < 3; c2++) {
                    float mix = ((rimLayer[i+c2] & 0xff) * rb
                        + (rgba[i+c2] & 0xff) * ra * (1f - rb)) / Math.max(out, 1e-4f);
                    rgba[i+c2] = (byte) Math.round(Math.min(255f, mix));
                }
                a = out * 255f;
            }
            float ba = (breathLayer[i + 3] & 0xff) * f.breath[p];
            // Breath is not blended. Per pixel, whichever of breath and fog-plus-rim is more
            // opaque wins outright.
            if (ba > a) {
                rgba[i]     = breathLayer[i];
                rgba[i + 1] = breathLayer[i + 1];
                rgba[i + 2] = breathLayer[i + 2];
                rgba[i + 3] = (byte) Math.round(ba);
            } else {
                rgba[i + 3] = (byte) Math.round(a);
            }
        }
    }

    private static final float DRAWN = 0.95f;
    /** Wipe radius with shift held, in sixteenths of a face. */
    private static final float FINGER = 1f;

    /** Reach for wiping and for breath. */
    private static final double FINGER_REACH = 2.5, BREATH_REACH = 1.5;
    private static final int REFOG = 900; // ticks for a wiped cell to fog back

    private static int ticks;
    /** Scratch layers reused across slots. */
    private static byte[] breathLayer;
    private static byte[] rimLayer;
}
