/*
 * Each segment already holds one command letter and its numbers, and writeToPath replays the
 * segments in order onto an android.graphics.Path. A six-float array carries the current point,
 * the last control point and the subpath start from one group to the next. The previous letter
 * lets S and T reflect the control point of a preceding C/S or Q/T. Elliptical arcs are converted
 * to center form and drawn as cubic curves.
 */
package graphics;

import android.graphics.Path;

/**
 * One command of SVG path data, with its numbers. Lowercase commands are relative.
 */
public final class PathSegment {
    public char type;
    public float[] params;

    public PathSegment(char type, float[] params) {
        this.type = type;
        this.params = params;
    }

    public PathSegment(PathSegment other) {
        this.type = other.type;
        this.params = other.params.clone();
    }

    /**
     * Plays the segments onto path. Extra number groups repeat the command (after M, as L). An
     * incomplete group or an unknown command throws IllegalArgumentException.
     */
    public static void writeToPath(PathSegment[] segments, Path path) {
        // Current point, last control point and subpath start.
        float[] s = new float[6];
        // Starting as 'm' means a leading S or T has no curve to reflect, so it uses the current
        // point as its first control point.
        char previous = 'm';
        for (PathSegment segment : segments) {
            segment.play(path, s, previous);
            previous = segment.type;
        }
    }

    private void play(Path path, float[] s, char previous) {
        char cmd = Character.toLowerCase(type);
        // The letter's position in this string indexes the table of numbers per group below; upper
        // and lower case map to the same entry.
        int n = "zhvmltsqca".indexOf(cmd);
        if (n < 0) {
            throw new IllegalArgumentException("Unknown path command " + type);
        }
        // Numbers per group: z 0, h and v 1, m, l and t 2, s and q 4, c 6, a 7.
        n = new int[] {0, 1, 1, 2, 2, 2, 4, 4, 6, 7}[n];
        if (n == 0) {
            path.close();
            // After a close, both the current point and the control point return to the subpath
            // start saved by the last moveTo.
            s[0] = s[2] = s[4];
            s[1] = s[3] = s[5];
            return;
        }
        // For example, L with 4 numbers draws two lines, but with 3 numbers it throws. An empty
        // list throws for every command except z.
        if (params.length == 0 || params.length % n != 0) {
            throw new IllegalArgumentException("Incomplete parameters for path command " + type);
        }
        // Lowercase means relative, and each group is offset from the current point as it stands
        // after the previous group.
        boolean rel = cmd == type;
        char prev = Character.toLowerCase(previous);
        for (int k = 0; k < params.length; k += n) {
            float[] p = params;
            float bx = rel ? s[0] : 0;
            float by = rel ? s[1] : 0;
            float x = s[0];
            float y = s[1];
            float cx = x;
            float cy = y;
            switch (cmd) {
                case 'm':
                case 'l':
                    x = bx + p[k];
                    y = by + p[k + 1];
                    if (cmd == 'm' && k == 0) {
                        path.moveTo(x, y);
                        s[4] = x;
                        s[5] = y;
                    } else {
                        path.lineTo(x, y);
                    }
                    cx = x;
                    cy = y;
                    break;
                case 'h':
                    x = bx + p[k];
                    path.lineTo(x, y);
                    cx = x;
                    break;
                case 'v':
                    y = by + p[k];
                    path.lineTo(x, y);
                    cy = y;
                    break;
                case 'c':
                case 's':
                    float x1 = s[0];
                    float y1 = s[1];
                    int o = k;
                    if (cmd == 'c') {
                        x1 = bx + p[k];
                        y1 = by + p[k + 1];
                        o += 2;
                    } else if (prev == 'c' || prev == 's') {
                        // Reflects the previous second control point about the current point. With
                        // current point (10,10) and control point (6,8), the first control point
                        // is (14,12).
                        x1 = 2 * s[0] - s[2];
                        y1 = 2 * s[1] - s[3];
                    }
                    cx = bx + p[o];
                    cy = by + p[o + 1];
                    x = bx + p[o + 2];
                    y = by + p[o + 3];
                    path.cubicTo(x1, y1, cx, cy, x, y);
                    break;
                case 'q':
                case 't':
                    if (cmd == 'q') {
                        cx = bx + p[k];
                        cy = by + p[k + 1];
                    } else if (prev == 'q' || prev == 't') {
                        cx = 2 * s[0] - s[2];
                        cy = 2 * s[1] - s[3];
                    }
                    // For Q (n 4) this picks numbers 2 and 3 of the group; for T (n 2) it picks
                    // numbers 0 and 1.
                    x = bx + p[k + n - 2];
                    y = by + p[k + n - 1];
                    path.quadTo(cx, cy, x, y);
                    break;
                default:
                    // Each arc group holds rx, ry, rotation in degrees, the large-arc flag, the
                    // sweep flag, then the end point. A flag is true when it is nonzero.
                    x = bx + p[k + 5];
                    y = by + p[k + 6];
                    arc(path, s[0], s[1], x, y, p[k], p[k + 1], p[k + 2], p[k + 3] != 0, p[k + 4] != 0);
                    cx = x;
                    cy = y;
                    break;
            }
            // State is written only after the group is drawn, so bx, by and the reflections above
            // read the previous group's values.
            s[0] = x;
            s[1] = y;
            s[2] = cx;
            s[3] = cy;
            prev = cmd;
        }
    }

