/*
 * Wraps one linked GL program for a view mode. The constructor takes vertex and fragment source
 * from ShaderProvider, compiles and links them, and looks up the attribute and uniform locations
 * once. The setters then push buffers, matrices, light, camera, colour and clipping values into
 * those locations, so a caller must run useProgram first, as SceneNode.draw does. Every call needs
 * a current GL context on the calling thread.
 */
package com.belvanex.threedviewer.shader;

import android.opengl.GLES20;
import android.util.Log;

import com.belvanex.threedviewer.ViewerSettings;
import com.belvanex.threedviewer.geometry.ModelBounds;

import java.nio.FloatBuffer;

/**
 * Defines a material which can be applied to a SceneNode
 */

public class Material {

    /**
     * Byte step between attribute entries: three 4-byte floats, so positions and normals must be
     * tightly packed xyz.
     */
    protected final int stride = 3 * 4;
    private String vertexSource;
    private String fragmentSource;

    private int program;
    private int positionHandle;
    private int normalHandle;
    private int colorHandle;
    private int mvpHandle;
    private int mvHandle;
    private int lightPosHandle;

    private static final float[] defaultColor = {0.8039216f, 0.8039216f, 0.8039216f, 1.0f };

    private int cameraHandle;
    private int flagHandle;
    private int nearHandle;
    private int farHandle;

    public Material(ViewerSettings.ViewMode viewMode) {
        ShaderProvider shadprovide = new ShaderProvider(viewMode);

        vertexSource = shadprovide.getVertexShader();

        fragmentSource = shadprovide.getFragmentShader();

        initLocations();
    }

    /**
     * Returns the shader name, or 0 after logging the info log and deleting the shader when
     * compilation fails.
     */
    public static int compileShader(int shaderType, String source){

        int shader;

        shader = GLES20.glCreateShader(shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);

        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);

        if (compiled[0] == 0){
            String msg = "Material log: " +
                    GLES20.glGetShaderInfoLog(shader);
            Log.e("Material", msg);
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * The throw ends the loop on the first pending error, so the body runs at most once.
     */
    public static void checkGlError(String op){
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR){
            String msg = op + ": glError " + error;
            Log.e("Material", msg);
            throw new RuntimeException(msg);
        }
    }

    /**
     * Returns a linked program name, or 0 when either shader fails to compile, linking fails or an
     * attach raises a GL error.
     */
    public int linkProgram(String vertexShaderCode,
                           String fragmentShaderCode){


        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        if (vertexShader == 0) {
            return 0;
        }

        int pixelShader = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        if (pixelShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        if (program != 0) {
            try {
                GLES20.glAttachShader(program, vertexShader);
                checkGlError("glAttachShader");
                GLES20.glAttachShader(program, pixelShader);
                checkGlError("glAttachShader");
                GLES20.glLinkProgram(program);
                int[] linkStatus = new int[1];
                GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
                if (linkStatus[0] != GLES20.GL_TRUE) {
                    Log.e("ES20_ERROR", "Could not link program: ");
                    Log.e("ES20_ERROR", GLES20.glGetProgramInfoLog(program));
                    GLES20.glDeleteProgram(program);
                    program = 0;
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(pixelShader);
                return 0;
            }
        }
        // Flagging attached shaders for deletion is allowed here because GL keeps them until they
        // are detached from the program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        return program;
    }

    public void applyColor() {

        GLES20.glUniform4fv(colorHandle, 1, defaultColor, 0);
    }

    /**
     * SceneNode passes the smaller eye depth as near and the larger as far.
     */
    public void setNearFar(float near, float far) {
        GLES20.glUniform1f(nearHandle, near);
        GLES20.glUniform1f(farHandle, far);

    }

    public void setFlag(int flag) {
        GLES20.glUniform1i(flagHandle, flag);
    }

    public void setLightPos(ModelBounds setlightpos) {
        float[] newpos = new float[3];
        newpos[0] = (float)setlightpos.x;
        newpos[1] = (float)setlightpos.y;
        newpos[2] = (float)setlightpos.z;
        GLES20.glUniform3fv(lightPosHandle, 1, newpos, 0);
    }

    /**
     * Reads from the buffer's current position, which toFloatBuffer leaves at 0.
     */
    public void setPositionPointer(FloatBuffer buffer) {
        GLES20.glEnableVertexAttribArray(positionHandle);

        GLES20.glVertexAttribPointer(positionHandle, 3, GLES20.GL_FLOAT, false,
                stride, buffer);
    }

    public void setMvpMatrix(float[] mvpMatrix) {
        GLES20.glUniformMatrix4fv(mvpHandle, 1, false, mvpMatrix, 0);
    }

    public void disablePosition() {
        GLES20.glDisableVertexAttribArray(getPositionHandle());
    }

    public int getPositionHandle() {
        return positionHandle;
    }

    public void setCameraPos(ModelBounds cameraPos) {
        float[] newpos = new float[3];
        newpos[0] = (float)cameraPos.x;
        newpos[1] = (float)cameraPos.y;
        newpos[2] = (float)cameraPos.z;
        GLES20.glUniform3fv(cameraHandle, 1, newpos, 0);

    }

    public void setNormalPointer(FloatBuffer buffer) {
        GLES20.glEnableVertexAttribArray(normalHandle);
        // Prepare the triangle normal coordinate data
        buffer.position(0);
        GLES20.glVertexAttribPointer(normalHandle, 3, GLES20.GL_FLOAT, false,
                stride, buffer);
    }

    public void setMvMatrix(float[] mvMatrix) {
        GLES20.glUniformMatrix4fv(mvHandle, 1, false, mvMatrix, 0);
    }

    /**
     * A name the program lacks gives location -1, and glUniform calls with -1 are ignored; the
     * PRINTSPACE program, for example, has no uMVMatrix. The camera, flag, near and far lookups
     * run only when isSpecialDevice is true, and those handles otherwise stay 0.
     */
    protected void initLocations() {
        program = linkProgram(vertexSource, fragmentSource);
        mvpHandle = GLES20.glGetUniformLocation(program, "uMVPMatrix");
        mvHandle = GLES20.glGetUniformLocation(program, "uMVMatrix");
        lightPosHandle = GLES20.glGetUniformLocation(program, "uLightPos");

        positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
        normalHandle = GLES20.glGetAttribLocation(program, "aNormal");
        // The shaders declare aColor as a uniform, hence the uniform lookup.
        colorHandle = GLES20.glGetUniformLocation(program, "aColor");
        if(ViewerSettings.isSpecialDevice()) {
            cameraHandle = GLES20.glGetUniformLocation(program, "uCamera");
            flagHandle = GLES20.glGetUniformLocation(program, "uFlag");
            nearHandle = GLES20.glGetUniformLocation(program, "near");
            farHandle = GLES20.glGetUniformLocation(program, "far");
        }
    }

    /**
     * Like applyColor, but with the caller's RGBA array instead of the fixed grey.
     */
    public void setColor(float[] color) {
        GLES20.glUniform4fv(colorHandle, 1, color, 0);
    }

    public void useProgram() {
        GLES20.glUseProgram(program);

    }
}
