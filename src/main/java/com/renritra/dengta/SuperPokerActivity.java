/*
 * Plays single-player draw poker rounds and can submit the score or show a ranking. isDealt splits
 * onClickDeal into two halves. Before the deal it builds and shuffles a new deck and deals five
 * cards. After the deal it replaces the cards that are not held, ranks the hand, pays, and resets
 * bet and isDealt. Card taps only toggle held while a hand is dealt. The two AsyncTasks call DT
 * off the main thread and show their result through the static act.
 */
package com.renritra.dengta;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 超级扑克：54张牌（含大小王，王可当任意牌），下注、发牌、保留、换牌，按牌型赔付。
 */
public class SuperPokerActivity extends Activity {
	/**
	 * Set in onCreate and cleared in onDestroy, so it reads true from creation until destruction.
	 */
	public static boolean IsCreated = false;
	public static Activity act;

	// 牌型与赔率，从大到小
	public static final String[] HANDS = {"同花顺", "四条", "葫芦", "同花", "顺子", "三条", "两对", "一对10以上"};
	/**
	 * PAYS[i] is the multiplier for HANDS[i]; Rank returns that shared index, or -1 when nothing
	 * pays.
	 */
	public static final int[] PAYS = {100, 60, 10, 7, 5, 3, 2, 1};
	private static final String[] SUITS = {"c", "d", "h", "s"};
	private static final String[] SUIT_MARKS = {"♣", "♦", "♥", "♠"};
	private static final String[] NUMBER_MARKS = {"A", "2", "3", "4", "5", "6", "7", "8", "9", "10", "J", "Q", "K"};
	private static final int MAX_BET = 5;
	private final int[] CARD_IDS = {R.id.card0, R.id.card1, R.id.card2, R.id.card3, R.id.card4};

