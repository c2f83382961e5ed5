/*
 * Robolectric tests run the example stage selection activity through its lifecycle and clicks, and
 * check the stage grid, how stars are drawn, how stages unlock through the process-wide
 * Scoreboard, and the background music state. Small subclasses override only the user id or the
 * cell layout. The Scoreboard has no way to remove entries, so a user id with no entries yet gives
 * a test a clean start. The Before hook gives every media source a known duration, and litStars
 * and starCount read a cell's star container.
 */
package com.jalratra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalratra.common.example.ExampleStageSelectionActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExampleStageSelectionActivityTest {

  /** Player 2 and player 3 keep their Scoreboard entries apart from the example's user. */
  public static class Player2 extends ExampleStageSelectionActivity {
    @Override public int getUserId() { return 2; }
  }

  public static class Player3 extends ExampleStageSelectionActivity {
    @Override public int getUserId() { return 3; }
  }

  /**
   * Returning 0 as the cell layout makes inflating any cell fail, which
   * cellsComeFromTheSubclassLayout relies on.
   */
  public static class MissingCellLayout extends ExampleStageSelectionActivity {
    @Override protected int getCellLayoutResourceId() { return 0; }
  }

  @Before
  public void knowTheSound() {
    // loadBGM calls MediaPlayer.create, which Robolectric can only prepare for a source it has
    // media info for; here every source gets 1000 ms and no preparation delay.
    ShadowMediaPlayer.setMediaInfoProvider(
        (DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
  }

  /**
   * Counts the lit stars in a cell and fails the test if any other star image is not the unlit
   * system star.
   */
  private static int litStars(View cell) {
    ViewGroup stars = cell.findViewById(R.id.stage_selection_stars);
    int lit = 0;
    for (int i = 0; i < stars.getChildCount(); i++) {
      ImageView star = (ImageView) stars.getChildAt(i);
      // Robolectric records which resource each drawable was built from, which is how lit and
      // unlit stars are told apart.
      int res = shadowOf(star.getDrawable()).getCreatedFromResId();
      if (res == android.R.drawable.btn_star_big_on) {
        lit++;
      } else {
        assertEquals(android.R.drawable.btn_star_big_off, res);
      }
    }
    return lit;
  }

  private static int starCount(View cell) {
    return ((ViewGroup) cell.findViewById(R.id.stage_selection_stars)).getChildCount();
  }

  @Test
  public void fillsTheGridWithOneCellForEachStage() {
    ExampleStageSelectionActivity activity =
        Robolectric.buildActivity(ExampleStageSelectionActivity.class).setup().get();
    GridLayout grid = activity.findViewById(R.id.stage_selection_list);
    List<View> cells = activity.getStageViews();

    // The grid and getStageViews must hold the same 12 cells in the same order.
    assertEquals(12, grid.getChildCount());
    assertEquals(12, cells.size());
    for (int i = 0; i < 12; i++) {
      View cell = cells.get(i);
      assertSame(cell, grid.getChildAt(i));
      // Each cell's tag holds its zero-based stage index.
      assertEquals(i, cell.getTag());
      assertEquals("Stage " + (i + 1),
          ((TextView) cell.findViewById(R.id.stage_selection_name)).getText().toString());
      assertEquals(3, starCount(cell));
      assertEquals(0, litStars(cell));
    }
    // initializeMainLayout put the fireworks into level_selection_layout, hidden.
    ViewGroup main = activity.findViewById(R.id.level_selection_layout);
    // Index 1 is where the fireworks sit, the same index FireworksViewTest reads.
    assertEquals(View.GONE, main.getChildAt(1).getVisibility());
  }

  @Test
  public void cellsComeFromTheSubclassLayout() {
    // Setup fails with NotFoundException when the subclass gives no cell layout, showing that the
    // cells are inflated from that hook.
    assertThrows(Resources.NotFoundException.class,
        () -> Robolectric.buildActivity(MissingCellLayout.class).setup());
  }

  @Test
  public void stageUnlocksOnceThePreviousOneHasAnEntryOfThatUser() {
    Player2 activity = Robolectric.buildActivity(Player2.class).setup().get();
    View stage0 = activity.getStageViews().get(0);
    View stage1 = activity.getStageViews().get(1);

    // With no entries for user 2, clicking stage 1 lights no stars.
    stage1.performClick();
    assertEquals(0, litStars(stage1));

    // Another user's clear of stage 0 unlocks nothing for player 2.
    Scoreboard.getInstance().record(3, 0, 50);
    stage1.performClick();
    assertEquals(0, litStars(stage1));

    // Clicking stage 0 runs startStage, which records a score of 100 for user 2 and lights all 3
    // stars.
    stage0.performClick();
    assertEquals(3, litStars(stage0));
    assertEquals(1, Scoreboard.getInstance().fetch(2, 0).size());
    // Stage 1 now starts because user 2 has an entry for stage 0.
    stage1.performClick();
    assertEquals(3, litStars(stage1));
    // Only clicked stages get entries, so stage 5 still has none.
    assertTrue(Scoreboard.getInstance().fetch(2, 5).isEmpty());
  }

  @Test
  public void setStarsLightsTheFirstOnesAndReplacesTheOldStars() {
    Player3 activity = Robolectric.buildActivity(Player3.class).setup().get();
    View cell = activity.getStageViews().get(0);

    // Two lit out of five gives 5 star views, with the lit ones first.
    activity.setStars(cell, 2, 5);
    assertEquals(5, starCount(cell));
    assertEquals(2, litStars(cell));
    ImageView first = (ImageView) ((ViewGroup) cell.findViewById(R.id.stage_selection_stars)).getChildAt(0);
    assertEquals(android.R.drawable.btn_star_big_on, shadowOf(first.getDrawable()).getCreatedFromResId());

    // The old stars are replaced rather than added to, and a lit count of 9 over a total of 4
    // lights all 4.
    activity.setStars(cell, 9, 4);
    assertEquals(4, starCount(cell));
    assertEquals(4, litStars(cell));

    // A negative lit count lights none.
    activity.setStars(cell, -1, 3);
    assertEquals(0, litStars(cell));
  }

  @Test
  public void bgmLoopsPlaysOnResumeAndPausesOnPause() {
    ActivityController<ExampleStageSelectionActivity> controller =
        Robolectric.buildActivity(ExampleStageSelectionActivity.class).setup();
    StageSelectionActivity activity = controller.get();

    // After setup the base activity's bgm loops and is playing.
    assertTrue(activity.bgm.isLooping());
    assertTrue(activity.bgm.isPlaying());
    controller.pause();
    assertFalse(activity.bgm.isPlaying());
    controller.resume();
    assertTrue(activity.bgm.isPlaying());
    controller.pause().stop().destroy();
    // Destroying the activity leaves the player in the END state, so it has been released.
    assertEquals(ShadowMediaPlayer.State.END, shadowOf(activity.bgm).getState());
  }
}
