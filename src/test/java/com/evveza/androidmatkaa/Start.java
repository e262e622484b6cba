/*
 * A way to look at the app rather than a check. It signs in the session given by the session
 * property, or the admin by default, opens ChatList against ChatServer and prints each laid-out
 * row's name and last message.
 */
package com.evveza.androidmatkaa;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

// The start: mvn -B test -Dtest=Start [-Dsession=ravi-session]
public class Start extends ChatHost {

    @Test
    public void start() throws Exception {
        signIn(System.getProperty("session", ADMIN));
        RecyclerView list = Robolectric.buildActivity(ChatList.class).setup().get().list;
        waitFor(() -> list.getAdapter() != null);
        // Idling first lets the rows be laid out before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int row = 0; row < list.getChildCount(); row++) {
            View view = list.getChildAt(row);
            System.out.println(((TextView) view.findViewById(R.id.name)).getText() + "  " + ((TextView) view.findViewById(R.id.lastmsg)).getText());
        }
    }
}
