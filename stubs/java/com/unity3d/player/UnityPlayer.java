package com.unity3d.player;

/**
 * Stand-in for Unity's player, which the Unity host brings at run time: it is not rebuilt here
 * and this class is not packaged into the library. UnitySendMessage prints each message as the
 * named Unity object's method would receive it.
 */
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
