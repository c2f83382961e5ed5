package com.jalratra.common;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * ステージ選択画面
 */
public abstract class StageSelectionActivity extends Activity {
  /**
   * タグ
   */
  private static final String TAG = "StageSelectionActivity";

  /**
   * ステージセルのデフォルトレイアウト
   */
  protected static final int DEFAULT_LEVEL_CELL_LAYOUT = R.layout.level_selection_cell;

  /**
   * BGM
   */
  MediaPlayer bgm;
  
  /**
   * ステージのview一覧
   */
  final List<View> cells = new ArrayList<View> ();
  

  /*
   * レイアウトを初期化します
   * 
   * @param layout メインレイアウト
   */
  protected abstract void initializeMainLayout(RelativeLayout layout);
  
  /**
   * 星表示数
   * 
   * @return 星数
   */
  protected abstract int getNumberOfStarsForEachStage();

  /**
   * セルの背景IDを取得します
   * 
   * @return 背景ID
   */
  protected abstract int getCellBackgroundResourceId();
  
  /**
   * セルのレイアウトIDを取得します
   * 
   * @return レイアウトID
   */
  protected abstract int getCellLayoutResourceId();

  /**
   * ステージのタイトルを取得します
   * 
   * @param stageIndex ステージ番号
   * @return タイトル
   */
  protected abstract String getStageName(int stageIndex);

  /**
   * ステージを開始します
   * 
   * @param view stageview
   * @param stageIndex ステージ番号
   */
  protected abstract void startStage(View view, int stageIndex);
  

  /**
   * ユーザIDを取得します
   * 
   * @return ユーザID
   */
  public abstract int getUserId();

  /**
   * ステージviewの一覧を取得します
   */
  public List<View> getStageViews() {
    return cells;
  }
  
  
  /*
   * アクティビティの開始をします
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.stage_selection_activiy);

    Log.d(TAG, "onCreate");
    
    // onResume and onPause call start and pause on this player without a null check, so loadBGM
    // must return a player.
    this.bgm = loadBGM();
    this.bgm.setLooping(true);

    // Set the list up
    GridLayout listLayout = (GridLayout) findViewById(R.id.stage_selection_list);
    // Each cell goes into both the grid and cells in the same order, so index i of getStageViews()
    // is stage i.
    for (int i = 0; i < getNumberOfItems(); i++) {
      View v = getViewOfItem(i);
      listLayout.addView(v);
      cells.add(v);
    }

    // Initialize the main layout
    RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.level_selection_layout);
    // Runs after the grid is filled, so subclasses can already use getStageViews() here.
    initializeMainLayout(mainLayout);
  }

  /*
   * 開始中のアクティビティを再開始します
   */
  @Override
  protected void onResume() {
    super.onResume();
    startBGM();
  }

  /*
   * アクティビティを一時停止します
   */
  @Override
  protected void onPause() {
    super.onPause();
    pauseBGM();
  }

  /*
   * アクティビティを破棄します
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    this.bgm.release();
  }

  /**
   * BGMを再開始します
   */
  public void startBGM() {
    this.bgm.start();
  }

  /**
   * BGMを一時停止します
   */
  public void pauseBGM() {
    this.bgm.pause();
  }

  /**
   * BGMを読み込みます
   * 
   * @return MediaPlayer BGM
   */
  protected MediaPlayer loadBGM() {
    // Subclasses are expected to override this; the base version only logs and returns a player
    // with nothing loaded.
    Log.e(TAG, "loadBGM() was not overrided");
    return new MediaPlayer();
  }

  /**
   * ステージアイテム数を取得します
   * 
   * @return アイテム数
   */
  protected int getNumberOfItems() {
    return 12;
  }

  /**
   * ステージviewを取得します
   * 
   * @param idx ステージ取得
   * @return viewステージview
   */
  protected View getViewOfItem(int idx) {
    View v = getLayoutInflater().inflate(getCellLayoutResourceId(), null);
    initializeStageCell(v, idx);
    return v;
  }

  /*
   * ステージを初期化します
   * 
   * @param view ステージview
   * @param stageIndex ステージ番号
   */
  protected void initializeStageCell(final View view, final int stageIndex) {
    // Set cell properties
    view.setBackgroundResource(getCellBackgroundResourceId()); // Background

    // Set up stage
    TextView name = (TextView) view.findViewById(R.id.stage_selection_name);
    name.setText(getStageName(stageIndex));

    // The stage index is stored as an Integer tag so code holding only the view can recover it.
    view.setTag(new Integer(stageIndex));

    view.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Availability is checked on each click, not when the cell is built, so a stage unlocked
        // later becomes playable without rebuilding the list.
        if ((isStageAvailable(getUserId(), stageIndex))) {
          startStage(view, stageIndex);
        }        
      }
    });

    // このview の SEを無効化する
    view.setSoundEffectsEnabled(false);

    // Every cell starts with all stars off; callers light them later through setStars.
    setStars(view, 0, getNumberOfStarsForEachStage());
  }

  /*
   * 星を設定します。
   * 
   * @param view ステージview
   * @param numberOfStarsOn 星が表示されている数
   * @param totalNumberOfStars 星が表示可能な数
   */
  protected void setStars(View view, int numberOfStarsOn, int totalNumberOfStars) {
    LinearLayout starLayout = (LinearLayout) view.findViewById(R.id.stage_selection_stars);

    // Clears the old stars so calling this again replaces them rather than appending.
    starLayout.removeAllViews();

    // levels have stars for high score
    for (int i = 0; i < totalNumberOfStars; ++i) {
      ImageView starView = new ImageView(this);
      // The first numberOfStarsOn stars are lit. For example, 2 of 3 gives on, on, off. Values at
      // or below 0 light none, and values above the total light all.
      if (numberOfStarsOn - i > 0) {
        starView.setImageResource(android.R.drawable.btn_star_big_on);
      } else {
        starView.setImageResource(android.R.drawable.btn_star_big_off);
      }

      starLayout.addView(starView);
    }
  }

  /**
   * 選択可能なステージか判定します
   * 
   * @param userId ユーザID
   * @param stageIndex ステージ番号
   * @return true 選択可能、false 選択不可能
   */
  protected boolean isStageAvailable(int userId, int stageIndex) {

    // 最初のステージは選択可能
    if (stageIndex == 0) {
      return true;
    }

    // 前のステージのスコアボードにエントリがあれば、選択可能
    List<Scoreboard.Entry> entries = Scoreboard.getInstance().fetch(userId, stageIndex - 1);
    // Stage N unlocks once the user has any scoreboard entry for stage N-1.
    if (entries.size() != 0) {
      return true;
    }

    return false;
  }

}
