package com.meltelix.wibmo.wallet.notification;

import java.io.Serializable;
import java.util.Date;

/**
 * One saved push notification, as GcmHandler fills it and NotificationCache writes it to disk.
 */
public class GenericNotificationData implements Serializable {
    private static final long serialVersionUID = 1L;

    /** "NotifyGeneric" or "NotifyOffer". */
    public String action;
    public String title;
    public String ticker;
    public String detail;
    public Date time;
    /** Slide action id run when the row is tapped; 0 for none. */
    public int actionOnClick;
    public String actionOnClickData;
    public String imageUrl;
}
