package com.renritra.dengta;

import android.app.Activity;

public class SuperPokerActivity extends Activity {
	public static boolean IsCreated = false;
}
