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
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Fog on the inside of glass panes: the grown cover, the player's wipes and the player's breath.
 * Each fogged face holds one of a fixed number of texture slots for as long as it has anything on it.
 */
public final class FogRuns {
    private FogRuns() {}

    private record Key(BlockPos pos, Direction side) {}

    public static final int SLOTS = 24;

    private static final int REFOG = 900;   // ticks a wiped cell takes to fog over again
    private static final float DRAWN = 0.95F;   // how far a wipe clears a cell
    private static final float FIST = 4.0F;     // wipe radius with the whole hand, in 16ths of a block
    private static final float FINGER = 1.0F;   // wipe radius with a finger
    private static final double FINGER_REACH = 2.5;
    private static final double BREATH_REACH = 1.5;
    private static final int BREATH = 56;   // minimum ticks between breaths
    private static final float GAIN = 0.45F;    // breath one puff adds, spread over RISE ticks
    private static final int RISE = 10;     // ticks one puff is laid down over
    // Radii of the breath ellipse, in face widths
    private static final float RX = 0.26F, RY = 0.22F;
    private static final float SPREAD = 1.7F;   // size of a breath after repeated breaths on one spot
    private static final int SPREAD_BREATHS = 5;    // repeated breaths until full spread
    // Distance in blocks within which a breath counts as the same spot as the last one
    private static final float SAME = 0.3F;
    private static final int HOLD = 700;    // ticks breath stays before it starts fading
    private static final int BREATH_FADE = 400; // ticks breath takes to fade away
    private static final float BREATH_FROST = 0.8F; // frost level the breath layer is drawn at

    private static final class Face {
        final Key key;
        final int size;
        final float[] clear, breath, cover;
        final float[] distances;
        final int mask;
        final int variant;
        int slot = -1;
        /**
         * Starting at -HOLD means a new face is already past its hold, since ticks is never
         * negative.
         */
        int lastBreath = -HOLD;
        float[] density;
        int densityTick = Integer.MIN_VALUE;

        Face(Key key, int size, int mask, float[] distances) {
            this.key = key;
            this.size = size;
            this.clear = new float[size * size];
            this.breath = new float[size * size];
            this.cover = new float[size * size];
            this.distances = distances;
            this.mask = mask;
            this.variant = FrostPattern.rimVariant(key.pos(), key.side());
        }

        /**
         * Cover is ignored here; only wipes and breath count as content.
         */
        boolean empty() {
            for (int i = 0; i < clear.length; i++)
                if (clear[i] > 0 || breath[i] > 0) return false;
            return true;
        }

        boolean breathy() {
            for (float b : breath) if (b > 0) return true;
            return false;
        }

        void cover(boolean inside) {
            // With insideFrost off, a cover level of 0 is passed instead of FogCover.cover().
            float[] f = FogCover.factors(distances, inside ? FogCover.cover() : 0);
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    cover[y * size + x] = FogCover.at(f, along(key.side(), (x + 0.5F) / size),
                            1 - (y + 0.5F) / size);
        }
    }
    private static final Map<Key, Face> FACES = new HashMap<>();
    // Face to slot index, kept separately so slot() can be read without touching FACES
    private static final Map<Key, Integer> SLOT_OF = new ConcurrentHashMap<>();

    /**
     * For every face in FACES, OWNER[face.slot] is that face and SLOT_OF maps its key to the same
     * slot.
     */
    private static final Face[] OWNER = new Face[SLOTS];
    // Per slot, whether its pixels need drawing again
    private static final boolean[] STALE = new boolean[SLOTS];

    private static ClientLevel lastLevel;
    private static int size = 16, ticks;
    private static int nextBreath;          // tick the next breath may start
    private static int rise;                // ticks of the current puff still to lay down
    private static Key breathKey;           // face and spot the current puff lands on
    private static float breathU, breathV;
    private static int breaths;             // repeated breaths on the same spot so far
    private static double lastAlong, lastY; // where the last breath landed
    public static volatile boolean devDrawing, devFinger;
    private static Key lastKey;
    private static float lastU, lastV;
    private static byte[] condenseLayer;    // scratch for drawing the breath layer

    /** A face's live slot, or -1. */
    public static int slot(BlockPos pos, Direction side) {
        if (SLOT_OF.isEmpty()) return -1;
        Integer s = SLOT_OF.get(new Key(pos, side));
        return s == null ? -1 : s;
    }

