/*
 * Drives each Bluetooth call a page can make through a ChaynsBluetoothFactory bound to a started
 * SlitteActivity's web view, using Robolectric's shadow adapter, one remote device and its RFCOMM
 * socket. Answers meant for the page collect in page and boolean answers collect in answers.
 * System events are simulated by broadcasting the Bluetooth intents and idling the main looper, so
 * receivers run before the assertions. Connecting, writing and pairing finish on other threads, so
 * those tests poll with waitFor.
 */
package com.Renrivo.android.slitte;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.ParcelUuid;

import com.Renrivo.android.bluetooth.BluetoothError;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.call.ChaynsBluetoothFactory;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** The page's Bluetooth calls through the factory on SlitteActivity's web view. */
public class ChaynsBluetoothFactoryTest extends AppTestBase {
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * The well-known serial port profile UUID; it is the only UUID the device advertises and the
     * one every connect uses.
     */
    private static final String SPP = "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Copy-on-write lists, because connection threads add answers while the test thread polls them
     * in waitFor.
     */
    private final List<Object> page = new CopyOnWriteArrayList<>();
    private final Callback<Object> pageCallback = page::add;
    private final List<Boolean> answers = new CopyOnWriteArrayList<>();
    private final Callback<Boolean> answer = answers::add;
    private SlitteActivity activity;
    private ChaynsBluetoothFactory factory;
    private BluetoothAdapter adapter;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // Grants location and Bluetooth permissions up front so that scans start without a prompt;
        // the permission test withdraws one of them to reach the prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        activity = start(SlitteActivity.class, null);
        factory = new ChaynsBluetoothFactory(activity.webView);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("Speaker");
        // A name, one UUID and a device class are set so that the scan test can check each field
        // of the device the page receives.
        shadowOf(device).setUuids(new ParcelUuid[]{ParcelUuid.fromString(SPP)});
        shadowOf(device).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER));
    }

    private void broadcast(String action) {
        // The device extra is always the one remote device, so every simulated event concerns it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Idling runs the receivers the factory registered, so their answers are in place when
        // this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void scanAndFind() {
        factory.scanForBluetoothDevices(pageCallback);
        // Announcing the device after the scan starts makes the factory aware of it before the
        // tests connect to it, pair with it or unpair it by its address.
        broadcast(BluetoothDevice.ACTION_FOUND);
    }

    private BluetoothSocket connect() throws Exception {
        // Created before connecting because the reads below take this socket's output; the
        // failing-connect test closes its socket first so the connect cannot succeed.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString(SPP));
        scanAndFind();
        // The last string is sent to the device once connected; connect() reads it back as its
        // first four bytes.
        factory.connectBluetoothDevice(MAC, SPP, "beat", answer);
        waitFor(() -> answers.contains(true));
        return socket;
    }

    private static String read(BluetoothSocket socket, int length) throws IOException {
        byte[] bytes = new byte[length];
        // readFully blocks until that many bytes have been written, so it also waits for the
        // connection thread to write them.
        new DataInputStream(shadowOf(socket).getOutputStreamSink()).readFully(bytes);
        return new String(bytes);
    }

    @Test
    public void isBluetoothEnabledTellsTheAdapterState() {
        assertTrue(factory.isBluetoothEnabled());
        shadowOf(adapter).setEnabled(false);
        assertFalse(factory.isBluetoothEnabled());
    }

    @Test
    public void enabledBluetoothEnablesAndAnswersTheState() {
        shadowOf(adapter).setEnabled(false);
        // Turns the adapter on at once, but the boolean answer comes only with the state-change
        // broadcast, and exactly one answer is expected.
        factory.enabledBluetooth(answer);
        assertTrue(adapter.isEnabled());
        broadcast(BluetoothAdapter.ACTION_STATE_CHANGED);
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test
    public void scanAnswersEachFoundDeviceWithAllItsUuidsAndTheScanEnd() {
        scanAndFind();
        assertTrue(adapter.isDiscovering());
        com.Renrivo.android.chayns.calls.data.BluetoothDevice found = (com.Renrivo.android.chayns.calls.data.BluetoothDevice) page.get(0);
        assertEquals("Speaker", found.name);
        assertEquals(MAC, found.macAddress);
        // The page gets each advertised UUID as a string, here a list of just the one.
        assertEquals(Collections.singletonList(SPP), found.uuids);
        assertEquals(BluetoothClass.Device.AUDIO_VIDEO_LOUDSPEAKER, found.type);
        assertFalse(found.paired || found.connected);
        // The end of discovery is answered to the same callback with true, after the device, so it
        // is the second entry.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertEquals(true, page.get(1));
    }

    @Test
    public void scanAsksForLocationFirstAndStartsOnceGranted() {
        // Without fine location the scan must not start; the factory asks for the permission
        // instead.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        factory.scanForBluetoothDevices(pageCallback);
        assertFalse(adapter.isDiscovering());
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
        // Feeds back a grant under the request code the factory used; the scan starts only from
        // this result.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(adapter.isDiscovering());
    }

    @Test
    public void stopBluetoothScanCancelsDiscoveryAndTheScanStillEnds() {
        scanAndFind();
        factory.stopBluetoothScan();
        assertFalse(adapter.isDiscovering());
        // Cancelling discovery does not answer the page by itself; the end of the scan is still
        // reported when the finished broadcast arrives.
        broadcast(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        assertEquals(true, page.get(1));
        factory.startBluetoothConnectionListener(false, pageCallback);
    }

    @Test
    public void connectOpensTheSocketAnswersTrueAndSendsTheHeartbeat() throws Exception {
        BluetoothSocket socket = connect();
        assertEquals("beat", read(socket, 4));
    }

    @Test
    public void writeReachesTheDeviceAndItsAnswerReachesThePage() throws Exception {
        BluetoothSocket socket = connect();
        // Drains the four heartbeat bytes so that the next four read are the ones written below.
        read(socket, 4);
        factory.writeToBluetoothDevice("ping", pageCallback);
        assertEquals("ping", read(socket, 4));
        // Bytes fed into the socket's input reach the page through the factory's reading thread,
        // hence the waitFor.
        shadowOf(socket).getInputStreamFeeder().write("pong".getBytes());
        waitFor(() -> page.contains("pong"));
    }

    @Test
    public void disconnectClosesTheSocketAndTheLinkDropAnswers() throws Exception {
        BluetoothSocket socket = connect();
        // Drops the true answer from connecting so that only the disconnect answer is checked.
        answers.clear();
        factory.disconnectBluetoothDevice(answer);
        assertFalse(socket.isConnected());
        // Closing the socket gives no answer; the single true comes only from the link-drop
        // broadcast.
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test
    public void pairBondsAndTheBondBroadcastAnswers() throws Exception {
        scanAndFind();
        // Lets createBond succeed, so the bond state turns to bonded.
        shadowOf(device).setCreatedBond(true);
        factory.pairBluetoothDevice(MAC, answer);
        waitFor(() -> device.getBondState() == BluetoothDevice.BOND_BONDED);
        // The answer to the page comes from the bond broadcast, not from the pair call.
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        assertEquals(Collections.singletonList(true), answers);
    }

    @Test
    public void unpairRemovesTheBondAndTheBondBroadcastAnswers() {
        // Starts with the device bonded, so unpairing has a bond to remove; the bond state drops
        // to none at once.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        shadowOf(device).setCreatedBond(true);
        scanAndFind();
        factory.unpairBluetoothDevice(MAC, answer);
        assertEquals(BluetoothDevice.BOND_NONE, device.getBondState());
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // The bond broadcast after removal answers false, as the device is no longer paired.
        assertEquals(Collections.singletonList(false), answers);
    }

    @Test
    public void pairAndDisconnectBeforeTheA2dpProxyConnectsAnswerWithoutCrashing() throws Exception {
        // No A2DP profile proxy is handed out, so the factory has none while pairing and
        // disconnecting.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, null);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        scanAndFind();
        factory.pairBluetoothDevice(MAC, answer);
        // Pairing an already bonded device with no proxy answers false rather than throwing.
        waitFor(() -> answers.contains(false));
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        factory.disconnectBluetoothDevice(answer);
        page.clear();
        factory.getConnectedBluetoothDevice(pageCallback);
        // Without a link-drop broadcast, the device reported after the link-up broadcast is still
        // counted as connected.
        assertTrue(((com.Renrivo.android.chayns.calls.data.BluetoothDevice) page.get(0)).connected);
    }

    @Test
    public void connectionListenerAnswersLinkChangesUntilTurnedOff() {
        factory.startBluetoothConnectionListener(true, pageCallback);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Each link broadcast gives the page one device entry: connected for the first and not
        // connected for the second.
        assertEquals(2, page.size());
        assertTrue(((com.Renrivo.android.chayns.calls.data.BluetoothDevice) page.get(0)).connected);
        assertFalse(((com.Renrivo.android.chayns.calls.data.BluetoothDevice) page.get(1)).connected);
        // Turning the listener off stops further entries, so the count stays at two after another
        // link-up.
        factory.startBluetoothConnectionListener(false, pageCallback);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals(2, page.size());
    }

    @Test
    public void getConnectedBluetoothDeviceAnswersTheCurrentDevice() {
        // The listener has to be on for the link-up broadcast to record the device that is
        // reported afterwards.
        factory.startBluetoothConnectionListener(true, pageCallback);
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        page.clear();
        factory.getConnectedBluetoothDevice(pageCallback);
        assertEquals(MAC, ((com.Renrivo.android.chayns.calls.data.BluetoothDevice) page.get(0)).macAddress);
    }

    @Test
    public void connectorErrorsReachThePage() throws Exception {
        // Routes the errors the Bluetooth manager reports to the page list, where they are picked
        // out by type below.
        activity.webView.setCallback(ChaynsWebViewCallback.BLUETOOTH, page::add);
        BluetoothManager.getInstance().startScan();
        scanAndFind();
        // An address that no scan has found gives DEVICE_NOT_FOUND.
        factory.connectBluetoothDevice("66:55:44:33:22:11", SPP, null, answer);
        // A missing UUID gives UUID_NULL.
        factory.connectBluetoothDevice(MAC, null, null, answer);
        connect();
        // A second connect while the first link is up gives CONNECTION_ALREADY_ESTABLISHED.
        factory.connectBluetoothDevice(MAC, SPP, null, answer);
        factory.stopBluetoothScan();
        // Scanning with the adapter off gives BLUETOOTH_NOT_ENABLED, the last expected error.
        shadowOf(adapter).setEnabled(false);
        factory.scanForBluetoothDevices(pageCallback);
        shadowOf(Looper.getMainLooper()).idle();
        // Only BluetoothError entries are compared, in the order they reached the page;
        // BLUETOOTH_NOT_AVAILABLE is expected before the three errors from connecting.
        assertArrayEquals(new Object[]{BluetoothError.BLUETOOTH_NOT_AVAILABLE, BluetoothError.DEVICE_NOT_FOUND, BluetoothError.UUID_NULL,
                BluetoothError.CONNECTION_ALREADY_ESTABLISHED, BluetoothError.BLUETOOTH_NOT_ENABLED}, page.stream().filter(a -> a instanceof BluetoothError).toArray());
    }

    @Test
    public void failedConnectAndRefusedBondAnswerFalse() throws Exception {
        // Closing the socket before the factory uses it makes the connection attempt fail, which
        // answers false.
        device.createRfcommSocketToServiceRecord(UUID.fromString(SPP)).close();
        scanAndFind();
        factory.connectBluetoothDevice(MAC, SPP, null, answer);
        waitFor(() -> answers.contains(false));
        answers.clear();
        factory.pairBluetoothDevice(MAC, answer);
        // Refusing the bond and broadcasting the state change makes pairing answer false.
        shadowOf(device).setBondState(BluetoothDevice.BOND_NONE);
        broadcast(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Passes once there is at least one answer and every answer is false, however many the
        // refused bond produced.
        waitFor(() -> answers.equals(Collections.nCopies(answers.size(), false)) && !answers.isEmpty());
    }
}
