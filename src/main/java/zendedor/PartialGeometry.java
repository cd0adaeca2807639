/*
 * Point helpers working on float arrays and direction codes. projectPointOnRectangle rewrites its
 * point argument in place. isParallelTo compares the codes that positionOfPointRelativeToPoint
 * returns.
 */
package zendedor;

/**
 * Geometry helpers for the export of connections. Direction codes: 0 right, 1 up, 2 left, 3 down
 * (y grows upwards); two directions are parallel when both are horizontal or both vertical.
 */
public class PartialGeometry {
  /**
   * Moves point onto the nearest edge of the rectangle x1,y1,x2,y2 (corners in any order): a
   * point outside goes to the closest boundary point, a point inside to the closest edge.
   */
  public static void projectPointOnRectangle(float[] point, float[] x1y1x2y2) {
    float minX = Math.min(x1y1x2y2[0], x1y1x2y2[2]);
    float maxX = Math.max(x1y1x2y2[0], x1y1x2y2[2]);
    float minY = Math.min(x1y1x2y2[1], x1y1x2y2[3]);
    float maxY = Math.max(x1y1x2y2[1], x1y1x2y2[3]);
    // Clamping moves an outside point to the nearest boundary point; if nothing moved, the point
    // was inside or on an edge.
    float x = Math.max(minX, Math.min(maxX, point[0]));
    float y = Math.max(minY, Math.min(maxY, point[1]));
    if (x == point[0] && y == point[1]) {
      // Inside: the edge at the smallest distance wins
      float[] distances = {x - minX, maxX - x, y - minY, maxY - y};
      // On a tie the lower index wins: left, then right, then bottom, then top. For example,
      // rectangle 0..10 by 0..4 and point (5,1) give distances 5,5,1,3, so the point goes to
      // (5,0). A point already on an edge has distance 0 and stays.
      int nearest = 0;
      for (int i = 1; i < 4; i++) {
        if (distances[i] < distances[nearest]) {
          nearest = i;
        }
      }
      x = nearest == 0 ? minX : nearest == 1 ? maxX : x;
      y = nearest == 2 ? minY : nearest == 3 ? maxY : y;
    }
    point[0] = x;
    point[1] = y;
  }

  /**
   * Direction from (x1,y1) towards (x2,y2) along its main axis; equal points give 0.
   */
  public static int positionOfPointRelativeToPoint(float x1, float y1, float x2, float y2) {
    float dx = x2 - x1;
    float dy = y2 - y1;
    // A tie goes to the horizontal axis: (0,0) to (3,-3) gives 0, and (0,0) to (-3,3) gives 2.
    if (Math.abs(dx) >= Math.abs(dy)) {
      return dx >= 0 ? 0 : 2;
    }
    return dy > 0 ? 1 : 3;
  }

  public static boolean isParallelTo(int direction1, int direction2) {
    // Even codes (0, 2) are horizontal and odd codes (1, 3) vertical, so only the parity is
    // compared.
    return direction1 % 2 == direction2 % 2;
  }
}
