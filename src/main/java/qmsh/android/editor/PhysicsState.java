package qmsh.android.editor;

final class PhysicsState {
  public double scale = 1.0;
  public double damping = 1.0;
  public double stiffness = 1.0;
  public double positionX = 0.0;
  public double positionY = 0.0;
  public double positionZ = 0.0;
  public double velocityScale = 1.0;
  public double accelScale = 1.0;
  public double velocityX = 0.0;
  public double velocityY = 0.0;
  public double maxSpeed = 10.0;
  public double offsetX = 0.0;
  public double offsetY = 0.0;
  public double offsetZ = 0.0;
  public double rotationX = 0.0;
  public double rotationY = 1.0;
  public double rotationZ = 0.0;
  public double minDistance = 0.1;
  public double maxDistance = 1000.0;
  public double zoom = 1.0;
  public double frameRate = 60.0;
  public int touchCount = 3;
  public int mode = Mode.MODE_ONE;
  /**
   * Evaluated once from the declared maxDistance, giving 500. Later changes to maxDistance do not
   * update it.
   */
  public double initialDistance = maxDistance * 0.5;


  /**
   * Each of these holds a 4x4 matrix as 16 floats.
   */
  float[] projectionMatrix = new float[16];
  float[] viewMatrix = new float[16];
  float[] modelMatrix = new float[16];
  float[] mvpMatrix = new float[16];
  float[] tempMatrix = new float[16];
  /**
   * Its fourth component is 1, so it is a homogeneous point.
   */
  float[] upVector = new float[] { 0, 0, 0, 1.f };
  float[] touchVector = new float[4];
  float[] resultVector = new float[4];
  /**
   * Holds only the mode constants, which are the values used for mode.
   */
  public static final class Mode {
    protected Mode() {
    }
    public static final int MODE_ONE = 1, MODE_TWO = 2;
    private static final int[] MODES = { MODE_ONE, MODE_TWO };
  }

  int pointerIdA, pointerIdB, pointerIdC;
  public PhysicsState() {
  }
}
