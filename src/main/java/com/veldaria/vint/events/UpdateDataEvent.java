/*
 * Carries no data; while resumed, ConversationFragment reloads its conversation when it receives
 * this.
 */
package com.veldaria.vint.events;

public class UpdateDataEvent {

    public UpdateDataEvent(){
    }
}