    /** Faces currently holding a slot. */
    public static int faces() { return FACES.size(); }

    /** Fog density per cell of a face, cover minus wipes maxed against breath. Null when the face has none. */
    public static float @Nullable [] density(BlockPos pos, Direction side) {
        Face face = FACES.get(new Key(pos, side));
        if (face == null) return null;
        // The density array is cached per tick and reused. Callers get the same array back,
        // overwritten on a later tick.
        if (face.densityTick != ticks || face.density == null) {
            if (face.density == null) face.density = new float[face.clear.length];
            for (int i = 0; i < face.density.length; i++)
                face.density[i] = Math.max(face.cover[i] * (1 - face.clear[i]), face.breath[i]);
            face.densityTick = ticks;
        }
        return face.density;
    }

    /** Faces carrying breath right now. */
    public static int breathFaces() {
        int n = 0;
        for (Face face : FACES.values()) if (face.breathy()) n++;
        return n;
    }

    /** The highest breath value on any face. */
    public static float strongestBreath() {
        float max = 0;
        for (Face face : FACES.values())
            for (float b : face.breath) max = Math.max(max, b);
        return max;
    }

    /** Edge length of each face's texture, in pixels. */
    public static int size() { return size; }

    /** Cells with breath above 0.1. */
    public static int breathCells() {
        int n = 0;
        for (Face face : FACES.values()) for (float b : face.breath) if (b > .1F) n++;
        return n;
    }

