/*
 * Talks to a paired Bluetooth device, recognized by its name, over an RFCOMM serial socket: it
 * sets a frequency, queries version, power and status, and keeps A2DP audio connected to that
 * device. One shared instance holds the device address, the socket and its streams, and
 * findBondedVehicle or setDeviceAddress must set the address before connectSocket can open the
 * streams that writeBytes and readResponse use. Requests are short byte frames, and replies are
 * scanned as 5-byte frames that start with 0x01 and the expected command byte, whose next two
 * bytes give a little-endian value. checkPowerState and readStatus reopen the socket before each
 * query, and tuneAndCheck reconnects once when tuning gets no positive reply.
 */
package com.netease.cloudmusic.utils;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.netease.cloudmusic.NeteaseMusicApplication;
import com.netease.cloudmusic.coolpad.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

/**
 * provide util size for Vehicle FM bluetooth communication.
 * <p/>
 * 该类是专门提供车机相关功能的类。
 */
public class BluetoothVehicleLink {

    public static final String LOG_TAG = BluetoothVehicleLink.class.getSimpleName();

    /**
     * Read from app resources when the class loads; isVehicleName matches device names that
     * contain this text.
     */
    public static String deviceName = NeteaseMusicApplication.getInstance().getResources().getString(R.string
            .neteaseVehicleFMPlayer);
    /**
     * A name containing this text is rejected even when it also contains deviceName.
     */
    public static String excludedKeyword = "BLE";

    private static BluetoothVehicleLink instance = null;

    /**
     * The well-known Serial Port Profile UUID, which connectSocket uses to open the RFCOMM
     * channel.
     */
    private final String sppUuid = "00001101-0000-1000-8000-00805f9b34fb";

    private BluetoothAdapter bluetoothAdapter;
    private BluetoothDevice bluetoothDevice;

    private InputStream inputStream;
    private OutputStream outputStream;

    private BluetoothSocket socket;

    private BluetoothA2dp a2dpProfile;
    private final String versionCommand = "AT#GFV";
    /**
     * Command byte expected in the version reply; it is the same byte the tuning reply carries.
     */
    private final byte responseType = 2;

    private int lastReading;
    private String deviceAddress = "";

    /**
     * readResponse makes at most this many loop passes and sleeps timeoutDelay ms on each pass
     * with no data, so an idle device gets roughly one second to reply.
     */
    private static final int versionTimeoutCount = 1000;
    private static final int timeoutDelay = 1;
    private byte[] responseBuffer = new byte[2];

    /**
     * Set only when getProfileProxy reported success, so the next initProfileProxy retries a
     * failed request.
     */
    private boolean profileProxyRequested = false;

    private BluetoothVehicleLink() {
    }

    /**
     * Only creation is locked on the class; resetInstance clears the field without that lock.
     */
    public static BluetoothVehicleLink getInstance() {
        synchronized (BluetoothVehicleLink.class) {
            if (instance == null) {
                instance = new BluetoothVehicleLink();
            }
        }
        return instance;
    }

    /**
     * Stops at the first bonded device whose name passes isVehicleName. The A2DP state checked is
     * the adapter's overall one, so any connected A2DP device counts. Returns false when no bonded
     * name matches.
     */
    public boolean isVehicleConnected() {
        BluetoothAdapter localAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = localAdapter.getBondedDevices();
        if (paired.size() > 0) {
            for (BluetoothDevice device : paired) {
                if (isVehicleName(device.getName())) {
                    return localAdapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile
                            .STATE_CONNECTED;
                }
            }
        }
        return false;
    }

    /**
     * Each matching bonded device overwrites deviceAddress, so the last one iterated wins. With no
     * match the address keeps its previous value.
     */
    public void findBondedVehicle() {
        BluetoothAdapter localAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> paired = localAdapter.getBondedDevices();
        if (paired.size() > 0) {
            for (BluetoothDevice device : paired) {
                if (isVehicleName(device.getName())) {
                    deviceAddress = device.getAddress();
                }
            }
        }
    }

    /**
     * The next getInstance builds a new object with an empty address and no socket; the old
     * object's fields are left as they are.
     */
    public void resetInstance() {
        instance = null;
    }

    /**
     * Does nothing and returns false while deviceAddress is blank. True is returned only after
     * connect succeeds and both streams are obtained. On a failed connect the socket is closed,
     * but the field still refers to it.
     */
    public boolean connectSocket() {
        if (!StringUtils.isBlank(deviceAddress)) {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
            try {
                socket = bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(sppUuid));
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            // Discovery left running slows an RFCOMM connect, so it is stopped before connect.
            bluetoothAdapter.cancelDiscovery(); // cancel scanning.
            try {
                socket.connect();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                try {
                    socket.close();
                } catch (IOException ee) {
                    ee.printStackTrace();
                }
            }
        }
        return false;
    }