	public int credits = 100;
	public int bet = 0;
	/** 手中的5张牌：0-51为 花色*13+(点数-1)，52、53为小王、大王 */
	public int[] hand = new int[5];
	private boolean[] held = new boolean[5];
	private List<Integer> deck = new ArrayList<Integer>();
	private boolean isDealt = false;
	private TextView txtCredits, txtBet, txtResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.poker_activity);
		DengTaActivity.activityList.add(this);
		act = this;
		IsCreated = true;

		txtCredits = (TextView) findViewById(R.id.creditContainer);
		txtBet = (TextView) findViewById(R.id.betContainer);
		txtResult = (TextView) findViewById(R.id.resultText);
		for (int i = 0; i < 5; i++) {
			final int index = i;
			findViewById(CARD_IDS[i]).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) { onClickCard(index); }
			});
		}
		ShowCredits();
	}

	@Override
	protected void onDestroy() {
		IsCreated = false;
		super.onDestroy();
	}

	public void ShowCredits() {
		txtCredits.setText("积分：" + credits);
		txtBet.setText("下注：" + bet);
	}

	// 下注：每次从积分中押1分，最多5分
	public void onClickBet(View v) {
		// The stake leaves credits as soon as it is placed. A pay of 1 therefore only gives it
		// back: a bet of 3 on a pair of tens or better nets 0.
		if (isDealt || bet >= MAX_BET || credits == 0) return;
		bet++;
		credits--;
		ShowCredits();
	}

	// 发牌，发牌后再按一次为换牌并结算
	public void onClickDeal(View v) {
		if (!isDealt) {
			if (bet == 0) {
				txtResult.setText("请先下注");
				return;
			}
			// Each round starts from a fresh shuffled deck. Taking five cards off the top leaves
			// 49, which covers the most a draw can replace (five).
			deck.clear();
			for (int i = 0; i < 54; i++) deck.add(i);
			Collections.shuffle(deck);
			for (int i = 0; i < 5; i++) {
				hand[i] = deck.remove(0);
				held[i] = false;
				ShowCard(i);
			}
			isDealt = true;
			txtResult.setText("点击要保留的牌，然后换牌");
			return;
		}
		// Held flags are cleared here, so the next round starts with no cards held.
		for (int i = 0; i < 5; i++) {
			if (!held[i]) hand[i] = deck.remove(0);
			held[i] = false;
			ShowCard(i);
		}
		int rank = Rank(hand);
		// For example, a bet of 5 on a full house (rank 2) pays 5 * 10 = 50.
		int win = rank == -1 ? 0 : bet * PAYS[rank];
		credits += win;
		txtResult.setText(rank == -1 ? "没有中奖" : HANDS[rank] + "，赢得" + win + "分");
		bet = 0;
		isDealt = false;
		ShowCredits();
	}

	public void onClickCard(int index) {
		if (!isDealt) return;
		held[index] = !held[index];
		ShowCard(index);
	}

	public void ShowCard(int index) {
		TextView card = (TextView) findViewById(CARD_IDS[index]);
		int c = hand[index];
		// The jokers map to j01 and j02 through c - 51. Other cards map to their suit letter
		// followed by text built from the rank.
		String art = c >= 52 ? "j0" + (c - 51) : SUITS[c / 13] + DT.PreZero(c % 13 + 1).substring(1);
		card.setBackgroundResource(getResources().getIdentifier(art, "drawable", getPackageName()));
		card.setText(c >= 52 ? (c == 52 ? "小王" : "大王") : SUIT_MARKS[c / 13] + NUMBER_MARKS[c % 13]);
		// Suit indexes 1 and 2 (diamonds and hearts) and both jokers are drawn in red.
		card.setTextColor(c >= 52 || c / 13 == 1 || c / 13 == 2 ? Color.parseColor("#cc0000") : Color.BLACK);
		card.setCompoundDrawablesWithIntrinsicBounds(0, held[index] ? R.drawable.on_card : R.drawable.off_card, 0, 0);
	}

	/**
	 * 牌型在 HANDS 中的序号，没有中奖为 -1。王不计入点数，由 Poker 的4张或3张牌的判断补足；A 在顺子中可作 1 或 14。
	 */
	public static int Rank(int[] cards) {
		List<Integer> numbers = new ArrayList<Integer>();
		// suit holds the last non-joker suit seen, and any change clears isFlush. Jokers are
		// skipped, so they never break a flush.
		int suit = -1;
		boolean isFlush = true;
		for (int c : cards) {
			if (c >= 52) continue;
			numbers.add(c % 13 + 1);
			if (suit != -1 && suit != c / 13) isFlush = false;
			suit = c / 13;
		}
		Collections.sort(numbers);
		// The list text, for example [1, 10, 11, 12, 13], becomes 1,10,11,12,13 for the Poker
		// checks.
		String nums = numbers.toString().replaceAll("[\\[\\] ]", "");
		boolean isStraight = Poker.IsStraight(nums);
		List<Integer> high = new ArrayList<Integer>();
		// A second try counts aces as 14, so A-10-J-Q-K, which reads 10,11,12,13,14, is also a
		// straight.
		for (int n : numbers) high.add(n == 1 ? 14 : n);
		Collections.sort(high);
		if (!isStraight) isStraight = Poker.IsStraight(high.toString().replaceAll("[\\[\\] ]", ""));
		// The checks run from the best hand down, so the first match is the highest-paying index.
		if (isStraight && isFlush) return 0;
		if (Poker.Is4OfAKind(nums)) return 1;
		if (Poker.Is3With2(nums)) return 2;
		if (isFlush) return 3;
		if (isStraight) return 4;
		if (Poker.Is3OfAKind(nums)) return 5;
		if (Poker.Is2Pairs(nums)) return 6;
		if (Poker.IsAPairsBetterThan10(nums)) return 7;
		return -1;
	}

	// 收分：把积分提交到服务器
	public void onClickOff(View v) {
		new SaveScoreTask().execute(credits);
	}

	class SaveScoreTask extends AsyncTask<Integer, Void, String> {
		protected String doInBackground(Integer... score) {
			try {
				JSONObject jo = DT.SavePokerScore(score[0], act);
				// JSONObject.getString returns the text null for a JSON null, which here means
				// there was no error.
				if (!jo.getString("err").equals("null")) return jo.getString("err");
				return "您的最高分：" + jo.getString("score") + "，排名第" + jo.getString("rank") + "名";
			} catch (Exception e) {
				e.printStackTrace();
				return "网络连接已断开";
			}
		}

		protected void onPostExecute(String result) {
			// The need_login answer goes to DT.LogoutMM instead of a dialog.
			if (result.equals("need_login")) DT.LogoutMM(act);
			else DT.AlertACT("收分", result, act);
		}
	}

	public void onClickMenu(View v) {
		View menu = findViewById(R.id.menuBg);
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	public void onClickResume(View v) {
		findViewById(R.id.menuBg).setVisibility(View.GONE);
	}

	public void onClickRank(View v) {
		new LoadRankTask().execute("");
	}

	class LoadRankTask extends AsyncTask<String, Void, String> {
		protected String doInBackground(String... params) {
			try {
				JSONArray ranks = DT.LoadPokerRank().getJSONArray("ranks");
				String list = "";
				// Each line reads position, nick and score, for example "1. nick  120". trim drops
				// the final newline.
				for (int i = 0; i < ranks.length(); i++)
					list += (i + 1) + ". " + ranks.getJSONObject(i).getString("nick") + "  " + ranks.getJSONObject(i).getString("score") + "\n";
				return list.trim();
			} catch (Exception e) {
				e.printStackTrace();
				return "网络连接已断开";
			}
		}

		protected void onPostExecute(String result) {
			DT.AlertACT("排行榜", result, act);
		}
	}

	public void onClickQuit(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
