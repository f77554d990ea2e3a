/*
 * Carries the outcome of an upcoming-activities load: the suggestions and any error. Both are set
 * together in the constructor and afterwards only read through the getters.
 */
package com.veldaria.vint.events;

import com.veldaria.vint.model.Suggestion;

import java.util.List;

public class UpcomingActivitiesLoadedEvent {
    private List<Suggestion> suggestions;
    private Throwable error;

    public UpcomingActivitiesLoadedEvent(List<Suggestion> suggestions, Throwable error){
        this.suggestions = suggestions;
        this.error = error;
    }

    public Throwable getError() {
        return error;
    }

    public List<Suggestion> getSuggestions() {
        return suggestions;
    }
}
