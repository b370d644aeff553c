package com.ixnenex.liltrips.models;

/**
 * Receives the text of an SMS read by MySMSBroadcastReceiver.
 */
public interface SmsListener {
    void messageReceived(String messageText);
}
