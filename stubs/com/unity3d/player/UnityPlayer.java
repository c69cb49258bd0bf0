// Stand-in for the Unity engine's UnityPlayer: UnitySendMessage prints each message to the game and keeps it,
// so that the example and the tests can read what the game received.
package com.unity3d.player;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {

    /** Every message sent so far: {gameObject, method, message}. */
    public static final List<String[]> received = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage(" + gameObject + ", " + method + ", " + message + ")");
        received.add(new String[]{gameObject, method, message});
    }
}
