/*
 * Callback interface that is handed a received notification's text.
 */
package com.larvalabs.network;

public interface NotificationListener {

    public void notificationReceived(String message);

}
