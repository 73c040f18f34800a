/*
 * Builds the pixel outline of an ellipse, or of an arc of one, as a Path2 made only of horizontal
 * and vertical line segments. buildEllipseArc first computes two step tables with
 * computeOctantBoundary: row runs for the top and bottom octants and column runs for the left and
 * right octants. It then either mirrors both tables into all eight octants or clips them to an
 * angle range. For a range, computeStartOctant and computeEndOctant turn each end angle into an
 * octant code plus clip bounds, and dispatchOctantSpans draws those clipped octants. All methods
 * are static and share no state; the tables are rebuilt on each call.
 */
package geom.arc;

import shape.Path2;

public class EllipseRasterizer {

  /*
   * Draws the clipped part of one octant. octant[0] is the octant code,
   * octant[1] and octant[2] the lower and upper clip bounds.
   */
  static void dispatchOctantSpans(Path2 path, int cx, int cy,
      int edgeRight, int edgeBottom, int semiMinor, int semiMajor,
      int[] spansDown, int[] spansRight, int[] octant) {

    // Codes 0, 3, 4 and 7 draw column runs from spansRight measured with semiMinor, and codes 1,
    // 2, 5 and 6 draw row runs from spansDown with semiMajor; buildEllipseArc passes halfWidth and
    // halfHeight into those two parameters. Right-hand codes anchor at edgeRight and lower codes
    // at edgeBottom, while the others use the true centre. A code outside 0 to 7 draws nothing.
    switch (octant[0]) {

      case 0:
        drawClippedColumnsRightUp(path, spansRight, edgeRight, cy, semiMinor, octant[1], octant[2]);
        break;

      case 1:
        drawClippedSpansUpRight(path, spansDown, edgeRight, cy, semiMajor, octant[1], octant[2]);
        break;

      case 2:
        drawClippedSpansUpLeft(path, spansDown, cx, cy, semiMajor, octant[1], octant[2]);
        break;

      case 3:
        drawClippedColumnsLeftUp(path, spansRight, cx, cy, semiMinor, octant[1], octant[2]);
        break;

      case 4:
        drawClippedColumnsLeftDown(path, spansRight, cx, edgeBottom, semiMinor, octant[1],
            octant[2]);
        break;

      case 5:
        drawClippedSpansDownLeft(path, spansDown, cx, edgeBottom, semiMajor, octant[1], octant[2]);
        break;

      case 6:
        drawClippedSpansDownRight(path, spansDown, edgeRight, edgeBottom, semiMajor, octant[1],
            octant[2]);
        break;

      case 7:
        drawClippedColumnsRightDown(path, spansRight, edgeRight, edgeBottom, semiMinor, octant[1],
            octant[2]);
        break;
    }
  }