    public static void tick(Minecraft mc, int px) {
        ClientLevel level = mc.level;
        // A change of level or texture size drops every face. Faces created later use the new
        // size.
        if (level != lastLevel || px != size) {
            // Faces from another level or texture size are dropped; blocks are only re-rendered
            // when the level is the same
            for (Face face : new ArrayList<>(FACES.values())) release(face, level == lastLevel ? mc : null);
            FACES.clear();

            size = px;
            lastLevel = level;
        }
        // This comes after the reset so that leaving a level still frees all slots.
        if (level == null || mc.isPaused()) return;
        ticks++;

        WeatherGlassConfig config = WeatherGlassConfig.get();
        RandomSource random = level.getRandom();
        LocalPlayer player = mc.player;

        // Wiping: empty main hand with use held
        boolean wiping = config.snowOn() && player != null && player.getMainHandItem().isEmpty()
                && (mc.options.keyUse.isDown() || devDrawing);
        BlockHitResult swept = wiping ? aim(mc, level, FINGER_REACH) : null;
        WipeSway.wiping = swept != null;
        WipeSway.finger = player != null && (player.isShiftKeyDown() || devFinger);

        if (swept != null) {
            // The key is stored in maps, so its position must not change afterwards.
            Key key = new Key(swept.getBlockPos().immutable(), swept.getDirection());
            Vec3 local = swept.getLocation().subtract(key.pos().getX(), key.pos().getY(), key.pos().getZ());
            // v is 0 at the top edge of the face and 1 at the bottom.
            float u = u(key.side(), local), v = (float) (1 - local.y);

            Face face = face(mc, level, key);
            if (face != null) {
                // Sneaking wipes with a finger; a stroke continues from last tick's point on the same face
                float radius = player.isShiftKeyDown() || devFinger ? FINGER : FIST;
                if (key.equals(lastKey)) line(face, lastU, lastV, u, v, radius);
                else line(face, u, v, u, v, radius);
            }
            lastKey = key;
            lastU = u;
            lastV = v;
        } else lastKey = null;

        // Breathing on glass close in front of the player, not while wiping
        if (config.breath && config.snowOn() && player != null && !player.isSpectator() && !wiping) {
            BlockHitResult gazed = aimAny(mc, level, BREATH_REACH);
            if (gazed != null) {
                Key key = new Key(gazed.getBlockPos().immutable(), gazed.getDirection());
                Vec3 local = gazed.getLocation().subtract(key.pos().getX(), key.pos().getY(), key.pos().getZ());
                float u = u(key.side(), local), v = (float) (1 - local.y);
                // No new breath where the grown cover is already thick
                float existing = config.insideFrost
                        ? FogCover.at(FogCover.factors(FogCover.distances(level, key.pos(), key.side()),
                                FogCover.cover()), along(key.side(), u), 1 - v)
                        : 0;
                if (existing < .5F && ticks >= nextBreath) {
                    // The gap between breaths is BREATH plus 0 to 19 ticks: nextInt(20)
                    // gives 0..19, so 56 to 75 ticks.
                    nextBreath = ticks + BREATH + random.nextInt(20);
                    rise = RISE;
                    // Breaths on the same spot of the same plane grow bigger each time
                    double along = (key.side().getAxis() == Direction.Axis.X
                                    ? key.pos().getZ() : key.pos().getX()) + along(key.side(), u);
                    double height = key.pos().getY() + 1.0 - v;
                    // The same spot means the same side, the same plane, and within SAME blocks on
                    // both axes.
                    boolean sameSpot = breathKey != null
                            && breathKey.side() == key.side()
                            && plane(breathKey) == plane(key)
                            && Math.abs(along - lastAlong) < SAME && Math.abs(height - lastY) < SAME;
                    // The count is capped at SPREAD_BREATHS, 5, so the spread passed
                    // below tops out at 1 + 0.7 * 5 / 5 = 1.7. Any breath elsewhere resets it to
                    // 0.
                    breaths = sameSpot ? Math.min(SPREAD_BREATHS, breaths + 1) : 0;
                    lastAlong = along;
                    lastY = height;
                    breathKey = key;
                    breathU = u;
                    breathV = v;
                }
            }
        }

        // A puff is laid down a little each tick
        if (rise > 0 && breathKey != null) {
            rise--;
            // Each tick lays down GAIN / RISE = 0.045. At the ellipse centre breathe() scales this
            // by 1.6, so one whole puff adds about 0.72 there. After two breaths on one spot the
            // spread is 1 + 0.7 * 2 / 5 = 1.28.
            breathe(mc, level, breathKey, breathU, breathV, GAIN / RISE,
                    1 + (SPREAD - 1) * breaths / SPREAD_BREATHS);
        }

        // Wipes fog over again and old breath fades; covers are recomputed every tenth tick
        boolean refog = ticks % 10 == 0;
        // Iterate over a copy because faces are removed from FACES inside the loop.
        for (Face face : new ArrayList<>(FACES.values())) {
            float[] clear = face.clear;
            boolean dry = ticks - face.lastBreath > HOLD;
            for (int i = 0; i < clear.length; i++) {
                if (clear[i] > 0) {
                    clear[i] = Math.max(0F, clear[i] - 1 / (float) REFOG);
                }
                if (dry && face.breath[i] > 0) {
                    // Breath only fades once HOLD ticks have passed since the face's last breath.
                    // A full 1.0 then takes BREATH_FADE = 400 ticks to vanish.
                    face.breath[i] = Math.max(0F, face.breath[i] - 1 / (float) BREATH_FADE);
                }
            }

            if (refog) face.cover(config.insideFrost);

            // Cover alone never keeps a slot; a face is freed once it has no wipes and no breath
            // left. release() must run before the map entry goes.
            if (face.empty()) {
                release(face, mc);
                FACES.remove(face.key);
            } else if (refog && face.slot >= 0) STALE[face.slot] = true;
        }
    }

