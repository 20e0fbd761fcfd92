package com.norvorix.singlelead.standin;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the single-lead ECG patch (the device itself can't be had here), reached only
 * through the FastBLE stand-in (com.clj.fastble.BleManager). It advertises "ai patch" with the
 * service 0000bf01, takes framed commands (AA AA cmd len payload xor) on bf03 and answers on
 * bf02; while streaming is on (0x30 ch1 .. ch0) it sends ECG (0x01: 25 int16 LE samples every
 * 100 ms, 250 Hz, 200 counts/mV), lead (0x0E) and heart-rate/battery (0x0F) frames. It keeps
 * its recordings (the app's 1536-byte header, then int16 LE samples), runs the holter timer,
 * tells the app its new file count when a holter ends (0xB4 07, total u16 LE, 01), and after
 * 01 on the DFU characteristic (fe59 / 8ec90003) comes back as "DfuTarg" for a while.
 * All its work runs on the main looper, so Robolectric's clock drives it.
 * Settings: system properties patch.mac, the comma-separated MACs of the patches in range, and
 * patch.hr, the heart rate of the ECG they send and record (default 72).
 */
public class PatchDevice {

    public static final String SERVICE = "0000bf01-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000bf02-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000bf03-0000-1000-8000-00805f9b34fb";
    private static final String DFU_SERVICE = "0000fe59-0000-1000-8000-00805f9b34fb";
    private static final String DFU = "8ec90003-f315-4f60-9fb8-838830daea50";
    private static final String VERSION = "AIP-230101";
    private static final int RATE = 250;
    private static final int HEADER = 1536;
    private static final long CAPACITY_S = 72 * 3600;

    /** The phone side of a link, as the FastBLE stand-in gives it. */
    public interface Central {
        void notify(String characteristic, byte[] data);

        void dropped();
    }

    private static List<PatchDevice> nearby;

    public static synchronized List<PatchDevice> nearby() {
        if (nearby == null) {
            nearby = new ArrayList<>();
            for (String mac : System.getProperty("patch.mac", "C8:47:8C:00:12:34").split(",")) {
                if (!mac.trim().isEmpty()) {
                    nearby.add(new PatchDevice(mac.trim().toUpperCase()));
                }
            }
        }
        return nearby;
    }

    /** The first patch in range. */
    public static PatchDevice get() {
        return nearby().get(0);
    }

    public static PatchDevice find(String mac) {
        for (PatchDevice p : nearby()) {
            if (p.mac.equalsIgnoreCase(mac)) {
                return p;
            }
        }
        return null;
    }

    /** A new room of patches, as at process start. */
    public static synchronized void reset() {
        nearby = null;
    }

    private static class Recording {
        String name;
        long start;
        int seconds;
        byte[] head;
        int hr;

        long size() {
            return HEADER + 2L * RATE * seconds;
        }

        byte at(long i) {
            if (i < HEADER) {
                return head[(int) i];
            }
            short s = wave((i - HEADER) / 2, hr);
            return (byte) ((i - HEADER) % 2 == 0 ? s : s >> 8);
        }
    }

    private final String mac;
    private Central central;
    private boolean inRange = true, charging, leadsOff, ownFilter = true, bootloader;
    private int battery = 90;
    private final int hr = Integer.parseInt(System.getProperty("patch.hr", "72"));
    private boolean streaming, diskMode;
    private long clockOffset;
    private byte[] userId = new byte[16];
    private long holterStart, holterStartUptime, holterEnd;
    private int holterRun, transferRun, streamRun;
    private final List<Recording> files = new ArrayList<>();
    private int fileSeq;
    private long sample;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();

    private PatchDevice(String mac) {
        this.mac = mac;
    }

    // ---- what the tests and the start runner may change ----

    public void setCharging(boolean charging) {
        this.charging = charging;
        if (central != null) {
            sendCharge();
        }
    }

    public void setLeadsOff(boolean leadsOff) {
        this.leadsOff = leadsOff;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    /** Whether the patch filters its ECG itself (the 0x57 answer). */
    public void setOwnFilter(boolean ownFilter) {
        this.ownFilter = ownFilter;
    }

    /** Out of range the link drops and the patch no longer shows in scans. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange) {
            drop();
        }
    }

    public int fileCount() {
        return files.size();
    }

    // ---- what the FastBLE stand-in sees ----

    public String getMac() {
        return mac;
    }

    public String getName() {
        return bootloader ? "DfuTarg" : "ai patch";
    }

    public UUID[] getServices() {
        return new UUID[]{UUID.fromString(bootloader ? DFU_SERVICE : SERVICE)};
    }

    public boolean isAdvertising() {
        return inRange && central == null;
    }

    public void open(Central central) {
        this.central = central;
        rx.reset();
        streaming = false;
        diskMode = false;
    }

    public void close() {
        central = null;
        transferRun++;
        streaming = false;
    }

    /** Characteristics the app may subscribe to (notify or indicate) and write. */
    public boolean has(String service, String characteristic) {
        if (bootloader) {
            return false;
        }
        return SERVICE.equalsIgnoreCase(service) && (NOTIFY.equalsIgnoreCase(characteristic) || WRITE.equalsIgnoreCase(characteristic))
                || DFU_SERVICE.equalsIgnoreCase(service) && DFU.equalsIgnoreCase(characteristic);
    }

    public void write(String characteristic, byte[] data) {
        if (DFU.equalsIgnoreCase(characteristic)) {
            if (data.length > 0 && data[0] == 1) {
                central.notify(DFU, new byte[]{0x20, 0x01, 0x01});
                post(this::enterBootloader, 100);
            }
            return;
        }
        rx.write(data, 0, data.length);
        byte[] buf = rx.toByteArray();
        int i = 0;
        while (buf.length - i >= 5) {
            if (buf[i] != (byte) 0xAA || buf[i + 1] != (byte) 0xAA) {
                i++;
                continue;
            }
            int len = buf[i + 3] & 0xff;
            if (buf.length - i < len + 5) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, i, i + len + 5);
            i += len + 5;
            if (xor(frame) == frame[frame.length - 1]) {
                command(frame[2] & 0xff, Arrays.copyOfRange(frame, 4, 4 + len));
            }
        }
        rx.reset();
        rx.write(buf, i, buf.length - i);
    }

    // ---- the patch ----

    private void command(int cmd, byte[] p) {
        switch (cmd) {
            case 0x40:
                send(0x40, p);
                break;
            case 0x20:
                clockOffset = localMillis(p) - System.currentTimeMillis();
                send(0x20);
                break;
            case 0x57:
                send(0x57, ownFilter ? 1 : 0);
                break;
            case 0x30:
                if (p[0] == 1 && !streaming) {
                    int id = ++streamRun;
                    post(() -> stream(id, 0), 100);
                }
                streaming = p[0] == 1;
                send(0x30, p[0]);
                break;
            case 0x51:
                if (holterEnd == 0) {
                    send(0x51, 0, 0, 0, 0);
                } else {
                    long left = (holterEnd - SystemClock.uptimeMillis()) / 1000;
                    send(0x51, 1, (int) (left / 3600), (int) (left / 60 % 60), (int) (left % 60));
                }
                break;
            case 0x60:
                userId = Arrays.copyOf(p, 16);
                break;
            case 0x61:
                holterStart = localMillis(p);
                break;
            case 0x50:
                holter(p[1], p[2] & 0xff);
                break;
            case 0x80:
                long used = 0;
                for (Recording r : files) {
                    used += r.seconds;
                }
                send(0x80, (int) Math.min(255, Math.max(0, CAPACITY_S - used) / 3600));
                break;
            case 0x67:
                send(0x67, files.size());
                break;
            case 0x16:
                send(0x16, VERSION.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x18:
                send(0x18, "ai patch".getBytes(StandardCharsets.US_ASCII));
                break;
            case 0xFF:
                sendCharge();
                break;
            case 0xFB:
                diskMode = p[0] == 0;
                send(0xFB, p[0]);
                break;
            case 0xFC:
                send(0xFC, diskMode ? 1 : 0);
                break;
            case 0x69:
                entry(p[0] & 0xff);
                break;
            case 0x6A:
                int n = p[0] & 0xff;
                Recording r = file(new String(p, 1, n, StandardCharsets.US_ASCII));
                if (r != null) {
                    int transfer = ++transferRun;
                    transfer(r, le32(p, 1 + n), transfer);
                }
                break;
            case 0x6C:
                transferRun++;
                send(0x6C);
                break;
            case 0x6D:
                Recording gone = file(new String(p, StandardCharsets.US_ASCII));
                if (gone != null) {
                    files.remove(gone);
                    send(0x6D, 0);
                } else {
                    send(0x6D);
                }
                break;
            default:
                break;
        }
    }

    private void holter(int action, int hours) {
        if (action == 1) {
            if (holterEnd != 0) {
                send(0x50, 1, 0);
                return;
            }
            if (holterStart == 0) {
                holterStart = now();
            }
            holterStartUptime = SystemClock.uptimeMillis();
            holterEnd = holterStartUptime + hours * 3600 * 1000L;
            int holter = ++holterRun;
            post(() -> {
                if (holter == holterRun) {
                    endHolter();
                }
            }, hours * 3600 * 1000L);
            send(0x50, 1, 1);
        } else {
            if (holterEnd != 0) {
                endHolter();
            }
            send(0x50, 1, 2);
        }
    }

    private void endHolter() {
        record(holterStart, (int) ((SystemClock.uptimeMillis() - holterStartUptime) / 1000));
        send(0xB4, 0x07, files.size(), files.size() >> 8, 1);
        holterEnd = 0;
        holterStart = 0;
        holterRun++;
    }

    private void record(long start, int seconds) {
        Recording r = new Recording();
        r.name = String.format("%08d.ECG", ++fileSeq);
        r.start = start / 1000;
        r.seconds = seconds;
        r.hr = hr;
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        byte[] h = new byte[HEADER];
        System.arraycopy("EM-98X".getBytes(StandardCharsets.US_ASCII), 0, h, 0, 6);
        int[] when = {c.get(Calendar.SECOND), c.get(Calendar.MINUTE), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100};
        for (int i = 0; i < 6; i++) {
            h[8 + i] = (byte) when[i];
        }
        h[14] = 1;
        h[15] = 2;
        System.arraycopy(userId, 0, h, 16, 16);
        h[36] = 0x48;
        h[37] = 0x01;
        h[38] = (byte) 0xFA;
        putLe32(h, 40, seconds);
        String[] octets = mac.split(":");
        for (int i = 0; i < 6 && i < octets.length; i++) {
            h[1010 + i] = (byte) Integer.parseInt(octets[i], 16);
        }
        r.head = h;
        files.add(r);
    }

    private Recording file(String name) {
        for (Recording r : files) {
            if (r.name.equals(name)) {
                return r;
            }
        }
        return null;
    }

    private void entry(int index) {
        if (index >= files.size()) {
            send(0x69);
            return;
        }
        Recording r = files.get(index);
        byte[] name = r.name.getBytes(StandardCharsets.US_ASCII);
        byte[] p = new byte[1 + name.length + 4 + 4 + 16];
        p[0] = (byte) name.length;
        System.arraycopy(name, 0, p, 1, name.length);
        putLe32(p, 1 + name.length, r.size());
        putLe32(p, 5 + name.length, r.start);
        System.arraycopy(r.head, 16, p, 9 + name.length, 16);
        send(0x69, p);
    }

    /** Sends the file from offset on as 0x6B [offset u32][data], four frames every 10 ms. */
    private void transfer(Recording r, long offset, int transfer) {
        for (int f = 0; f < 4; f++) {
            if (transfer != transferRun || central == null || offset >= r.size()) {
                return;
            }
            int n = (int) Math.min(240, r.size() - offset);
            byte[] p = new byte[4 + n];
            putLe32(p, 0, offset);
            for (int i = 0; i < n; i++) {
                p[4 + i] = r.at(offset + i);
            }
            send(0x6B, p);
            offset += n;
        }
        long next = offset;
        post(() -> transfer(r, next, transfer), 10);
    }

    /** One 100 ms tick of the live stream; leads and heart rate once a second. */
    private void stream(int id, int tick) {
        if (id != streamRun || !streaming || central == null) {
            return;
        }
        byte[] p = new byte[2 * RATE / 10];
        for (int i = 0; i < p.length / 2; i++) {
            short s = leadsOff ? 0 : wave(sample++, hr);
            p[2 * i] = (byte) s;
            p[2 * i + 1] = (byte) (s >> 8);
        }
        send(0x01, p);
        if (tick % 10 == 9) {
            send(0x0E, leadsOff ? 3 : 0, 0);
            int rate = leadsOff ? 0 : hr;
            send(0x0F, rate & 0xff, rate >> 8, battery);
        }
        post(() -> stream(id, tick + 1), 100);
    }

    private void sendCharge() {
        int mv = 3500 + battery * 7;
        int bcd = Integer.parseInt(String.valueOf(mv), 16);
        int state = !charging ? 0 : battery >= 100 ? 0xFF : 0xCC;
        send(0xFF, 0, 0, bcd >> 8, bcd & 0xff, state);
    }

    private void enterBootloader() {
        drop();
        bootloader = true;
        post(() -> {
            bootloader = false;
            drop();
        }, 10000);
    }

    private void drop() {
        Central c = central;
        if (c != null) {
            close();
            c.dropped();
        }
    }

    /** A plain ECG-like beat (P, QRS, T) at the given rate, in counts of 1/200 mV. */
    static short wave(long k, int hr) {
        double period = RATE * 60.0 / hr;
        double t = (k - Math.floor(k / period) * period) / RATE;
        double mv = bump(t, 0.10, 0.025, 0.15) + bump(t, 0.20, 0.010, -0.10) + bump(t, 0.23, 0.012, 1.2)
                + bump(t, 0.26, 0.010, -0.25) + bump(t, 0.45, 0.040, 0.30);
        return (short) Math.round(mv * 200);
    }

    private static double bump(double t, double at, double width, double mv) {
        double x = (t - at) / width;
        return mv * Math.exp(-x * x / 2);
    }

    private long now() {
        return System.currentTimeMillis() + clockOffset;
    }

    private static long localMillis(byte[] p) {
        Calendar c = Calendar.getInstance();
        c.set(2000 + p[0], p[1] - 1, p[2], p[3], p[4], p[5]);
        return c.getTimeInMillis();
    }

    private void send(int cmd, int... payload) {
        byte[] p = new byte[payload.length];
        for (int i = 0; i < p.length; i++) {
            p[i] = (byte) payload[i];
        }
        send(cmd, p);
    }

    private void send(int cmd, byte[] payload) {
        if (central == null) {
            return;
        }
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xAA;
        frame[1] = (byte) 0xAA;
        frame[2] = (byte) cmd;
        frame[3] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = xor(frame);
        central.notify(NOTIFY, frame);
    }

    private static byte xor(byte[] frame) {
        byte x = 0;
        for (int i = 2; i < frame.length - 1; i++) {
            x ^= frame[i];
        }
        return x;
    }

    private static long le32(byte[] b, int at) {
        return (b[at] & 0xffL) | (b[at + 1] & 0xffL) << 8 | (b[at + 2] & 0xffL) << 16 | (b[at + 3] & 0xffL) << 24;
    }

    private static void putLe32(byte[] b, int at, long v) {
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private static void post(Runnable r, long delay) {
        new Handler(Looper.getMainLooper()).postDelayed(r, delay);
    }
}
