package com.bravivex.lib;

import android.opengl.GLES20;

/**
 * The one shader program of the scene: textured quads tinted by a colour per vertex.
 */
public class riGraphicTools {

	// program handle, made by GLRenderer.onSurfaceCreated
	public static int sp_Text;

	/**
	 * TextManager.Draw looks up these attribute and uniform names by string, so renaming one here
	 * means changing it there too.
	 */
	public static final String vs_Text =
			"uniform mat4 uMVPMatrix;" +
			"attribute vec4 vPosition;" +
			"attribute vec4 a_Color;" +
			"attribute vec2 a_texCoord;" +
			"varying vec4 v_Color;" +
			"varying vec2 v_texCoord;" +
			"void main() {" +
			"  gl_Position = uMVPMatrix * vPosition;" +
			"  v_texCoord = a_texCoord;" +
			"  v_Color = a_Color;" +
			"}";

	/**
	 * The texel is multiplied by the vertex colour. White (1,1,1,1) shows the texture unchanged,
	 * and a lower alpha fades it.
	 */
	public static final String fs_Text =
			"precision mediump float;" +
			"varying vec4 v_Color;" +
			"varying vec2 v_texCoord;" +
			"uniform sampler2D s_texture;" +
			"void main() {" +
			"  gl_FragColor = texture2D(s_texture, v_texCoord) * v_Color;" +
			"}";

	public static int loadShader(int type, String shaderCode) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, shaderCode);
		GLES20.glCompileShader(shader);
		return shader;
	}

	/** Compiles and links sp_Text. Needs a current GL context. */
	public static void create_program() {
		int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vs_Text);
		int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fs_Text);
		sp_Text = GLES20.glCreateProgram();
		GLES20.glAttachShader(sp_Text, vertexShader);
		GLES20.glAttachShader(sp_Text, fragmentShader);
		GLES20.glLinkProgram(sp_Text);
		// The program is left in use. Draw also calls glUseProgram before each draw.
		GLES20.glUseProgram(sp_Text);
	}
}