    private static void breathe(Minecraft mc, ClientLevel level, Key key, float u, float v, float amount, float spread) {
        float rx = RX * spread, ry = RY * spread;
        // Direction in which u grows on this face
        Direction right = switch (key.side()) {
            case SOUTH -> Direction.EAST;
            case NORTH -> Direction.WEST;
            case EAST -> Direction.NORTH;
            default -> Direction.SOUTH;
        };
        // The ellipse may reach onto neighbouring panes
        for (int dv = -1; dv <= 1; dv++) for (int du = -1; du <= 1; du++) {
            // These are the puff's coordinates in the neighbour's own frame. The pane one step to
            // the right has its u shifted by -1. v grows downward, so below(dv) with dv = 1 is the
            // pane underneath.
            float cu = u - du, cv = v - dv;
            // Skip neighbours that the ellipse's bounding box does not reach.
            if (cu + rx < 0 || cu - rx > 1 || cv + ry < 0 || cv - ry > 1) continue;
            Key next = new Key(key.pos().relative(right, du).below(dv), key.side());
            if (!foggable(level, next)) continue;
            Face face = face(mc, level, next);
            // face() only returns faces that hold a slot, so STALE[face.slot] below is always in
            // range.
            if (face == null) continue;   // all slots taken

            int n = face.size;
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                float dx = ((x + .5F) / n - cu) / rx, dy = ((y + .5F) / n - cv) / ry;
                float d = dx * dx + dy * dy;
                if (d >= 1F) continue;
                int i = y * n + x;
                // The weight is full where d <= 0.5 and falls linearly to 0 at the ellipse edge.
                // The sum is capped at 1, so draw() never rounds mist above 255.
                face.breath[i] = Math.min(1, face.breath[i]
                        + amount * Math.min(1F, (1F - d) * 2F) * 1.6F);
            }
            face.lastBreath = ticks;
            STALE[face.slot] = true;
        }
    }

    // Width in 16ths of a block, converted to texels here
    private static void line(Face face, float u0, float v0, float u1, float v1, float pixels) {
        int n = face.size;
        // FIST (4) on a 16-texel face gives a radius of 4 texels; on a 32-texel face it gives 8.
        float radius = pixels * n / 16.0F;
        // Two stamps per texel of the longer axis of the move, and at least one. With n = 16 a
        // move of 0.25 in u gives 8 steps.
        float steps = Math.max(1.0F, Math.max(Math.abs(u1 - u0), Math.abs(v1 - v0)) * n * 2.0F);
        for (int s = 0; s <= steps; s++) {
            float cx = (u0 + (u1 - u0) * s / steps) * n;
            float cy = (v0 + (v1 - v0) * s / steps) * n;
            for (int y = (int) Math.floor(cy - radius); y <= (int) Math.ceil(cy + radius); y++) {
                for (int x = (int) Math.floor(cx - radius); x <= (int) Math.ceil(cx + radius); x++) {
                    if (x < 0 || y < 0 || x >= n || y >= n) continue;
                    float dx = x + .5F - cx, dy = y + .5F - cy;
                    if (dx * dx + dy * dy <= radius * radius) {
                        // A wipe raises clearing to at least DRAWN and removes breath outright. At
                        // 1/900 per tick, 0.95 takes about 855 ticks to fog over.
                        face.clear[y * n + x] = Math.max(face.clear[y * n + x], DRAWN);
                        face.breath[y * n + x] = 0F;
                    }
                }
            }
        }
        if (face.slot >= 0) STALE[face.slot] = true;
    }

    static void draw(int slot, int px, byte[] out, float frost, boolean fog) {
        Face face = OWNER[slot];
        // A slot with no owner, or an owner of an older texture size, draws fully transparent.
        if (face == null || face.size != px) {
            Arrays.fill(out, 0, px * px * 4, (byte) 0);
            return;
        }

        if (fog)
            FrostPattern.drawFog(out, px, face.mask, frost, face.variant,
                    WeatherGlassConfig.get().fogOpacity, WeatherGlassConfig.get().fogWhite);
        else Arrays.fill(out, 0, px * px * 4, (byte) 0);

        // The scratch buffer only ever grows and is reused across calls.
        if (condenseLayer == null || condenseLayer.length < px * px * 4) condenseLayer = new byte[px * px * 4];
        // The breath layer is drawn with mask 0 instead of the face's edge mask.
        FrostPattern.drawFog(condenseLayer, px, 0, BREATH_FROST, face.variant,
                WeatherGlassConfig.get().breathOpacity, WeatherGlassConfig.get().breathWhite);

        // Per cell, the stronger of the grown cover and the breath wins
        for (int p = 0; p < px * px; p++) {
            int i = p * 4;
            // For example, base alpha 200 with cover 0.8 and clearing 0.5 gives a film of 80.
            float film = (out[i + 3] & 0xFF) * face.cover[p] * (1 - face.clear[p]);
            float mist = (condenseLayer[i + 3] & 0xFF) * face.breath[p];
            if (mist > film) {
                out[i] = condenseLayer[i];
                out[i + 1] = condenseLayer[i + 1];
                out[i + 2] = condenseLayer[i + 2];
                out[i + 3] = (byte) Math.round(mist);
            } else {
                out[i + 3] = (byte) Math.round(film);
            }
        }
    }

    private static Face face(Minecraft mc, ClientLevel level, Key key) {
        Face face = FACES.get(key);
        if (face != null) return face;
        int free = -1;
        // The lowest free slot is taken.
        for (int i = 0; i < SLOTS; i++) if (OWNER[i] == null) { free = i; break; }
        // All slots taken
        if (free < 0) return null;

        face = new Face(key, size, RainExposure.windowEdges(level, key.pos(), key.side()),
                FogCover.distances(level, key.pos(), key.side()));
        face.cover(WeatherGlassConfig.get().insideFrost);
        face.slot = free;
        OWNER[free] = face;
        // The slot is marked stale so its texture is rebuilt for the new owner before use.
        STALE[free] = true;
        FACES.put(key, face);
        SLOT_OF.put(key, free);
        // The block is re-rendered so its quads start using the slot.
        dirty(mc, key.pos());
        return face;
    }

    private static void release(Face face, Minecraft mc) {
        if (face.slot < 0) return;
        OWNER[face.slot] = null;
        STALE[face.slot] = true;    // a fresh owner must never see the previous one's cells
        SLOT_OF.remove(face.key);
        face.slot = -1;
        if (mc != null) dirty(mc, face.key.pos());   // mc is null when the level has changed
    }

    /** Re-render this block so its quads pick up or let go of a slot. */
    private static void dirty(Minecraft mc, BlockPos pos) {
        mc.levelRenderer.setBlocksDirty(pos.getX(), pos.getY(), pos.getZ(),
                pos.getX(), pos.getY(), pos.getZ());
    }

    /** The fogged glass face under the crosshair that can be wiped, or null. */
    private static BlockHitResult aim(Minecraft mc, ClientLevel level, double reach) {
        BlockHitResult hit = aimAny(mc, level, reach);
        Key key = hit != null ? new Key(hit.getBlockPos(), hit.getDirection()) : null;
        // Wiping needs the face to count as fogged, not just foggable.
        return hit != null && fogged(level, key) ? hit : null;
    }

    /** The foggable glass face under the crosshair, fogged or not. */
    private static BlockHitResult aimAny(Minecraft mc, ClientLevel level, double reach) {
        LocalPlayer player = mc.player;
        Vec3 eye = player.getEyePosition();
        Vec3 sight = eye.add(player.getViewVector(1).scale(reach));

        BlockHitResult hit = level.clip(new ClipContext(eye, sight, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player));
        // Only side faces count; up and down are never returned. This is why u() and breathe() can
        // fall through to WEST for the default case.
        return hit.getType() == HitResult.Type.BLOCK
                && hit.getDirection().getAxis().isHorizontal()
                ? (foggable(level, new Key(hit.getBlockPos(), hit.getDirection())) ? hit : null) : null;
    }

    private static boolean fogged(ClientLevel level, Key key) {
        // With almost no cover only faces holding breath count as fogged
        if (FogCover.cover() < .05F) {
            Face face = FACES.get(key);
            if (face == null || !face.breathy()) return false;
        }
        return foggable(level, key);
    }

    /** Glass whose other side is out in the open while this side is not. */
    private static boolean foggable(ClientLevel level, Key key) {
        if (!GlassBlocks.is(level.getBlockState(key.pos()))) return false;
        Direction out = key.side().getOpposite();
        return (RainExposure.check(level, key.pos(), out) & 4) != 0
                && RainExposure.outside(level, key.pos(), out)
                && !RainExposure.outside(level, key.pos(), key.side());
    }

    /** 0..1 across the face, as seen from the face's side. */
    private static float u(Direction side, Vec3 local) {
        return (float) switch (side) {
            case SOUTH -> local.x;
            case NORTH -> 1 - local.x;
            case EAST -> 1 - local.z;
            default -> local.z;
        };
    }

    /**
     * This is the block coordinate along the face's normal axis, which identifies its plane.
     */
    private static int plane(Key key) { return key.side().getAxis() == Direction.Axis.X ? key.pos().getX() : key.pos().getZ(); }

    /** u turned so it runs with the world axis along the plane. */
    private static float along(Direction side, float u) { return side == Direction.NORTH || side == Direction.EAST ? 1 - u : u; }

    /** Consume the redraw flag. */
    static boolean takeStale(int slot) {
        // The flag is read and cleared in one call, so each stale mark yields one redraw.
        boolean stale = STALE[slot];
        STALE[slot] = false;
        return stale;
    }

    /** Every slot redraws. */
    public static void markAllStale() { Arrays.fill(STALE, true); }
}
