/*
 * Rasterizes an integer line segment into a Path2 of one-pixel-thick rectangles, optionally dashed
 * and clipped to a set of rectangles. strokeLine makes dy non-negative, flipping the dash
 * direction when it swaps the ends, then picks an axis-aligned or a Bresenham-style slanted
 * renderer. A renderer either draws the whole segment through finishSegment or, for each clip
 * rectangle, finds the visible sub-span and draws from there. Dashing goes through DashPattern,
 * whose index, offset and on state walkDashes reads and advances while it calls the renderer's
 * drawRun and advance to emit or skip pixels.
 */
package geom.arc;

import ma.Path2;

public class DashedLine {

    // Rounded offset along x of the line (dx, dy) at offset dist along y.
    static int computeError(int dx, int dy, int dist, boolean y) {
    	int bias;
    	int xerr;
    	// Example with abs(dx) <= abs(dy): dx=3, dy=5, dist=2 gives bias 5 and (12+5)/10 = 1 for
    	// the exact 1.2.
    	if (Math.abs(dx) <= Math.abs(dy)) {
    		bias = dx > 0 ? dy : -dy;
    		return (dx * 2 * dist + bias) / (dy * 2);
    	}
    	// Otherwise the bias comes from branches on the y flag and the signs; e.g. dx=5, dy=2,
    	// dist=1, y=true gives xerr=-1, biases=10-2=8 and a result of 8/4=2 for the exact 2.5.
    	if (y) {
			xerr = -dx + (dy < 0 ? 0 : dx > 0 ? 2 * dy : -2 * dy);
		} else
			xerr = dx + (dy > 0 ? 0 : dx > 0 ? 2 * dy : -2 * dy);
    	int biases = dx * 2 * dist + (xerr + ((dx > 0) == (dy > 0) ? -1 : 1));
        return biases / (dy * 2);
    }
    /**
     * Swapping the arguments gives the offset along y at offset dist along x, dividing by 2*dx;
     * clipTo uses it for crossings of vertical clip edges.
     */
    static int computeErrorSwapped(int dx, int dy, int dist, boolean y) {
    	return computeError(dy, dx, dist, y);
    }
    /**
     * Keeps computeError's argument order; clipTo uses it for crossings of horizontal clip edges.
     */
    static int computeErrorDirect(int dx, int dy, int dist, boolean y) {
    	return computeError(dx, dy, dist, y);
    }
    
	/**
	 * A position inside a cyclic list of dash lengths; the constructor marks even indices as on,
	 * and after that on flips at every dash boundary.
	 */
	public static class DashPattern {
		/**
		 * Dash lengths cycled through by index; copies may share this array.
		 */
		float[] dashes;
		/**
		 * The same lengths back to front, used when a segment is walked from its far end.
		 */
		float[] reversed;
		/**
		 * Distance already covered inside dashes[index]; walkDashes draws dashes[index] - offset
		 * more before the next boundary.
		 */
		float offset = 0;
		/**
		 * Running total of every distance passed to advanceBy.
		 */
		float consumed = 0;
		
