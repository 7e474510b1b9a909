/*
 * Keeps one 107-byte record in memory, read from the device record store on construction and
 * written back whole by save. Callers address fields with packed codes that give byte width, count
 * and offset. Values are stored least significant byte first, and accesses at or past byte 107 are
 * skipped or read as 0.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

public class SaveData {
	
    /**
     * Record 1, which load creates with addRecord when the store is empty.
     */
    private int recordId = 1;
    private byte[] recordData = new byte[107];
    public boolean isNewStore = false;

	public SaveData() {
		load();
	}

    /**
     * Opens the store, creating it if needed, overwrites record 1 and closes it; every failure is
     * swallowed, so a failed save gives no signal.
     */
    public void save() {
		RecordStore recordStore = null;

        try {
            recordStore = RecordStore.openRecordStore("heroes_v71", true);
        } catch (Exception e) {
        }
        if (recordStore == null) {
            return;
        }

        try {
            recordStore.setRecord(recordId, recordData, 0, recordData.length);
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        recordStore = null;
    }

    private void load() {
		RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("heroes_v71", true);
        } catch (Exception e) {
        }
        if (recordStore == null) {
            return;
        }
        try {
            // An empty store gets a zeroed record and isNewStore is set for callers to check.
            if (recordStore.getNumRecords() == 0) {
                isNewStore = true;
                recordData = null;
                recordData = new byte[107];
                recordStore.addRecord(recordData, 0, 107);
            } else {
                recordData = null;
                recordData = recordStore.getRecord(recordId);
                isNewStore = false;
            }
        } catch (Exception e) {
            // A record 1 that can't be read leaves a zeroed record, as an empty store does.
            recordData = new byte[107];
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        recordStore = null;
    }

// code 的格式：位 28-30 为每个值的字节数，位 16-27 为个数，低 16 位为偏移。
    public int getCount(int code) {
        // 0x103C002C gives count 60, width 1 and offset 44.
        return (code >> 16) & 0xfff;
    }

    public int getType(int code) {
        return (code >> 28) & 0x7;
    }

    public int getOffset(int code) {
        return code & 0xffff;
    }

    public byte getByte(int code) {
        int offset = getOffset(code);
        if (offset < recordData.length) {
            return recordData[offset];
        }
        return 0;
    }

    /**
     * Reads width bytes from offset + i * width, low byte first; bytes 0x2C, 0x01 give 44 + 256 =
     * 300.
     */
    public int readValue(int code, int i) {
        int value = 0;
		int tmpByte;
        int type = getType(code);
        int offset = getOffset(code) + i * type;
        if (offset >= 107) {
            return 0;
        }
        for (int j = 0; offset < 107 && j < type; j++) {
            // Adding 256 and masking turns the signed byte into 0..255.
            tmpByte = recordData[offset] + 256;
            tmpByte &= 0xff;
            value += tmpByte << (j << 3);
            offset++;
        }
        return value;
    }

    public void setByte(byte v, int code) {
        int offset = getOffset(code);
        if (offset >= 107) {
        } else {
            recordData[offset] = v;
        }
    }

    /**
     * Stores the low byte first and shifts v right by 8 per byte; bytes that would pass offset 106
     * are dropped.
     */
    public void writeValue(int v, int code, int i) {
        int type = getType(code);
        int offset = (getOffset(code) + i * type);
        if (offset >= 107) {
            return;
        }
        for (int j = 0; offset < 107 && j < type; j++) {
            recordData[offset] = (byte) (v & 0xff);
            v = v >> 8;
            offset++;
        }
    }
}
