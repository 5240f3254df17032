/*
 * Starts the app from StartingSplash through startApp and checks that it lands on the home map
 * with marker "cat1" placed. It prints the screen name and title, the two counters and every
 * marker's title and position as a readable record of the start. The shared static marker map is
 * read while holding its lock.
 */
package com.evverex.hire.localguide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

    /** Job 1, and the README's start command: the app starts from the splash onto the home map. */
    @Test
    public void splashOpensTheHomeMapWithThePlacesAround() {
        HomeMapCategory home = startApp(new Intent(RuntimeEnvironment.getApplication(), StartingSplash.class));
        System.out.println("Screen: " + home.getClass().getSimpleName() + " \"" + home.getTitle() + "\"");
        System.out.println(((TextView) home.findViewById(R.id.myProvidersCounter)).getText() + " | "
                + ((TextView) home.findViewById(R.id.inboxCounter)).getText());
        // The values() walk is done inside the lock object HomeMapCategory exposes for this map.
        synchronized (HomeMapCategory.lockcategoriesAlreadyInMap) {
            for (Marker marker : HomeMapCategory.categoriesAlreadyInMap.values()) {
                System.out.println("Marker: " + marker.getTitle() + " " + marker.getPosition());
            }
        }
        assertTrue(HomeMapCategory.categoriesAlreadyInMap.containsKey("cat1"));
    }
}