		boolean on = false;
		int index = 0;
		public DashPattern() {
			
		}
		public DashPattern(float[] patterns, float offset) {
			dashes = patterns;
			// Filled from the end, so reversed[i] equals patterns[length-1-i].
			reversed = new float[patterns.length];
			{
				int n = patterns.length;
				for (float patt : patterns) {
					reversed[--n] = patt;
				}
			}
			// Skips whole dashes until the offset lies inside one; e.g. patterns {3, 2} with
			// offset 4 ends at index 1, offset 1, on false.
			while (offset > patterns[index]) {
				offset -= patterns[index];
				index = ++index % patterns.length;
			}
			this.offset = offset;
			on = index % 2 == 0;
		}
		/**
		 * Returns an independent position over the same dashes array, moved forward by offset, and
		 * leaves this pattern where it was; the copy has no reversed array.
		 */
		DashPattern copyAt(float offset) {
			DashPattern copy = new DashPattern();
			copy.offset = this.offset;
			copy.on = on;
			copy.index = index;
			copy.dashes = dashes;
			copy.advanceBy(offset);
			return copy;
		}
		/**
		 * Produces the pattern for one segment of length offset and moves this pattern past it, so
		 * consecutive segments keep the dash phase. Forward, the copy starts at the current
		 * position. Reversed, this advances first, so the copy starts at the segment's far end
		 * with a mirrored index.
		 */
		DashPattern scaled(double scale, float offset, boolean reversed) {
			DashPattern copy = new DashPattern();
			copy.dashes = new float[dashes.length];
			if (reversed) {
				advanceBy(offset);
				// E.g. dashes {4, 2} stopped 1 into dash 0: the mirrored index is 1, reversed[1]
				// is 4, and the offset 4-1=3 leaves the 1 unit between the dash start and the
				// segment end.
				copy.offset = (float)(scale * ( dashes[index] - this.offset));
				copy.on = on;
				copy.index = this.reversed.length - index - 1;
				for (int i = 0; i < this.reversed.length; ++i)
					copy.dashes[i] = (float)(scale * this.reversed[i]);
			}
			else {
				copy.offset = (float)(scale * this.offset);
				copy.on = on;
				copy.index = index;
				for (int i = 0; i < dashes.length; ++i)
					copy.dashes[i] = (float)(scale * dashes[i]);
				advanceBy(offset);
			}
			return copy;
		}
		/**
		 * Like scaled with a scale of 1, except that the copy shares this pattern's dashes or
		 * reversed array.
		 */
		DashPattern split(float offset, boolean reversed) {
			DashPattern copy = new DashPattern();
			copy.dashes = new float[dashes.length];
			if (reversed) {
				advanceBy(offset);
				copy.offset = dashes[index] - this.offset;
				copy.on = on;
				copy.index = this.reversed.length - index - 1;
				copy.dashes = this.reversed;
			} else {
				copy.offset = this.offset;
				copy.on = on;
				copy.index = index;
				copy.dashes = dashes;
				advanceBy(offset);
			}
			return copy;
		}
		/**
		 * The >= test moves a position that lands exactly on a boundary into the next dash; e.g.
		 * dashes {3, 2} at index 0 and offset 0, advanced by 4, end at index 1, offset 1, with on
		 * flipped once.
		 */
		void advanceBy(float offset) {
			consumed += offset;
			offset += this.offset;
			while (offset >= dashes[index]) {
				offset -= dashes[index];
				index = ++index % dashes.length;
				on = !on;
			}
			this.offset = offset;
		}
		/**
		 * Jumps to the start of the following dash, flips on, and returns that dash's full length
		 * for walkDashes to add to its carried fraction.
		 */
		float nextDash() {
			offset = 0;
			index = ++index % dashes.length;
			on = !on;
			return dashes[index];
		}
	}
    
    /**
     * x0..y1 are the normalized end points; curX and curY form the cursor that drawRun and advance
     * move and that callers set before walking. drawRun emits pixels, and advance moves without
     * emitting.
     */
    static abstract class LineRenderer {
    	Path2 path;
    	int x0, y0, x1, y1;
    	int curX, curY;
    	
    	abstract void finishSegment();
    	abstract void drawRun(int length);
    	abstract void clipTo(int[] clipBox, int width);
    	abstract void advance(int len);

		LineRenderer(int x0, int y0, int x1, int y1, Path2 path) {
			this.x0 = x0;
			this.y0 = y0;
			this.x1 = x1;
			this.y1 = y1;
			this.path = path;
		}
		/**
		 * Splits length major-axis steps into whole strides and carries each dash's fraction into
		 * the next, so rounding does not drift. E.g. dashes {2.5, 1.5} from offset 0 with length
		 * 5: draw 2 (carry .5), skip 2 (1.5+.5), then the last step lies in an on dash and is
		 * drawn.
		 */
		void walkDashes(int length, DashPattern pattern) {
			float dash = pattern.dashes[pattern.index] - pattern.offset;
			int stride = (int) dash;
			dash -= stride;
			while (length > stride) {
				if (pattern.on)
					drawRun(stride);
				else
					advance(stride);
				length -= stride;
				stride = (int) (dash += pattern.nextDash());
				dash -= stride;
			}
			// A trailing remainder in an on dash is drawn and recorded in the pattern. One in an
			// off dash emits nothing, and the pattern keeps its position.
			if (length > 0 && pattern.on) {
				drawRun(length);
				pattern.advanceBy(length);
			}
		}
		

