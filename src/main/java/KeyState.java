/**
 * Turns a key bitmask sampled once per tick into held, newly pressed, released and double-tap
 * states. Each poll() takes the next queued sample from a small ring buffer, or the live
 * keyStateValue when that buffer is empty, and compares it with the previous held mask. The query
 * methods read the results of the latest poll, so poll must run once per game tick before them.
 * All state is static and shared, and reset() clears it.
 */
public class KeyState {
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int keysRepeat;
    private static int pendingPress;
    private static int holdFrames;
    public static int keyStateValue;

    /**
     * Ring buffer of queued key samples; readIndex chases writeIndex, and equal indices mean the
     * queue is empty.
     */
    private static int[] sampleHistory = new int[6];
    private static int writeIndex;
    private static int readIndex;

    public static void reset() {
        keysHeld = 0;
        keysPressed = 0;
        keysReleased = 0;
        keysRepeat = 0;
        pendingPress = 0;
        holdFrames = 0;
        keyStateValue = 0;
        for (int i = 0; i < sampleHistory.length; i++) {
            sampleHistory[i] = 0;
        }
        readIndex = 0;
        writeIndex = 0;
    }

    private static int nextSample() {
        if (writeIndex == readIndex) {
            return keyStateValue;
        }
        int sample = sampleHistory[readIndex];
        readIndex = (readIndex + 1) % sampleHistory.length;
        return sample;
    }

    public static void poll() {
        int sample = nextSample();
        // Edge detection against the previous poll: a bit set now but not before is a press, and a
        // bit set before but not now is a release. E.g. held 0b0011 and sample 0b0110 give pressed
        // 0b0100 and released 0b0001.
        keysPressed = (~keysHeld) & sample;
        keysReleased = keysHeld & (~sample);
        keysHeld = sample;
        holdFrames++;
        if (keysPressed != 0) {
            // A second press of exactly the same bits within six polls counts as a repeat:
            // pressing A at poll n sets pendingPress=A and holdFrames=0, and pressing A again at
            // poll n+3 gives holdFrames 3, so keysRepeat=A and the pending press is consumed.
            if (pendingPress != 0 && holdFrames < 6 && pendingPress == keysPressed) {
                keysRepeat = keysPressed;
                pendingPress = 0;
            } else {
                holdFrames = 0;
                keysRepeat = 0;
                pendingPress = keysPressed;
            }
        } else if (keysRepeat != 0) {
            keysRepeat = 0;
        }
    }

    public static boolean isHeld(int mask) {
        return (keysHeld & mask) != 0;
    }

    public static boolean anyPressed() {
        return keysPressed != 0;
    }

    public static boolean isRepeated(int mask) {
        return (keysRepeat & mask) != 0;
    }

    /**
     * A zero mask asks whether nothing at all was pressed this poll; any other mask asks whether
     * one of its bits was newly pressed.
     */
    public static boolean isPressedOrNone(int mask) {
        if (mask == 0 && keysPressed == 0) {
            return true;
        }
        return (keysPressed & mask) != 0;
    }

    /**
     * Maps a key code to a single-bit mask; several codes share one mask, and unmapped codes
     * return 0, which never tests as set.
     */
    public static int keyCodeToMask(int keyCode) {
        switch (keyCode) {
            case -1:
                return 32768;
            case 1:
            case 50:
                return 1;
            case 2:
            case 56:
                return 2;
            case 3:
            case 52:
                return 4;
            case 4:
            case 54:
                return 8;
            case 5:
            case 53:
                return 16384;
            case 6:
                return 4096;
            case 7:
                return 8192;
            case 35:
                return 2048;
            case 42:
                return 1024;
            case 48:
                return 16;
            case 49:
                return 32;
            case 51:
                return 64;
            case 55:
                return 256;
            case 57:
                return 512;
            default:
                return 0;
        }
    }
}
