/*
 * Keeps a five-byte state block and reads or changes its first byte, which this code only ever
 * sets to 0x5A, 0x50 or 0xA5, or 0 at start and after reset. setData loads the block and marks it
 * loaded. toggle, advance and switchMode move byte 0 between those values, using the low nibble of
 * byte 2 to choose between 0x5A and 0x50, and advanceCounter counts in byte 4. The sent flag is
 * only stored and read here; reset restores the starting state.
 */
package com.miterix.batteryguard.pub;

import com.miterix.log.ByteUtils;

/**
 * 充放电状态
 *
 */
public class ChargeState extends BaseState {
    private boolean initialized = false;
    private boolean sent = true;
    /**
     * Starts all zero, so before setData isCharging is true and isFastOn is false.
     */
    private byte[] data = new byte[5];

    public ChargeState() {
    }

    public boolean isLoaded() {
        return initialized;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public boolean isCharging() {
        return data[0] != (byte) 0xA5;
    }

    /**
     * 当前状态数据，5字节
     *
     * @return bytes[0]-当前状态：0x5A、0x50或0xA5
     * bytes[2]-低4位为F时切换到0x5A，否则切换到0x50
     * bytes[3]-备份状态
     * bytes[4]-次数计数器
     */
    public byte[] getData() {
        return data;
    }

    //改变内部状态，正数和负数，且不可为零
    public void setData(byte[] bytes) {
        // An unknown first byte is replaced with 0x5A in the caller's own array before copying. At
        // most five bytes are copied, and shorter input leaves the rest as it was; null or empty
        // input changes nothing and keeps the state unloaded.
        if (null == bytes) return;
        if (bytes.length < 1) return;

        byte b = bytes[0];
        if (b == (byte) 0x5A || b == (byte) 0xA5 || b == (byte) 0x50) ;
        else {
            bytes[0] = 0x5A;
        }

        int len = bytes.length <= data.length ? bytes.length : data.length;
        System.arraycopy(bytes, 0, data, 0, len);
        initialized = true;
    }

    public boolean sameAs(ChargeState state) {
        // A null argument counts as the same. Otherwise both first bytes must share a sign: 0x5A
        // and 0x50 are positive as signed bytes, 0xA5 is negative, and 0 matches nothing, not even
        // itself.
        if (null == state) return true;
        return data[0] > 0 && state.data[0] > 0 || data[0] < 0 && state.data[0] < 0;
    }

    public byte[] advanceCounter() {
        // Byte 4 is read unsigned and wraps, so 255 becomes 0.
        int count = data[4] & 0xFF;
        count++;
        data[4] = (byte) (count & 0xFF);
        return data;
    }

    public void reset() {
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
        initialized = false;
        sent = true;
    }

    @Override
    public boolean equals(Object o) {
        if (null == o) return false;
        if (!(o instanceof ChargeState)) return false;
        byte[] bytes = ((ChargeState) o).getData();
        // Byte 4, the counter, is left out of the comparison.
        return (data[0] == bytes[0]) && (data[1] == bytes[1]) && (data[2] == bytes[2]) && (data[3] == bytes[3]);
    }

    public boolean isFastOn() {
        return data[0] == (byte) 0x5A;
    }

    public boolean isFastMode() {
        return (data[2] & 0x0F) == 0x0F;
    }

    public int getLevel() {
        // Unloaded state returns (byte) 0xAA, which widens to -86; loaded values are signed, so
        // 0xA5 comes back as -91.
        if (!initialized) return (byte) 0xAA;
        return data[0];
    }

    public void toggle() {
        // Leaving 0x5A or 0x50 always goes to 0xA5. Any other first byte, including 0, becomes
        // 0x5A when byte 2's low nibble is F (e.g. 0x3F) and 0x50 otherwise (e.g. 0x30).
        if (data[0] == (byte) 0x5A || data[0] == (byte) 0x50) {
            data[0] = (byte) 0xA5;
        } else if ((data[2] & 0x0F) == 0x0F) {
            data[0] = 0x5A;
        } else {
            data[0] = (byte) 0x50;
        }
    }

    public void advance() {
        // Swaps 0x50 and 0x5A; 0xA5 resolves by byte 2's low nibble as toggle does, and any other
        // value, such as 0 after reset, is left unchanged.
        if ((byte) 0x50 == data[0]) {
            data[0] = 0x5A;
        } else if (0x5A == data[0]) {
            data[0] = (byte) 0x50;
        } else if ((byte) 0xA5 == data[0]) {
            if ((data[2] & 0x0F) == 0x0F) {
                data[0] = 0x5A;
            } else {
                data[0] = (byte) 0x50;
            }
        }
    }

    /**
     * 状态为0x5A或0x50时切换为0xA5，否则按模式设置
     *
     * @param chargeMode 0=按bytes[2]标志切换，1=0x5A，其它=0x50
     */
    public void switchMode(int chargeMode) {
        if (data[0] == (byte) 0x5A || data[0] == (byte) 0x50) {
            data[0] = (byte) 0xA5;
        } else if (chargeMode == 0) {
            toggle();
        } else if (chargeMode == 1) {
            data[0] = (byte) 0x5A;
        } else {
            data[0] = (byte) 0x50;
        }
    }

    public boolean isFastSwitch() {
        // True when the first byte differs from the copy held in byte 3.
        return data[0] != data[3];
    }

    public int getCounter() {
        return 0xFF & data[4];
    }

    @Override
    public String toString() {
        return ByteUtils.toHex(data);
    }
}