  /* -- draws -- */
  static void drawSpansDownRight(Path2 path, int[] spans, int ox, int oy, int ext) {
    // Row k covers columns prev through spans[k], so each table entry is the last column of its
    // row and consecutive rows never overlap. For spans {3, 5, 6} the rows ext, ext-1 and ext-2
    // below oy get columns 0..3, 4..5 and 6..6, offset by ox.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int y = ext - k + oy;
      path.addLine(prev + ox, y, spans[k] + ox, y);
      prev = spans[k] + 1;
    }
  }

  static void drawClippedSpansDownRight(Path2 path, int[] spans, int ox, int oy, int ext, int lo,
      int hi) {
    // Same walk as drawSpansDownRight, but only the part of each run inside lo..hi is drawn, and
    // rows whose run misses that range are skipped. With spans {3, 5, 6}, lo 0 and hi 4, the
    // output is 0..3 and 4..4, and the third row is dropped. prev still advances on skipped rows
    // so later runs keep their true start.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int span = spans[k];
      int y = ext - k + oy;
      if (prev <= hi && span >= lo) {
        path.addLine(Math.max(prev, lo) + ox, y, Math.min(span, hi) + ox, y);
      }
      prev = span + 1;
    }
  }


  static void drawSpansUpRight(Path2 path, int[] spans, int ox, int oy, int ext) {
    // Mirror of drawSpansDownRight across the horizontal axis: the row offset is subtracted from
    // oy instead of added.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int y = oy - (ext - k);
      path.addLine(prev + ox, y, spans[k] + ox, y);
      prev = spans[k] + 1;
    }
  }

  static void drawClippedSpansUpRight(Path2 path, int[] spans, int ox, int oy, int ext, int lo,
      int hi) {
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int span = spans[k];
      int y = oy - (ext - k);
      if (prev <= hi && span >= lo) {
        path.addLine(Math.max(prev, lo) + ox, y, Math.min(span, hi) + ox, y);
      }
      prev = span + 1;
    }
  }


  static void drawSpansUpLeft(Path2 path, int[] spans, int ox, int oy, int ext) {
    // Mirrors the runs to the left of ox, so each line runs from ox - spans[k] to ox - prev, and
    // rows go upward from oy.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ox - spans[k];
      int y = oy - (ext - k);
      path.addLine(x, y, ox - prev, y);
      prev = spans[k] + 1;
    }
  }

  static void drawClippedSpansUpLeft(Path2 path, int[] spans, int ox, int oy, int ext, int lo,
      int hi) {
    // The clip bounds apply to distances from ox, so the larger bound maps to the leftmost drawn
    // x.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int span = spans[k];
      int y = oy - (ext - k);
      if (prev <= hi && span >= lo) {
        path.addLine(ox - Math.min(span, hi), y, ox - Math.max(prev, lo), y);
      }
      prev = span + 1;
    }
  }


  static void drawSpansDownLeft(Path2 path, int[] spans, int ox, int oy, int ext) {
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ox - spans[k];
      int y = ext - k + oy;
      path.addLine(x, y, ox - prev, y);
      prev = spans[k] + 1;
    }
  }

  static void drawClippedSpansDownLeft(Path2 path, int[] spans, int ox, int oy, int ext, int lo,
      int hi) {
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int span = spans[k];
      int y = ext - k + oy;
      if (prev <= hi && span >= lo) {
        path.addLine(ox - Math.min(span, hi), y, ox - Math.max(prev, lo), y);
      }
      prev = span + 1;
    }
  }


  static void drawColumnsRightDown(Path2 path, int[] spans, int ox, int oy, int ext) {
    // Column counterpart of the row draws, with x and y swapped: column k sits ext - k right of ox
    // and covers rows prev through spans[k] below oy.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ext - k + ox;
      path.addLine(x, prev + oy, x, spans[k] + oy);
      prev = spans[k] + 1;
    }
  }

  static void drawClippedColumnsRightDown(Path2 path, int[] spans, int ox, int oy, int ext, int lo,
      int hi) {
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ext - k + ox;
      int span = spans[k];
      if (prev <= hi && span >= lo) {
        path.addLine(x, Math.max(prev, lo) + oy, x, Math.min(span, hi) + oy);
      }
      prev = span + 1;
    }
  }


  static void drawColumnsLeftDown(Path2 path, int[] spans, int ox, int oy, int ext) {
    // Left-hand mirror of drawColumnsRightDown: the column offset is subtracted from ox.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ox - (ext - k);
      path.addLine(x, prev + oy, x, spans[k] + oy);
      prev = spans[k] + 1;
    }
  }

  static void drawClippedColumnsLeftDown(Path2 path, int[] spans, int ox, int oy, int ext, int lo,
      int hi) {
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ox - (ext - k);
      int span = spans[k];
      if (prev <= hi && span >= lo) {
        path.addLine(x, Math.max(prev, lo) + oy, x, Math.min(span, hi) + oy);
      }
      prev = span + 1;
    }
  }


  static void drawColumnsLeftUp(Path2 path, int[] spans, int ox, int oy, int ext) {
    // Columns go left of ox, and the runs go upward from oy.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ox - (ext - k);
      path.addLine(x, oy - spans[k], x, oy - prev);
      prev = spans[k] + 1;
    }
  }

  static void drawClippedColumnsLeftUp(Path2 path, int[] spans, int ox, int oy, int ext, int lo,
      int hi) {
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ox - (ext - k);
      int span = spans[k];
      if (prev <= hi && span >= lo) {
        path.addLine(x, oy - Math.min(span, hi), x, oy - Math.max(prev, lo));
      }
      prev = span + 1;
    }
  }


  static void drawColumnsRightUp(Path2 path, int[] spans, int ox, int oy, int ext) {
    // Columns go right of ox, and the runs go upward from oy.
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ext - k + ox;
      path.addLine(x, oy - spans[k], x, oy - prev);
      prev = spans[k] + 1;
    }
  }

  static void drawClippedColumnsRightUp(Path2 path, int[] spans, int ox, int oy, int ext, int lo,
      int hi) {
    int prev = 0;
    for (int k = 0; k < spans.length; k++) {
      int x = ext - k + ox;
      int span = spans[k];
      if (prev <= hi && span >= lo) {
        path.addLine(x, oy - Math.min(span, hi), x, oy - Math.max(prev, lo));
      }
      prev = span + 1;
    }
  }


  // Midpoint-style stepping: for each row from ry down to hi, records the run length reached.
  static int[] computeOctantBoundary(int rx, int ry, int lo, int hi) {
    // There is one entry for each row from ry down to hi inclusive. Each entry holds the step
    // count at which the stepping leaves that row, which is the last column of that row's run.
    int[] boundary = new int[ry - hi + 1];

    // Trace for rx = ry = 10 and hi = 8: d starts at -1700 and stays negative for steps 0 to 2, so
    // row 10 is left at count 3, row 9 at count 5 and row 8 at count 6, giving {3, 5, 6}.
    int d = rx * rx + ry * 2 * ry - rx * 2 * rx * ry;
    int count = 0;

    for (int y = ry; y >= hi; count++) {

      if (d < 0) {
        d += ry * ry * (count * 4 + 6);
      } else {
        boundary[ry - y] = count;
        d = d + ry * ry * (count * 4 + 6) + rx * 4 * rx * (1 - y);
        y--;
      }
    }

    return boundary;
  }

  static double normalizeAngle(double angle) {
    // Maps any angle into 0 to 360; for example -30 gives -30 - (-1)*360 = 330, and 725 gives 5.
    double a = angle - Math.floor(angle / 360) * 360;
    return a < 0 ? a + 360 : a;
  }

  /* -- quadrant dispatch -- */
  static int[] computeStartOctant(double angle, int rx, int ry, int x, int hi) {
    int[] result = new int[3];
    // With a normalized angle this selects quadrant 0 to 3. Each quadrant then splits into two
    // octants by comparing the projected point coordinate against the branch value passed as x.
    int quadrant = (int) (angle / 90);

    switch (quadrant) {

      case 0:
        if (x < rx) {
          result[0] = 0;
          result[1] = -ry;
          result[2] = hi;
        } else {
          result[0] = 1;
          result[1] = 0;
          result[2] = rx;
        }
        break;

      case 1:
        if (x > -rx) {
          result[0] = 2;
          result[1] = -rx;
          result[2] = x;
        } else {
          result[0] = 3;
          result[1] = 0;
          result[2] = -ry;
        }
        break;

      case 2:
        if (x < -rx) {
          result[0] = 4;
          result[1] = ry;
          result[2] = hi;
        } else {
          result[0] = 5;
          result[1] = 0;
          result[2] = -rx;
        }
        break;

      case 3:
        if (x > rx) {
          result[0] = 6;
          result[1] = rx;
          result[2] = x;
        } else {
          result[0] = 7;
          result[1] = 0;
          result[2] = ry;
        }
        break;
    }

    return result;
  }

  static int[] computeEndOctant(double angle, int rx, int ry, int x, int hi) {
    // Bounds mirror computeStartOctant: where the start keeps one side of its octant, the end
    // keeps the opposite side. This lets an arc that starts and ends in the same octant merge the
    // two ranges.
    int[] result = new int[3];
    int quadrant = (int) (angle / 90);

    switch (quadrant) {

      case 0:
        if (x < rx) {
          result[0] = 0;
          result[1] = 0;
          result[2] = -ry;
        } else {
          result[0] = 1;
          result[1] = rx;
          result[2] = x;
        }
        break;

      case 1:
        if (x > -rx) {
          result[0] = 2;
          result[1] = 0;
          result[2] = -rx;
        } else {
          result[0] = 3;
          result[1] = -ry;
          result[2] = hi;
        }
        break;

      case 2:
        if (x < -rx) {
          result[0] = 4;
          result[1] = 0;
          result[2] = ry;
        } else {
          result[0] = 5;
          result[1] = -rx;
          result[2] = x;
        }
        break;

      case 3:
        if (x > rx) {
          result[0] = 6;
          result[1] = 0;
          result[2] = rx;
        } else {
          result[0] = 7;
          result[1] = ry;
          result[2] = hi;
        }
        break;
    }

    return result;
  }

  /* -- main entry point -- */
  public static Path2 buildEllipseArc(int x, int y, int width, int height, double startAngle,
      double arcExtent, Path2 destPath) {

    Path2 result = new Path2(false);

    int halfWidth = width / 2;
    int cx = x + halfWidth;
    int halfHeight = height / 2;
    int cy = y + halfHeight;
    // For an even width or height, the right and lower mirrors are anchored one pixel left of, or
    // above, the centre used for the left and upper mirrors.
    int endX = (width % 2 == 0) ? cx - 1 : cx;
    int endY = (height % 2 == 0) ? cy - 1 : cy;

    int halfWidthSq = halfWidth * halfWidth;
    int halfHeightSq = halfHeight * halfHeight;
    double cornerLength = Math.sqrt(halfWidthSq + halfHeightSq);

    int branchLow, branchHigh;

    // For an ellipse with semi-axes a and b, the slope is -1 at x = a²/√(a²+b²) and y =
    // b²/√(a²+b²). For a 20 by 20 box, 100 / 14.142 = 7.07, so branchLow is 7 and branchHigh is 8.
    // Whether each value is rounded up or down depends on which axis is shorter.
    if (halfWidth < halfHeight) {
      branchLow = (int) Math.ceil(halfWidthSq / cornerLength);
      branchHigh = (int) Math.floor(halfHeightSq / cornerLength);
    } else {
      branchLow = (int) Math.floor(halfWidthSq / cornerLength);
      branchHigh = (int) Math.ceil(halfHeightSq / cornerLength);
    }

    // The row table is built along the half-height and the column table along the half-width, with
    // the roles of the branch values swapped. The same routine serves both octant families.
    int[] spansDown = computeOctantBoundary(halfWidth, halfHeight, branchLow, branchHigh);
    int[] spansRight = computeOctantBoundary(halfHeight, halfWidth, branchHigh, branchLow);

    // Trailing runs wider than branchLow are cut back to it, so row runs stop at the branch
    // column. The column table is cut at branchHigh in the same way.
    for (int k = spansDown.length - 1; spansDown[k] > branchLow; k--) {
      spansDown[k] = branchLow;
    }

    for (int k = spansRight.length - 1; spansRight[k] > branchHigh; k--) {
      spansRight[k] = branchHigh;
    }

    if (Math.abs(arcExtent) >= 360) {
      // full ellipse — paint all octants
      drawSpansDownRight(result, spansDown, endX, endY, halfHeight);
      drawSpansUpRight(result, spansDown, endX, cy, halfHeight);
      drawSpansUpLeft(result, spansDown, cx, cy, halfHeight);
      drawSpansDownLeft(result, spansDown, cx, endY, halfHeight);

      drawColumnsRightDown(result, spansRight, endX, endY, halfWidth);
      drawColumnsLeftDown(result, spansRight, cx, endY, halfWidth);
      drawColumnsLeftUp(result, spansRight, cx, cy, halfWidth);
      drawColumnsRightUp(result, spansRight, endX, cy, halfWidth);

    } else {
      // arc segment — normalize and orient angles
      double sa = normalizeAngle(startAngle);
      // The end angle is normalized from the already normalized start angle, so sa and ea both lie
      // in 0 to 360.
      double ea = normalizeAngle(sa + arcExtent);

      // After this swap the arc always runs counterclockwise from sa to ea. For example, start 90
      // with extent -30 becomes sa 60 and ea 90.
      if (arcExtent < 0) {
        double swap = sa;
        sa = ea;
        ea = swap;
      }

      // The angles are negated because the path's y axis grows downward. At 30° on a 20 by 20 box,
      // the projected point is (8, -5), and quadrant 0 picks octant 1 with bounds 0..8 because 8
      // is not below branchLow 7.
      double startRad = -Math.toRadians(sa);
      double endRad = -Math.toRadians(ea);

      int[] startOct = computeStartOctant(sa, (int) (halfWidth * Math.cos(startRad)),
          (int) (halfHeight * Math.sin(startRad)), branchLow, branchHigh);
      int[] endOct = computeEndOctant(ea, (int) (halfWidth * Math.cos(endRad)),
          (int) (halfHeight * Math.sin(endRad)), branchLow, branchHigh);

      // When both ends fall in one octant and sa precedes ea, the two clip ranges merge into a
      // single draw. Even codes keep the start's lower bound and take the end's upper bound, and
      // odd codes do the reverse.
      if (sa < ea && startOct[0] == endOct[0]) {
        if (startOct[0] % 2 == 0) {
          startOct[2] = endOct[2];
        } else {
          startOct[1] = endOct[1];
        }

        dispatchOctantSpans(result, cx, cy, endX, endY, halfWidth, halfHeight, spansDown, spansRight,
            startOct);
      } else if (sa != ea) {
        // Otherwise both end octants are drawn clipped and every octant between them is drawn
        // whole, walking counterclockwise and wrapping past 7. If sa > ea within one octant, the
        // walk covers the other seven. A zero extent (sa == ea) draws nothing.
        dispatchOctantSpans(result, cx, cy, endX, endY, halfWidth, halfHeight, spansDown, spansRight,
            startOct);
        dispatchOctantSpans(result, cx, cy, endX, endY, halfWidth, halfHeight, spansDown, spansRight,
            endOct);

        int currentOct = (startOct[0] + 1) % 8;
        int targetOct = endOct[0];

        while (currentOct != targetOct) {

          switch (currentOct) {

            case 0:
              drawColumnsRightUp(result, spansRight, endX, cy, halfWidth);
              break;

            case 1:
              drawSpansUpRight(result, spansDown, endX, cy, halfHeight);
              break;

            case 2:
              drawSpansUpLeft(result, spansDown, cx, cy, halfHeight);
              break;

            case 3:
              drawColumnsLeftUp(result, spansRight, cx, cy, halfWidth);
              break;

            case 4:
              drawColumnsLeftDown(result, spansRight, cx, endY, halfWidth);
              break;

            case 5:
              drawSpansDownLeft(result, spansDown, cx, endY, halfHeight);
              break;

            case 6:
              drawSpansDownRight(result, spansDown, endX, endY, halfHeight);
              break;

            case 7:
              drawColumnsRightDown(result, spansRight, endX, endY, halfWidth);
              break;
          }

          currentOct = (currentOct + 1) % 8;
        }
      }
    }

    // The returned path is always the new one built here. When destPath is given, it is passed
    // into that path's combineWith call rather than being returned.
    if (destPath != null) {
      result.combineWith(destPath);
    }

    return result;
  }
}
