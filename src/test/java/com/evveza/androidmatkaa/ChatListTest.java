/*
 * Runs ChatList as the admin against ChatServer. One test checks how existing conversations look
 * and that they open. The other checks that tapping a contact starts a chat that is then listed as
 * a conversation, and that destroying the screen stops Volley's threads.
 */
package com.evveza.androidmatkaa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ConcatAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ChatListTest extends ChatHost {

    private View row(ChatList chatList, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        return chatList.list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void conversationsShowNameMobileLastMessageNewOnesBoldAndOpenTheirChat() throws Exception {
        // The first chat started gets id "1" and the next one "2".
        call("chat_start", ADMIN, "mobile", "9000000002");
        // A message from the user marks the chat as unread for the admin.
        call("send_message", RAVI, "chat_id", "1", "message", "Hello admin");
        call("chat_start", ADMIN, "mobile", "9000000003");
        // The admin's own message leaves this chat read for the admin.
        call("send_message", ADMIN, "chat_id", "2", "message", "Hi Meena");

        ChatList chatList = Robolectric.buildActivity(ChatList.class).setup().get();
        // The adapter is set only when the chat_list reply arrives.
        waitFor(() -> chatList.list.getAdapter() != null);

        // Both entries have chats, so both rows come from the conversations adapter.
        View ravi = row(chatList, 0), meena = row(chatList, 1);
        assertEquals("Ravi ( 9000000002 )", text(ravi, R.id.name));
        assertEquals("Hello admin", text(ravi, R.id.lastmsg));
        // An unread chat shows its last message in bold on a #ffecec background.
        assertEquals(Typeface.BOLD, ((TextView) ravi.findViewById(R.id.lastmsg)).getTypeface().getStyle());
        assertEquals(Color.parseColor("#ffecec"), ((ColorDrawable) ravi.getBackground()).getColor());
        assertEquals("Meena ( 9000000003 )", text(meena, R.id.name));
        assertEquals("Hi Meena", text(meena, R.id.lastmsg));
        assertEquals(Typeface.NORMAL, ((TextView) meena.findViewById(R.id.lastmsg)).getTypeface().getStyle());
        assertEquals(Color.WHITE, ((ColorDrawable) meena.getBackground()).getColor());

        // The intent is read without waiting, because opening an existing chat needs no request.
        meena.performClick();
        Intent started = shadowOf(chatList).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), started.getComponent().getClassName());
        assertEquals("2", started.getStringExtra("chat_id"));
    }

    @Test
    public void aContactWithoutChatStartsOneOnTapAndThenShowsAsAConversation() throws Exception {
        ActivityController<ChatList> controller = Robolectric.buildActivity(ChatList.class).setup();
        ChatList chatList = controller.get();
        waitFor(() -> chatList.list.getAdapter() != null);
        // No chats exist yet, so every row is a contact from the second adapter.
        assertEquals("Meena ( 9000000003 )", text(row(chatList, 1), R.id.name));

        row(chatList, 1).performClick();
        // chat_start goes over HTTP, so the ChatScreen intent arrives later.
        waitFor(() -> shadowOf(chatList).peekNextStartedActivity() != null);
        Intent started = shadowOf(chatList).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), started.getComponent().getClassName());
        assertEquals("1", started.getStringExtra("chat_id"));

        // Resuming posts chat_list again, and the new chat now fills the first adapter.
        controller.pause().resume();
        waitFor(() -> ((ConcatAdapter) chatList.list.getAdapter()).getAdapters().get(0).getItemCount() == 1);
        assertEquals("Meena ( 9000000003 )", text(row(chatList, 0), R.id.name));

        // destroy stops the request queue, so the number of dispatcher threads should fall below
        // this count.
        long dispatchers = volleyDispatchers();
        controller.destroy();
        waitFor(() -> volleyDispatchers() < dispatchers);
    }
}
