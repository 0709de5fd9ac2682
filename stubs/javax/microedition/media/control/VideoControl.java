// Stand-in for the MMAPI VideoControl, which MicroEmulator lacks: only what the program calls.
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Only initDisplayMode here; MMAPI's VideoControl declares more.
 */
public interface VideoControl extends Control {
    int USE_GUI_PRIMITIVE = 0;

    Object initDisplayMode(int mode, Object arg);
}
