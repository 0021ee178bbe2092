package qmsh.android.editor;

import android.opengl.GLES20;
import android.util.Log;

/**
 * Compiles GLSL shaders and links them into programs for the GLES20 path of OrbitRenderer. A
 * failure is logged and gives 0, the GL name for "no object", so callers go on without a check.
 */
final class ShaderUtils {

	private static final String TAG = "ShaderUtils";

	private ShaderUtils() {
	}

	/**
	 * Returns the shader handle, or 0 when it cannot be created or does not compile.
	 */
	public static int compileShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		if (shader == 0) {
			Log.e(TAG, "glCreateShader failed for type " + type);
			return 0;
		}
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] status = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "Shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Binds attributes[i] to location i before linking, then links. Returns the program handle, or
	 * 0 when it cannot be created or does not link.
	 */
	public static int linkProgram(int vertexShader, int fragmentShader, String[] attributes) {
		int program = GLES20.glCreateProgram();
		if (program == 0) {
			Log.e(TAG, "glCreateProgram failed");
			return 0;
		}
		GLES20.glAttachShader(program, vertexShader);
		GLES20.glAttachShader(program, fragmentShader);
		for (int i = 0; i < attributes.length; i++) {
			GLES20.glBindAttribLocation(program, i, attributes[i]);
		}
		GLES20.glLinkProgram(program);
		int[] status = new int[1];
		GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
		if (status[0] == 0) {
			Log.e(TAG, "Program link failed: " + GLES20.glGetProgramInfoLog(program));
			GLES20.glDeleteProgram(program);
			return 0;
		}
		return program;
	}
}
