/*
 * Discovers boards from the UDP datagrams they send to port 4210, keeps them in a device list that
 * survives restarts through the default preferences, and sends requests to a chosen board over
 * HTTP. The socket thread turns each datagram into a local UDP_DEVICE broadcast, and the receiver
 * feeds it to onDatagram on the main thread, which updates or adds the Device for its MAC. A
 * one-second timer ages every device and rebuilds deviceIndexes, the list of devices that are
 * usable right now. Requests run on their own threads and return to the main thread through
 * handler, where deliver rebroadcasts each reply as WEB_REQUEST or reports the failure. Firmware
 * images for each flash size are read from the assets and posted to /update.
 */
package firmware.updater;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.dialogs.AppHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds the boards that announce themselves over UDP, keeps the device list, sends the app's
 * requests to a board over HTTP and hands every reply on as the local broadcast WEB_REQUEST,
 * and offers the firmware images shipped in the assets.
 */
public class FirmwareUpdater {
    public static final String SEP_FIELD = "\f";
    public static final String SEP_RECORD = "\t";
    public static final String SEP_AMP = "&";
    public static final String SEP_EQUALS = "=";
    public static final String SEP_COMMA = ",";
    public static final String SEP_COLON = ":";
    public static final String SEP_AT = "@";
    public static final String SEP_PIPE = "|";
    /**
     * The REGEX_ forms escape | and ? because String.split takes a regular expression and both are
     * metacharacters there.
     */
    public static final String REGEX_PIPE = "\\|";
    public static final String REGEX_QUESTION = "\\?";
    public static final String SEP_DOUBLE_GT = ">>";
    public static final String NO_DEVICES_TEXT = "NO DEVICES";
    /**
     * Static, so one count is shared by every request of every instance; once it reaches
     * MAX_RETRIES, a failed request is no longer repeated.
     */
    public static int errorRetries;

    // Boards announce themselves to this port; each datagram is "key=value&key=value..."
    private static final int UDP_PORT = 4210;
    // A board not heard for this many seconds is no longer available
    public static final int MAX_SILENCE = 50;
    /**
     * Up to this many repeats in total, counted in errorRetries, not per request.
     */
    private static final int MAX_RETRIES = 3;

    /** One board as announced over UDP (or restored from the prefs saved at the last pause). */
    public static class Device {
        public String deviceType = "", firmwareVersion = "", mac = "", ip = "", name = "";
        // What the board announces of its configuration: "<configState>|<configHide>"
        public String chipModel = "", sdkVersion = "", otaType = "", config = "";
        /**
         * inUse is 1 only while updateDeviceList finds the board usable; the other values are
         * copied from the datagram's numeric keys, with 0 for a missing or non-numeric value.
         */
        public int noActivityCounter, inUse, psramMask, flashSize, chipRevision, chipCores, rssi;
        public int cpuFreq, psramKb, himemKb;
        // -1 while the board holds no configuration
        public int configState = -1;
        // The preset index the board holds in global|config_hide, -1 when unknown
        public int configHide = -1;

        /**
         * Splits config on the pipe: "2|5" gives configState 2 and configHide 5, while "" or "7"
         * gives a single part, so both become -1.
         */
        void readConfig() {
            String[] c = config.split(REGEX_PIPE);
            configState = c.length == 2 ? num(c[0]) : -1;
            configHide = c.length == 2 ? num(c[1]) : -1;
        }
    }

