package qmsh.android.editor;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws models with a touch-controlled orbit: one-finger drags rotate and two-finger pinches zoom.
 * onDrawFrame uses GL10 fixed-function calls, while onGles20SurfaceCreated sets up GLES20 state
 * that onGles20DrawFrame draws with in two passes. Touch handling writes the volatile view fields
 * and drawing reads them.
 */
final class OrbitRenderer implements GLTouchRenderer {

	public Vector<Mesh> models = new Vector<Mesh>();

	public volatile double zoom = 1;
	public volatile double scaleX = 1;
	public volatile double scaleY = 1;
	public volatile double scaleZ = 1;

	public volatile double translateX = 0;
	public volatile double translateY = 0;
	public volatile double translateZ = 0;

	/**
	 * Degrees. Dragging keeps rotX and rotY within (-360, 360); touch never changes rotZ.
	 */
	public volatile double rotX = 30;
	public volatile double rotY = 30;
	public volatile double rotZ = 0;

	/**
	 * Degrees, about the axis (quatAxisX, quatAxisY, quatAxisZ), which is unit length when set by
	 * a drag.
	 */
	public volatile double quatAngle = 0;
	public volatile double quatAxisX = 0;
	public volatile double quatAxisY = 1;
	public volatile double quatAxisZ = 0;

	public boolean lightEnabled = false;
	
	long lastTouchTime = -1;
	long minFrameIntervalMillis = -1;
	
	private volatile long lastRenderTime = 0;

	private boolean pinching = false;
	private double touchStartX;
	private double touchStartY;
	private double scaleAtPinch;
	private double pinchX1;
	private double pinchY1;
	private double pinchX2;
	private double pinchY2;
	private double pinchStartDistance;
	private double startRotX;
	private double startRotY;
	private double startRotZ;
	private double startQuatAngle;
	private double startQuatAxisX;
	private double startQuatAxisY;
	private double startQuatAxisZ;
	
	/**
	 * 0 uses the Euler angles rotX/rotY/rotZ and 1 the axis-angle fields; any other value draws
	 * without rotation.
	 */
	public int rotationMode = 0;
	
	public int viewWidth = 1;
	public int viewHeight = 1;
	
	private float clearRed = 0.125f;
	private float clearGreen = 0.125f;
	private float clearBlue = 0.125f;
	private float clearAlpha = 1.0f;
	
	private int pendingProjection;
	private boolean projectionDirtyGl;
	private boolean projectionDirty;
	
	public static interface ChangeListener {
		public void onChanged();
	}

	public ChangeListener zoomListener;
	public ChangeListener rotateListener;

	// Wraps an angle into (-360, 360), keeping its sign
	private static double normalizeAngle(double angle) {
		// Examples: 370 gives 10, -370 gives -10, 720 gives 0. Zero takes the else branch and
		// stays 0.
		if (angle > 0) {
			return angle - (int) (angle / 360.0) * 360;
		} else {
			return -(-angle - (int) (-angle / 360.0) * 360);
		}
	}

	public OrbitRenderer() {
		camera = new PhysicsState();
		// The private constructor builds the snapshot without a camera or a snapshot of its own,
		// which would otherwise recurse without end.
		snapshot = new OrbitRenderer((byte) 0);
	}
	
	/**
	 * A request within minFrameIntervalMillis of the last one is dropped, not queued. With the
	 * default of -1, every call goes through as long as the clock does not step back.
	 */
	private void requestRenderThrottled(GLSurfaceView view) {
		long now = System.currentTimeMillis();
		if (now - lastRenderTime > minFrameIntervalMillis) {
			view.requestRender();
			lastRenderTime = now;
		}
	}

	public PhysicsState camera;
	
	private int flatProgram;
	private int diffuseProgram;
	private int phongProgram;
	
