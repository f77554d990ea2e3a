/*
 * Carries no data; a receiver can act on its type alone.
 */
package com.veldaria.vint.events;

public class LoadInboxEvent {

    public LoadInboxEvent(){
    }
}
