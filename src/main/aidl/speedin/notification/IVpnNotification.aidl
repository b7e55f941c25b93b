// The notification service's binder: shows or closes the foreground VPN notification.
package speedin.notification;

interface IVpnNotification {
    void showNotification();

    void closeNotification();

    void updateStatus(int status, long speedTotal, boolean isGlobal, float speedUpLoad, double speedDown, String version);
}
