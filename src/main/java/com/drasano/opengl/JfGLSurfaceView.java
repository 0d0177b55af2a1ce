/*
 * Shows the decoded preview. setYUVData copies each frame into three direct buffers under the
 * planes lock and requests a render. On the GL thread, YuvRenderer uploads those buffers as
 * luminance textures on units 0 to 2 and draws one quad, whose matrix rotates, fits and zooms the
 * picture. Rotation and zoom are volatile fields read on each draw, so their setters only request
 * a render. pause and resume wrap the GLSurfaceView lifecycle and do nothing when the state is
 * unchanged.
 */
package com.drasano.opengl;

import static android.opengl.GLES20.*;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.AttributeSet;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Preview surface drawing I420 frames with OpenGL ES 2.0: the planes are luminance textures that
 * a fragment shader converts to RGB (BT.601). The frame is fitted into the view, then rotated and
 * zoomed. setYUVData copies the frame; it waits at most for a texture upload, never for a draw.
 */
public class JfGLSurfaceView extends GLSurfaceView {
    private static final String VERTEX_SHADER = "attribute vec4 aPosition; attribute vec2 aTexCoord;"
            + " uniform mat4 uMatrix; varying vec2 vTexCoord;"
            + " void main() { gl_Position = uMatrix * aPosition; vTexCoord = aTexCoord; }";
    /**
     * Limited-range input: Y is offset by 16/255 (0.0625) and scaled by 1.164, and U and V are
     * centred on 0.5. Example: Y 235 with U and V at 128 gives about 1.0 in all three channels,
     * which is white.
     */
    private static final String FRAGMENT_SHADER = "precision mediump float; varying vec2 vTexCoord;"
            + " uniform sampler2D sY; uniform sampler2D sU; uniform sampler2D sV; void main() {"
            + " float y = 1.164 * (texture2D(sY, vTexCoord).r - 0.0625);"
            + " float u = texture2D(sU, vTexCoord).r - 0.5; float v = texture2D(sV, vTexCoord).r - 0.5;"
            + " gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0); }";

    /**
     * Y, U and V in that order, direct so glTexImage2D can read them; the array itself is the lock
     * shared with the GL thread.
     */
    private final ByteBuffer[] planes = new ByteBuffer[3];
    private int frameWidth;
    private int frameHeight;
    private boolean hasFrame = false;
    /**
     * volatile because it is written on the caller's thread and read by onDrawFrame outside the
     * planes lock.
     */
    private volatile int rotateDegree = 0;
    private volatile float scale = 1.0f;
    /**
     * Read and written only inside the synchronized pause and resume.
     */
    private boolean paused = false;

    public JfGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setEGLContextClientVersion(2);
        setRenderer(new YuvRenderer());
        // Draws only after requestRender, that is once per frame or per change of a setting.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /** Copies one I420 frame (decoder thread) and asks for a redraw. */
    public void setYUVData(int width, int height, byte[] y, byte[] u, byte[] v) {
        synchronized (planes) {
            // Buffers are reallocated only when the size changes. Example: 1280x720 gives 921600
            // bytes for Y, while U and V take the lengths of their arrays, which the upload reads
            // as 640x360 each.
            if (frameWidth != width || frameHeight != height) {
                frameWidth = width;
                frameHeight = height;
                planes[0] = ByteBuffer.allocateDirect(width * height);
                planes[1] = ByteBuffer.allocateDirect(u.length);
                planes[2] = ByteBuffer.allocateDirect(v.length);
            }
            // Only width*height bytes of y are copied, so any extra bytes at its end are ignored;
            // rewind leaves position 0 for the upload.
            planes[0].clear().put(y, 0, width * height).rewind();
            planes[1].clear().put(u).rewind();
            planes[2].clear().put(v).rewind();
            // Set inside the lock after all three planes are filled, so a draw never sees a
            // half-copied frame.
            hasFrame = true;
        }
        requestRender();
    }

    /** Rotation in degrees (0, 90, 180 or 270). */
    public void setRotate(int degree) {
        rotateDegree = degree;
        requestRender();
    }

    /** Zoom factor (PreviewManager keeps it within 1.0 to 2.6). */
    public void setScale(float scale) {
        this.scale = scale;
        requestRender();
    }

    public synchronized void pause() {
        if (!paused) {
            paused = true;
            // GLSurfaceView.onPause stops the render thread and may release the EGL context, in
            // which case onSurfaceCreated runs again after resume.
            onPause();
        }
    }

    /** Cheap unless paused: called for every frame. */
    public synchronized void resume() {
        if (paused) {
            paused = false;
            onResume();
        }
    }