		static abstract class SlantedLineRenderer extends LineRenderer {
			/**
			 * Bresenham state: error is the running decision value and errorStart its value at
			 * (x0, y0). errorStepMajor is the change for a major-axis step alone, errorStepMinor
			 * the change for a step on both axes, and majorLength the number of major steps.
			 */
			int dx, dy,
			stepX, absDx, stepY, absDy,
			errorStepMinor, errorStepMajor,
			error, errorStart,
			majorLength
			;
			// Clips both end points against one rectangle using outcodes.
			@Override
			void clipTo(int[] clipBox, int width) {
				// width is the base index of this rectangle's min x, min y, max x, max y in
				// clipBox. The maxima are inclusive, so 1 is added to test them as exclusive
				// bounds. The bits are 1 for left, 2 for right, 8 for above and 4 for below.
				int mincx = clipBox[0 + width],
						mincy = clipBox[1 + width],
						maxcx = clipBox[2 + width] + 1,
						maxcy = clipBox[3 + width] + 1,
	
						outCode0 = (x0 < mincx ? (1 << 0) : 0) | (x0 >= maxcx ? (1 << 1) : 0) |
						(y0 < mincy ? (1 << 3) : 0) | (y0 >= maxcy ? (1 << 2) : 0),
						outCode1 = (x1 < mincx ? (1 << 0) : 0) | (x1 >= maxcx ? (1 << 1) : 0) |
						(y1 < mincy ? (1 << 3) : 0) | (y1 >= maxcy ? (1 << 2) : 0);
	
				if ((outCode0 & outCode1) != 0) return;
				if (outCode0 == 0 && outCode1 == 0) {
					finishSegment();
					return;
				}
				
				// MAX_VALUE marks that no horizontal edge has set jmp0x yet, so a vertical edge
				// test takes over.
				int jmp0x = Integer.MAX_VALUE, jmp1x = 0;
				int jmp0y = 0, jmp1y = 0;
				
				// The bounds are made relative to (x0, y0) because the crossing helpers work with
				// offsets from the start point.
				int minx = mincx - x0,
					maxx = maxcx - x0,
					miny = mincy - y0,
					maxy = maxcy - y0;
				
				// The entry point goes first on the horizontal edge the start lies beyond. If the
				// start is also left or right and that crossing is still outside in x, the
				// vertical edge crossing replaces it. E.g. (0,0) to (10,5) with a box over x 4..20
				// and y 0..20 gives jmp0x=4 and jmp0y=50/20=2.
				if (outCode0 != 0) {
					if ((outCode0 & (1 << 3)) != 0) {
						jmp0x = computeErrorDirect(dx, dy, miny, true);
						jmp0y = miny; }
					else if ((outCode0 & (1 << 2)) != 0) {
							jmp0y = maxy - 1;
							jmp0x = computeErrorDirect(dx, dy, jmp0y, false); }
					if ((outCode0 & (1 << 0)) != 0 && (minx > jmp0x || jmp0x == Integer.MAX_VALUE)) {
						jmp0x = minx;
						jmp0y = computeErrorSwapped(dx, dy, minx, false); }
					else if ((outCode0 & (1 << 1)) != 0 && (jmp0x >= maxx || jmp0x == Integer.MAX_VALUE)) {
						jmp0x = maxx - 1;
						jmp0y = computeErrorSwapped(dx, dy, maxx - 1, false); }
					// An entry point outside the box means the line misses it, so nothing is
					// drawn.
					if (jmp0x < minx || jmp0x >= maxx || jmp0y < miny || jmp0y >= maxy) return;
				} else {
					jmp0x = 0;
					jmp0y = 0;
				}
				// An inside end point is used as it is; otherwise the exit point is found the same
				// way and made absolute.
				jmp1x = x1;
				jmp1y = y1;
				if (outCode1 != 0) {
					int t1x, t1y;
					if ((outCode1 & (1 << 3)) != 0) {
						t1x = computeErrorDirect(dx, dy, miny, true);
						t1y = miny; }
					else if ((outCode1 & (1 << 2)) != 0) {
						t1y = maxy - 1;
						t1x = computeErrorDirect(dx, dy, t1y, false); }
					else {
						// No horizontal edge applies, so MAX_VALUE lets the vertical edge tests
						// decide.
						t1x = Integer.MAX_VALUE;
						t1y = 0;
					}
					if ((outCode1 & (1 << 0)) != 0 && (minx > t1x || t1x == Integer.MAX_VALUE)) {
						t1x = minx;
						t1y = computeErrorSwapped(dx, dy, minx, false); }
					else if ((outCode1 & (1 << 1)) != 0 && (t1x >= maxx || t1x == Integer.MAX_VALUE)) {
						t1x = maxx - 1;
						t1y = computeErrorSwapped(dx, dy, maxx - 1, false); }
					if (t1x < minx || t1x >= maxx || t1y < miny || t1y >= maxy) return;
					jmp1x = x0 + t1x;
					jmp1y = y0 + t1y;
				}
				// Both points are absolute here; drawSlanted rebuilds the error term for the
				// clipped start.
				drawSlanted(x0 + jmp0x, y0 + jmp0y, jmp1x, jmp1y);
			}
			
