/*
 * Builds a Gson from this package's reflective factory and its java.sql Date and Time adapters,
 * then round-trips an object that holds one of each.
 */
package com.millennialmedia.a.a.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.Excluder;
import java.sql.Date;
import java.sql.Time;
import java.util.Collections;
import org.junit.Test;

public class SqlAdaptersTest {

    static class Show {
        @SerializedName("aired") Date day;
        Time start;
    }

    @Test
    public void roundTripsSqlDateTimeAndRenamedField() {
        // IDENTITY keeps field names as written, so only @SerializedName renames: day is written
        // as "aired" and start stays "start".
        Gson gson = new GsonBuilder()
                .registerTypeAdapterFactory(new ReflectiveTypeAdapterFactory(new ConstructorConstructor(Collections.emptyMap(), true,
                        Collections.emptyList()), FieldNamingPolicy.IDENTITY, Excluder.DEFAULT))
                .registerTypeAdapterFactory(SqlDateTypeAdapter.FACTORY)
                .registerTypeAdapterFactory(SqlTimeTypeAdapter.FACTORY)
                .create();
        Show show = new Show();
        show.day = Date.valueOf("2021-03-04");
        show.start = Time.valueOf("21:15:30");

        String json = gson.toJson(show);
        assertTrue(json, json.startsWith("{\"aired\":\"") && json.contains("\"start\":\""));
        Show back = gson.fromJson(json, Show.class);
        // Equality for these types compares the instant held, so the written form must keep it
        // exactly.
        assertEquals(show.day, back.day);
        assertEquals(show.start, back.start);
    }
}
