package com.jalratra.common;

import java.util.ArrayList;
import java.util.List;

/**
 * スコアボード
 * 
 * エントリはメモリ上にのみ保持します。インスタンスはプロセスに一つです。
 */
public class Scoreboard {
  /**
   * 唯一のインスタンス
   */
  private static final Scoreboard instance = new Scoreboard();

  /**
   * エントリ一覧
   */
  private final List<Entry> entries = new ArrayList<Entry> ();

  /**
   * スコアボードのエントリ(一回のプレイ結果)
   */
  public static class Entry {
    public final int userId;
    public final int stageIndex;
    public final int score;

    public Entry(int userId, int stageIndex, int score) {
      this.userId = userId;
      this.stageIndex = stageIndex;
      this.score = score;
    }
  }

  private Scoreboard() {
  }

  /**
   * インスタンスを取得します
   * 
   * @return スコアボード
   */
  public static Scoreboard getInstance() {
    return instance;
  }

  /**
   * エントリを記録します
   * 
   * @param userId ユーザID
   * @param stageIndex ステージ番号
   * @param score スコア
   */
  public synchronized void record(int userId, int stageIndex, int score) {
    entries.add(new Entry(userId, stageIndex, score));
  }

  /**
   * ユーザのステージのエントリ一覧を取得します
   * 
   * @param userId ユーザID
   * @param stageIndex ステージ番号
   * @return エントリ一覧、なければ空
   */
  public synchronized List<Entry> fetch(int userId, int stageIndex) {
    List<Entry> result = new ArrayList<Entry> ();
    for (Entry e : entries) {
      if (e.userId == userId && e.stageIndex == stageIndex) {
        result.add(e);
      }
    }
    return result;
  }
}