			SlantedLineRenderer(int x0, int y0, int x1, int y1, Path2 path) {
				super(x0, y0, x1, y1, path);
				dx = x1 - x0;
				dy = y1 - y0;
				// strokeLine makes dy >= 0, so stepY is always 1 and stepX holds the sign of dx.
				if (dx > 0) {
					stepX = stepY = 1;
					absDx = dx;
					absDy = dy;
				}
				else {
					stepY = 1; stepX = -1;
					absDx = -dx; absDy = dy;
				}
			}
			/**
			 * Euclidean length, used to turn dash lengths into major-axis steps.
			 */
			float length() {
				return (float)Math.sqrt(dx * dx + dy * dy);
			}
			abstract void drawSlanted(int x0, int y0, int x1, int y1);
			static class ShallowLine extends SlantedLineRenderer {
				ShallowLine(int x0, int y0, int x1, int y1, Path2 path) {
					super(x0, y0, x1, y1, path);
					// With x as the major axis, dx=5, dy=2 gives errorStart -1, errorStepMajor 4
					// and errorStepMinor -6.
					errorStart = 2 * absDy - absDx;
					errorStepMinor = 2 * (absDy - absDx);
					errorStepMajor = 2 * absDy;
					majorLength = absDx;
				}
				@Override
				void drawRun(int length) {
					// Pixels on one row merge into one rectangle, which is flushed when the next
					// step changes row. The closing rectangle includes the final curX, so n steps
					// cover n+1 pixels and finishSegment reaches x1.
					int startX = curX;
					while (length-- > 0) {
						if (error >= 0) {
							// Rectangles are given min x first, whichever way stepX goes.
							if (stepX > 0)
								path.addRect(startX, curY, curX, curY);
							else
								path.addRect(curX, curY, startX, curY);
							startX = (curX += stepX);
							curY += stepY;
							error += errorStepMinor;
						} else {
							error += errorStepMajor;
							curX += stepX;
						}
					}
					if (stepX > 0)
						path.addRect(startX, curY, curX, curY);
					else
						path.addRect(curX, curY, startX, curY);
				}

				@Override
				void advance(int len) {
					while (len-- > 0) {
						curX += stepX;
						if (error >= 0) {
							curY += stepY;
							error += errorStepMinor;
						} else
							error += errorStepMajor;
					}
				}

				@Override
				void finishSegment() {
					error = errorStart;
					curX = x0;
					curY = y0;
					drawRun(majorLength);
				}
				@Override
				void drawSlanted(int x0, int y0, int x1, int y1) {
					// After a major steps and b minor steps the error has gained 2*absDy*a and
					// lost 2*absDx*b. E.g. dx=5, dy=2 entering at offset (3,1) gives -1 + 2*(6-5)
					// = 1, the value stepping would reach.
					error = errorStart + 2 * (absDy * Math.abs(x0 - this.x0) - absDx * Math.abs(y0 - this.y0));
					curX = x0;
					curY = y0;
					drawRun(dx > 0 ? x1 - x0 : x0 - x1);
				}
			}
			
