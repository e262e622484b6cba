/*
 * Callback for starting a chat by mobile number; ChatList implements it.
 */
package com.evveza.androidmatkaa;

public interface findChatId {

    void startingChat(String mobile);
}