    /**
     * When the A2DP proxy arrives, it asks the proxy to connect bluetoothDevice through the
     * non-public connect method found by reflection, unless that device is already connected.
     * bluetoothDevice is the one last set by connectSocket, and any failure is only logged.
     */
    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceDisconnected(int profile) {
        }

        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.A2DP) {
                try {
                    a2dpProfile = (BluetoothA2dp) proxy;
                    int a2dpState = a2dpProfile.getConnectionState(bluetoothDevice);
                    if (a2dpState != BluetoothProfile.STATE_CONNECTED) {
                        Method m = a2dpProfile.getClass().getMethod("connect", BluetoothDevice.class);
                        m.invoke(a2dpProfile, bluetoothDevice);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    public void initProfileProxy(Context context) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!profileProxyRequested) {
            profileProxyRequested = bluetoothAdapter.getProfileProxy(context, serviceListener, BluetoothProfile.A2DP);
        }
    }

    /**
     * A reply value of 0 or less, including a timeout because readResponse then returns zeros,
     * triggers one close, reconnect and retry. Returns true only when a try yields a positive
     * value.
     */
    public boolean tuneAndCheck(int frequency) {
        try {
            if (tuneFrequency(frequency) > 0) {
                return true;
            } else {
                closeConnection();

                if (connectSocket() && tuneFrequency(frequency) > 0) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Calls the public createBond method found on btClass against btDevice; reflection exceptions
     * go to the caller.
     */
    public static boolean createBondByReflection(Class btClass, BluetoothDevice btDevice) throws
            IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        Method createBondMethod = btClass.getMethod("createBond");
        return (Boolean) createBondMethod.invoke(btDevice);
    }

    public int tuneFrequency(int frequency) throws IOException {
        // Only 875 to 1080 inclusive is sent; outside that range nothing is written, but a reply
        // is still awaited. Example: 1000 is 0x03E8, giving the frame {0, 0x02, 0xE8, 0x03}, low
        // byte first.
        if (frequency >= 875 && frequency <= 1080) {
            int freqInt = frequency;
            byte part1 = (byte) (freqInt & 0xFF);
            byte part2 = (byte) ((freqInt & 0xFF00) >> 8);
            byte[] freqToPlay = {0, 0x02, part1, part2};
            writeBytes(freqToPlay);
        }
        responseBuffer = readResponse((byte) 0x02);
        // Java bytes are signed, so a low byte of 0x80 or more reads negative and 256 is added
        // back: {0xE8 read as -24, 0x03} gives -24 + 256 + 3 * 256 = 1000.
        if (responseBuffer[0] < 0) {
            return responseBuffer[0] + 256 + responseBuffer[1] * 256;
        } else {
            return responseBuffer[0] + responseBuffer[1] * 256;
        }
    }

    /**
     * Sends the ASCII command text, decodes the reply the same way tuneFrequency does, and keeps
     * the value in lastReading.
     */
    public int readVersion() throws IOException {
        sendCommand(versionCommand);
        responseBuffer = readResponse(responseType);
        if (responseBuffer[0] < 0) {
            lastReading = responseBuffer[0] + 256 + responseBuffer[1] * 256;
        } else {
            lastReading = responseBuffer[0] + responseBuffer[1] * 256;
        }
        return lastReading;
    }

    /**
     * Reopens the socket, then queries 0x02 for on or 0x00 for off and expects the first reply
     * byte to echo the query. A missing reply reads as 0, which matches the off query.
     */
    public boolean checkPowerState(boolean on) {
        closeConnection();
        if (connectSocket()) {
            if (on) {
                return queryByte((byte) 0x02) == 0x02;
            } else {
                return queryByte((byte) 0x00) == 0x00;
            }
        }
        return false;
    }

    /**
     * Returns 0x04 when the socket cannot be opened; otherwise returns the first reply byte to
     * query 0x03, which is 0 on timeout.
     */
    public byte readStatus() {
        closeConnection();
        if (connectSocket()) {
            return queryByte((byte) 0x03);
        }
        return 0x04;
    }

    /**
     * A close that throws skips the later closes and the null assignments, so those fields stay
     * set.
     */
    public void closeConnection() {
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
            if (socket != null) {
                socket.close();
            }
            inputStream = null;
            outputStream = null;
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends {0, 0x0A, query} and waits for a frame tagged 0x07. A failed write is only logged and
     * the wait still runs; with no reply the result is 0.
     */
    public byte queryByte(byte query) {
        byte[] byteToQuery = {0, 0x0A, query};
        try {
            writeBytes(byteToQuery);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] response = readResponse((byte) 0x07);
        return response[0];
    }

    public void sendCommand(String command) throws IOException {
        writeBytes(command.getBytes());
    }

    /**
     * Writes nothing, without error, while no socket stream is open.
     */
    public void writeBytes(byte[] b) throws IOException {
        if (outputStream != null) {
            outputStream.write(b);
            outputStream.flush();
        }
    }

    public void setDeviceAddress(String address) {
        deviceAddress = address;
    }

    /**
     * The parameter shadows the static field, so the field is reached through the class name. A
     * null name never matches.
     */
    public static boolean isVehicleName(String deviceName) {
        if (deviceName != null && deviceName.contains(BluetoothVehicleLink.deviceName) && !deviceName
                .contains(BluetoothVehicleLink.excludedKeyword)) {
            return true;
        }
        return false;
    }

    /**
     * Collects bytes into a 5-byte frame across partial reads. A full frame is accepted only if it
     * starts with 0x01 and the given command byte; otherwise it is dropped and scanning continues.
     * Bytes 2 and 3 of an accepted frame become the result and byte 4 is ignored. A timeout or
     * read error returns {0, 0}.
     */
    public byte[] readResponse(byte command) {
        byte[] header = new byte[5];
        byte[] response = new byte[2];

        int timeout = 0;
        int filled = 0;

        try {
            while (timeout < versionTimeoutCount) {
                if (inputStream != null && inputStream.available() > 0) {
                    int count = inputStream.read(header, filled, header.length - filled);
                    if (count > 0) {
                        filled += count;
                    }
                    // Resetting filled makes the next read start a new frame, whether or not this
                    // one matched.
                    if (filled == header.length) {
                        filled = 0;
                        if (header[0] == 0x01 && header[1] == command) {
                            response[0] = header[2];
                            response[1] = header[3];
                            break;
                        }
                    }
                } else {
                    try {
                        Thread.sleep(timeoutDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Passes that read data also count, so a stream of non-matching frames also ends
                // the wait.
                timeout++;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }
}
