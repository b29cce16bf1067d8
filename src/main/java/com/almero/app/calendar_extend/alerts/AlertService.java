package com.almero.app.calendar_extend.alerts;

import android.app.Notification;

/**
 * Alert notifications. Only the wrapper type that NotificationMgr takes is here.
 */
public class AlertService {

    /** Wraps one notification. */
    public static class NotificationWrapper {
        public Notification mNotification;

        public NotificationWrapper(Notification n) {
            mNotification = n;
        }
    }
}
