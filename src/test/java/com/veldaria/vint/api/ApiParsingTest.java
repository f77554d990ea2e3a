/*
 * Checks, with no server running, how ApiClient's Gson reads a paged list, whose items sit under
 * the resource's name and whose cursors sit in meta.paging, and how ApiError reads a validation
 * error body.
 */
package com.veldaria.vint.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.reflect.TypeToken;
import com.veldaria.vint.model.PagedList;
import com.veldaria.vint.model.Story;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedString;

@RunWith(RobolectricTestRunner.class)
public class ApiParsingTest {

    @Test
    public void pagedListIsUnwrappedWithItsCursors() {
        PagedList<Story> stories = ApiClient.getGson().fromJson(
                "{\"stories\":[{\"id\":4,\"like_count\":2},{\"id\":5}],"
                        + "\"meta\":{\"paging\":{\"after\":\"5\",\"before\":\"4\"}}}",
                new TypeToken<PagedList<Story>>() {}.getType());
        assertEquals(2, stories.size());
        assertEquals(2, stories.get(0).getLikeCount());
        assertEquals("5", stories.getNextCursor());
        assertEquals("4", stories.getPreviousCursor());

        // A meta with no paging object gives a null next cursor, the same as an explicit null
        // "after" in the next case.
        PagedList<Story> last = ApiClient.getGson().fromJson("{\"stories\":[],\"meta\":{}}",
                new TypeToken<PagedList<Story>>() {}.getType());
        assertNull(last.getNextCursor());

        PagedList<Story> end = ApiClient.getGson().fromJson("{\"stories\":[],\"meta\":{\"paging\":{\"after\":null,\"before\":\"5\"}}}",
                new TypeToken<PagedList<Story>>() {}.getType());
        assertNull(end.getNextCursor());
        assertEquals("5", end.getPreviousCursor());
    }

    @Test
    public void errorBodyGivesCodeMessageAndFieldDetails() {
        String body = "{\"error\":{\"code\":\"ValidationError\",\"message\":\"Invalid user\","
                + "\"details\":{\"first_name\":[\"can't be blank\",\"is too short\"]}}}";
        // A hand-built 422 response; httpError keeps it together with the app's Gson converter so
        // ApiError can read the error body from it.
        Response response = new Response("http://127.0.0.1:3000/v1/users", 422, "Unprocessable",
                Collections.emptyList(), new TypedString(body));
        ApiError error = new ApiError(RetrofitError.httpError(response.getUrl(), response,
                new GsonConverter(ApiClient.getGson()), Object.class));
        assertEquals("ValidationError", error.getErrorCode());
        assertEquals("Invalid user", error.getErrorMessage());
        // Only the first message of each field shows, with the key's underscore made a space and a
        // newline after the line: first_name's two messages give the single line asserted here.
        assertEquals("first name can't be blank\n", error.getErrorDetailsFormatted());
    }
}
