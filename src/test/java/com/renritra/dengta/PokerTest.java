/*
 * Exercises the video-poker hand ranking and a full game session. cards() turns readable card
 * names into the integer codes that SuperPokerActivity.Rank takes, and hand() maps the rank back
 * to its label so the three ranking tests can compare against HANDS. The session test logs in,
 * opens the game from the games list and plays rounds against the real activity. It checks every
 * payout against Rank and PAYS, then checks the saved best score, the return to the running game
 * from the main screen, and the server's ranking list.
 */
package com.renritra.dengta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Test;

public class PokerTest extends Screens {
    static final String A = "13800000001";

    /** Cards as the art names them: c/d/h/s + 01..13, j01/j02 for the jokers. */
    private static int[] cards(String... names) {
        // Codes run suit-major: clubs 0..12, diamonds 13..25, hearts 26..38, spades 39..51, then
        // jokers 52 and 53. For example, "h05" is 2*13+5-1 = 30, "s13" is 3*13+13-1 = 51, and
        // "j02" is 51+2 = 53.
        int[] c = new int[names.length];
        for (int i = 0; i < names.length; i++)
            c[i] = names[i].startsWith("j") ? 51 + Integer.parseInt(names[i].substring(1))
                    : "cdhs".indexOf(names[i].charAt(0)) * 13 + Integer.parseInt(names[i].substring(1)) - 1;
        return c;
    }

    private static String hand(String... names) {
        // Rank answers -1 when the hand pays nothing; any other value indexes HANDS (and PAYS in
        // the session test).
        int rank = SuperPokerActivity.Rank(cards(names));
        return rank == -1 ? "none" : SuperPokerActivity.HANDS[rank];
    }

    @Test
    public void handsWithoutJokers() {
        assertEquals("一对10以上", hand("c11", "d11", "h02", "s05", "c07"));
        assertEquals("一对10以上", hand("c01", "d01", "h02", "s05", "c07"));
        // A pair of tens does not pay, while jacks (11) and aces (01) do, so the pair threshold
        // sits above ten.
        assertEquals("none", hand("c10", "d10", "h02", "s05", "c07"));
        assertEquals("两对", hand("c03", "d03", "h05", "s05", "c07"));
        assertEquals("三条", hand("c03", "d03", "h03", "s05", "c07"));
        assertEquals("顺子", hand("c03", "d04", "h05", "s06", "c07"));
        assertEquals("同花", hand("h02", "h04", "h09", "h11", "h13"));
        assertEquals("葫芦", hand("c03", "d03", "h03", "s07", "c07"));
        assertEquals("四条", hand("c09", "d09", "h09", "s09", "c02"));
        assertEquals("同花顺", hand("s09", "s10", "s11", "s12", "s13"));
        // The ace counts high in a flush run 10-J-Q-K-A, and low in A-2-3-4-5 below.
        assertEquals("同花顺", hand("s10", "s11", "s12", "s13", "s01"));
        assertEquals("顺子", hand("c10", "d11", "h12", "s13", "c01"));
        assertEquals("顺子", hand("c01", "d02", "h03", "s04", "c05"));
    }

    @Test
    public void oneJokerIsWild() {
        assertEquals("一对10以上", hand("j01", "c12", "d02", "h05", "s07"));
        // With one joker the best pair is the joker plus the 9, which is below the paying pair, so
        // the hand ranks nothing.
        assertEquals("none", hand("j01", "c09", "d02", "h05", "s07"));
        assertEquals("三条", hand("j01", "c04", "d04", "h08", "s13"));
        assertEquals("葫芦", hand("j02", "c04", "d04", "h08", "s08"));
        assertEquals("四条", hand("j02", "c04", "d04", "h04", "s08"));
        // The joker fills the inside gap 4-5-_-7-8; the next line has it extend the open run 4-7
        // instead.
        assertEquals("顺子", hand("j01", "c04", "d05", "h07", "s08"));
        assertEquals("顺子", hand("j01", "c04", "d05", "h06", "s07"));
        assertEquals("同花", hand("j01", "d02", "d05", "d09", "d12"));
        assertEquals("同花顺", hand("j01", "h04", "h05", "h07", "h08"));
        // The joker completes 10-J-Q-K-A with the ace taken high.
        assertEquals("顺子", hand("j01", "c01", "d10", "h11", "s12"));
    }