    // Draws an SVG elliptical arc as cubic curves of at most a quarter turn each.
    private static void arc(Path path, float x0, float y0, float x1, float y1, float rx, float ry,
            float angle, boolean large, boolean sweep) {
        if (x0 == x1 && y0 == y1) {
            return;
        }
        if (rx == 0 || ry == 0) {
            path.lineTo(x1, y1);
            return;
        }
        double a = Math.abs(rx);
        double b = Math.abs(ry);
        double phi = Math.toRadians(angle);
        double cos = Math.cos(phi);
        double sin = Math.sin(phi);
        double dx = (x0 - x1) / 2.0;
        double dy = (y0 - y1) / 2.0;
        double xp = cos * dx + sin * dy;
        double yp = -sin * dx + cos * dy;
        // A lambda above 1 means the radii are too small to span the end points. Both radii then
        // grow by sqrt(lambda) until the arc just fits, num comes out near 0, and max(0, ...)
        // absorbs negative rounding.
        double lambda = xp * xp / (a * a) + yp * yp / (b * b);
        if (lambda > 1) {
            a *= Math.sqrt(lambda);
            b *= Math.sqrt(lambda);
        }
        double num = a * a * b * b - a * a * yp * yp - b * b * xp * xp;
        double coef = Math.sqrt(Math.max(0, num / (a * a * yp * yp + b * b * xp * xp)));
        if (large == sweep) {
            coef = -coef;
        }
        double cxp = coef * a * yp / b;
        double cyp = -coef * b * xp / a;
        double cx = cos * cxp - sin * cyp + (x0 + x1) / 2.0;
        double cy = sin * cxp + cos * cyp + (y0 + y1) / 2.0;
        // Example: from (1,0) to (0,1) with rx = ry = 1, no rotation, large false and sweep true
        // gives xp 0.5, yp -0.5, coef 1, center (0,0), t1 0 and dt pi/2, so one cubic is drawn.
        double t1 = Math.atan2((yp - cyp) / b, (xp - cxp) / a);
        double dt = Math.atan2((-yp - cyp) / b, (-xp - cxp) / a) - t1;
        // Gives dt the sign of the sweep flag by adding or removing a full turn.
        if (sweep && dt < 0) {
            dt += 2 * Math.PI;
        } else if (!sweep && dt > 0) {
            dt -= 2 * Math.PI;
        }
        // The 1e-9 slack keeps an exact quarter or half turn from gaining an extra piece through
        // rounding.
        int parts = Math.max(1, (int) Math.ceil(Math.abs(dt) / (Math.PI / 2) - 1e-9));
        double step = dt / parts;
        // Each piece's control points sit k times the radius along the tangents at its two ends.
        // For a quarter turn, k is about 0.552.
        double k = 4.0 / 3.0 * Math.tan(step / 4);
        for (int i = 0; i < parts; i++) {
            double ta = t1 + i * step;
            double tb = ta + step;
            double[] e = {
                a * (Math.cos(ta) - k * Math.sin(ta)), b * (Math.sin(ta) + k * Math.cos(ta)),
                a * (Math.cos(tb) + k * Math.sin(tb)), b * (Math.sin(tb) - k * Math.cos(tb)),
                a * Math.cos(tb), b * Math.sin(tb)};
            float[] q = new float[6];
            for (int j = 0; j < 6; j += 2) {
                q[j] = (float) (cx + cos * e[j] - sin * e[j + 1]);
                q[j + 1] = (float) (cy + sin * e[j] + cos * e[j + 1]);
            }
            path.cubicTo(q[0], q[1], q[2], q[3], q[4], q[5]);
        }
    }
}
