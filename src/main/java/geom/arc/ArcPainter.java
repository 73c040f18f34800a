package geom.arc;

import java.awt.Color;
import java.awt.Composite;

import paint.ArcPaint;
import shape.ArcPoint;
import shape.Path2;

/**
 * Paints arc parts around a center. Each arc point comes with its own dx/dy pair, and every call
 * also gets the composite, the background colour and the Path2 ellipse mask.
 */
public interface ArcPainter {

  void paintOuterArc(
      int centerX, int centerY,
      ArcPoint innerStart, int innerStartDx, int innerStartDy,
      ArcPoint innerEnd, int innerEndDx, int innerEndDy,
      ArcPaint paint, Composite composite, Color bgColor,
      Path2 ellipseMask);

  void paintInnerArc(
      int centerX, int centerY,
      ArcPoint innerStart, int innerStartDx, int innerStartDy,
      ArcPoint innerEnd, int innerEndDx, int innerEndDy,
      Composite composite, Color bgColor,
      Path2 ellipseMask);

  void paintFilledArc(
      int centerX, int centerY,
      ArcPoint outerStart, int outerStartDx, int outerStartDy,
      ArcPoint outerEnd, int outerEndDx, int outerEndDy,
      ArcPaint paint, ArcPaint chordPaint,
      Composite composite, Color bgColor,
      Path2 ellipseMask);
}
