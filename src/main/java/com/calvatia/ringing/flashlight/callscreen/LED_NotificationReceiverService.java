package com.calvatia.ringing.flashlight.callscreen;

import android.service.notification.NotificationListenerService;

/**
 * The notification listener the user enables in the notification-access settings. Being an
 * enabled listener is what lets LED_CallScreenService reach the telecom media session to answer
 * a call (Android 5 to 7); the notifications themselves are not used.
 */
public class LED_NotificationReceiverService extends NotificationListenerService {
}
