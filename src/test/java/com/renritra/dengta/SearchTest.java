package com.renritra.dengta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;
import java.time.LocalDate;
import java.time.Period;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.DengTaServer;

public class SearchTest extends Screens {

    private LinearLayout results(DengTaActivity main) {
        return main.findViewById(R.id.srcResults);
    }

    /** Result rows shown (the loading row is a bare TextView). */
    private int rows(DengTaActivity main) {
        int n = 0;
        for (int i = 0; i < results(main).getChildCount(); i++) if (!(results(main).getChildAt(i) instanceof TextView)) n++;
        return n;
    }

    private void search(DengTaActivity main, String key) {
        type(main, R.id.searchBox, key);
        click(main, R.id.btnSearch);
    }

    private void scrollToBottom(DengTaActivity main) {
        ScrollView scroll = main.findViewById(R.id.scroll);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        scroll.scrollTo(0, 100000);
        scroll.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void searchListsOthersWhoSaidTheSameAndPages() throws Exception {
        account("13800000001", "secret1");
        account("13800000002");
        DengTaServer.Account b = server.accounts.get("13800000002");
        b.nick = "阿B";
        b.gender = 1;
        b.loc = "广州";
        b.birth = "1990-1-1";
        for (int i = 1; i <= 12; i++) say("13800000002", "今天天气很好" + i);
        DengTaActivity main = login("13800000001", "secret1");
        TextView counter = main.findViewById(R.id.txtKeyCount);

        search(main, "今天天气");
        assertEquals("字数太少，不少于5个字", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.parseColor("#999999"), counter.getCurrentTextColor());
        search(main, "今天天气今天天气今天天气今天天气今天天气好");
        assertEquals("字数太多，不多于20个字", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.parseColor("#ff0066"), counter.getCurrentTextColor());
        assertEquals(0, rows(main));

        search(main, "天气真的很好呀");
        assertEquals(Color.parseColor("#1b77fd"), counter.getCurrentTextColor());
        waitFor(() -> rows(main) == 10);
        View first = results(main).getChildAt(0);
        assertEquals("今天天气很好12", text(first, R.id.msgBody));
        int age = Period.between(LocalDate.of(1990, 1, 1), LocalDate.now()).getYears();
        assertEquals("阿B 广州 男 " + age + "岁", text(first, R.id.usrNick));
        assertTrue(text(first, R.id.msgTime).matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}"));

        scrollToBottom(main);
        waitFor(() -> rows(main) == 12);
        assertEquals("今天天气很好1", text(results(main).getChildAt(11), R.id.msgBody));
        ShadowToast.reset();
        scrollToBottom(main);
        waitFor(() -> main.findViewById(R.id.searchBox).isEnabled());
        assertEquals(12, rows(main));
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        assertEquals(1, call("13800000002", "search.ashx?search", "key", "天气真的很好呀", "page", "1").getJSONArray("msgs").length());

        search(main, "完全无关的一句话");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("没找到"));
        assertEquals(0, rows(main));
    }

    @Test
    public void filterIsSavedAndNarrowsTheSearch() throws Exception {
        account("13800000001", "secret1");
        account("13800000002");
        account("13800000003");
        DengTaServer.Account b = server.accounts.get("13800000002");
        b.gender = 0;
        b.birth = LocalDate.now().minusYears(25).getYear() + "-1-1";
        b.loc = "深圳";
        DengTaServer.Account c = server.accounts.get("13800000003");
        c.gender = 1;
        c.birth = b.birth;
        c.loc = "深圳";
        say("13800000002", "我在深圳喝早茶");
        say("13800000003", "我在深圳吃早茶");
        DengTaActivity main = login("13800000001", "secret1");

        click(main, R.id.btnFilter);
        FilterActivity filter = next(main);
        waitFor(() -> shows(filter, "全国"));
        assertTrue(((RadioButton) filter.findViewById(R.id.rdoAll)).isChecked());
        click(filter, R.id.rdoFemale);

        click(filter, R.id.txtAges);
        AgeSelectionActivity ages = next(filter);
        ((SeekBar) ages.findViewById(R.id.sbStart)).setProgress(30);
        ((SeekBar) ages.findViewById(R.id.sbEnd)).setProgress(20);
        click(ages, R.id.btnOK);
        result(filter, ages);
        assertEquals("20岁 - 30岁", text(filter.getWindow().getDecorView(), R.id.txtAges));

        click(filter, R.id.txtArea);
        AreaSelectionActivity area = next(filter);
        ListView provinces = area.findViewById(R.id.provinces);
        int gd = 0;
        while (!provinces.getItemAtPosition(gd).toString().contains("广东")) gd++;
        provinces.performItemClick(null, gd, gd);
        CitySelectionActivity cities = next(area);
        ListView list = cities.findViewById(R.id.cities);
        assertEquals("广州", list.getItemAtPosition(0));
        list.performItemClick(null, 1, 1);
        result(area, cities);
        result(filter, area);
        assertEquals("深圳", text(filter.getWindow().getDecorView(), R.id.txtArea));

        click(filter, R.id.btnSave);
        waitFor(filter::isFinishing);
        assertEquals("筛选条件已保存", ShadowToast.getTextOfLatestToast());
        JSONObject profile = new JSONObject(DT.ReadTextFileLocally("profile", app));
        assertEquals(0, profile.getInt("sg"));
        assertEquals(20, profile.getInt("sa1"));
        assertEquals(30, profile.getInt("sa2"));
        assertEquals("深圳", profile.getString("sl"));

        FilterActivity again = launch(FilterActivity.class, new Intent("com.renritra.dengta.FilterActivity"));
        waitFor(() -> shows(again, "深圳"));
        assertTrue(((RadioButton) again.findViewById(R.id.rdoFemale)).isChecked());
        assertTrue(shows(again, "20岁 - 30岁"));

        search(main, "深圳的早茶真好");
        waitFor(() -> rows(main) == 1);
        assertEquals("我在深圳喝早茶", text(results(main).getChildAt(0), R.id.msgBody));
    }