    public Context context;
    public ArrayList<Device> devices = new ArrayList<Device>();
    /**
     * Positions in devices of the usable boards, in list order; spinners and adapters index this
     * list, not devices.
     */
    public ArrayList<Integer> deviceIndexes = new ArrayList<Integer>();
    /**
     * Set by buildDeviceAdapter to the adapter position of the requested device, 0 when it is not
     * listed.
     */
    public int selectedPosition;
    public Timer updateTimer;
    /**
     * Counts the timer's one-second ticks since construction.
     */
    public int scanCounter;
    public DatagramSocket udpSocket;
    /**
     * Per device index, the seconds left before that board can be sent firmware again; only the
     * first 32 devices have a slot.
     */
    public int[] versionTimers = new int[32];
    private final String deviceCode;
    /**
     * Bound to the main looper, so timer ticks and request results touch devices and show toasts
     * on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last 100 datagrams with time and sender, shown by the UDP monitor.
     */
    private final ArrayList<String> udpLog = new ArrayList<String>();
    private AlertDialog udpDialog;
    private WebView udpView;

    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            onDatagram(intent.getStringExtra("data"), intent.getStringExtra("ip"));
        }
    };

    /**
     * Restores the devices saved under DEVICES and the indexed DEVICE_* keys, registers for
     * UDP_DEVICE, starts listening and starts the one-second timer; the receiver must be
     * registered before datagrams can reach onDatagram.
     */
    public FirmwareUpdater(Context context, String deviceCode) {
        this.context = context;
        this.deviceCode = deviceCode;
        int count = AppHelper.getIntPref(context, "DEVICES");
        for (int i = 0; i < count; i++) {
            Device d = new Device();
            d.deviceType = AppHelper.getStringPref(context, "DEVICE_TYPE_" + i);
            d.firmwareVersion = AppHelper.getStringPref(context, "DEVICE_FVERSION_" + i);
            d.mac = AppHelper.getStringPref(context, "DEVICE_MAC_" + i);
            d.ip = AppHelper.getStringPref(context, "DEVICE_IP_" + i);
            d.name = AppHelper.getStringPref(context, "DEVICE_NAME_" + i);
            d.noActivityCounter = AppHelper.getIntPref(context, "DEVICE_NO_ACTIVE_TIMER_" + i);
            d.inUse = AppHelper.getIntPref(context, "DEVICE_IN_USE_" + i);
            d.psramMask = AppHelper.getIntPref(context, "DEVICE_PSRAM_" + i);
            d.flashSize = AppHelper.getIntPref(context, "DEVICE_FLASH_" + i);
            d.chipRevision = AppHelper.getIntPref(context, "DEVICE_CHIP_REVISION_" + i);
            d.chipCores = AppHelper.getIntPref(context, "DEVICE_CHIP_CORES_" + i);
            d.rssi = AppHelper.getIntPref(context, "DEVICE_RSSI_" + i);
            d.chipModel = AppHelper.getStringPref(context, "DEVICE_CHIP_MODEL_" + i);
            d.cpuFreq = AppHelper.getIntPref(context, "DEVICE_CPU_FREQ_" + i);
            d.sdkVersion = AppHelper.getStringPref(context, "DEVICE_SDK_VERSION_" + i);
            d.psramKb = AppHelper.getIntPref(context, "DEVICE_PSRAM_KB" + i);
            d.himemKb = AppHelper.getIntPref(context, "DEVICE_HIMEM_KB" + i);
            d.otaType = AppHelper.getStringPref(context, "DEVICE_OTA" + i);
            d.config = AppHelper.getStringPref(context, "DEVICE_CONFIG_" + i);
            d.readConfig();
            devices.add(d);
        }
        // Builds deviceIndexes from the restored counters, so boards heard recently are usable
        // before any new datagram arrives.
        updateDeviceList();
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter("UDP_DEVICE"));
        try {
            udpSocket = new DatagramSocket(null);
            // Reuse must be set on the unbound socket, which is why it is created with a null
            // address and bound afterwards.
            udpSocket.setReuseAddress(true);
            udpSocket.bind(new InetSocketAddress(UDP_PORT));
            final DatagramSocket socket = udpSocket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Datagrams longer than 2048 bytes are cut to the buffer; reusing the buffer
                    // is possible because each text is copied into a new String before the next
                    // receive.
                    byte[] buf = new byte[2048];
                    while (!socket.isClosed()) {
                        DatagramPacket p = new DatagramPacket(buf, buf.length);
                        try {
                            socket.receive(p);
                        } catch (IOException e) {
                            // Closing the socket makes receive throw, which ends this thread.
                            break;
                        }
                        sendBroadcast(new Intent("UDP_DEVICE")
                                .putExtra("data", new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8))
                                .putExtra("ip", p.getAddress().getHostAddress()));
                    }
                }
            }).start();
        } catch (IOException e) {
            // Without the socket no board is discovered, but the restored list and the timer keep
            // working.
            Log.i("FIRMWARE_UPDATER", "UDP port " + UDP_PORT + ": " + e);
        }
        updateTimer = new Timer();
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Each tick ages every device by one second; onDatagram resets a board's
                        // counter, and after MAX_SILENCE ticks without a datagram the board drops
                        // out of deviceIndexes.
                        for (Device d : devices) d.noActivityCounter++;
                        for (int i = 0; i < versionTimers.length; i++)
                            if (versionTimers[i] > 0) versionTimers[i]--;
                        scanCounter++;
                        updateDeviceList();
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Logs the datagram, refreshes an open monitor, then parses "key=value&key=value" pairs into
     * the Device with the same MAC, adding one at the end when the MAC is new.
     */
    private void onDatagram(String text, String ip) {
        udpLog.add(DateFormat.format("HH:mm:ss", System.currentTimeMillis()) + " " + ip + " " + text);
        if (udpLog.size() > 100) udpLog.remove(0);
        if (udpDialog != null && udpDialog.isShowing())
            udpView.loadData(udpHtml(), "text/html; charset=UTF-8", null);
        Map<String, String> m = new HashMap<String, String>();
        for (String item : text.split(SEP_AMP)) {
            // The limit of 2 keeps any further = inside the value, and items without = are
            // dropped.
            String[] kv = item.split(SEP_EQUALS, 2);
            if (kv.length == 2) m.put(kv[0], kv[1]);
        }
        // A datagram without a mac cannot be matched to a device, so it is only logged.
        if (!m.containsKey("mac")) return;
        int i = findDeviceIndex(m.get("mac"));
        Device d = (i == -1) ? new Device() : devices.get(i);
        if (i == -1) devices.add(d);
        d.mac = m.get("mac");
        d.ip = ip;
        d.noActivityCounter = 0;
        // Every field is overwritten on each datagram: a key the board leaves out becomes "" or 0
        // instead of keeping the older value.
        d.name = str(m, "name");
        d.deviceType = str(m, "type");
        d.firmwareVersion = str(m, "fw");
        d.chipModel = str(m, "model");
        d.sdkVersion = str(m, "sdk");
        d.otaType = str(m, "ota");
        d.config = str(m, "config");
        d.readConfig();
        d.chipRevision = num(m.get("rev"));
        d.chipCores = num(m.get("cores"));
        d.cpuFreq = num(m.get("cpu"));
        d.flashSize = num(m.get("flash"));
        d.psramMask = num(m.get("psram"));
        d.psramKb = num(m.get("psramkb"));
        d.himemKb = num(m.get("himem"));
        d.rssi = num(m.get("rssi"));
        updateDeviceList();
    }

    private static String str(Map<String, String> m, String key) {
        return m.containsKey(key) ? m.get(key) : "";
    }

    /**
     * A null from a missing key throws a NullPointerException, which is a RuntimeException, so
     * absent and malformed values both read 0.
     */
    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public int findDeviceIndex(String mac) {
        for (int i = 0; i < devices.size(); i++)
            if (devices.get(i).mac.equals(mac)) return i;
        return -1;
    }

    /** The available boards are those with this app's device code that were heard lately. */
    public void updateDeviceList() {
        // Only boards whose type equals this app's device code and that were heard within
        // MAX_SILENCE seconds are listed; inUse is rewritten for every device on each call.
        deviceIndexes.clear();
        for (int i = 0; i < devices.size(); i++) {
            Device d = devices.get(i);
            d.inUse = (deviceCode.equals(d.deviceType) && d.noActivityCounter < MAX_SILENCE) ? 1 : 0;
            if (d.inUse == 1) deviceIndexes.add(i);
        }
    }

    /** Mode 1 adds a last item: the element has no board of its own and uses the tab's board. */
    public ArrayAdapter<String> buildDeviceAdapter(int selected, int mode) {
        // selected is an index into devices; with deviceIndexes [0, 3] and selected 3 the loop
        // sets selectedPosition to 1.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1);
        selectedPosition = 0;
        for (int i = 0; i < deviceIndexes.size(); i++) {
            if (deviceIndexes.get(i) == selected) selectedPosition = i;
            adapter.add(devices.get(deviceIndexes.get(i)).name);
        }
        // The placeholder takes position 0 when no board is usable, so the adapter is never empty.
        if (adapter.getCount() == 0) adapter.add(NO_DEVICES_TEXT);
        if (mode == 1) adapter.add("Device of this tab");
        return adapter;
    }

    public void sendTcpRequest(int dev, String path) {
        send(dev, path, null, null);
    }

    public void sendPostRequest(int dev, String path, String body) {
        // A body always makes the request a POST; "set_ir" becomes "/set_ir".
        send(dev, path.startsWith("/") ? path : "/" + path, body.getBytes(StandardCharsets.UTF_8), null);
    }

    public void sendData(int dev, String command, String data) {
        sendPostRequest(dev, command, data);
    }

    /** A request with blockKey set is a firmware upload: its failure sets that pref. */
    private void send(int dev, final String path, final byte[] body, final String blockKey) {
        // An index outside devices sends nothing and delivers nothing.
        if (dev < 0 || dev >= devices.size()) return;
        final Device d = devices.get(dev);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                // Any failure, including a status other than 200, leaves reply null; firmware
                // uploads are never repeated, other requests while errorRetries is below
                // MAX_RETRIES.
                while (true) {
                    try {
                        reply = http(d.ip, path, body);
                        break;
                    } catch (IOException e) {
                        Log.i("FIRMWARE_UPDATER", d.ip + path + ": " + e);
                        if (blockKey != null || errorRetries >= MAX_RETRIES) break;
                        errorRetries++;
                    }
                }
                final String data = reply;
                // The result is handed to the main thread because deliver writes preferences,
                // dismisses a dialog and shows toasts.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(d, path, data, blockKey);
                    }
                });
            }
        }).start();
    }

    private void deliver(Device d, String path, String data, String blockKey) {
        // A path beginning with "/upd" closes the shared progress dialog whether or not a reply
        // came.
        if (path.startsWith("/upd") && AppHelper.progressDialog != null) AppHelper.progressDialog.dismiss();
        if (blockKey != null) {
            // A failed upload sets the block key, so checkFirmwareUpdates in mode 0 skips that
            // flash size from then on.
            if (data == null) AppHelper.setIntPref(context, blockKey, 1);
            AppHelper.showToast(context, (data == null ? "Firmware update failed: " : "Firmware sent to ") + d.name);
        } else if (data != null) {
            sendBroadcast(new Intent("WEB_REQUEST").putExtra("data", data));
        } else if (AppHelper.getIntPref(context, "DISABLE_NO_CONNECTION") == 0) {
            AppHelper.showToast(context, "No connection: " + d.name);
        }
    }

    /** In debug mode each broadcast is counted and its time kept, for the quick help's debug values. */
    private void sendBroadcast(Intent intent) {
        if (AppHelper.getIntPref(context, "DEBUG_MODE") > 0) {
            // Keys are built from the action, for example WEB_REQUEST_CNT and WEB_REQUEST_TIME,
            // which match serviceActions in AppHelper.
            AppHelper.incrementCounter(context, intent.getAction() + "_CNT");
            AppHelper.setStringPref(context, intent.getAction() + "_TIME", DateFormat.format("dd.MM HH:mm:ss", System.currentTimeMillis()).toString());
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static String http(String ip, String path, byte[] body) throws IOException {
        // Spaces in the path are sent as %20; the board is waited for up to 3 s to connect and 10
        // s to answer.
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + path.replace(" ", "%20")).openConnection();
        c.setConnectTimeout(3000);
        c.setReadTimeout(10000);
        try {
            if (body != null) {
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            // A status other than 200 is turned into an IOException so send treats it as a failed
            // request.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + c.getResponseCode());
            try (InputStream in = c.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on every path, so the connection is released even after an exception.
            c.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** One board's facts as an HTML table, or every board's when dev is -1. */
    public String buildDevicesHtml(int dev) {
        // Rows follow the devices list; dev picks one index, and every cell is HTML-encoded
        // because names and versions come from the network.
        StringBuilder sb = new StringBuilder("<style>table,th,td{border: 1px solid blue;text-align: center;border-collapse: collapse;}</style><table><tr>");
        for (String h : new String[] {"Name", "IP", "MAC", "Device Code", "Firmware", "Chip", "Rev", "Cores", "CPU MHz", "Flash MB", "PSRAM KB", "HIMEM KB", "SDK", "OTA", "RSSI", "Config", "Preset", "Silent (s)"})
            sb.append("<th>").append(h).append("</th>");
        sb.append("</tr>");
        for (int i = 0; i < devices.size(); i++) {
            if (dev != -1 && dev != i) continue;
            Device d = devices.get(i);
            sb.append("<tr>");
            for (Object o : new Object[] {d.name, d.ip, d.mac, d.deviceType, d.firmwareVersion, d.chipModel, d.chipRevision, d.chipCores, d.cpuFreq, d.flashSize, d.psramKb, d.himemKb, d.sdkVersion, d.otaType, d.rssi, d.config, d.configHide, d.noActivityCounter})
                sb.append("<td>").append(TextUtils.htmlEncode(String.valueOf(o))).append("</td>");
            sb.append("</tr>");
        }
        return sb.append("</table>").toString();
    }

    private String udpHtml() {
        return "<pre>" + TextUtils.htmlEncode(TextUtils.join("\n", udpLog)) + "</pre>";
    }

    private AlertDialog showHtml(String title, WebView view, String html) {
        // The caller keeps the view, which lets the UDP monitor be refreshed after it is shown.
        view.loadData(html, "text/html; charset=UTF-8", null);
        return new AlertDialog.Builder(context).setTitle(title).setView(view).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Keeps the dialog and its view, so onDatagram reloads the log while the dialog is showing.
     */
    public void showUdpMonitor() {
        udpView = new WebView(context);
        udpDialog = showHtml("UDP Monitor", udpView, udpHtml());
    }

    public void showAllDevicesInfo() {
        showHtml("All Devices Info", new WebView(context), "<p>" + devices.size() + " total device(s) found and "
                + deviceIndexes.size() + " device(s) available</p>" + buildDevicesHtml(-1));
    }

    private byte[] readAsset(String name) {
        try (InputStream in = context.getAssets().open(name)) {
            return readAll(in);
        } catch (IOException e) {
            // A missing asset yields null, which checkFirmwareUpdates treats as no image for that
            // flash size.
            return null;
        }
    }

    /**
     * Compares dot-separated numbers from the left, a missing part counting as 0: "1.2" against
     * "1.10" is older since 2 < 10, while "1.2" against "1.2.0" is not.
     */
    private static boolean isOlder(String have, String offer) {
        String[] a = have.split("\\."), b = offer.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? num(a[i]) : 0, y = i < b.length ? num(b[i]) : 0;
            if (x != y) return x < y;
        }
        return false;
    }

    /**
     * Sends the image for its flash size to each available board: mode 0 only to boards whose
     * version is older and whose size is not blocked by a failed upload, mode 1 to every one.
     */
    public void checkFirmwareUpdates(int mode) {
        // Counts uploads started; none leads to the toast below.
        int sent = 0;
        for (int i : deviceIndexes) {
            Device d = devices.get(i);
            // A board reporting 4 uses firmware_4MB.bin, and its failures set BLOCKED_UPDATE_4MB.
            String size = d.flashSize + "MB";
            byte[] image = readAsset("firmware_" + size + ".bin");
            // Boards still waiting out their 60 seconds after an upload are skipped in both modes.
            if (image == null || (i < versionTimers.length && versionTimers[i] > 0)) continue;
            String text = new String(image, StandardCharsets.UTF_8);
            // The offered version is the first whitespace-separated word after "version " in the
            // image's bytes read as text.
            String version = text.substring(text.indexOf("version ") + 8).trim().split("\\s")[0];
            if (mode == 0 && (AppHelper.getIntPref(context, "BLOCKED_UPDATE_" + size) > 0 || !isOlder(d.firmwareVersion, version)))
                continue;
            // The board restarts with the new image; it is not offered again meanwhile
            if (i < versionTimers.length) versionTimers[i] = 60;
            send(i, "/update", image, "BLOCKED_UPDATE_" + size);
            sent++;
        }
        if (sent == 0) AppHelper.showToast(context, "No firmware update needed");
    }

    /**
     * Behaves exactly as checkFirmwareUpdates with the same mode.
     */
    public void updateAll(int mode) {
        checkFirmwareUpdates(mode);
    }
}
