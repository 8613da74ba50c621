/**
 * Float helpers for 2D and 3D vectors, plus an integer random generator. atan2Approx turns a unit
 * vector into an angle in turns by folding it into one quadrant and reading a 128-entry arcsine
 * table, which initTable must fill first.
 */
public final class MathUtil
{
  private static float[] table;
  private static int TABLE_SIZE = 128;

  private static float SQRT_HALF = 0.70710677F;
  private static float TWO_PI = 6.2831855F;
  /**
   * Starts at 0, so the sequence is the same on every run.
   */
  private static int seed;

  public static final float cross(float ux, float uy, float vx, float vy)
  {
    return ux * vy - uy * vx;
  }

  public static final int nextRandom() {
    // Integer overflow wraps, so the sequence repeats modulo 2^32; from seed 0 the first value is
    // 1644122275.
    seed = seed * -1644122275 - 1644122275;
    return seed;
  }

  // table of asin(x) / (2 * pi) for x in [0, sqrt(1/2))
  public static final void initTable() {
    // Until this runs, table is null and atan2Approx cannot look up a value.
    table = new float[TABLE_SIZE];
    for (int i = 0; i < TABLE_SIZE; i++) {
      table[i] = (asinApprox(i * SQRT_HALF / TABLE_SIZE) / TWO_PI);
    }
  }

  public static final float asinApprox(float x) {
    float a2 = x * x;
    float a3 = a2 * x;
    float a5 = a3 * a2;
    float a7 = a5 * a2;
    // Arcsine series truncated after the x^7 term, with coefficients 1/6, 3/40 and 5/112.
    return x + 0.16666667F * a3 + 0.075F * a5 + 0.04464286F * a7;
  }

  public static final void normalize3(float[] vec) {
    // A zero vector is left as it is, which avoids dividing by a zero length.
    if ((vec[0] == 0.0F) && (vec[1] == 0.0F) && (vec[2] == 0.0F)) {
      return;
    }
    float len = safeSqrt(vec[0] * vec[0] + vec[1] * vec[1] + vec[2] * vec[2]);
    vec[0] /= len;
    vec[1] /= len;
    vec[2] /= len;
  }

  public static final void normalize2(float[] vec) {
    if ((vec[0] == 0.0F) && (vec[1] == 0.0F)) {
      return;
    }
    float len = safeSqrt(vec[0] * vec[0] + vec[1] * vec[1]);
    vec[0] /= len;
    vec[1] /= len;
  }

  public static final float safeSqrt(float val) {
    return val < 0.0F ? 0.0F : (float)Math.sqrt(val);
  }

  // direction of the unit vector (x, y) in turns, looked up in the asin table
  public static final float atan2Approx(float x, float y) {
    float corr = 0.0F;

    // Rotates the vector by whole quarter turns into x >= 0, y >= 0 and keeps the turns in corr.
    // The angle is measured clockwise from +y, so (0, 1) gives 0, (1, 0) gives 0.25 and (0, -1)
    // gives 0.5.
    if (x >= 0.0F)
      if (y >= 0.0F) { corr = 0.0F; }
      else { corr = 0.25F; float t = y; y = x; x = -t; }
    else {
      if (y < 0.0F) { corr = 0.5F; x = -x; y = -y; }
      else { corr = 0.75F; float t = x; x = y; y = -t; }
    }

    float val = 0.0F;
    // Beyond 45 degrees, arcsine of the other coordinate is used, keeping the index inside the
    // table's range of inputs below sqrt(1/2).
    if (x > SQRT_HALF)
    {
      int index = (int)(y * (TABLE_SIZE / SQRT_HALF));
      if (index < 0) index = 0;
      if (index >= TABLE_SIZE) index = TABLE_SIZE - 1;
      val = 0.25F - table[index];
    }
    else
    {
      int index = (int)(x * (TABLE_SIZE / SQRT_HALF));
      if (index < 0) index = 0;
      if (index >= TABLE_SIZE) index = TABLE_SIZE - 1;
      val = table[index];
    }

    return corr + val;
  }
}
