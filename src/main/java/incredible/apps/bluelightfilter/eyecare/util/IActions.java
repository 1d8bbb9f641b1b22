/*
 * Action strings for intents passed between the app's components, collected in one place so that
 * senders and receivers match.
 */
package incredible.apps.bluelightfilter.eyecare.util;

public interface IActions {
    String ACTION_FILTER_ON = "FilterON";
    String ACTION_FILTER_OFF = "FilterOFF";
    String ACTION_UPDATE_NOTIFICATION = "ac_update_notification";

    String UPDATE_FLOATING = "update_floating";
    String UPDATE_HUE = "update_hue";
    String UPDATE_NOTIFICATION_PRIORITY = "update_notification_priority";
    String UPDATE_CURRENT = "update_current";
    /**
     * Sent by AppPreference after an intensity, temperature or dim change.
     */
    String UPDATE_VALUES = "update_values";
    String RESET_UPDATE = "reset_update";
    String QUICK_UPDATE = "quick_update";
    String UPDATE = "update";


}
