package com.garritor.weatherglass.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits film quads against the glass faces they lie on.
 * <p>
 * Rects are in block-local coordinates, values fixed on their axis.
 * Vertices are packed 5 floats each (x y z u v).
 */
public final class FilmClip {

    /** How far a glass rect's plane may sit from the film's plane and still count as under it. */
    private static final float NEAR = 0.02F;

    /** Allows for vertex-float error on what should be an exact coordinate. */
    private static final float FLAT = 1.0E-4F;

    /**
     * Axis-aligned rectangle in block-local coordinates. The coordinate on {@code axis} is the plane; the other
     * two ({@code u}, then {@code v}) are the rectangle.
     */
    public record Rect(int axis, float plane, float u0, float u1, float v0, float v1) {
    }

    /** Receives each draw piece. */
    @FunctionalInterface
    public interface Sink {

        void piece(float[] vertices, int[] light);
    }

    /** Local position of quad corner {@code i}, for gathering a face's corners. */
    @FunctionalInterface
    public interface Coord {

        float at(int i);
    }

    private FilmClip() {
    }

    /**
     * Records a glass face's rect, if it's an axis-aligned rectangle; other quads are skipped.
     *
     * @param x local x of corner {@code i}
     * @param y local y of corner {@code i}
     * @param z local z of corner {@code i}
     */
    public static void note(List<Rect> rects, Coord x, Coord y, Coord z) {
        // Packs the corners as x y z per corner, the 12-float layout rect() reads.
        float[] v = new float[12];
        for (int i = 0; i < 4; i++) {
            v[i * 3] = x.at(i);
            v[i * 3 + 1] = y.at(i);
            v[i * 3 + 2] = z.at(i);
        }
        Rect rect = rect(v);
        if (rect != null) {
            rects.add(rect);
        }
    }

    /** The rect {@code xyz} spans (12 floats: 4 corners of x y z), or null. */
    public static Rect rect(float[] xyz) {
        for (int axis = 0; axis < 3; axis++) {
            float p = xyz[axis];
            boolean flat = true;
            for (int i = 1; i < 4; i++) {
                // A plane needs all four corners within FLAT of corner 0 on that axis; the first
                // such axis wins.
                if (Math.abs(xyz[i * 3 + axis] - p) > FLAT) {
                    flat = false;
                    break;
                }
            }
            if (!flat) {
                continue;
            }
            // These are the other two axes in x y z order: plane x gives u=y, v=z; plane y gives
            // u=x, v=z; plane z gives u=x, v=y.
            int ua = axis == 0 ? 1 : 0;
            int va = axis == 2 ? 1 : 2;
            float u0 = Float.MAX_VALUE, u1 = -Float.MAX_VALUE, v0 = Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
            // Only the corners' bounding box is kept, so corner order doesn't matter here.
            for (int i = 0; i < 4; i++) {
                u0 = Math.min(u0, xyz[i * 3 + ua]);
                u1 = Math.max(u1, xyz[i * 3 + ua]);
                v0 = Math.min(v0, xyz[i * 3 + va]);
                v1 = Math.max(v1, xyz[i * 3 + va]);
            }
            // A span of FLAT or less on either axis gives null, so every rect has a nonzero extent
            // to divide by in clip.
            return (u1 - u0) > FLAT && (v1 - v0) > FLAT ? new Rect(axis, p, u0, u1, v0, v1) : null;
        }
        return null;
    }

