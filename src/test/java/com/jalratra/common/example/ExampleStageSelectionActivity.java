/*
 * Fills in the hooks of StageSelectionActivity: the main layout, stars per stage, cell background
 * and layout, stage names, the user id and the background music. Instead of running a game,
 * startStage records a score of 100 for the current user, lights every star on the clicked cell
 * and shows three fireworks. The fireworks view is created only in initializeMainLayout, so that
 * must run before any startStage. getUserId is public, so a subclass can change only the id to
 * keep its Scoreboard entries apart.
 */
package com.jalratra.common.example;

import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.jalratra.common.R;
import com.jalratra.common.Scoreboard;
import com.jalratra.common.StageSelectionActivity;
import com.jalratra.common.fireworks.FireworksView;

/**
 * 使用例: ゲーム側のステージ選択画面
 */
public class ExampleStageSelectionActivity extends StageSelectionActivity {
  /**
   * 花火
   */
  private FireworksView fireworks;

  @Override
  protected void initializeMainLayout(RelativeLayout layout) {
    fireworks = new FireworksView(this);
    // Hidden until showFireworks: its renderer throws if the surface is sized before that.
    fireworks.setVisibility(View.GONE);
    // The fireworks fill the whole main layout.
    layout.addView(fireworks, new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  @Override
  protected int getNumberOfStarsForEachStage() {
    return 3;
  }

  @Override
  protected int getCellBackgroundResourceId() {
    return android.R.drawable.btn_default;
  }

  @Override
  protected int getCellLayoutResourceId() {
    return DEFAULT_LEVEL_CELL_LAYOUT;
  }

  @Override
  protected String getStageName(int stageIndex) {
    // Names are one-based, so index 0 is shown as "Stage 1".
    return "Stage " + (stageIndex + 1);
  }

  /*
   * ステージのプレイの代わりに、クリアを記録して星と花火を表示します
   */
  @Override
  protected void startStage(View view, int stageIndex) {
    // Recording this entry is what lets the next stage unlock for this user.
    Scoreboard.getInstance().record(getUserId(), stageIndex, 100);
    setStars(view, 3, getNumberOfStarsForEachStage());
    fireworks.showFireworks(3);
  }

  @Override
  public int getUserId() {
    return 1;
  }

  @Override
  protected MediaPlayer loadBGM() {
    // MediaPlayer.create returns an already prepared player.
    return MediaPlayer.create(this, R.raw.fireworks);
  }
}
