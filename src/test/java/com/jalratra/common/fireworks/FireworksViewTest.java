/*
 * Tests FireworksView by opening the example activity, taking its hidden fireworks view and
 * driving the renderer by hand. show calls showFireworks, reads the private mRenderer by
 * reflection, runs the surface callbacks at 480×800 and then draws frames, idling the main looper
 * 16 ms after each one. A proxy GL10 records the alpha of every glClearColor call and counts
 * GL_POINTS draws, so fades and bursts are checked without running GL. The onEnd callback counts
 * completions in ends, which also stops the frame loop early.
 */
package com.jalratra.common.fireworks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jalratra.common.R;
import com.jalratra.common.example.ExampleStageSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
// Instrumented so that the renderer's System.currentTimeMillis() follows Robolectric's clock.
@Config(instrumentedPackages = "com.jalratra.common.fireworks")
public class FireworksViewTest {
  /** Alpha of each glClearColor call and the number of point draws: a GL10 stand-in, no GL runs. */
  private final List<Float> clearAlphas = new ArrayList<>();
  private int pointDraws;
  private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
      new Class<?>[] {GL10.class}, (proxy, method, args) -> {
        if (method.getName().equals("glClearColor")) {
          // glClearColor takes red, green, blue and alpha, so args[3] is the alpha.
          clearAlphas.add((Float) args[3]);
        } else if (method.getName().equals("glDrawArrays") && (Integer) args[0] == GL10.GL_POINTS) {
          pointDraws++;
        }
        return null;
      });

  private FireworksView view;
  private GLSurfaceView.Renderer renderer;
  /**
   * Incremented by onEnd; show stops drawing once it is non-zero.
   */
  private int ends;

  @Before
  public void openTheExample() {
    // Longer than any show: Robolectric's looping player floods the looper at each loop.
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    ExampleStageSelectionActivity activity =
        Robolectric.buildActivity(ExampleStageSelectionActivity.class).setup().get();
    // Child 1 of the main layout is the view the example added in initializeMainLayout.
    view = (FireworksView) ((ViewGroup) activity.findViewById(R.id.level_selection_layout)).getChildAt(1);
    view.setOnEnd(() -> ends++);
  }

  /**
   * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
   */
  private static Object field(Object owner, String name) throws Exception {
    Field field = owner.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(owner);
  }

  /** Sizes the surface as GLSurfaceView would once shown, then draws frames 16 ms apart. */
  private void show(int fireworks, int frames) throws Exception {
    view.showFireworks(fireworks);
    assertEquals(View.VISIBLE, view.getVisibility());
    renderer = (GLSurfaceView.Renderer) field(view, "mRenderer");
    renderer.onSurfaceCreated(gl, null);
    renderer.onSurfaceChanged(gl, 480, 800);
    // Stopping at the first end keeps frames drawn after the show from being counted.
    for (int i = 0; i < frames && ends == 0; i++) {
      drawFrame();
    }
  }

  private void drawFrame() {
    renderer.onDrawFrame(gl);
    // Idling runs main-thread work such as hiding the view and calling onEnd, and moves the
    // renderer's clock forward 16 ms.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
  }

  private long fadingFrames() {
    // Counts frames cleared with an alpha strictly between 0 and 0.5, the target alpha set in
    // these tests.
    return clearAlphas.stream().filter(a -> a > 0f && a < 0.5f).count();
  }

  @Test
  public void fadesInBurstsFadesOutAndHides() throws Exception {
    // An alpha of 0.5 gives fadingFrames its upper bound.
    view.setGLClearColor(0.1f, 0.2f, 0.3f, 0.5f);
    show(2, 2000);
    // The GL thread may draw more frames before the view is hidden; onEnd still runs once.
    drawFrame();
    drawFrame();

    // Two extra frames after the end still give exactly one onEnd.
    assertEquals(1, ends);
    assertEquals(View.GONE, view.getVisibility());
    assertTrue(pointDraws > 0);
    // 300 ms in and 800 ms out at 16 ms a frame, up to the clear colour's alpha
    assertTrue(fadingFrames() > 50);
    // At some point the clear reaches the full target alpha.
    assertTrue(clearAlphas.stream().anyMatch(a -> a >= 0.5f));
  }

  @Test
  public void zeroFadeTimesSkipTheFades() throws Exception {
    view.setGLClearColor(0f, 0f, 0f, 0.5f);
    // With both durations at 0, no frame may use a partial alpha, and 0.5 is used directly.
    view.setFadeInWithDuration(0);
    view.setFadeOutWithDuration(0);
    show(1, 2000);

    assertEquals(1, ends);
    assertEquals(0, fadingFrames());
    assertTrue(clearAlphas.contains(0.5f));
  }

  @Test
  public void repeatNeverEnds() throws Exception {
    view.setRepeat(true);
    // 2000 frames at 16 ms is 32 s of clock, and with repeat on the show still has not ended.
    show(2, 2000);

    assertEquals(0, ends);
    assertEquals(View.VISIBLE, view.getVisibility());
  }

  @Test
  public void aNewCountReleasesTheOldSoundPlayers() throws Exception {
    show(2, 1);
    // Each entry of mFireworksSystems holds its sound player in the se field.
    Object[] systems = (Object[]) field(renderer, "mFireworksSystems");
    MediaPlayer sound = (MediaPlayer) field(systems[0], "se");
    // A new showFireworks with a count of 3 must release the players of the earlier 2.
    view.showFireworks(3);

    assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
  }
}
