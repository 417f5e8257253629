// Stand-in for the flow meter: the ISO 15693 (NFC-V) tag memory of its radio, with the meter's Modbus RTU slave behind it.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.wimpi.modbus.util.ModbusUtil;

/**
 * A tag of 256 blocks of 4 bytes. A Modbus request frame written from block 0x50 is run, once it
 * is whole and its CRC holds, against the register bank, and the answer frame is written from
 * block 0x60 on. The bank comes from a text file of "address type value" lines (types u8, u16,
 * s16, u32, s32, float; 3xxxxx input and 4xxxxx holding registers) and a "name" line.
 */
public class FlowMeter {

    /** The bank the start and the tests use unless another file is named. */
    public static final Path DEFAULT_BANK = Paths.get("stubs", "meter", "meter.txt");

    private static final int REQUEST_BLOCK = 0x50;
    private static final int ANSWER_BLOCK = 0x60;
    private static final int BLOCK = 4;
    private static final int BLOCKS = 256;

    private final byte[] memory = new byte[BLOCKS * BLOCK];
    /** 16-bit registers by their Modbus address (300001.., 400001..). */
    private final Map<Integer, Integer> registers = new HashMap<>();
    private String name = "";
    private volatile boolean inField;

    public FlowMeter(BufferedReader bank) throws IOException {
        Arrays.fill(memory, (byte) 0xFF);
        // block 0: capability container, block 1: the message TLV the app checks for
        System.arraycopy(new byte[] {(byte) 0xE1, 0x40, 0x40, 0x00, 0x03, 0x00, 0x00, 0x00}, 0, memory, 0, 8);
        for (String line; (line = bank.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] part = line.split("\\s+", 3);
            if (part[0].equals("name")) {
                name = part.length > 1 ? line.substring(4).trim() : "";
                continue;
            }
            if (part.length < 3)
                throw new IOException("Expected 'address type value': " + line);
            put(Integer.parseInt(part[0]), part[1], part[2].split("\\s")[0]);
        }
    }

    public static FlowMeter load(Path bank) throws IOException {
        try (BufferedReader reader = Files.newBufferedReader(bank, StandardCharsets.UTF_8)) {
            return new FlowMeter(reader);
        }
    }

    /** Brings the tag into the radio field of the phone, or takes it out. */
    public void setInField(boolean inField) {
        this.inField = inField;
    }

    public boolean isInField() {
        return inField;
    }