    /**
     * Splits one film quad along the edges of the glass rects under it. A film fully covered by one glass rect,
     * not flat, or with no glass under it is drawn as-is.
     *
     * @param vertices 4 corners of x y z u v, in 5-float order
     * @param light    packed light per corner, interpolated across the split
     * @param glass    glass rects (see {@link #note}); empty draws as-is
     * @param sink     receives each piece
     */
    public static void clip(float[] vertices, int[] light, List<Rect> glass, Sink sink) {
        // With no glass, or a film that isn't flat, the caller's own arrays go straight to the
        // sink.
        if (glass.isEmpty()) {
            sink.piece(vertices, light);
            return;
        }
        float[] xyz = new float[12];
        for (int i = 0; i < 4; i++) {
            xyz[i * 3] = vertices[i * 5];
            xyz[i * 3 + 1] = vertices[i * 5 + 1];
            xyz[i * 3 + 2] = vertices[i * 5 + 2];
        }
        Rect film = rect(xyz);
        if (film == null) {
            sink.piece(vertices, light);
            return;
        }
        // Glass on the film's plane, cut to the film; one that covers the whole film draws it unsplit.
        List<Rect> under = new ArrayList<>();
        for (Rect r : glass) {
            // Only glass on the film's axis and within NEAR of its plane counts. NEAR (0.02)
            // exceeds the film offsets FilmLayout uses, which are at most 0.005.
            if (r.axis() != film.axis() || Math.abs(r.plane() - film.plane()) > NEAR) {
                continue;
            }
            float cu0 = Math.max(film.u0(), r.u0());
            float cu1 = Math.min(film.u1(), r.u1());
            float cv0 = Math.max(film.v0(), r.v0());
            float cv1 = Math.min(film.v1(), r.v1());
            if (cu1 - cu0 <= FLAT || cv1 - cv0 <= FLAT) {
                continue;
            }
            // One rect spanning the whole film, within FLAT, ends the method at once, even if
            // earlier rects were already gathered.
            if (cu0 <= film.u0() + FLAT && cu1 >= film.u1() - FLAT
                    && cv0 <= film.v0() + FLAT && cv1 >= film.v1() - FLAT) {
                sink.piece(vertices, light);
                return;
            }
            under.add(new Rect(film.axis(), film.plane(), cu0, cu1, cv0, cv1));
        }
        if (under.isEmpty()) {
            sink.piece(vertices, light);
            return;
        }

        // Pieces start with the glass-covered parts themselves, leaving out any that overlaps one
        // already kept; the grid below adds only cells outside every kept one, so no part of the
        // film is drawn twice.
        List<Rect> pieces = new ArrayList<>();
        for (Rect r : under) {
            if (pieces.stream().noneMatch(p -> p.u0() < r.u1() && r.u0() < p.u1()
                    && p.v0() < r.v1() && r.v0() < p.v1())) {
                pieces.add(r);
            }
        }
        List<Rect> kept = List.copyOf(pieces);

        // Grid the film by every glass edge and add the cells no kept glass rect covers.
        float[] us = edges(film.u0(), film.u1(), under, true);
        float[] vs = edges(film.v0(), film.v1(), under, false);
        for (int i = 0; i + 1 < us.length; i++) {
            for (int j = 0; j + 1 < vs.length; j++) {
                // The grid lines include every rect edge, so a cell lies wholly inside or outside
                // each rect and its midpoint decides. The strict bounds leave a cell that only
                // touches a rect edge bare.
                float mu = (us[i] + us[i + 1]) / 2;
                float mv = (vs[j] + vs[j + 1]) / 2;
                boolean bare = true;
                for (Rect r : kept) {
                    if (mu > r.u0() && mu < r.u1() && mv > r.v0() && mv < r.v1()) {
                        bare = false;
                        break;
                    }
                }
                if (bare) {
                    pieces.add(new Rect(film.axis(), film.plane(), us[i], us[i + 1], vs[j], vs[j + 1]));
                }
            }
        }

        // Re-emit each piece bilinearly from the film's own corners.
        int ua = film.axis() == 0 ? 1 : 0;
        int va = film.axis() == 2 ? 1 : 2;
        int[] s = new int[4];
        int[] t = new int[4];
        int[] corner = new int[4];
        for (int i = 0; i < 4; i++) {
            // Each corner is classed by the half of the film it sits in: s is 1 past the u
            // midpoint, t past the v midpoint. corner[s + 2t] then maps (low u, low v)=0, (high u,
            // low v)=1, (low u, high v)=2 and (high u, high v)=3 back to the film's own corner
            // index, the order lerp2 reads.
            s[i] = xyz[i * 3 + ua] > (film.u0() + film.u1()) / 2 ? 1 : 0;
            t[i] = xyz[i * 3 + va] > (film.v0() + film.v1()) / 2 ? 1 : 0;
            corner[s[i] + 2 * t[i]] = i;
        }
        for (Rect piece : pieces) {
            // This is the fraction of the film's extent, which rect() keeps above FLAT.
            float ps0 = (piece.u0() - film.u0()) / (film.u1() - film.u0());
            float ps1 = (piece.u1() - film.u0()) / (film.u1() - film.u0());
            float pt0 = (piece.v0() - film.v0()) / (film.v1() - film.v0());
            float pt1 = (piece.v1() - film.v0()) / (film.v1() - film.v0());
            float[] out = new float[20];
            int[] outLight = new int[4];
            for (int i = 0; i < 4; i++) {
                // Output corner i takes the same low/high side as film corner i, so every piece
                // keeps the film's winding. Example: film u 0..1 and piece u 0.25..0.75 give ps0
                // 0.25 and ps1 0.75.
                float ps = s[i] == 0 ? ps0 : ps1;
                float pt = t[i] == 0 ? pt0 : pt1;
                for (int k = 0; k < 5; k++) {
                    out[i * 5 + k] = lerp2(vertices, corner, k, ps, pt);
                }
                outLight[i] = lerpLight(light, corner, ps, pt);
            }
            sink.piece(out, outLight);
        }
    }

