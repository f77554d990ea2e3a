/*
 * Carries no data; BookingsFragment and ConversationFragment post it when a load reply arrives.
 */
package com.veldaria.vint.events;

public class DataUpdatedEvent {

    public DataUpdatedEvent(){
    }
}