    /** Black until the next frame. */
    public void setBlackBackground() {
        synchronized (planes) {
            // The planes are kept and only the flag changes, so onDrawFrame clears the view and
            // returns.
            hasFrame = false;
        }
        requestRender();
    }

    /** For tests: the frame drawn ("WxH" or "black"), rotation and zoom. */
    String state() {
        synchronized (planes) {
            return (hasFrame ? frameWidth + "x" + frameHeight : "black") + " " + rotateDegree + " " + scale;
        }
    }

    private class YuvRenderer implements Renderer {
        private final int[] textures = new int[3];
        private final float[] matrix = new float[16];
        /**
         * 16 floats: the four clip-space corners for a triangle strip, then their texture
         * coordinates, with v flipped so the frame's first row appears at the top.
         */
        private final FloatBuffer quad = ByteBuffer.allocateDirect(64).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1, 0, 1, 1, 1, 0, 0, 1, 0});
        private int program;
        /**
         * Start at 1 and are clamped to at least 1, so dividing by them in onDrawFrame never
         * divides by zero.
         */
        private int viewWidth = 1;
        private int viewHeight = 1;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            glClearColor(0f, 0f, 0f, 1f);
            program = glCreateProgram();
            glAttachShader(program, shader(GL_VERTEX_SHADER, VERTEX_SHADER));
            glAttachShader(program, shader(GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
            glLinkProgram(program);
            // The only program: used and given its texture units once per GL context.
            glUseProgram(program);
            glUniform1i(glGetUniformLocation(program, "sY"), 0);
            glUniform1i(glGetUniformLocation(program, "sU"), 1);
            glUniform1i(glGetUniformLocation(program, "sV"), 2);
            // Chroma rows of odd widths are not 4-byte aligned (1278 wide gives 639); alignment 1
            // uploads them as packed bytes.
            glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
            glGenTextures(3, textures, 0);
            for (int texture : textures) {
                glBindTexture(GL_TEXTURE_2D, texture);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            viewWidth = Math.max(1, width);
            viewHeight = Math.max(1, height);
            glViewport(0, 0, width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            glClear(GL_COLOR_BUFFER_BIT);
            int w;
            int h;
            // The upload happens inside the lock, so setYUVData cannot refill a plane halfway
            // through it.
            synchronized (planes) {
                if (!hasFrame) {
                    return;
                }
                w = frameWidth;
                h = frameHeight;
                for (int i = 0; i < 3; i++) {
                    glActiveTexture(GL_TEXTURE0 + i);
                    glBindTexture(GL_TEXTURE_2D, textures[i]);
                    // Chroma planes are half size, rounded up: a 1281x721 frame gives U and V
                    // textures of 641x361.
                    int div = i == 0 ? 1 : 2;
                    glTexImage2D(GL_TEXTURE_2D, 0, GL_LUMINANCE, (w + div - 1) / div, (h + div - 1) / div, 0,
                            GL_LUMINANCE, GL_UNSIGNED_BYTE, planes[i]);
                }
            }
            // Frame pixels rotated, fitted into the view keeping the aspect ratio, zoomed, to clip space.
            boolean sideways = rotateDegree % 180 != 0;
            // Example: a 1280x720 frame in a 1920x1080 view at scale 1 gives fit 1.5 at 0°, and
            // min(1920/720, 1080/1280) = 0.84375 at 90°.
            float fit = Math.min(viewWidth / (float) (sideways ? h : w), viewHeight / (float) (sideways ? w : h)) * scale;
            Matrix.setIdentityM(matrix, 0);
            // Applied right to left to a vertex: the unit quad becomes half the frame size in
            // pixels, is turned clockwise by rotateDegree, is multiplied by fit and is divided by
            // half the view. Example: corner x 1 becomes 640, then 960 pixels, then 1.0, exactly
            // the right edge.
            Matrix.scaleM(matrix, 0, 2f * fit / viewWidth, 2f * fit / viewHeight, 1f);
            Matrix.rotateM(matrix, 0, -rotateDegree, 0f, 0f, 1f);
            Matrix.scaleM(matrix, 0, w / 2f, h / 2f, 1f);
            glUniformMatrix4fv(glGetUniformLocation(program, "uMatrix"), 1, false, matrix, 0);
            attribute("aPosition", 0);
            // 8 floats in: the texture coordinates follow the four positions.
            attribute("aTexCoord", 8);
            glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
        }

        private void attribute(String name, int offset) {
            int handle = glGetAttribLocation(program, name);
            glEnableVertexAttribArray(handle);
            glVertexAttribPointer(handle, 2, GL_FLOAT, false, 0, quad.position(offset));
        }

        private int shader(int type, String source) {
            int shader = glCreateShader(type);
            glShaderSource(shader, source);
            glCompileShader(shader);
            return shader;
        }
    }
}
