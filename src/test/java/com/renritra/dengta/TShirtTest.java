package com.renritra.dengta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TShirtTest extends Screens {
    static final String A = "13800000001";

    private TShirtActivity tab() throws Exception {
        DengTaActivity main = login(A, "secret");
        main.findViewById(R.id.nav4).performClick();
        TShirtActivity tab = next(main);
        waitFor(() -> tab.findViewById(R.id.ts1).getVisibility() == View.VISIBLE || tab.findViewById(R.id.ts2).getVisibility() == View.VISIBLE
                || tab.findViewById(R.id.ts3).getVisibility() == View.VISIBLE);
        return tab;
    }

    private int shown(TShirtActivity tab, int id) {
        return tab.findViewById(id).getVisibility();
    }

    private String saved(TShirtActivity tab) {
        click(tab, R.id.btnSave);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void drawAShirtAndFillTheShippingForm() throws Exception {
        account(A);
        TShirtActivity tab = tab();
        assertEquals(View.VISIBLE, shown(tab, R.id.btnTry));
        assertEquals("试试手气", text(tab.getWindow().getDecorView(), R.id.btnTry));
        click(tab, R.id.btnTry);
        waitFor(() -> shown(tab, R.id.ts2) == View.VISIBLE);
        assertEquals(View.GONE, shown(tab, R.id.ts1));
        assertEquals(A, text(tab.getWindow().getDecorView(), R.id.mobile));

        type(tab, R.id.addr, "");
        assertEquals("请填写快递地址。", saved(tab));
        type(tab, R.id.addr, new String(new char[101]).replace('\0', '路'));
        assertEquals("地址过长，请不要超过100字。", saved(tab));
        type(tab, R.id.addr, "广州市天河路1号");
        type(tab, R.id.name, "");
        assertEquals("请填写快递收件人姓名。", saved(tab));
        type(tab, R.id.name, "一二三四五六七八九十一");
        assertEquals("收件人人名过长，请不要超过10个字。", saved(tab));
        type(tab, R.id.name, "张三");
        click(tab, R.id.female);
        click(tab, R.id.sizeXL);
        assertEquals(R.drawable.ts_selected, shadowOf(tab.findViewById(R.id.sizeXL).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.ts_unselected, shadowOf(tab.findViewById(R.id.sizeL).getBackground()).getCreatedFromResId());
        click(tab, R.id.btnSave);
        assertEquals(View.VISIBLE, shown(tab, R.id.ts3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tab.findViewById(R.id.tshirtRemark3).getGlobalVisibleRect(new Rect()));
        assertEquals("女款(黑色经典长袖)XL", text(tab.getWindow().getDecorView(), R.id.tshirtRemark3));
        assertEquals("广州市天河路1号 张三(" + A + ")", text(tab.getWindow().getDecorView(), R.id.tshirtRemark4));

        TShirtActivity again = launch(TShirtActivity.class, new android.content.Intent("com.renritra.dengta.TShirtActivity"));
        waitFor(() -> shown(again, R.id.ts3) == View.VISIBLE);
        assertEquals("女款(黑色经典长袖)XL", text(again.getWindow().getDecorView(), R.id.tshirtRemark3));
        assertEquals("广州市天河路1号 张三(" + A + ")", text(again.getWindow().getDecorView(), R.id.tshirtRemark4));
        click(again, R.id.btnModify);
        assertEquals(View.VISIBLE, shown(again, R.id.ts2));
        click(again, R.id.btnCancel);
        assertEquals(View.VISIBLE, shown(again, R.id.ts3));

        click(again, R.id.btnSizeRemark);
        assertEquals(View.VISIBLE, shown(again, R.id.sizeRemark));
        click(again, R.id.sizeRemark);
        assertEquals(View.INVISIBLE, shown(again, R.id.sizeRemark));
        click(again, R.id.btnSizeRemark);
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(View.INVISIBLE, shown(again, R.id.sizeRemark));
    }

    @Test
    public void noShirtsLeftMeansNoLuck() throws Exception {
        account(A);
        server.shirtsLeft = 0;
        TShirtActivity tab = tab();
        click(tab, R.id.btnTry);
        waitFor(() -> shown(tab, R.id.tshirtNone) == View.VISIBLE);
        assertEquals("抱歉，您未抽取到灯塔纪念T恤，感谢您的参与。", text(tab.getWindow().getDecorView(), R.id.tshirtNone));
        assertEquals(View.INVISIBLE, shown(tab, R.id.btnTry));
    }

    @Test
    public void shippingStatusLocksTheForm() throws Exception {
        account(A);
        TShirtActivity tab = tab();
        click(tab, R.id.btnTry);
        waitFor(() -> shown(tab, R.id.ts2) == View.VISIBLE);
        type(tab, R.id.addr, "广州市天河路1号");
        type(tab, R.id.name, "张三");
        click(tab, R.id.btnSave);
        click(tab, R.id.btnModify);

        server.ship(A, 2, "顺丰", "SF1234567");
        assertEquals("您的快递已经在处理中，无法修改！", saved(tab));
        assertEquals(View.GONE, shown(tab, R.id.btnModify));

        TShirtActivity again = launch(TShirtActivity.class, new android.content.Intent("com.renritra.dengta.TShirtActivity"));
        waitFor(() -> shown(again, R.id.tshirtRemark6) == View.VISIBLE);
        assertEquals("快递递送途中(顺丰，SF1234567)", text(again.getWindow().getDecorView(), R.id.tshirtRemark6));
        assertEquals(View.GONE, shown(again, R.id.ts2));
        assertEquals(View.GONE, shown(again, R.id.btnModify));
        server.ship(A, 3, "顺丰", "SF1234567");
        TShirtActivity delivered = launch(TShirtActivity.class, new android.content.Intent("com.renritra.dengta.TShirtActivity"));
        waitFor(() -> shown(delivered, R.id.tshirtRemark6) == View.VISIBLE);
        assertEquals("快递已经签收(顺丰，SF1234567)", text(delivered.getWindow().getDecorView(), R.id.tshirtRemark6));
    }
}
