package com.valrenor.home;

import android.service.notification.NotificationListenerService;

/**
 * Service d'écoute des notifications (droit Accès aux notifications),
 * sans code propre.
 */
public class MediaListener extends NotificationListenerService {}
