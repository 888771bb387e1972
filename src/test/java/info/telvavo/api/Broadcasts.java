package info.telvavo.api;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import info.telvavo.api.enums.States;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/**
 * The broadcasts the device library sent, as the tests of its transports read them.
 */
public final class Broadcasts {

    private Broadcasts() {
    }

    public static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())) {
            if (action.equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }

    /**
     * The last broadcast of this action, or null.
     */
    public static Intent last(String action) {
        List<Intent> found = sent(action);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    /**
     * The state the last state broadcast gave, or null.
     */
    public static States lastState() {
        Intent intent = last("info.telvavo.api.ACTION_STATE_CHANGED");
        return intent == null ? null : (States) intent.getSerializableExtra("info.telvavo.api.EXTRA_STATE_CHANGED");
    }
}