			/**
			 * Mirror of ShallowLine with y as the major axis. Because dy is non-negative, runs
			 * move down in y and each rectangle is one column wide.
			 */
			static class SteepLine extends SlantedLineRenderer {
				SteepLine(int x0, int y0, int x1, int y1, Path2 path) {
					super(x0, y0, x1, y1, path);
					errorStart = 2 * absDx - absDy;
					errorStepMinor = 2 * (absDx - absDy);
					errorStepMajor = 2 * absDx;
					majorLength = absDy;
				}
				@Override
				void drawRun(int length) {
					int startY = curY;
					while (length-- > 0) {
						if (error >= 0) {
							path.addRect(curX, startY, curX, curY);
							startY = (curY += stepY);
							curX += stepX;
							error += errorStepMinor;
						} else {
							error += errorStepMajor;
							curY += stepY;
						}
					}
					path.addRect(curX, startY, curX, curY);
				}

				@Override
				void advance(int len) {
					while (len-- > 0) {
						curY += stepY;
						if (error >= 0) {
							curX += stepX;
							error += errorStepMinor;
						} else
							error += errorStepMajor;
					}
				}

				@Override
				void finishSegment() {
					error = errorStart;
					curX = x0;
					curY = y0;
					drawRun(majorLength);
				}
				@Override
				void drawSlanted(int x0, int y0, int x1, int y1) {
					error = errorStart + 2 * (absDx * Math.abs(y0 - this.y0) - absDy * Math.abs(x0 - this.x0));
					curX = x0;
					curY = y0;
					// y1 - y0 needs no abs because dy is non-negative.
					drawRun(y1 - y0);
				}
			}
			

			static class DashedShallowLine extends ShallowLine {
				DashPattern dashes;
				DashedShallowLine(int x0, int y0, int x1, int y1, Path2 path, DashPattern pattern, boolean reversed) {
					super(x0, y0, x1, y1, path);
					float len = length();
					// Scaling by majorLength/len turns Euclidean dash lengths into major-axis
					// steps. For example, dx=4, dy=3 gives len 5 and scale 0.8, so a dash of 5
					// covers 4 steps. This also advances the given pattern by len.
					dashes = pattern.scaled(majorLength / len, len, reversed);
				}
				@Override
				void finishSegment() {
					error = errorStart;
					curX = x0;
					curY = y0;
					// Walks the stored pattern itself, so this call advances it.
					walkDashes(majorLength, dashes);
				}
				@Override
				void drawSlanted(int x0, int y0, int x1, int y1) {
					error = errorStart + 2 * (absDy * Math.abs(x0 - this.x0) - absDx * Math.abs(y0 - this.y0));
					curX = x0;
					curY = y0;
					// copyAt moves a copy past the major steps clipped away, so the dashes stay in
					// phase. The stored pattern stays at the segment start for the next clip
					// rectangle.
					walkDashes(Math.abs(x1 - x0), dashes.copyAt(Math.abs(x0 - this.x0)));
				}
			}
			static class DashedSteepLine extends SteepLine {
				DashPattern dashes;
				DashedSteepLine(int x0, int y0, int x1, int y1, Path2 path, DashPattern pattern, boolean reversed) {
					super(x0, y0, x1, y1, path);
					float len = length();
					// The scale is absDy over the Euclidean length, so dash lengths count y steps.
					dashes = pattern.scaled(majorLength / len, len, reversed);
				}
				@Override
				void finishSegment() {
					error = errorStart;
					curX = x0;
					curY = y0;
					walkDashes(majorLength, dashes);
				}
				@Override
				void drawSlanted(int x0, int y0, int x1, int y1) {
					error = errorStart + 2 * (absDx * Math.abs(y0 - this.y0) - absDy * Math.abs(x0 - this.x0));
					curX = x0;
					curY = y0;
					walkDashes(y1 - y0, dashes.copyAt(y0 - this.y0));
				}
			}
		}
		
