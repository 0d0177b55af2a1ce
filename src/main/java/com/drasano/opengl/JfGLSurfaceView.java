package com.drasano.opengl;

import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Preview surface drawing I420 frames with OpenGL ES 2.0: the three planes are uploaded as
 * luminance textures and a fragment shader converts them to RGB (BT.601). The frame is fitted
 * into the view, then rotated and zoomed. Frame data is copied on the caller's thread, so
 * {@link #setYUVData} never waits for GL.
 */
public class JfGLSurfaceView extends GLSurfaceView {

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n"
                    + "attribute vec2 aTexCoord;\n"
                    + "uniform mat4 uMatrix;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "void main() {\n"
                    + "    gl_Position = uMatrix * aPosition;\n"
                    + "    vTexCoord = aTexCoord;\n"
                    + "}\n";

    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec2 vTexCoord;\n"
                    + "uniform sampler2D sY;\n"
                    + "uniform sampler2D sU;\n"
                    + "uniform sampler2D sV;\n"
                    + "void main() {\n"
                    + "    float y = 1.164 * (texture2D(sY, vTexCoord).r - 0.0625);\n"
                    + "    float u = texture2D(sU, vTexCoord).r - 0.5;\n"
                    + "    float v = texture2D(sV, vTexCoord).r - 0.5;\n"
                    + "    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);\n"
                    + "}\n";

    private static final float[] VERTICES = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
    private static final float[] TEX_COORDS = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final Object frameLock = new Object();
    private ByteBuffer yBuffer;
    private ByteBuffer uBuffer;
    private ByteBuffer vBuffer;
    private int frameWidth;
    private int frameHeight;
    private boolean hasFrame = false;

    private volatile int rotateDegree = 0;
    private volatile float scale = 1.0f;
    private boolean paused = false;
    private boolean rendererSet = false;

    public JfGLSurfaceView(Context context) {
        this(context, null);
    }

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            setEGLContextClientVersion(2);
            setRenderer(new YuvRenderer());
            setRenderMode(RENDERMODE_WHEN_DIRTY);
            rendererSet = true;
        }
    }

    /** Copies one I420 frame (called on the decoder thread) and asks for a redraw. */
    public void setYUVData(int width, int height, byte[] y, byte[] u, byte[] v) {
        if (width <= 0 || height <= 0 || y == null || u == null || v == null) {
            return;
        }
        int ySize = width * height;
        int cSize = ((width + 1) / 2) * ((height + 1) / 2);
        synchronized (frameLock) {
            if (frameWidth != width || frameHeight != height || yBuffer == null) {
                yBuffer = ByteBuffer.allocateDirect(ySize);
                uBuffer = ByteBuffer.allocateDirect(cSize);
                vBuffer = ByteBuffer.allocateDirect(cSize);
                frameWidth = width;
                frameHeight = height;
            }
            fill(yBuffer, y, ySize);
            fill(uBuffer, u, cSize);
            fill(vBuffer, v, cSize);
            hasFrame = true;
        }
        redraw();
    }

    private static void fill(ByteBuffer buffer, byte[] data, int size) {
        buffer.clear();
        buffer.put(data, 0, Math.min(size, data.length));
        buffer.rewind();
    }

    /** Rotation of the picture in degrees (0, 90, 180 or 270). */
    public void setRotate(int degree) {
        rotateDegree = degree;
        redraw();
    }

    /** Zoom factor, kept within 1.0 to 2.6. */
    public void setScale(float scale) {
        this.scale = Math.max(1.0f, Math.min(2.6f, scale));
        redraw();
    }

    /** Stops the render thread; repeated calls do nothing. */
    public synchronized void pause() {
        if (!paused) {
            paused = true;
            if (rendererSet) {
                onPause();
            }
        }
    }

    /** Restarts the render thread after {@link #pause()}; otherwise a no-op (called per frame). */
    public synchronized void resume() {
        if (paused) {
            paused = false;
            if (rendererSet) {
                onResume();
            }
        }
    }

    /** Drops the current frame so the view shows black until the next one. */
    public void setBlackBackground() {
        synchronized (frameLock) {
            hasFrame = false;
        }
        redraw();
    }

    private void redraw() {
        if (rendererSet) {
            requestRender();
        }
    }

    private class YuvRenderer implements Renderer {
        private int program;
        private int positionHandle;
        private int texCoordHandle;
        private int matrixHandle;
        private final int[] textures = new int[3];
        private final float[] matrix = new float[16];
        private final FloatBuffer vertexBuffer = floatBuffer(VERTICES);
        private final FloatBuffer texBuffer = floatBuffer(TEX_COORDS);
        private int viewWidth = 1;
        private int viewHeight = 1;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            program = createProgram();
            positionHandle = GLES20.glGetAttribLocation(program, "aPosition");
            texCoordHandle = GLES20.glGetAttribLocation(program, "aTexCoord");
            matrixHandle = GLES20.glGetUniformLocation(program, "uMatrix");
            GLES20.glGenTextures(3, textures, 0);
            for (int texture : textures) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = Math.max(1, width);
            viewHeight = Math.max(1, height);
            GLES20.glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            int w;
            int h;
            synchronized (frameLock) {
                if (!hasFrame) {
                    return;
                }
                w = frameWidth;
                h = frameHeight;
                GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
                upload(0, yBuffer, w, h);
                upload(1, uBuffer, (w + 1) / 2, (h + 1) / 2);
                upload(2, vBuffer, (w + 1) / 2, (h + 1) / 2);
            }
            GLES20.glUseProgram(program);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sY"), 0);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sU"), 1);
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sV"), 2);
            GLES20.glUniformMatrix4fv(matrixHandle, 1, false, buildMatrix(w, h), 0);
            GLES20.glEnableVertexAttribArray(positionHandle);
            GLES20.glVertexAttribPointer(positionHandle, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
            GLES20.glEnableVertexAttribArray(texCoordHandle);
            GLES20.glVertexAttribPointer(texCoordHandle, 2, GLES20.GL_FLOAT, false, 0, texBuffer);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            GLES20.glDisableVertexAttribArray(positionHandle);
            GLES20.glDisableVertexAttribArray(texCoordHandle);
        }

        private void upload(int unit, ByteBuffer data, int w, int h) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[unit]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, w, h, 0,
                    GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, data);
        }

        /**
         * Maps the unit quad to the frame's pixel size, rotates it, fits the rotated frame into the
         * view keeping its aspect ratio, zooms, and converts view pixels to clip space.
         */
        private float[] buildMatrix(int w, int h) {
            int degree = ((rotateDegree % 360) + 360) % 360;
            boolean sideways = degree == 90 || degree == 270;
            float shownWidth = sideways ? h : w;
            float shownHeight = sideways ? w : h;
            float fit = Math.min(viewWidth / shownWidth, viewHeight / shownHeight) * scale;
            Matrix.setIdentityM(matrix, 0);
            Matrix.scaleM(matrix, 0, 2f / viewWidth, 2f / viewHeight, 1f);
            Matrix.scaleM(matrix, 0, fit, fit, 1f);
            Matrix.rotateM(matrix, 0, -degree, 0f, 0f, 1f);
            Matrix.scaleM(matrix, 0, w / 2f, h / 2f, 1f);
            return matrix;
        }

        private int createProgram() {
            int vertex = loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
            int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
            int id = GLES20.glCreateProgram();
            GLES20.glAttachShader(id, vertex);
            GLES20.glAttachShader(id, fragment);
            GLES20.glLinkProgram(id);
            return id;
        }

        private int loadShader(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            return shader;
        }
    }

    private static FloatBuffer floatBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