	@Override
	public final void onGles20SurfaceCreated() {
		GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		// LEQUAL rather than LESS lets the second pass in onGles20DrawFrame draw over fragments at
		// the same depth as the first.
		GLES20.glDepthFunc(GLES20.GL_LEQUAL);
		GLES20.glDepthMask(true);
		GLES20.glClearDepthf(1f);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glEnable(GLES20.GL_CULL_FACE);// back-face culling
		// flat-shading
		String vertexShader = ""
			+ "uniform mat4 u_MVPMatrix;\t\t\n"			// A constant representing the combined model/view/projection matrix.
			+ "uniform mat4 u_MVMatrix;\t\t\n"				// A constant representing the combined model/view matrix.
			+ "attribute vec4 a_Position;\t\t\n"		// Per-vertex position information we will pass in.
			+ "attribute vec4 a_Color;\t\t\n"			// Per-vertex color information we will pass in.
			+ "attribute vec3 a_Normal;\t\t\n"			// Per-vertex normal information we will pass in.
			+ "varying vec3 v_Position;\t\t\n"		// This will be passed into the fragment shader.
			+ "varying vec4 v_Color;\t\t\t\n"			// This will be passed into the fragment shader.
			+ "varying vec3 v_Normal;\t\t\t\n"			// This will be passed into the fragment shader.
			+ "void main() {\t\t\t\t\t\n"	// The entry point for our vertex shader.
			+ "\tv_Position = vec3(u_MVMatrix * a_Position);\t\t\t\n"		// Transform the vertex into eye space.
			+ "\tv_Color = a_Color;\t\t\t\t\t\t\t\t\t\n"					// Pass through the color.
			+ "\tv_Normal = vec3(u_MVMatrix * vec4(a_Normal,0.0));\t\n"	// Transform the normal's orientation into eye space.
			+ "\tgl_Position = u_MVPMatrix * a_Position;\t\t\t\t\n"	// gl_Position is a special variable used to store the final position.
			+ "}";
		// Outputs constant gray, so the color and normal varyings have no effect in this program.
		String fragmentShader = ""
			+ "precision mediump float;\t\t\n"
			+ "void main() {\n"			// The entry point for our fragment shader.
			+ "\tgl_FragColor = vec4(0.5,0.5,0.5,1);\n"   // Constant gray.
			+ "}";
		int vertexShaderHandle = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);	
		int fragmentShaderHandle = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		flatProgram = ShaderUtils.linkProgram(vertexShaderHandle, fragmentShaderHandle, new String[] {});
		// End flat-shading
				
