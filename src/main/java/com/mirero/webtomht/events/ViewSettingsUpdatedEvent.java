/*
 * Marker event with no fields, so only its type carries meaning to subscribers.
 */
package com.mirero.webtomht.events;

public class ViewSettingsUpdatedEvent {
}
