/*
 * Shows fireworks as a translucent OpenGL overlay drawn above other views. showFireworks builds
 * the FireworksSystem array through reset and must run before the surface gets its size, or
 * onSurfaceChanged throws. Each frame, the renderer steps a state machine: the background alpha
 * fades in, the fireworks are updated and drawn until all have burned out, and then the background
 * fades out. At the end, a callback is posted to the main thread that hides the view and runs the
 * caller's Runnable. reset and onDrawFrame are synchronized on the renderer, because UI calls and
 * frame drawing reach it from different threads.
 */
package com.jalratra.common.fireworks;

import android.content.Context;
import android.graphics.PixelFormat;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.jalratra.common.R;

import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * FireworksViewは花火のアニメーション付き花火を表示します
 */
public class FireworksView extends GLSurfaceView {
    private FireworksRenderer mRenderer;

    // Animation status of the fadeIn/fadeOut
    private enum State {
        BEGIN,
        FADE_IN,
        SHOWING,
        FADE_OUT,
        END,
        ENDED
    }

    public FireworksView(Context context) {
        super(context);
        initialize(context);
    }

    public FireworksView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * The config asks for 8-bit RGBA with a 16-bit depth buffer and no stencil; the translucent
     * format and top z-order let views below show through where alpha is below 1. setOnEnd(null)
     * installs the default end action, which only hides the view.
     */
    private void initialize(Context context) {
        mRenderer = new FireworksRenderer(context);
        setEGLConfigChooser(8 , 8, 8, 8, 16, 0);
        setRenderer(mRenderer);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        setZOrderOnTop(true);
        setOnEnd(null);
    }

    /**
     * 背景色を設定します
     * default : R=0.0, G=0.0, B=0.0, alpha=0.6
     */
    public void setGLClearColor(float red, float green, float blue, float alpha) {
        // The alpha given here is the level the background fades up to; the clear alpha is
        // animated between 0 and it.
        mRenderer.setGLClearColor(red, green, blue, alpha);
    }

    /**
     * 花火のアニメーションを繰り返すかを設定します
     * default : false
     */
    public void setRepeat(boolean repeat) {
        mRenderer.setRepeat(repeat);
    }

    /**
     * アニメーション開始のフェードイン時間を設定します
     *
     * @param duration duration of fadeInAnimation in ms
     * default : 300
     */
    public void setFadeInWithDuration(int duration) {
        // A duration of 0 skips the fade: BEGIN jumps straight to SHOWING at the full clear alpha.
        mRenderer.fadeInDuration = duration;
    }

    /**
     * アニメーション終了時のフェードアウト時間を設定します
     *
     * @param duration duration of fadeOutAnimation in ms
     * default : 800
     */
    public void setFadeOutWithDuration(int duration) {
        // A duration of 0 skips the fade: the frame where all fireworks finish sets alpha to 0 and
        // goes to END.
        mRenderer.fadeOutDuration = duration;
    }

    /**
     * アニメーションが終了したときに呼び出される Runnable を設定します
     * The Runnable is called on the UI thread after the fadeOutAnimation.
     *
     * @param onEnd Runnable to call on end of animation
     */
    public void setOnEnd(final Runnable onEnd) {
      // The wrapper runs from onDrawFrame on the render thread, so it posts its work to the main
      // looper before touching visibility or calling onEnd.
      mRenderer.onEnd = new Runnable() {
        public void run() {
          Handler uiHandler = new Handler(Looper.getMainLooper());
          uiHandler.post(new Runnable() {
              public void run() {
                setVisibility(View.GONE);
                if (onEnd != null) {
                    onEnd.run();
                }
              }
          });
        }
      };
    }

    /**
     * fireworks animation を指定個数だけ開始します
     */
    public void showFireworks(int numberOfFireworks) {
        // reset launches every firework at the stored surface size, which is still 0 x 0 until the
        // first onSurfaceChanged; that callback resets again at the real size.
        mRenderer.reset(numberOfFireworks);
        setVisibility(View.VISIBLE);
    }

    private class FireworksRenderer implements GLSurfaceView.Renderer {
        private Context context;
        private FireworksSystem[] mFireworksSystems;
        private int screenX;
        private int screenY;
        private float glClearColorRed = 0.0f;
        private float glClearColorGreen = 0.0f;
        private float glClearColorBlue = 0.0f;
        private float glClearColorAlpha = 0.6f;
        private float alpha = 0.0f;
        private boolean repeat = false;
        public int fadeInDuration = 300;
        public int fadeOutDuration = 800;
        public Runnable onEnd = null;

        private long animationStartedAt = 0;
        private State state = State.BEGIN;

        public FireworksRenderer(Context context) {
            this.context = context;
        }

        public void setRepeat(boolean repeat) {
            this.repeat = repeat;
        }

