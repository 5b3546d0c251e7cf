/*
 * Tracks client-side patches of dusty glass that the player is brushing clean, each patch being a
 * flood-filled set of glass faces on one horizontal side whose dust level drifts apart from the
 * global dust and back. Each tick, tick finds the face under an active brush, creates or reuses
 * its window, lowers that window's dust and eases every other window toward the global target. A
 * window is dropped once it matches the global dust again. Each distinct edge mask in a window
 * holds one of SLOTS texture slots, and renderers look faces up through slot and bare and repaint
 * flagged slots through takeStale and draw.
 */
package com.garritor.weatherglass.client;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public final class DustBrush {
    private DustBrush() {}

    private static final int WINDOWS = 4;
    public static final int SLOTS = 64;
    private static final int MOST = 64;
    /**
     * Dust at or below this counts as none: 1/64, about 0.0156.
     */
    private static final float NONE = 1f / 64f;

    /** One face of one block. */
    private record Key(BlockPos pos, Direction side) {}

    private static final class Window {
        final Direction side;
        final boolean red;
        final Set<BlockPos> blocks;
        final int ticks;
        /**
         * Indexed by a 4-bit edge mask; -1 means no slot holds that mask for this window.
         */
        final int[] slotOfMask = new int[16];
        float dust;
        /**
         * Starts at -1 so the first tick always finds a difference of at least the redraw
         * threshold.
         */
        float drawn = -1f;
        boolean shown = true;

        Window(final Direction side, final boolean red, final Set<BlockPos> blocks, final float dust) {
            this.side = side;
            this.red = red;
            this.blocks = blocks;
            // Brushing time scale, which grows with size: 10 blocks give 70, so at full strength a
            // brushed window loses 1/70 of full dust per tick.
            this.ticks = 40 + 3 * blocks.size();
            this.dust = dust;
            Arrays.fill(this.slotOfMask, -1);
        }
    }

    private static final List<Window> WINDOWS_NOW = new ArrayList<>();
    /**
     * Read by slot and bare on each lookup, and changed only by window and drop.
     */
    private static final Map<Key, Integer> SLOT_OF = new ConcurrentHashMap<>();
    private static final Set<Key> BARE = ConcurrentHashMap.newKeySet();
    /**
     * OWNER, MASK_OF_SLOT and STALE are indexed by slot; a null owner marks a free slot.
     */
    private static final Window[] OWNER = new Window[SLOTS];
    private static final int[] MASK_OF_SLOT = new int[SLOTS];
    private static final boolean[] STALE = new boolean[SLOTS];
    private static ClientLevel lastLevel;

    static {
        Arrays.fill(MASK_OF_SLOT, -1);
    }

    /** When set, a held brush works as if the use key were down. */
    public static volatile boolean devBrushing;

    /** True if this face belongs to a tracked window whose dust is too thin to show. */
    public static boolean bare(final BlockPos pos, final Direction side) {
        // The isEmpty check skips building a Key when nothing is tracked.
        return !BARE.isEmpty() && BARE.contains(new Key(pos, side));
    }

    public static int slot(final BlockPos pos, final Direction side) {
        if (SLOT_OF.isEmpty()) return -1;
        final Integer slot = SLOT_OF.get(new Key(pos, side));
        // Returns -1 for faces that belong to no window, so callers fall back to the shared dust
        // look.
        return slot == null ? -1 : slot;
    }

    public static String describe() {
        final StringBuilder b = new StringBuilder();
        for (final Window w : WINDOWS_NOW) {
            b.append(String.format(Locale.ROOT, "[%d blocks, dust %.3f%s] ",
                    w.blocks.size(), w.dust, w.shown ? "" : ", bare"));
        }
        return b.toString().trim();
    }

    public static int windows() {
        return WINDOWS_NOW.size();
    }

    public static void tick(final Minecraft mc) {
        final ClientLevel level = mc.level;
        if (level != lastLevel) {
            // Passing null skips dirty, since the windows belong to a level that is already gone.
            for (final Window w : new ArrayList<>(WINDOWS_NOW)) drop(w, null);
            lastLevel = level;
        }
        if (level == null || mc.isPaused()) return;

        final BlockHitResult hit = brushing(mc);
        final Window brushed = hit == null ? null
                : window(mc, level, new Key(hit.getBlockPos().immutable(), hit.getDirection()));
        final float everywhere = FilmSprites.dust();
        final float target = FilmSprites.dustTarget();

        for (final Window w : new ArrayList<>(WINDOWS_NOW)) {
            if (w == brushed) {
            final boolean wasDusty = w.dust > 0f;
            // Brushing lowers dust by at least 0.25/ticks per tick even when the global dust is
            // lower, so faint windows still clear in a bounded time.
            w.dust = Math.max(0f, w.dust - Math.max(everywhere, 0.25f) / w.ticks);
            // wasDusty ensures sparkles fire only on the tick the window reaches zero, not on each
            // later tick.
            if (wasDusty && w.dust <= 0f) sparkles(level, w);
            } else {
                // Ease toward the target: faster when gathering dust than when losing it.
                w.dust = w.dust < target ? Math.min(target, w.dust + 1f / 1200f)
                        : Math.max(target, w.dust - 1f / 3600f);
            }
            // A window that has caught back up to the global dust, or where both are at or below
            // NONE, looks no different from untracked glass, so its slots are freed.
            if (w != brushed && (w.dust >= everywhere - 0.001f
                    || (everywhere <= NONE && w.dust <= NONE))) {
                drop(w, mc);
                continue;
            }
            final boolean shown = w.dust > NONE;
            // Crossing NONE flips the face into or out of BARE, and its blocks are re-rendered so
            // the mesh picks up the change.
            if (shown != w.shown) {
                w.shown = shown;
                for (final BlockPos pos : w.blocks) {
                    final Key key = new Key(pos, w.side);
                    if (shown) BARE.remove(key);
                    else BARE.add(key);
                    dirty(mc, pos);
                }
            }
            // Limits texture repaints to changes of about 0.0208 while brushing, or 1/64
            // otherwise.
            if (Math.abs(w.dust - w.drawn) >= (w == brushed ? 0.75f / 36f : NONE)) {
                w.drawn = w.dust;
                for (final int slot : w.slotOfMask) {
                    if (slot >= 0) STALE[slot] = true;
                }
            }
        }
    }

    private static BlockHitResult brushing(final Minecraft mc) {
        final LocalPlayer player = mc.player;
        if (player == null || player.isSpectator() || mc.level == null) return null;
        boolean brushing = player.isUsingItem() && player.getUseItem().is(Items.BRUSH);
        // Also counts a held use key or devBrushing with a brush in either hand, not only an
        // active use of the item.
        if (!brushing && (mc.options.keyUse.isDown() || devBrushing)) {
            brushing = player.getItemInHand(InteractionHand.MAIN_HAND).is(Items.BRUSH)
                    || player.getItemInHand(InteractionHand.OFF_HAND).is(Items.BRUSH);
        }
        if (!brushing || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return null;
        // Only the four horizontal faces of glass qualify; top and bottom faces never collect
        // window dust.
        if (!hit.getDirection().getAxis().isHorizontal()
                || !GlassBlocks.is(mc.level.getBlockState(hit.getBlockPos()))) return null;
        // Brushing stops mattering once the global dust is at or below NONE, since there is
        // nothing to remove.
        return dusty(mc.level, hit.getBlockPos(), hit.getDirection())
                && FilmSprites.dust() > NONE ? hit : null;
    }

    private static boolean dusty(final ClientLevel level, final BlockPos pos, final Direction side) {
        final int check = RainExposure.check(level, pos, side);
        // A face needs both flags from RainExposure.check to count.
        return (check & RainExposure.DUSTY) != 0 && (check & RainExposure.REACHED) != 0;
    }

    /** The tracked window for this face, or a new one seeded from the current dust; null if no slot is free. */
    private static Window window(final Minecraft mc, final ClientLevel level, final Key key) {
        // An existing window on the same side containing the block is reused, so repeated brushing
        // keeps one window.
        for (final Window w : WINDOWS_NOW) {
            if (w.side == key.side() && w.blocks.contains(key.pos())) return w;
        }
        final Direction right = key.side().getCounterClockWise();
        final Set<BlockPos> blocks = new HashSet<>();
        final Deque<BlockPos> todo = new ArrayDeque<>();
        todo.add(key.pos());
        blocks.add(key.pos());
        // The loop stops polling once the set holds MOST blocks.
        while (!todo.isEmpty() && blocks.size() < MOST) {
            final BlockPos at = todo.poll();
            // The fill spreads only within the plane of the face: up, down and the two sideways
            // directions, never toward or away from it, and not into another window's faces.
            for (final BlockPos next : new BlockPos[]{
                    at.above(), at.below(), at.relative(right), at.relative(right.getOpposite())
            }) {
                if (blocks.contains(next) || !GlassBlocks.is(level.getBlockState(next))
                        || !dusty(level, next, key.side())
                        || SLOT_OF.containsKey(new Key(next, key.side()))) continue;
                blocks.add(next);
                todo.add(next);
            }
        }
        // The sand colour is taken from the brushed block alone and applies to the whole window.
        final boolean red = (RainExposure.check(level, key.pos(), key.side()) & RainExposure.RED) != 0;
        // The new window starts at the current global dust, so it looks unchanged until brushing
        // lowers it.
        final Window w = new Window(key.side(), red, blocks, FilmSprites.dust());
        final Set<Integer> masks = new HashSet<>();
        for (final BlockPos pos : blocks) {
            masks.add(RainExposure.windowEdges(level, pos, key.side()));
        }
        // Blocks sharing an edge mask share one slot, so a window uses one slot per distinct mask,
        // at most 16.
        for (final int mask : masks) {
            final int slot = freeSlot(mc);
            // Slots already claimed by this window stay set when it gives up here.
            if (slot < 0) return null;
            w.slotOfMask[mask] = slot;
            OWNER[slot] = w;
            MASK_OF_SLOT[slot] = mask;
            STALE[slot] = true;
        }
        for (final BlockPos pos : blocks) {
            SLOT_OF.put(new Key(pos, key.side()),
                    w.slotOfMask[RainExposure.windowEdges(level, pos, key.side())]);
            dirty(mc, pos);
        }
        WINDOWS_NOW.add(w);
        return w;
    }

    private static int freeSlot(final Minecraft mc) {
        for (int slot = 0; slot < SLOTS; slot++) {
            // The lowest free index wins.
            if (OWNER[slot] == null) return slot;
        }
        Window dustiest = null;
        for (final Window w : WINDOWS_NOW) {
            // When all slots are taken, the dustiest window is evicted, since it differs least
            // from untracked glass; this window is not yet listed, so it cannot evict itself.
            if (dustiest == null || w.dust > dustiest.dust) dustiest = w;
        }
        if (dustiest == null) return -1;
        drop(dustiest, mc);
        // Retries after each eviction, ending when a slot is free or no window remains to evict.
        return freeSlot(mc);
    }

    /** Particles over every block of a window that was just brushed clean. */
    private static void sparkles(final ClientLevel level, final Window w) {
        final RandomSource random = level.getRandom();
        final Direction right = w.side.getCounterClockWise();
        for (final BlockPos pos : w.blocks) {
            for (int i = 0; i < 5; i++) {
                final double along = random.nextDouble() - 0.5;
                // Each of 5 particles sits 0.6 out from the block centre along the face normal,
                // within half a block sideways and between 0.1 and 0.9 in height.
                final double x = pos.getX() + 0.5 + w.side.getStepX() * 0.6
                        + right.getStepX() * along;
                final double y = pos.getY() + 0.1 + random.nextDouble() * 0.8;
                final double z = pos.getZ() + 0.5 + w.side.getStepZ() * 0.6
                        + right.getStepZ() * along;
                level.addParticle(ParticleTypes.HAPPY_VILLAGER, x, y, z, 0, 0, 0);
            }
        }
    }

    private static void drop(final Window w, final Minecraft mc) {
        for (int i = 0; i < w.slotOfMask.length; i++) {
            final int slot = w.slotOfMask[i];
            if (slot >= 0) {
                OWNER[slot] = null;
                MASK_OF_SLOT[slot] = -1;
            }
        }
        for (final BlockPos pos : w.blocks) {
            final Key key = new Key(pos, w.side);
            SLOT_OF.remove(key);
            BARE.remove(key);
            // Re-rendering the freed faces lets them fall back to the shared dust look.
            if (mc != null) dirty(mc, pos);
        }
        WINDOWS_NOW.remove(w);
    }

    private static void dirty(final Minecraft mc, final BlockPos pos) {
        mc.levelExtractor.setBlocksDirty(
                pos.getX(), pos.getY(), pos.getZ(), pos.getX(), pos.getY(), pos.getZ());
    }

    static boolean takeStale(final int slot) {
        // Reads and clears, so each marking reports true once.
        final boolean stale = STALE[slot];
        STALE[slot] = false;
        return stale;
    }

    public static void markAllStale() {
        Arrays.fill(STALE, true);
    }

    static void draw(final int slot, final int size, final byte[] out) {
        final Window w = OWNER[slot];
        // Free slots, or slots with no mask, are painted fully transparent across size*size RGBA
        // pixels.
        if (w == null || MASK_OF_SLOT[slot] < 0) {
            Arrays.fill(out, 0, size * size * 4, (byte) 0);
            return;
        }
        // The window's dust is scaled by the share WindSource gives its side before painting.
        final float amount = w.dust * WindSource.dustShare(w.side);
        DustPattern.draw(out, size, MASK_OF_SLOT[slot], amount,
                w.red ? DustPattern.RED_SAND : DustPattern.SAND);
    }
}
