package com.evveza.androidmatkaa;

import android.app.Activity;

public class ChatScreen extends Activity {
}