    @Test
    public void ageSelectionReadsAndWritesItsText() throws Exception {
        AgeSelectionActivity ages = launch(AgeSelectionActivity.class,
                new Intent("com.renritra.dengta.AgeSelectionActivity").putExtra("ages", "18岁 - 30岁"));
        assertEquals(18, ((SeekBar) ages.findViewById(R.id.sbStart)).getProgress());
        assertEquals(30, ((SeekBar) ages.findViewById(R.id.sbEnd)).getProgress());
        assertTrue(shows(ages, "从18岁") && shows(ages, "到30岁"));

        ((SeekBar) ages.findViewById(R.id.sbStart)).setProgress(100);
        ((SeekBar) ages.findViewById(R.id.sbEnd)).setProgress(0);
        click(ages, R.id.btnOK);
        assertEquals("全部", shadowOf(ages).getResultIntent().getStringExtra("ages"));

        AgeSelectionActivity all = launch(AgeSelectionActivity.class,
                new Intent("com.renritra.dengta.AgeSelectionActivity").putExtra("ages", "全部"));
        assertEquals(100, ((SeekBar) all.findViewById(R.id.sbEnd)).getProgress());
        click(all, R.id.btnAll);
        assertEquals("全部", shadowOf(all).getResultIntent().getStringExtra("ages"));
    }

    @Test
    public void replyOrPokeAResultAndEnlargeTheAvatar() throws Exception {
        account("13800000001");
        account("13800000002");
        say("13800000002", "周末去哪里爬山", "周末一起去爬山吧", "周末爬山的人多吗");
        DengTaActivity main = login("13800000001", "secret");
        search(main, "周末爬山去不去");
        waitFor(() -> rows(main) == 3);

        View row = results(main).getChildAt(0);
        row.performClick();
        WordDetailActivity detail = next(main);
        assertTrue(shows(detail, "周末爬山的人多吗"));
        assertTrue(shows(detail, "13800000002"));
        click(detail, R.id.usrAvatar);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.avtBig).getVisibility());
        assertNotNull(((BitmapDrawable) ((ImageView) detail.findViewById(R.id.bigAVT)).getDrawable()).getBitmap());
        click(detail, R.id.avtBig);

        type(detail, R.id.edtReply, "一二三四五六七八九十一二三四五六七八九十一");
        click(detail, R.id.btnReply);
        assertEquals("您输入的内容过长，请不要超过20个字。", alert());
        type(detail, R.id.edtReply, "一起去吧");
        click(detail, R.id.btnReply);
        assertTrue(detail.isFinishing());
        result(main, detail);
        assertEquals("replied", row.getContentDescription());
        waitFor(() -> server.convs.size() == 1 && server.convs.get(0).lines.size() == 1);
        assertEquals("一起去吧", server.convs.get(0).lines.get(0).text);
        row.performClick();
        assertEquals("您已经回应过此消息", ShadowToast.getTextOfLatestToast());

        results(main).getChildAt(1).performClick();
        WordDetailActivity poke = next(main);
        assertEquals("戳Ta", text(poke.getWindow().getDecorView(), R.id.btnReply));
        click(poke, R.id.btnReply);
        waitFor(() -> server.convs.get(0).lines.size() == 2);
        assertEquals("【POKED】", server.convs.get(0).lines.get(1).text);

        // the session is taken over while a reply is on its way: the warning shows on the search screen
        service();
        call("13800000001", "profile.ashx?check_newversion");
        results(main).getChildAt(2).performClick();
        WordDetailActivity late = next(main);
        type(late, R.id.edtReply, "在吗");
        click(late, R.id.btnReply);
        assertEquals("此账号已在其它设备上登录，请重新登录。", confirm());
        assertSame(main, ((ContextWrapper) ShadowAlertDialog.getLatestAlertDialog().getContext()).getBaseContext());
        assertTrue(next(main) instanceof CoverActivity);
    }

    @Test
    public void sessionTakenOverElsewhereLogsOut() throws Exception {
        account("13800000001");
        DengTaActivity main = login("13800000001", "secret");
        service();
        call("13800000001", "profile.ashx?check_newversion");

        search(main, "有人在线吗有人吗");
        assertEquals("此账号已在其它设备上登录，请重新登录。", confirm());
        assertTrue(next(main) instanceof CoverActivity);
        assertEquals("", DT.ReadTextFileLocally("useridentity", app));
        assertTrue(main.isFinishing());
    }
}