		static abstract class AxisLineRenderer extends LineRenderer {
			AxisLineRenderer(int x0, int y0, int x1, int y1, Path2 path) {
				super(x0, y0, x1, y1, path);
			}
			/**
			 * Draws a one-column segment from y0 down to y1 at x0.
			 */
			static class VerticalLine extends AxisLineRenderer {
				int dy;
				@Override
				void finishSegment() {
					path.addRect(x0, y0, x1, y1);
				}
				@Override
				void drawRun(int length) {
					// Unlike the slanted runs, the far end is exclusive: n steps cover rows curY
					// through curY+n-1.
					int startY = curY;
					curY += length;
					path.addRect(x0, startY, x1, curY - 1);
				}
				VerticalLine(int x0, int y0, int x1, int y1, Path2 path) {
					super(x0, y0, x1, y1, path);
					dy = y1 - y0;
				}
				@Override
				void advance(int len) {
					curY += len;
				}
				@Override
				void clipTo(int[] clipBox, int width) {
					// Clip bounds are inclusive here. The segment is skipped if its column or its
					// rows miss the box, and clamped to the box otherwise.
					if (x0 < clipBox[0 + width] || x0 > clipBox[2 + width] ||
							y0 > clipBox[3 + width] || y1 < clipBox[1 + width])
						return;
					drawSpan(Math.max(y0, clipBox[1 + width]),
							Math.min(y1, clipBox[3 + width]));
				}
				void drawSpan(int y0, int y1) {
					path.addRect(x0, y0, x0, y1);
				}
			}
			static class HorizontalLine extends AxisLineRenderer {
				/**
				 * dx keeps its sign because strokeLine only normalizes dy. The methods branch on
				 * it to emit rectangles min x first.
				 */
				int dx;
				HorizontalLine(int x0, int y0, int x1, int y1, Path2 path) {
					super(x0, y0, x1, y1, path);
					dx = x1 - x0;
				}
				@Override
				void finishSegment() {
					if (dx > 0)
						path.addRect(x0, y0, x1, y1);
					else
						path.addRect(x1, y1, x0, y0);
				}
				@Override
				void drawRun(int length) {
					// For a leftward line the run covers curX-length+1 through startX, again with
					// an exclusive far end; y1 equals y0 here.
					int startX = curX;
					if (dx > 0)
						path.addRect(startX, y0, (curX += length) - 1, y1);
					else
						path.addRect((curX -= length) + 1, y1, startX, y0);
				}
				@Override
				void advance(int len) {
					curX = dx > 0 ? curX + len : curX - len;
				}
				@Override
				void clipTo(int[] clipBox, int width) {
					if (y0 < clipBox[1 + width] || y0 > clipBox[3 + width] ||
							Math.min(x0, x1) > clipBox[2 + width] || Math.max(x0, x1) < clipBox[0 + width])
						return;
					int lx0, lx1;
					// For a leftward line lx0 is the rightmost visible x and lx1 the leftmost,
					// which keeps the direction of travel for the dashed drawSpan.
					if (dx > 0) {
						lx0 = Math.max(x0, clipBox[0 + width]);
						lx1 = Math.min(x1, clipBox[2 + width]);
					} else {
						lx0 = Math.min(x0, clipBox[2 + width]);
						lx1 = Math.max(x1, clipBox[0 + width]);
					}
					drawSpan(lx0, lx1);
				}
				void drawSpan(int x0, int x1) {
					if (x0 < x1)
						path.addRect(x0, y0, x1, y0);
					else
						path.addRect(x1, y0, x0, y0);
				}
			}
			static class DashedVerticalLine extends VerticalLine {
				DashPattern dashes;
				DashedVerticalLine(int x0, int y0, int x1, int y1, Path2 path, DashPattern pattern, boolean reversed) {
					super(x0, y0, x1, y1, path);
					// split moves the caller's pattern past this segment, so the next segment
					// continues the phase.
					this.dashes = pattern.split(dy = y1 - y0, reversed);
				}
				@Override
				void finishSegment() {
					curX = x0;
					curY = y0;
					walkDashes(dy, dashes);
				}
				@Override
				void drawSpan(int y0, int y1) {
					curX = x0;
					curY = y0;
					// copyAt skips the rows clipped off above the span, keeping the dashes in
					// phase.
					walkDashes(y1 - y0, dashes.copyAt(y0 - this.y0));
				}
			}
			static class DashedHorizontalLine extends HorizontalLine {
				DashPattern dashes;
				DashedHorizontalLine(int x0, int y0, int x1, int y1, Path2 path, DashPattern pattern) {
					super(x0, y0, x1, y1, path);
					// Splits forward by the absolute length, whatever the sign of dx.
					this.dashes = pattern.split(Math.abs(dx = x1 - x0), false);
				}
				@Override
				void finishSegment() {
					curX = x0;
					curY = y0;
					walkDashes(Math.abs(dx), dashes);
				}
				@Override
				void drawSpan(int x0, int x1) {
					curX = x0;
					curY = y0;
					// The skipped distance is measured from this.x0 in absolute value; this works
					// both ways because clipTo passes the span start in the direction of travel.
					walkDashes(Math.abs(x1 - x0), dashes.copyAt(Math.abs(x0 - this.x0)));
				}
			}
		}
	}
    public static Path2 strokeLine(int x0, int y0, int x1, int y1, Path2 clipTo, DashPattern dashes, boolean reversed) {
		// Starts empty; the renderers add their rectangles to it.
		Path2 result = new Path2(false);
		int dx = x1 - x0, dy = y1 - y0;
		// A zero-length line is a single point. It is kept only if it is inside the clip and, when
		// dashed, falls in an on dash.
		if (dx == 0 && dy == 0) {
			if ((clipTo == null || clipTo.contains(x0, y0)) &&
					(dashes == null || dashes.on))
				return new Path2(x0, y0, x0, y0);
			return result;
		}
		// Swapping the ends gives every renderer a non-negative dy. Setting reversed makes the
		// dash pattern be walked from the far end, so it still matches the original direction.
		if (dy < 0)
			return strokeLine(x1, y1, x0, y0, clipTo, dashes, true);
		LineRenderer renderer;
		if (dashes == null) {
			// dx == 0 goes to VerticalLine, which runs along y, and dy == 0 goes to
			// HorizontalLine, which runs along x. An exact diagonal (dy == abs(dx)) uses the steep
			// renderer.
			if (dx == 0)
				renderer = new LineRenderer.AxisLineRenderer.VerticalLine(x0, y0, x1, y1, result);
			else if (dy == 0)
				renderer = new LineRenderer.AxisLineRenderer.HorizontalLine(x0, y0, x1, y1, result);
			else if (dy < Math.abs(dx))
				renderer = new LineRenderer.SlantedLineRenderer.ShallowLine(x0, y0, x1, y1, result);
			else
				renderer = new LineRenderer.SlantedLineRenderer.SteepLine(x0, y0, x1, y1, result);
		} else if (dx == 0) {
			renderer = new LineRenderer.AxisLineRenderer.DashedVerticalLine(x0, y0, x1, y1,
					result, dashes, reversed);
		} else if (dy == 0) {
			renderer = new LineRenderer.AxisLineRenderer.DashedHorizontalLine(x0, y0, x1, y1, result, dashes);
		} else if (dy < Math.abs(dx)) {
			renderer = new LineRenderer.SlantedLineRenderer.DashedShallowLine(x0, y0, x1, y1,
					result, dashes, reversed);
		} else {
			renderer = new LineRenderer.SlantedLineRenderer.DashedSteepLine(x0, y0, x1, y1,
					result, dashes, reversed);
		}
		// Without a bounded clip the whole segment is drawn once. Otherwise each clip rectangle
		// draws its own visible part into result.
		if (clipTo == null || clipTo.isUnbounded()) {
			renderer.finishSegment();
			return result;
		}
		// The clip region stores its count at [0], then four ints per rectangle.
		for (int idx = 1; idx < clipTo.rects[0]; idx += 4) {
			renderer.clipTo(clipTo.rects, idx);
		}
		return result;
	}
}
