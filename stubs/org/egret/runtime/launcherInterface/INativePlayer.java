/*
 * Stand-in for the game engine's launcher interface, which no registry serves: only the member the
 * app uses.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
