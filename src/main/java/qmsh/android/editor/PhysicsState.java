/*
 * Groups mutable camera, viewport, projection and lighting values with preallocated float buffers
 * and integer handles. It has no behavior, so the code that reads these fields decides what they
 * mean and when they must be filled.
 */
package qmsh.android.editor;

final class PhysicsState {
  public double scale = 1.0;
  public double damping = 1.0;
  public double stiffness = 1.0;
  public double positionX = 0.0;
  public double viewportX = 0.0;
  public double viewportY = 0.0;
  public double viewportWidth = 1.0;
  public double viewportHeight = 1.0;
  public double eyeX = 0.0;
  public double eyeY = 0.0;
  public double eyeZ = 10.0;
  public double centerX = 0.0;
  public double centerY = 0.0;
  public double centerZ = 0.0;
  public double upX = 0.0;
  public double upY = 1.0;
  public double upZ = 0.0;
  public double zNear = 0.1;
  public double zFar = 1000.0;
  public double aspectRatio = 1.0;
  public double fieldOfView = 60.0;
  public int renderPass = 3;
  public int projectionMode = Mode.MODE_ONE;
  /**
   * Evaluated once from the declared zFar, giving 500. Later changes to zFar do not
   * update it.
   */
  public double orthoDepth = zFar * 0.5;


  /**
   * Sixteen floats each, room for one 4x4 matrix, allocated once so the same arrays can be
   * refilled.
   */
  float[] projectionMatrix = new float[16];
  float[] viewMatrix = new float[16];
  float[] modelMatrix = new float[16];
  float[] mvpMatrix = new float[16];
  float[] lightModelMatrix = new float[16];
  /**
   * A homogeneous point with w = 1 at the origin; the world and eye arrays hold four values each
   * and start zeroed.
   */
  float[] lightPosInModelSpace = new float[] { 0, 0, 0, 1.f };
  float[] lightPosInWorldSpace = new float[4];
  float[] lightPosInEyeSpace = new float[4];
  /**
   * Holds only the mode constants, which are the values used for projectionMode.
   */
  public static final class Mode {
    protected Mode() {
    }
    public static final int MODE_ONE = 1, MODE_TWO = 2;
    private static final int[] MODES = { MODE_ONE, MODE_TWO };
  }

  int mvpMatrixHandle, mvMatrixHandle, lightPosHandle;
  public PhysicsState() {
  }
}