    @Test
    public void twoJokersAreWild() {
        assertEquals("三条", hand("j01", "j02", "c02", "d07", "h13"));
        assertEquals("四条", hand("j01", "j02", "c02", "d02", "h13"));
        assertEquals("顺子", hand("j01", "j02", "c03", "d05", "h07"));
        assertEquals("顺子", hand("j01", "j02", "c03", "d04", "h07"));
        // Two jokers cannot bridge 3 to 9, so they only make three 9s out of the 9 (or 8).
        assertEquals("三条", hand("j01", "j02", "c03", "d08", "h09"));
        assertEquals("同花", hand("j01", "j02", "s02", "s08", "s12"));
        assertEquals("同花顺", hand("j01", "j02", "s06", "s07", "s09"));
        // The jokers stand in for 10 and J, making Q-K-A a high straight.
        assertEquals("顺子", hand("j01", "j02", "c12", "d13", "h01"));
        // The jokers score the same wherever they lie in the array.
        assertEquals("同花顺", hand("j01", "s13", "s01", "j02", "s10"));
    }

    @Test
    public void playRoundsSaveTheScoreAndRank() throws Exception {
        account(A);
        account("13800000002");
        DengTaActivity main = login(A, "secret");
        // The games list is read from games.txt, which the login fills in the background, so the
        // games screen is opened only after the file has content.
        waitFor(() -> DT.ReadTextFileLocally("games.txt", app).length() > 0);
        GamesActivity games = launch(GamesActivity.class, new Intent("com.renritra.dengta.GamesActivity"));
        ((android.widget.LinearLayout) games.findViewById(R.id.gameList)).getChildAt(0).performClick();
        SuperPokerActivity poker = next(games);
        assertTrue(SuperPokerActivity.IsCreated);
        assertEquals("积分：100", text(poker.getWindow().getDecorView(), R.id.creditContainer));

        boolean won = false, lost = false;
        // Deals are random, so the loop runs until it has seen at least one paying and one losing
        // hand, giving up after 300 rounds.
        for (int round = 0; round < 300 && !(won && lost); round++) {
            click(poker, R.id.btnBet);
            click(poker, R.id.btnBet);
            // Read after both bets, so before already excludes the stake; the expected total is
            // before plus the payout only.
            int before = poker.credits;
            click(poker, R.id.btnDeal);
            TextView card0 = poker.findViewById(R.id.card0);
            String first = card0.getText().toString();
            assertTrue(first.matches("[♣♦♥♠](A|[2-9]|10|J|Q|K)|小王|大王"));
            // Clicking card0 holds it, so the second deal must leave its face unchanged.
            card0.performClick();
            click(poker, R.id.btnDeal);
            assertEquals(first, card0.getText().toString());
            int rank = SuperPokerActivity.Rank(poker.hand);
            // Two bet presses make the payout twice the PAYS entry, e.g. a hand paying 5 per
            // credit adds 10.
            int pay = rank == -1 ? 0 : 2 * SuperPokerActivity.PAYS[rank];
            assertEquals(before + pay, poker.credits);
            String result = text(poker.getWindow().getDecorView(), R.id.resultText);
            assertEquals(rank == -1 ? "没有中奖" : SuperPokerActivity.HANDS[rank] + "，赢得" + pay + "分", result);
            won |= rank != -1;
            lost |= rank == -1;
            // Refilling keeps two credits available for the next round's bets.
            if (poker.credits < 2) poker.credits = 100;
        }
        assertTrue(won && lost);

        // Set high enough to top the second account's 120, so the saved best is 500 and ranks
        // first.
        poker.credits = 500;
        click(poker, R.id.btnOff);
        assertEquals("您的最高分：500，排名第1名", alert());
        assertEquals(500, server.accounts.get(A).best);

        pause(main);
        resume(main);
        // While the game exists, resuming the main screen brings it back to the front instead of
        // starting a new one.
        Intent back = shadowOf(main).getNextStartedActivity();
        assertEquals("com.renritra.dengta.SuperPokerActivity", back.getAction());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // The second account submits its score from another device, so the ranking lists two
        // players.
        call("13800000002", "game.ashx?check_pokerscore", "score", "120");
        click(poker, R.id.btnMenu);
        click(poker, R.id.menuRank);
        assertEquals("1. 13800000001  500\n2. 13800000002  120", alert());
        // The back key alone closes the game.
        poker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(poker.isFinishing());
    }
}