    /** The value the bank holds at this address, read as the given type. */
    public synchronized Number read(int address, String type) {
        int hi = word(address);
        switch (type) {
            case "u8":
                return hi & 0xFF;
            case "u16":
                return hi;
            case "s16":
                return (short) hi;
            case "u32":
                return ((long) hi << 16 | word(address + 1)) & 0xFFFFFFFFL;
            case "s32":
                return hi << 16 | word(address + 1);
            case "float":
                return Float.intBitsToFloat(hi << 16 | word(address + 1));
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    private int word(int address) {
        Integer value = registers.get(address);
        if (value == null) throw new IllegalArgumentException("No register " + address);
        return value;
    }

    private void put(int address, String type, String value) {
        switch (type) {
            case "u8":
            case "u16":
            case "s16":
                registers.put(address, Integer.parseInt(value) & 0xFFFF);
                break;
            case "u32":
            case "s32":
            case "float":
                int bits = type.equals("float") ? Float.floatToIntBits(Float.parseFloat(value))
                        : (int) Long.parseLong(value);
                registers.put(address, bits >>> 16);
                registers.put(address + 1, bits & 0xFFFF);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + type);
        }
    }

    /** One ISO 15693 command and its answer; the answer begins with the flags byte. */
    public synchronized byte[] transceive(byte[] command) throws IOException {
        if (!inField) throw new IOException("Tag was lost.");
        // The flags byte is ignored and parameters are always read from byte 2 on. ISO 15693 puts
        // the 8-byte UID there in addressed mode, so only unaddressed requests are understood.
        switch (command[1]) {
            case 0x20: // read single block
                return answer(command[2] & 0xFF, 1);
            case 0x23: // read multiple blocks: the count byte is one less than the blocks read
                return answer(command[2] & 0xFF, Math.min((command[3] & 0xFF) + 1, BLOCKS - (command[2] & 0xFF)));
            case 0x21: // write single block
                int block = command[2] & 0xFF;
                System.arraycopy(command, 3, memory, block * BLOCK, BLOCK);
                if (block >= REQUEST_BLOCK && block < ANSWER_BLOCK) runRequest();
                return new byte[] {0};
            case 0x2B: // system info: flags, info flags, UID, DSFID, AFI, blocks - 1, block size - 1, IC
                // The UID is fixed here, where a real tag reports its own.
                return new byte[] {0, 0x0F, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, (byte) 0xE0, 0, 0,
                        (byte) (BLOCKS - 1), BLOCK - 1, 0};
            default: // error flag, command not supported
                return new byte[] {1, 1};
        }
    }

    private byte[] answer(int first, int count) {
        byte[] answer = new byte[1 + count * BLOCK];
        System.arraycopy(memory, first * BLOCK, answer, 1, count * BLOCK);
        return answer;
    }

    /** Runs the request in the request blocks if it is whole, and writes its answer. */
    private void runRequest() {
        int start = REQUEST_BLOCK * BLOCK;
        byte[] area = Arrays.copyOfRange(memory, start, ANSWER_BLOCK * BLOCK);
        int length = frameLength(area);
        if (length < 4 || length > area.length || !crcHolds(area, length)) return;

        byte[] answer = execute(Arrays.copyOf(area, length));
        Arrays.fill(memory, start, ANSWER_BLOCK * BLOCK, (byte) 0xFF);
        int answerStart = ANSWER_BLOCK * BLOCK;
        int padded = (answer.length + BLOCK - 1) / BLOCK * BLOCK;
        Arrays.fill(memory, answerStart, answerStart + padded, (byte) 0xFF);
        System.arraycopy(answer, 0, memory, answerStart, answer.length);
    }

    /** The length of the frame by its function; for another function, the first length whose CRC holds. */
    private static int frameLength(byte[] area) {
        switch (area[1]) {
            case 3:
            case 4:
            case 8:
                return 8;
            case 16:
                return 9 + (area[6] & 0xFF);
            case 17:
                return 4;
            default:
                for (int length = 4; length <= area.length; length++)
                    if (crcHolds(area, length)) return length;
                return -1;
        }
    }

    private static boolean crcHolds(byte[] frame, int length) {
        int[] crc = ModbusUtil.calculateCRC(frame, 0, length - 2);
        return frame[length - 2] == (byte) crc[0] && frame[length - 1] == (byte) crc[1];
    }

    private byte[] execute(byte[] request) {
        int function = request[1] & 0xFF;
        // reads and writes carry the first address and the count of registers
        int address = request.length < 8 ? 0 : (request[2] & 0xFF) << 8 | request[3] & 0xFF;
        int count = request.length < 8 ? 0 : (request[4] & 0xFF) << 8 | request[5] & 0xFF;
        byte[] body;
        switch (function) {
            case 3:
            case 4: {
                int base = function == 3 ? 400001 : 300001;
                if (count < 1 || !present(base + address, count)) return exception(request, 2);
                body = new byte[1 + count * 2];
                body[0] = (byte) (count * 2);
                for (int i = 0; i < count; i++) {
                    int value = registers.get(base + address + i);
                    body[1 + i * 2] = (byte) (value >> 8);
                    body[2 + i * 2] = (byte) value;
                }
                break;
            }
            case 16: {
                if (count < 1 || !present(400001 + address, count) || (request[6] & 0xFF) != count * 2)
                    return exception(request, 2);
                for (int i = 0; i < count; i++)
                    registers.put(400001 + address + i, (request[7 + i * 2] & 0xFF) << 8 | request[8 + i * 2] & 0xFF);
                body = Arrays.copyOfRange(request, 2, 6);
                break;
            }
            case 17: { // the name as the meter keeps it, ended by a zero byte
                byte[] text = name.getBytes(StandardCharsets.ISO_8859_1);
                body = new byte[2 + text.length];
                body[0] = (byte) (text.length + 1);
                System.arraycopy(text, 0, body, 1, text.length);
                break;
            }
            case 8: {
                byte[] data = Arrays.copyOfRange(request, 2, request.length - 2);
                body = new byte[1 + data.length];
                body[0] = (byte) data.length;
                System.arraycopy(data, 0, body, 1, data.length);
                break;
            }
            default:
                return exception(request, 1);
        }
        return frame(request[0], (byte) function, body);
    }

    private boolean present(int first, int count) {
        for (int i = 0; i < count; i++)
            if (!registers.containsKey(first + i)) return false;
        return true;
    }

    private static byte[] exception(byte[] request, int code) {
        return frame(request[0], (byte) (request[1] | 0x80), new byte[] {(byte) code});
    }

    private static byte[] frame(byte unit, byte function, byte[] body) {
        byte[] frame = new byte[body.length + 4];
        frame[0] = unit;
        frame[1] = function;
        System.arraycopy(body, 0, frame, 2, body.length);
        int[] crc = ModbusUtil.calculateCRC(frame, 0, frame.length - 2);
        frame[frame.length - 2] = (byte) crc[0];
        frame[frame.length - 1] = (byte) crc[1];
        return frame;
    }
}