        /**
         * gl clearColor を設定します
         *
         * default : R=0.0, G=0.0, B=0.0, alpha=0.6
         */
        public void setGLClearColor(float red, float green, float blue, float alpha) {
            glClearColorRed = red;
            glClearColorGreen = green;
            glClearColorBlue = blue;
            glClearColorAlpha = alpha;
        }

        public synchronized void reset(int numberOfFireworks) {
            // Systems are rebuilt only when the count changes, and the old ones' sound players are
            // released. Each one gets its own sound player and all share one Random.
            if (mFireworksSystems == null || mFireworksSystems.length != numberOfFireworks) {
                if (mFireworksSystems != null) {
                    for (FireworksSystem fw : mFireworksSystems) fw.releaseSoundEffect();
                }
                Random random = new Random();
                mFireworksSystems = new FireworksSystem[numberOfFireworks];
                for (int i = 0; i < mFireworksSystems.length; i++) {
                    mFireworksSystems[i] = new FireworksSystem(random);
                    // MediaPlayer.create returns null if the sound cannot be loaded;
                    // FireworksSystem checks for null before starting or releasing it.
                    mFireworksSystems[i].setSoundEffect(MediaPlayer.create(context, R.raw.fireworks));
                }
            }
            // Every call relaunches all systems and restarts the fade-in, even when the array is
            // reused.
            for (FireworksSystem fw : mFireworksSystems) {
                fw.initialize(screenX, screenY);
            }

            state = State.BEGIN;
        }

        public void setSize(int screenX, int screenY) {
            this.screenX = screenX;
            this.screenY = screenY;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        }

        /**
         * Throws if showFireworks was never called. It then relaunches all systems at the new size
         * and sets an orthographic projection with one unit per pixel and y rising from the
         * bottom, which matches the pixel coordinates used by the sparks.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int w, int h) {
            gl.glViewport(0, 0, w, h);
            screenX = w;
            screenY = h;
            if (mFireworksSystems == null) {
                throw new RuntimeException("FireworksView is not initialized");
            }
            reset(mFireworksSystems.length);
            gl.glViewport(0, 0, w, h);
            gl.glMatrixMode(GL10.GL_PROJECTION);
            gl.glLoadIdentity();
            GLU.gluOrtho2D(gl, 0, w , 0, h);
            gl.glMatrixMode(GL10.GL_MODELVIEW);
            gl.glLoadIdentity();
        }


        @Override
        public synchronized void onDrawFrame(GL10 gl) {
            gl.glDisable(GL10.GL_DEPTH_TEST);
            gl.glEnable(GL10.GL_ALPHA_TEST);
            gl.glEnable(GL10.GL_BLEND);
            gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
            // The clear uses the animated alpha, not glClearColorAlpha, so the background itself
            // fades.
            gl.glClearColor(glClearColorRed, glClearColorGreen, glClearColorBlue, alpha);
            gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

            long now = System.currentTimeMillis();
            switch (state) {
            case BEGIN:
                if (fadeInDuration != 0) {
                    animationStartedAt = now;
                    alpha = 0.0f;
                    state = State.FADE_IN;
                } else {
                    alpha = glClearColorAlpha;
                    state = State.SHOWING;
                }
                break;

            case FADE_IN:
                // With a 300 ms fade-in and clear alpha 0.6, 150 ms in gives 0.3; at 300 ms it
                // reaches 0.6 and switches to SHOWING.
                alpha = (float) (now - animationStartedAt) / fadeInDuration * glClearColorAlpha;
                if (alpha >= glClearColorAlpha) {
                    state = State.SHOWING;
                }
                break;

            case SHOWING:
                int finished = 0;
                for (FireworksSystem fw : mFireworksSystems) {
                    // With repeat on, a burned-out firework is relaunched here, which clears
                    // hasExploded, so it counts as finished only on the frame its alpha first
                    // drops to zero.
                    if (fw.update(now) && repeat) {
                        fw.initialize(screenX, screenY);
                    }
                    fw.draw(gl);

                    if (fw.endExplosion()) finished++;
                }

                // With zero fireworks, 0 equals 0, so the fade-out starts on the first SHOWING
                // frame.
                if (finished == mFireworksSystems.length) {
                    if (fadeOutDuration != 0) {
                        animationStartedAt = now;
                        state = State.FADE_OUT;
                    } else {
                        alpha = 0.0f;
                        state = State.END;
                    }
                }
                break;

            case FADE_OUT:
                // With an 800 ms fade-out and clear alpha 0.6, 400 ms in gives 0.3; the state
                // moves to END once alpha reaches 0 or below.
                alpha = glClearColorAlpha - (float) (now - animationStartedAt) / fadeOutDuration * glClearColorAlpha;
                if (alpha <= 0.0f) {
                    state = State.END;
                }
                break;

            case END:
                // onEnd runs once, on the first frame drawn in this state. ENDED lasts until reset().
                if (onEnd != null) {
                    onEnd.run();
                }
                state = State.ENDED;
                break;
            }
        }

    }
}