    /** Subdivision positions for one axis: the film's extent plus every clipping rectangle edge on it. */
    private static float[] edges(float from, float to, List<Rect> rects, boolean alongU) {
        List<Float> out = new ArrayList<>();
        out.add(from);
        out.add(to);
        for (Rect r : rects) {
            out.add(alongU ? r.u0() : r.v0());
            out.add(alongU ? r.u1() : r.v1());
        }
        out.sort(null);
        List<Float> unique = new ArrayList<>();
        for (Float f : out) {
            float v = f;
            // Under rects are already cut to the film, so this mostly catches float drift. The
            // negated form also drops NaN.
            if (!(v >= from - FLAT && v <= to + FLAT)) {
                continue;
            }
            // Values within FLAT of the last kept one collapse into it. Example: film 0..1 with
            // glass 0.25..0.5 and 0.5..0.75 gives 0, 0.25, 0.5, 0.75, 1.
            if (unique.isEmpty() || v - unique.get(unique.size() - 1) > FLAT) {
                unique.add(v);
            }
        }
        float[] edges = new float[unique.size()];
        for (int i = 0; i < edges.length; i++) {
            edges[i] = unique.get(i);
        }
        return edges;
    }

    private static float lerp2(float[] v, int[] corner, int k, float s, float t) {
        float a = v[corner[0] * 5 + k];
        float b = v[corner[1] * 5 + k];
        float c = v[corner[2] * 5 + k];
        float d = v[corner[3] * 5 + k];
        // a and b blend along s at t=0, c and d at t=1, then t blends the two rows.
        return (a * (1 - s) + b * s) * (1 - t) + (c * (1 - s) + d * s) * t;
    }

    /** Bilinear over the packed sky/block channels. */
    private static int lerpLight(int[] light, int[] corner, float s, float t) {
        // Block light is in the low 16 bits and sky in the high 16. Each is interpolated on its
        // own, rounded, then repacked. Example: block 240 and 0 at s 0.5, t 0 give 120.
        int block = Math.round(channel(light, corner, 0, s, t));
        int sky = Math.round(channel(light, corner, 16, s, t));
        return (block & 0xFFFF) | ((sky & 0xFFFF) << 16);
    }

    private static float channel(int[] light, int[] corner, int shift, float s, float t) {
        float a = (light[corner[0]] >>> shift) & 0xFFFF;
        float b = (light[corner[1]] >>> shift) & 0xFFFF;
        float c = (light[corner[2]] >>> shift) & 0xFFFF;
        float d = (light[corner[3]] >>> shift) & 0xFFFF;
        return (a * (1 - s) + b * s) * (1 - t) + (c * (1 - s) + d * s) * t;
    }
}
