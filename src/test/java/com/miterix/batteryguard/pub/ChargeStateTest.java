/*
 * Builds ChargeState objects from raw byte arrays and checks what is read from them: the level
 * taken from the first byte, the charging and fast flags, the level changes made by toggle,
 * advance and switchMode, and how the counter byte and the sent flag behave.
 */
package com.miterix.batteryguard.pub;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The switch's 5-byte charge state: levels, transitions and the checks the BLE service relies on. */
public class ChargeStateTest {
    /**
     * Narrows each int to a byte, so 0xA5 and 0xFF can be written as they are and read back as -91
     * and -1; setData also takes arrays shorter than five bytes, as the one-byte states below
     * show.
     */
    private static ChargeState state(int... bytes) {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        ChargeState state = new ChargeState();
        state.setData(data);
        return state;
    }

    @Test
    public void levelsFollowTheStateByte() {
        ChargeState state = new ChargeState();
        assertFalse(state.isLoaded());
        assertEquals(-86, state.getLevel());
        // The level is the first byte read as a signed value: 0x50 gives 80, 0x5A gives 90, and
        // 0xA5 gives 165 - 256 = -91.
        assertEquals(80, state(0x50, 0, 0, 0x50, 0).getLevel());
        assertEquals(90, state(0x5A, 0, 0, 0, 0).getLevel());
        assertEquals(-91, state(0xA5, 0, 0, 0, 0).getLevel());
        // an unknown state byte is taken as fast
        assertEquals(90, state(0x33, 0, 0, 0, 0).getLevel());
        assertTrue(state(0x50).isLoaded());
    }

    @Test
    public void chargingFastAndSwitchChecks() {
        ChargeState normal = state(0x50, 0, 0x0F, 0x50, 0);
        ChargeState off = state(0xA5, 0, 0, 0x50, 0);
        assertTrue(normal.isCharging());
        assertFalse(off.isCharging());
        assertFalse(normal.isFastOn());
        assertTrue(state(0x5A).isFastOn());
        assertTrue(normal.isFastMode());
        assertFalse(off.isFastMode());
        assertFalse(normal.isFastSwitch());
        assertTrue(off.isFastSwitch());
        // sameAs holds for 0x50 against 0x5A, so it does not compare the exact levels, and a null
        // state counts as the same.
        assertTrue(normal.sameAs(state(0x5A)));
        assertFalse(normal.sameAs(off));
        assertTrue(normal.sameAs(null));
        // equality ignores the counter byte
        assertEquals(state(0x50, 0, 0x0F, 0x50, 7), normal);
    }

    @Test
    public void toggleAdvanceAndSwitchMode() {
        // Traced: 80 toggles to -91 and then to 90, and advance alternates between 90 and 80.
        ChargeState state = state(0x50, 0, 0x0F, 0, 0);
        state.toggle();
        assertEquals(-91, state.getLevel());
        state.toggle();
        assertEquals(90, state.getLevel());
        state.advance();
        assertEquals(80, state.getLevel());
        state.advance();
        assertEquals(90, state.getLevel());

        // A state that starts at -91 toggles to 80, not to 90 as in the trace above.
        ChargeState plain = state(0xA5, 0, 0, 0, 0);
        plain.toggle();
        assertEquals(80, plain.getLevel());
        plain.switchMode(1);
        assertEquals(-91, plain.getLevel());
        plain.switchMode(1);
        assertEquals(90, plain.getLevel());
        plain.switchMode(0);
        plain.switchMode(2);
        assertEquals(80, plain.getLevel());
    }

    @Test
    public void counterWrapsAndResetRearmsTheRead() {
        ChargeState state = state(0x50, 0, 0, 0, 0xFF);
        // The last byte wraps from 0xFF to 0 instead of overflowing, and the returned array keeps
        // the other four bytes unchanged.
        assertArrayEquals(new byte[]{0x50, 0, 0, 0, 0}, state.advanceCounter());
        state.setSent(false);
        assertFalse(state.isSent());
        // reset undoes both setSent(false) and setData: sent is true again and the state no longer
        // counts as loaded.
        state.reset();
        assertTrue(state.isSent());
        assertFalse(state.isLoaded());
    }
}
