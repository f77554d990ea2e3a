/*
 * Signs a user from the server's seed in, opens the intent of the first action that
 * Action.getActions delivers as UpdatedTermsActivity, and checks three things: the new terms show,
 * the terms link opens a page, and accepting sends the DELETE for action 3 and closes the screen.
 */
package com.veldaria.vint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.veldaria.vint.activities.UpdatedTermsActivity;
import com.veldaria.vint.model.Action;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class UpdatedTermsTest extends VintTestCase {

    @Test
    public void showsTheNewTermsAndAcceptDismissesTheAction() {
        // The application is created lazily, so this builds it now, after set-up has reset the
        // server.
        RuntimeEnvironment.getApplication();
        signIn("terms@example.com");
        final List<Action> actions = new ArrayList<>();
        Action.getActions((result, error) -> actions.addAll(result));
        waitFor(() -> !actions.isEmpty());
        UpdatedTermsActivity terms = launch(UpdatedTermsActivity.class, actions.get(0).getIntent(RuntimeEnvironment.getApplication()));
        assertTrue(texts(terms.findViewById(android.R.id.content)).contains("Version 2"));
        terms.findViewById(R.id.terms_link).performClick();
        Intent link = shadowOf(terms).getNextStartedActivity();
        assertEquals("https://vint.example/terms", link.getDataString());

        terms.findViewById(R.id.accept_button).performClick();
        waitForRequest("DELETE /v1/users/me/actions/3");
        assertTrue(terms.isFinishing());
    }
}
