package com.evveza.androidmatkaa;

import android.app.Activity;

public class ChatList extends Activity {
}
