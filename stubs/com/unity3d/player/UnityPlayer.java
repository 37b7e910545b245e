// Stand-in for Unity's UnityPlayer: instead of handing a message to a game object in the engine,
// it prints each message on its own line to standard output.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println(gameObject + "." + method + ": " + message);
    }
}
