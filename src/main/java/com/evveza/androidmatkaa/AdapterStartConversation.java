/*
 * Shows Conversation records as rows of conversation_layout. Each row has the name with the mobile
 * number, the last message, and bold, tinted styling for unread items. A tap on a row passes that
 * row's mobile number to the findChatId callback from the constructor, which decides what happens
 * next. getItemCount reads the size of the list given to the constructor.
 */
package com.evveza.androidmatkaa;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class AdapterStartConversation extends RecyclerView.Adapter<AdapterStartConversation.ViewHolder> {

    ArrayList<Conversation> conversations = new ArrayList<>();
    Context context;
    /**
     * The callback receives the mobile number of the tapped row through startingChat.
     */
    findChatId findChatId;

    public AdapterStartConversation(Context context, ArrayList<Conversation> conversations,findChatId findChatId) {
        this.context = context;
        this.conversations = conversations;
        this.findChatId = findChatId;
    }

    @NonNull
    @Override
    public AdapterStartConversation.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.conversation_layout, parent, false);
        return new AdapterStartConversation.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AdapterStartConversation.ViewHolder holder, int position) {

        // Name and mobile are shown as "name ( mobile )"; for example, "A" and "123" give "A ( 123
        // )".
        holder.name.setText(conversations.get(position).getName() + " ( " + conversations.get(position).getMobile() + " )");
        holder.lastmsg.setText(conversations.get(position).getLastMessage());
        // The listener is set again on every bind, so a recycled row reports the mobile number of
        // the item it now shows.
        holder.chat.setOnClickListener(view -> {

            findChatId.startingChat(conversations.get(position).getMobile());
        });

        // Both branches set the typeface and the background, so a reused row does not keep the
        // unread styling from an earlier item.
        if (conversations.get(position).getIsNewMessage()) {

            holder.lastmsg.setTypeface(holder.lastmsg.getTypeface(), Typeface.BOLD);
            holder.chat.setBackgroundColor(Color.parseColor("#ffecec"));
        } else {

            holder.lastmsg.setTypeface(holder.lastmsg.getTypeface(), Typeface.NORMAL);
            holder.chat.setBackgroundColor(Color.parseColor("#ffffff"));
        }


    }

    @Override
    public int getItemCount() {
        return conversations.size();
    }

    /**
     * The field initializers run after super(view) has set itemView, so each lookup finds a view
     * in this row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView name = itemView.findViewById(R.id.name);
        TextView lastmsg = itemView.findViewById(R.id.lastmsg);
        LinearLayout chat = itemView.findViewById(R.id.chat);


        public ViewHolder(@NonNull View view) {
            super(view);

        }


    }

}
