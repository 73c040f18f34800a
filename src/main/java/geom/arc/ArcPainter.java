package geom.arc;

import paint.ArcPaint;
import shape.ArcPoint;
import shape.Path2;

/**
 * Paints arc parts around a center. Each arc point comes with its own dx/dy pair, and every call
 * also gets the Path2 ellipse mask and the antialiasing value.
 */
public interface ArcPainter {

  void paintOuterArc(
      int centerX, int centerY,
      ArcPoint innerStart, int innerStartDx, int innerStartDy,
      ArcPoint innerEnd, int innerEndDx, int innerEndDy,
      ArcPaint paint, java.awt.d_2 outlineStroke, java.awt.c_2 antialiasing,
      Path2 ellipseMask);

  void paintInnerArc(
      int centerX, int centerY,
      ArcPoint innerStart, int innerStartDx, int innerStartDy,
      ArcPoint innerEnd, int innerEndDx, int innerEndDy,
      java.awt.d_2 innerStroke, java.awt.c_2 antialiasing,
      Path2 ellipseMask);

  void paintFilledArc(
      int centerX, int centerY,
      ArcPoint outerStart, int outerStartDx, int outerStartDy,
      ArcPoint outerEnd, int outerEndDx, int outerEndDy,
      ArcPaint paint, ArcPaint chordPaint,
      java.awt.d_2 outlineStroke, java.awt.c_2 antialiasing,
      Path2 ellipseMask);
}