		// diffuse-lighting
		vertexShader = ""
			+ "uniform mat4 u_MVPMatrix;\t\t\n"			// A constant representing the combined model/view/projection matrix.
			+ "uniform mat4 u_MVMatrix;\t\t\n"				// A constant representing the combined model/view matrix.
			+ "attribute vec4 a_Position;\t\t\n"		// Per-vertex position information we will pass in.
			+ "attribute vec4 a_Color;\t\t\n"			// Per-vertex color information we will pass in.
			+ "attribute vec3 a_Normal;\t\t\n"			// Per-vertex normal information we will pass in.
			+ "varying vec3 v_Position;\t\t\n"		// This will be passed into the fragment shader.
			+ "varying vec4 v_Color;\t\t\t\n"			// This will be passed into the fragment shader.
			+ "varying vec3 v_Normal;\t\t\t\n"			// This will be passed into the fragment shader.
			+ "void main() {\t\t\t\t\t\n"	// The entry point for our vertex shader.
			+ "\tv_Position = vec3(u_MVMatrix * a_Position);\t\t\t\n"		// Transform the vertex into eye space.
			+ "\tv_Color = a_Color;\t\t\t\t\t\t\t\t\t\n"					// Pass through the color.
			+ "\tv_Normal = vec3(u_MVMatrix * vec4(a_Normal,0.0));\t\n"	// Transform the normal's orientation into eye space.
			+ "\tgl_Position = u_MVPMatrix * a_Position;\t\t\t\t\n"	// gl_Position is a special variable used to store the final position.
			+ "}";
        // Diffuse is floored at 0.1, so faces turned away from the light stay dimly visible
        // instead of black.
        fragmentShader = ""
			+ "precision highp float;\t\t\n"
	        + "uniform vec3 u_LightPos;\t\t\n"		// The position of the light in eye space.
	        + "varying vec3 v_Position;\t\t\n"		// Interpolated position for this fragment.
	        + "varying vec4 v_Color;\t\t\t\n"		// This is the color from the vertex shader interpolated across the triangle per fragment.
	        + "varying vec3 v_Normal;\t\t\t\n"		// Interpolated normal for this fragment.
	        + "void main() { \t\t\t\t\t\n"
	        + "\tfloat distance = length(u_LightPos - v_Position);\t\t\t\t\t\t\n"
	        + "\tvec3 light_vector = normalize(u_LightPos - v_Position);\t\t\t\t\t\n"
	        + "\tfloat diffuse = max(dot(normalize(v_Normal), light_vector), 0.1);\t//0.99, 0.5\t\t\n"
	        + "\tfloat ambient = 0.01;\t\t\t\t\t\t\t\t\t\t\t\t\t\n"
	        + "\tgl_FragColor.rgb = vec3(v_Color * diffuse + v_Color * ambient); gl_FragColor.a = v_Color.w;\t\t\t\t\t\n"
	        + "}";
		vertexShaderHandle = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);	
		fragmentShaderHandle = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader); 
		diffuseProgram = 
        		ShaderUtils.linkProgram(vertexShaderHandle, fragmentShaderHandle,
		            new String[] {"a_Position",  "a_Color", "a_Normal"});
		// End diffuse-lighting
		
		// Phong-lighting
		vertexShader = ""
			+ "uniform mat4 u_MVPMatrix;\t\t\n"			// A constant representing the combined model/view/projection matrix.
			+ "uniform mat4 u_MVMatrix;\t\t\n"				// A constant representing the combined model/view matrix.
			+ "attribute vec4 a_Position;\t\t\n"		// Per-vertex position information we will pass in.
			+ "attribute vec4 a_Color;\t\t\n"			// Per-vertex color information we will pass in.
			+ "attribute vec3 a_Normal;\t\t\n"			// Per-vertex normal information we will pass in.
			+ "varying vec3 v_Position;\t\t\n"		// This will be passed into the fragment shader.
			+ "varying vec4 v_Color;\t\t\t\n"			// This will be passed into the fragment shader.
			+ "varying vec3 v_Normal;\t\t\t\n"			// This will be passed into the fragment shader.
			+ "void main() {\t\t\t\t\t\n"	// The entry point for our vertex shader.
			+ "\tv_Position = vec3(u_MVMatrix * a_Position);\t\t\t\n"		// Transform the vertex into eye space.
			+ "\tv_Color = a_Color;\t\t\t\t\t\t\t\t\t\n"					// Pass through the color.
			+ "\tv_Normal = vec3(u_MVMatrix * vec4(a_Normal,0.0));\t\n"	// Transform the normal's orientation into eye space.
			+ "\tgl_Position = u_MVPMatrix * a_Position;\t\t\t\t\n"	// gl_Position is a special variable used to store the final position.
			+ "}";
		// This shader lights from the eye-space origin and a fixed (0,0,1) direction and does not
		// read u_LightPos. Specular example: specular_angle 0.9 gives 0.9^5 ≈ 0.59, half of which
		// is added.
		fragmentShader = ""
			+ "precision highp float;\t\t\n"
            + "uniform vec3 u_LightPos;\t\t\n"		// The position of the light in eye space.
            + "varying vec3 v_Position;\t\t\n"		// Interpolated position for this fragment.
            + "varying vec4 v_Color;\t\t\t\n"		// This is the color from the vertex shader interpolated across the triangle per fragment.
            + "varying vec3 v_Normal;\t\t\t\n"		// Interpolated normal for this fragment.
            + "void main() { \t\t\t\t\t\n"
            + "\thighp float uAmbientFactor = 0.01;\n"
            + "\thighp float uDiffuseFactor = 1.0;\n"
            + "\thighp float uSpecularFactor = 1.0;\n"
            + "\t// APPLY LIGHTING EFFECT\n"
            + "\thighp vec3 ambient_light = vec3(1.0,1.0,1.0) * uAmbientFactor;\n"
            + "\thighp vec3 directional_light = vec3(1.0,1.0,1.0);\n"
            + "\thighp vec3 directional_vector = vec3(0,0,1);\n"
            + "\thighp vec3 normal_vector = normalize(v_Normal);\n"
            + "\thighp float directional = max(dot(normal_vector,directional_vector),0.1);\n"
            + "\thighp vec3 light_position = vec3(0,0,0);\n"
            + "\thighp vec3 light_vector = normalize(light_position - v_Position);\n"
            + "\thighp float shininess_power_value = 5.0;\n"
            + "\t// LAMBERT'S COSINE LAW\n"
            + "\thighp float lambertian = max(dot(normal_vector,light_vector),0.0);\n"
            + "\thighp float specular = 0.0;\n"
            + "\tif (lambertian > 0.0) {\n"
            + "\t\thighp vec3 reflected_light_vector = reflect(-light_vector,normal_vector);\n"
            + "\t\thighp vec3 view_vector = normalize(-v_Position);\n"
            + "\t\t// NOW CALCULATE THE SPECULAR CONTRIBUTION\n"
            + "\t\thighp float specular_angle = max(dot(reflected_light_vector,view_vector),0.0);\n"
            + "\t\tspecular = pow(specular_angle,shininess_power_value);\n"
            + "\t}\n"
            + "\thighp vec3 vLighting = ambient_light + ((directional_light * directional) * uDiffuseFactor) + (specular * uSpecularFactor * 0.5);\n"
            + "\tgl_FragColor = vec4(v_Color.rgb * vLighting, v_Color.a);\n"
            + "}";
		vertexShaderHandle = ShaderUtils.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);	
		fragmentShaderHandle = ShaderUtils.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader); 
		phongProgram =
        		ShaderUtils.linkProgram(vertexShaderHandle, fragmentShaderHandle,
		            new String[] {"a_Position",  "a_Color", "a_Normal"});
		// End Phong-lighting
	}

	public final void setClearColor(double red, double green, double blue, double alpha) {
		clearRed = (float) red;
		clearGreen = (float) green;
		clearBlue = (float) blue;
		clearAlpha = (float) alpha;	
	}

	public final void setProjectionMode(int projMode) {
		// Both flags are set so each drawing path applies the pending mode on its next run.
		projectionDirty = true;
		projectionDirtyGl = true;
		pendingProjection = projMode;
	}
	
	@Override
	public final void onViewportChanged(int width, int height) {
		if (height == 0) { //Prevent A Divide By Zero By
			height = 1; //Making Height Equal One
		}
		viewWidth = width;
		viewHeight = height;
	}
	
	@Override
	public final void onSurfaceCreated(GL10 gl) {
		gl.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST); // Really Nice Perspective Calculations
		gl.glEnable(GL10.GL_DEPTH_TEST);// Enables Depth Testing
		gl.glEnable(GL10.GL_CULL_FACE);
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		gl.glEnable(GL10.GL_LINE_SMOOTH); // Enable Anti Aliasing For Lines
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Enable Alpha Blending
		gl.glEnable(GL10.GL_MULTISAMPLE);
		gl.glEnable(GL10.GL_NORMALIZE);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_LIGHT0);			
	}
	
	@Override
	public final void onSurfaceChanged(GL10 gl, int width, int height) {
		if (height == 0) { //Prevent A Divide By Zero By
			height = 1; //Making Height Equal One
		}
		viewWidth = width;
		viewHeight = height;
		// Aspect comes from the whole surface; onGles20DrawFrame recomputes it from the viewport
		// fraction.
		camera.aspectRatio = (double) width / (double) height;
		gl.glViewport(0, 0, width, height); // Reset The Current Viewport
		gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix
		gl.glLoadIdentity(); // Reset The Projection Matrix
		if (camera.projectionMode == PhysicsState.Mode.MODE_ONE) {
			GLU.gluPerspective(gl, (float) camera.fieldOfView, (float) camera.aspectRatio, (float) camera.zNear, (float) camera.zFar);
		} else if (camera.projectionMode == PhysicsState.Mode.MODE_TWO) {
			float scale = 0.0175f;
			gl.glOrthof(-width / 2 * scale, width / 2 * scale, -height / 2 * scale, height / 2 * scale, (float) -camera.orthoDepth, (float) camera.orthoDepth);
		}
		gl.glMatrixMode(GL10.GL_MODELVIEW); // Select The Modelview Matrix
		gl.glLoadIdentity(); // Reset The ModelView Matrix
	}
	
	public final void addModel(Mesh model) {
		models.add(model);
	}
	
	private OrbitRenderer snapshot;
	
	/**
	 * Used only for the snapshot: it holds copied view state, and its camera and snapshot stay
	 * null.
	 */
	private OrbitRenderer(byte b) {
		this.camera = null;
	}
	
	/**
	 * Copies the transform, lighting flag and rotation mode only; models, camera, listeners and
	 * clear colour are left as they are.
	 */
	public final void copyFrom(OrbitRenderer state) {
		this.zoom = state.zoom;
		this.scaleX = state.scaleX;
		this.scaleY = state.scaleY;
		this.scaleZ = state.scaleZ;
		this.translateX = state.translateX;
		this.translateY = state.translateY;
		this.translateZ = state.translateZ;
		this.rotX = state.rotX;
		this.rotY = state.rotY;
		this.rotZ = state.rotZ;
		this.quatAngle = state.quatAngle;
		this.quatAxisX = state.quatAxisX;
		this.quatAxisY = state.quatAxisY;
		this.quatAxisZ = state.quatAxisZ;
		this.lightEnabled = state.lightEnabled;

		this.rotationMode = state.rotationMode;
	}
	
	@Override
	public final boolean onTouchEvent(GLSurfaceView view, MotionEvent event) {
		boolean propagate = true;
		// Rotate
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchStartX = event.getX();
			touchStartY = event.getY();
			startRotX = rotX;
			startRotY = rotY;
			startRotZ = rotZ;
			startQuatAngle = quatAngle;
			startQuatAxisX = quatAxisX;
			startQuatAxisY = quatAxisY;
			startQuatAxisZ = quatAxisZ;
			pinching = false;
		} 
		// Pinch down
		else if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_DOWN) {
			this.scaleAtPinch = this.zoom;
			this.pinchX1 = event.getX(0);
			this.pinchY1 = event.getY(0);
			this.pinchX2 = event.getX(1);
			this.pinchY2 = event.getY(1);
			this.pinchStartDistance =
			Math.sqrt(((pinchX1 - pinchX2) * (pinchX1 - pinchX2)) +
			((pinchY1 - pinchY2) * (pinchY1 - pinchY2)));
			pinching = true;
		} 
		// Rotate or Pinch (move)
		else if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_UP) {
			int pointerCount = event.getPointerCount();
			// Rotate
			// If it's a one-finger action, which isn't in "pinching mode."
			if (pointerCount == 1 && !pinching) {
				double diffX = event.getX() - touchStartX;
				double diffY = event.getY() - touchStartY;
				// A drag across the longer side of the view turns by 720 degrees: in a 1080 x 1920
				// view, a 480 px vertical drag gives rotate2 = 480 / 1920 * 720 = 180.
				double scale = (this.viewWidth > this.viewHeight ? this.viewWidth : this.viewHeight);
				double rotate = diffX / scale * 720;
				double rotate2 = diffY / scale * 720;
				if (rotationMode == 0) {
					rotX = normalizeAngle(startRotX + rotate2);
					// When the saved rotX lies in (-90, 90) or beyond ±270, the model is upright
					// and a rightward drag adds to rotY. Otherwise it is upside down, so the sign
					// flips to keep the surface following the finger. normalizeAngle keeps rotX
					// inside (-360, 360), so these bounds cover every case.
					rotY = normalizeAngle(startRotY + (((startRotX < 90 && startRotX > -90) ||
					(startRotX < -270) || (startRotX > 270)) ? rotate :
					(-rotate)));
				}
				if (rotationMode == 1) {
					// compose the drag rotation with the rotation saved at touch down
					if (rotate != 0 || rotate2 != 0) {
						// mag is never 0 here because of the check above. A horizontal drag gives
						// the axis (0, 1, 0) and a vertical one (1, 0, 0); diagonals mix the two.
						// mag is in degrees, like the stored quatAngle.
						double mag = Math.sqrt(rotate*rotate + rotate2*rotate2);
						Quaternion incRot = Quaternion.fromAngleAxis(mag, rotate2/mag, rotate/mag, 0);
						Quaternion saveRot = Quaternion.fromAngleAxis(startQuatAngle, startQuatAxisX, startQuatAxisY, startQuatAxisZ);
						// product incRot * saveRot
						Quaternion rot = new Quaternion(
							-incRot.x * saveRot.x - incRot.y * saveRot.y - incRot.z * saveRot.z + incRot.w * saveRot.w,
							incRot.x * saveRot.w + incRot.y * saveRot.z - incRot.z * saveRot.y + incRot.w * saveRot.x,
							-incRot.x * saveRot.z + incRot.y * saveRot.w + incRot.z * saveRot.x + incRot.w * saveRot.y,
							incRot.x * saveRot.y - incRot.y * saveRot.x + incRot.z * saveRot.w + incRot.w * saveRot.z);
						// back to angle (radians) and unit axis
						double axisLengthSq = rot.x * rot.x + rot.y * rot.y + rot.z * rot.z;
						double[] aaOut;
						// A zero vector part means a rotation by 0 or 360 degrees. Falling back to
						// angle 0 about the y axis matches the field defaults and avoids a
						// division by zero.
						if (axisLengthSq == 0) {
							aaOut = new double[] {0, 1, 0, 0};
						} else {
							double invAxisLength = 1.0 / Math.sqrt(axisLengthSq);
							// The angle is 2 * acos(w), in [0, 2π]: w = 0.7071 gives about π/2, a
							// 90 degree turn.
							aaOut = new double[] {Math.acos(rot.w) * 2.0, rot.x * invAxisLength, rot.y * invAxisLength, rot.z * invAxisLength};
						}
						// Stored in degrees because Matrix.rotateM and glRotatef take degrees.
						quatAngle = (aaOut[0]/Math.PI * 180);
						quatAxisX = aaOut[1];
						quatAxisY = aaOut[2];
						quatAxisZ = aaOut[3];
					}
				}
				if (rotateListener != null) {
					rotateListener.onChanged();
				}
				requestRenderThrottled(view);
				// Handled drags and pinches return false; every other event returns propagate,
				// which is always true.
				return false;
			} 
			// Pinch zoom
			else if (pointerCount == 2) {
				double newPinchX1 = event.getX(0);
				double newPinchY1 = event.getY(0);
				double newPinchX2 = event.getX(1);
				double newPinchY2 = event.getY(1);
				double ppdx = (newPinchX1 - newPinchX2);
				double ppdy = (newPinchY1 - newPinchY2);
				double newPinchDistance =  Math.sqrt(ppdx * ppdx + ppdy * ppdy);
				// Zoom scales with the ratio of finger spread to the spread at pointer down: 1.5 *
				// 300 / 200 = 2.25. Only an upper bound applies; a start distance of 0 makes the
				// ratio infinite, which the cap turns into 1000.
				this.zoom = this.scaleAtPinch * (newPinchDistance / this.pinchStartDistance);
				if (this.zoom > 1000) this.zoom = 1000;
				if (zoomListener != null) {
					zoomListener.onChanged();
				}
				requestRenderThrottled(view);
				return false;
			}
		}
		return propagate;
	}

	@Override
	public final void onGles20DrawFrame() {
		if (projectionDirty) {
			projectionDirty = false;
			if (camera.projectionMode != pendingProjection) {
				camera.projectionMode = pendingProjection;
			}
		}
		// Copy the view state once, so both passes draw with the same transform even if touch
		// handling changes the fields during the frame.
		this.snapshot.copyFrom(this);
		GLES20.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		// The flat pass (1) draws before the lit pass (0). With the GL_LEQUAL depth test, lit
		// fragments at equal depth replace the flat ones.
		for (int pass = 1; pass >= 0; pass--) {
			int program = -1;
			if (pass == 0) {
				if (this.lightEnabled) {
					GLES20.glUseProgram(phongProgram);
					program = phongProgram;
				} else {
					GLES20.glUseProgram(diffuseProgram);
					program = diffuseProgram;
				}
			} else if (pass == 1) {
				GLES20.glUseProgram(flatProgram);
				program = flatProgram;
			}
			// camera is null only on the snapshot instance.
			if (camera != null) 
			{
				camera.mvpMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVPMatrix");
				camera.mvMatrixHandle = GLES20.glGetUniformLocation(program, "u_MVMatrix");
				camera.lightPosHandle = GLES20.glGetUniformLocation(program, "u_LightPos");
				Matrix.setIdentityM(camera.lightModelMatrix, 0);
				Matrix.translateM(camera.lightModelMatrix, 0, 0.0f, 0.0f, 100);
				Matrix.multiplyMV(camera.lightPosInWorldSpace, 0, camera.lightModelMatrix, 0, camera.lightPosInModelSpace, 0);
				Matrix.multiplyMV(camera.lightPosInEyeSpace, 0, camera.viewMatrix, 0, camera.lightPosInWorldSpace, 0);
				int l_Position = GLES20.glGetAttribLocation(program, "a_Position");
				int l_Color = GLES20.glGetAttribLocation(program, "a_Color");
				int l_Normal = GLES20.glGetAttribLocation(program, "a_Normal");
				if (pass == 0) {
					// Handles reach each visible model, its segments, its children and the children's
					// segments; meshes nested deeper are not updated here.
					for (int j = 0; j < this.models.size(); j++) {
						Mesh model = this.models.get(j);
						if (model != null) {
							if (!model.isTriangles) continue;
							model.positionAttrib = l_Position;
							model.colourAttrib = l_Color;
							model.normalAttrib = l_Normal;
							if (model.segments != null) {
								for (int k = 0; k < model.segments.length; k++) {
									Mesh modelz = model.segments[k];
									modelz.positionAttrib = l_Position;
									modelz.colourAttrib = l_Color;
									modelz.normalAttrib = l_Normal;
								}
							}
							if (model.children != null) {
								for (int k = 0; k < model.children.length; k++) {
									Mesh modelz = model.children[k];
									modelz.positionAttrib = l_Position;
									modelz.colourAttrib = l_Color;
									modelz.normalAttrib = l_Normal;
									if (modelz.segments != null) {
										for (int l = 0; l < modelz.segments.length; l++) {
											Mesh modelzz = modelz.segments[l];
											modelzz.positionAttrib = l_Position;
											modelzz.colourAttrib = l_Color;
											modelzz.normalAttrib = l_Normal;
										}
									}
								}
							}
						}
					}
				}
				if (pass == 1) {
					for (int j = 0; j < this.models.size(); j++) {
						Mesh model = this.models.get(j);
						if (model != null) {
							if (!model.isWireframe) continue;
							model.positionAttrib = l_Position;
							model.colourAttrib = l_Color;
							model.normalAttrib = l_Normal;
							if (model.segments != null) {
								for (int k = 0; k < model.segments.length; k++) {
									Mesh modelz = model.segments[k];
									modelz.positionAttrib = l_Position;
									modelz.colourAttrib = l_Color;
									modelz.normalAttrib = l_Normal;
								}
							}
							if (model.children != null) {
								for (int k = 0; k < model.children.length; k++) {
									Mesh modelz = model.children[k];
									modelz.positionAttrib = l_Position;
									modelz.colourAttrib = l_Color;
									modelz.normalAttrib = l_Normal;
									if (modelz.segments != null) {
										for (int l = 0; l < modelz.segments.length; l++) {
											Mesh modelzz = modelz.segments[l];
											modelzz.positionAttrib = l_Position;
											modelzz.colourAttrib = l_Color;
											modelzz.normalAttrib = l_Normal;
										}
									}
								}
							}
						}
					}
				}
				// Pass 0 maps to renderPass 3 (lit) and pass 1 to 2 (flat). This loop never
				// produces 1, so isPoints is not consulted from here.
				camera.renderPass = pass == 0 ? 3 : 2;
				OrbitRenderer state = this.snapshot;
				int width = this.viewWidth;
				int height = this.viewHeight;
				Vector<Mesh> models = this.models;
				PhysicsState camera = this.camera;
				{
					// Viewport fields are fractions of the view: viewportWidth 0.5 in a 1080 px
					// view gives 540 px. Height is clamped to 1 so the aspect ratio below has no
					// zero divisor.
					int vpX = (int) (camera.viewportX * width);
					int vpY = (int) (camera.viewportY * height);
					int vpWidth = (int) (camera.viewportWidth * width);
					int vpHeight = (int) (camera.viewportHeight * height);
					//check invalid viewport height (== 0)
					if (vpHeight == 0) {
						vpHeight = 1;
					}
					GLES20.glViewport(vpX, vpY, vpWidth, vpHeight);
					camera.aspectRatio = (double) vpWidth / (double) vpHeight;
					if (camera.projectionMode == PhysicsState.Mode.MODE_ONE) {
						Matrix.perspectiveM(camera.projectionMatrix, 0, (float) camera.fieldOfView, (float) camera.aspectRatio, (float) camera.zNear, (float) camera.zFar);
					} else if (camera.projectionMode == PhysicsState.Mode.MODE_TWO) {
						float scale = 0.0175f;
						// width / 2 is integer division before scaling, so 1080 and 1081 both give
						// a half-width of 540 * 0.0175 = 9.45 units. The orthographic box follows
						// the whole view, not the viewport.
						Matrix.orthoM(camera.projectionMatrix, 0, -width / 2 * scale, width / 2 * scale, -height / 2 * scale, height / 2 * scale, (float) -camera.orthoDepth, (float) camera.orthoDepth);
					}
					Matrix.setLookAtM(camera.viewMatrix, 0, (float) camera.eyeX, (float) camera.eyeY, (float) camera.eyeZ, (float) camera.centerX, (float) camera.centerY, (float) camera.centerZ, (float) camera.upX, (float) camera.upY, (float) camera.upZ);
				}
				// Translate, scale, then rotate, so vertices are rotated about the model origin
				// before zoom and offset apply. In rotationMode 0, rotZ acts first, then rotY,
				// then rotX.
				Matrix.setIdentityM(camera.modelMatrix, 0);
				if (state != null) {
					Matrix.translateM(camera.modelMatrix, 0, (float) state.translateX, (float) state.translateY, (float) state.translateZ);
					Matrix.scaleM(camera.modelMatrix, 0, (float) (state.zoom * state.scaleX), (float) (state.zoom * state.scaleY), (float) (state.zoom * state.scaleZ));
					if (state.rotationMode == 0) {
						Matrix.rotateM(camera.modelMatrix, 0, (float) state.rotX, 1.0f, 0.0f, 0.0f);
						Matrix.rotateM(camera.modelMatrix, 0, (float) state.rotY, 0.0f, 1.0f, 0.0f);
						Matrix.rotateM(camera.modelMatrix, 0, (float) state.rotZ, 0.0f, 0.0f, 1.0f);
					} else if (state.rotationMode == 1) {
						Matrix.rotateM(camera.modelMatrix, 0, (float) state.quatAngle, (float) state.quatAxisX, (float) state.quatAxisY, (float) state.quatAxisZ);
					}
				}
				for (int i = 0; i < models.size(); i++) {
					Mesh model = models.get(i);
					if (null != model) {
						switch (camera.renderPass) {
							case 1:
								if (!model.isPoints) continue;
								break;
							// flat
							case 2:
								if (!model.isWireframe) continue;
								break;
							// lit (diffuse or phong)
							case 3:
								if (!model.isTriangles) continue;
								break;
							default: continue;
						}
						model.drawWithShader(camera);
					}
				}
			}
		}
		GLES20.glFlush();
	}
	
	@Override
	public final void onDrawFrame(GL10 gl) {
		// projectionDirtyGl and projectionDirty are separate flags, so this GL10 path and the
		// GLES20 path in onGles20DrawFrame each pick up a new mode once.
		if (projectionDirtyGl) {
			projectionDirtyGl = false;
			int width = this.viewWidth;
			int height = this.viewHeight;
			PhysicsState camera = this.camera;
			int proj = pendingProjection;
			if (camera.projectionMode != proj) {
				camera.projectionMode = proj;
				gl.glMatrixMode(GL10.GL_PROJECTION); // Select The Projection Matrix
				gl.glLoadIdentity(); // Reset The Projection Matrix
				if (proj == PhysicsState.Mode.MODE_ONE) {
					GLU.gluPerspective(gl, (float) camera.fieldOfView, (float) camera.aspectRatio, (float) camera.zNear, (float) camera.zFar);
				} else if (proj == PhysicsState.Mode.MODE_TWO) {
					float scale = 0.0175f;
					gl.glOrthof(-width / 2 * scale, width / 2 * scale, -height / 2 * scale, height / 2 * scale, (float) -camera.orthoDepth, (float) camera.orthoDepth);
				}
				gl.glMatrixMode(GL10.GL_MODELVIEW); // Select The Modelview Matrix
				gl.glLoadIdentity(); // Reset The ModelView Matrix
			}
		}
		// Clear The Screen And The Depth Buffer
		gl.glClearColor(clearRed, clearGreen, clearBlue, clearAlpha);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		gl.glViewport(0, 0, this.viewWidth, this.viewHeight);
		// Reset The Current Modelview Matrix
		gl.glLoadIdentity();
		if (this.lightEnabled) {
			// With lighting on, LIGHT0 and the materials get a grey specular with shininess 5. The
			// else branch zeroes specular, leaving only ambient and diffuse.
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, new float[] { 0.5f, 0.5f, 0.5f, 1f }, 0);
			gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_EXPONENT, 5.0f);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, new float[] { 0.1f, 0.1f, 0.1f, 1f }, 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, new float[] { 0.5f, 0.5f, 0.5f, 1f }, 0);
			gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 5.0f);
		} else {
			gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, new float[] { 0, 0, 0f, 0f }, 0);
			gl.glLightf(GL10.GL_LIGHT0, GL10.GL_SPOT_EXPONENT, 0.0f);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT, new float[] { 0.1f, 0.1f, 0.1f, 1f }, 0);
			gl.glMaterialfv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR, new float[] { 0f, 0f, 0f, 1f }, 0);
			gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0.0f);
		}
		int width = this.viewWidth;
		int height = this.viewHeight;
		Vector<Mesh> models = this.models;
		PhysicsState camera = this.camera;
		{
			// Two pushes, matched by the two pops at the end: the outer saves the modelview before
			// gluLookAt, the inner before the model transform.
			gl.glPushMatrix();
			{
				int vpX = (int) (camera.viewportX * width);
				int vpY = (int) (camera.viewportY * height);
				int vpWidth = (int) (camera.viewportWidth * width);
				int vpHeight = (int) (camera.viewportHeight * height);
				//check invalid viewport height (== 0)
				if (vpHeight == 0) {
					vpHeight = 1;
				}
				gl.glViewport(vpX, vpY, vpWidth, vpHeight);
			}
			// Replace the current matrix with the identity matrix
			gl.glLoadIdentity();
			// Eye position
			float x = (float) camera.eyeX;
			float y = (float) camera.eyeY;
			float z = (float) camera.eyeZ;
			// Point looked at
			float lx = (float) camera.centerX;
			float ly = (float) camera.centerY;
			float lz = (float) camera.centerZ;
			// Set up direction of 'up'
			float ux = (float) camera.upX;
			float uy = (float) camera.upY;
			float uz = (float) camera.upZ;
			GLU.gluLookAt(gl, x, y, z, lx, ly, lz, ux, uy, uz);
		}
		gl.glPushMatrix(); // Push Modelview Matrix
		gl.glTranslatef((float) this.translateX, (float) this.translateY, (float) this.translateZ);
		gl.glScalef((float) (this.zoom * this.scaleX), (float) (this.zoom * this.scaleY), (float) (this.zoom * this.scaleZ));
		if (this.rotationMode == 0) {
			gl.glRotatef((float) this.rotX, 1.0f, 0.0f, 0.0f);
			gl.glRotatef((float) this.rotY, 0.0f, 1.0f, 0.0f);
			gl.glRotatef((float) this.rotZ, 0.0f, 0.0f, 1.0f);
		} else if (this.rotationMode == 1) {
			gl.glRotatef((float) this.quatAngle, (float) this.quatAxisX, (float) this.quatAxisY, (float) this.quatAxisZ);
		}
		for (int i = 0; i < models.size(); i++) {
			Mesh model = models.get(i);
			if (null != model) {
				model.draw(gl);
			}
		}
		gl.glPopMatrix();
		gl.glPopMatrix();
		gl.glFlush();
	}
}
