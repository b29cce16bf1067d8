/*
 * Declares calls to cancel all notifications or one by id or tag plus id, and to notify with an
 * AlertService.NotificationWrapper.
 */
package com.almero.app.calendar_extend.alerts;

public interface NotificationMgr {
	public void cancelAll();

    public void cancel(int id);

    public void cancel(String tag, int id);

    public void notify(int id, AlertService.NotificationWrapper notification);

    public void notify(String tag, int id, AlertService.NotificationWrapper notification);
}
