package com.telmerex.bleplugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.util.Base64;

import com.telmerex.ble.cryptolib.lib.CmacProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A reader talks to the plugin's file service over GATT: datagrams in on 6B489E0E…, answers out on B0F8EDAA…. */
@RunWith(RobolectricTestRunner.class)
public class ReaderOverGattTest extends PluginRig {
    /**
     * Sixteen bytes. It is the CBC IV during authentication and the MAC chain's starting value
     * once a session begins.
     */
    static final byte[] INIT = "IDCONNECT INIT V".getBytes();

    BluetoothDevice device;
    BluetoothGattServerCallback gatt;
    BluetoothGattCharacteristic in, out;
    int requestId;
    // the reader's side of the secure channel
    SecretKeySpec cmacKey, cipherKey;
    byte[] chain;

    /** The plugin holds the file and its service is up; the reader connects to it. */
    void connectReader() throws Exception {
        startPlugin();
        exchange("{'operation':'SET_DEVICE_ID','deviceId':'" + b64(new byte[] {9, 8, 7}) + "'}");
        writeFile(1, new byte[32], 20);
        exchange("{'operation':'ACTIVATE','walletCustomerAppId':'app1','qualifier':1}");
        attach();
    }

    /** The reader connects to the file service the plugin has put up. */
    void attach() throws Exception {
        servicesAdded();
        BluetoothGattServer server = gattServer();
        BluetoothGattService service = server.getServices().get(0);
        in = service.getCharacteristic(UUID.fromString("6B489E0E-97DE-4D4D-9C06-2505E7BC66BF"));
        out = service.getCharacteristic(UUID.fromString("B0F8EDAA-60EB-4EE8-A543-E235A0B6CC52"));
        gatt = shadowOf(server).getGattServerCallback();
        device = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(server).notifyConnection(device);
    }

    /** Writes a datagram and reads the answer, to its last chunk. */
    byte[] send(int... head) throws Exception {
        return send(bytes(head));
    }

    byte[] send(byte[] datagram) throws Exception {
        // A plain write with a response requested, at offset 0. The datagram's first byte counts
        // the bytes after it, the MAC included.
        gatt.onCharacteristicWriteRequest(device, ++requestId, in, false, true, 0, datagram);
        // Cleared so that response 0 below is the answer to this datagram's read.
        shadowOf(gattServer()).clearResponses();
        gatt.onCharacteristicReadRequest(device, ++requestId, 0, out);
        // The answer read at offset 0 is taken as the whole datagram.
        byte[] answer = shadowOf(gattServer()).getResponses().get(0);
        // The other reads step through the rest in 22-byte chunks, up to and including the length.
        // A 36-byte answer is read at 0 and at 22; a 22-byte one also at 22.
        for (int offset = 22; offset <= answer.length; offset += 22) {
            gatt.onCharacteristicReadRequest(device, ++requestId, offset, out);
        }
        return answer;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        // The cast keeps the low eight bits, so offset >> 8 and offset give the high and low byte:
        // 300 becomes 1 and 44.
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        for (byte[] p : parts) s.write(p, 0, p.length);
        return s.toByteArray();
    }

    static byte[] aes(String mode, int op, byte[] key, byte[] iv, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("AES/" + mode + "/NoPadding");
        if (iv == null) c.init(op, new SecretKeySpec(key, "AES"));
        else c.init(op, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return c.doFinal(data);
    }

    /** The chained short MAC of the first length bytes. */
    byte[] mac(byte[] data, int length) throws Exception {
        Mac cmac = Mac.getInstance("CmacAes128", new CmacProvider());
        // Each MAC starts from the previous value, so both sides must MAC every datagram and
        // answer in the same order; one skipped MAC puts every later one out of step.
        cmac.init(cmacKey, new IvParameterSpec(chain));
        cmac.update(data, 0, length);
        // The full 16-byte result seeds the next MAC, while only its first 8 bytes go on the wire.
        chain = cmac.doFinal().clone();
        return Arrays.copyOf(chain, 8);
    }

    byte[] withMac(byte[] datagram) throws Exception {
        return concat(datagram, mac(datagram, datagram.length));
    }

    void assertMac(byte[] answer) throws Exception {
        // The last 8 bytes of an answer are the MAC over everything before them.
        assertArrayEquals(mac(answer, answer.length - 8), Arrays.copyOfRange(answer, answer.length - 8, answer.length));
    }

    /** Challenge and answer with the key of that id; the plugin's status. */
    int authenticate(int keyId, byte[] key) throws Exception {
        byte[] answer = send(2, 0xF0, keyId);
        // Bytes 3 to 18 of the answer hold the plugin's challenge, ECB-encrypted under the chosen
        // key.
        byte[] challenge = aes("ECB", Cipher.DECRYPT_MODE, key, null, Arrays.copyOfRange(answer, 3, 19));
        byte[] mine = new byte[16];
        Arrays.fill(mine, (byte) 0x5A);
        // The reader's own 16 bytes followed by the challenge, encrypted with CBC under the key
        // and INIT as IV; 33 counts 0xF1 plus the 32 encrypted bytes.
        answer = send(concat(bytes(33, 0xF1), aes("CBC", Cipher.ENCRYPT_MODE, key, INIT, concat(mine, challenge))));
        // A refusal returns here, before any session key is made.
        if (answer[2] != 0) return answer[2];
        // The plugin proves it holds the key by sending back the reader's bytes, ECB-encrypted.
        assertArrayEquals(aes("ECB", Cipher.ENCRYPT_MODE, key, null, mine), Arrays.copyOfRange(answer, 3, 19));
        byte[] sessionKey = new byte[16];
        // The session key is the reader's bytes XOR the challenge.
        for (int i = 0; i < 16; i++) sessionKey[i] = (byte) (mine[i] ^ challenge[i]);
        // The MAC key and the cipher key come from the session key with two fixed labels, so they
        // always differ.
        cmacKey = new SecretKeySpec(aes("ECB", Cipher.ENCRYPT_MODE, sessionKey, null, "INITVECTOR KEY4C".getBytes()), "AES");
        cipherKey = new SecretKeySpec(aes("ECB", Cipher.ENCRYPT_MODE, sessionKey, null, "INITVECTOR KEY4E".getBytes()), "AES");
        // A new session starts the MAC chain again from INIT.
        chain = INIT.clone();
        return 0;
    }

    int sessionState() throws Exception {
        byte[] answer = send(1, 0);
        return answer[3];
    }

    byte[] select() throws Exception {
        return send(concat(bytes(17, 2), FILE));
    }

    byte[] readData(int offset, int length) throws Exception {
        // 12 counts the command, two offset bytes, the length and the 8-byte MAC.
        byte[] answer = send(withMac(bytes(12, 3, offset >> 8, offset, length)));
        if (answer[2] == 0) assertMac(answer);
        return answer;
    }

    byte[] writeData(int offset, byte[] data) throws Exception {
        byte[] answer = send(withMac(concat(bytes(12 + data.length, 4, offset >> 8, offset, data.length), data)));
        if (answer[2] == 0) assertMac(answer);
        return answer;
    }

    /** An encrypted message to the plugin; the plugin's message, decrypted. */
    byte[] exchangeMessage(byte[] message) throws Exception {
        Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
        // Encryption and MACs share one running value: the last cipher block feeds the MAC, and
        // the MAC feeds the next decryption. Reordering any of these steps breaks the exchange.
        c.init(Cipher.ENCRYPT_MODE, cipherKey, new IvParameterSpec(chain));
        // Zero-padded to whole blocks, so 10 bytes become 16; the true length goes in the
        // datagram, and a length over 255 would not fit its single byte.
        byte[] encrypted = c.doFinal(Arrays.copyOf(message, (message.length + 15) / 16 * 16));
        chain = Arrays.copyOfRange(encrypted, encrypted.length - 16, encrypted.length);
        byte[] answer = send(withMac(concat(bytes(2 + encrypted.length + 8, 5, message.length), encrypted)));
        assertEquals(0, answer[2]);
        byte[] blob = Arrays.copyOfRange(answer, 4, answer.length - 8);
        c.init(Cipher.DECRYPT_MODE, cipherKey, new IvParameterSpec(chain));
        byte[] plain = c.doFinal(blob);
        chain = Arrays.copyOfRange(blob, blob.length - 16, blob.length);
        assertMac(answer);
        // Byte 3 of the answer holds the plugin's message length, which trims off the padding.
        return Arrays.copyOf(plain, answer[3]);
    }

    @Test
    public void readerAuthenticatesReadsWritesAndExchangesMessages() throws Exception {
        connectReader();
        assertEquals(0, sessionState());
        assertArrayEquals(bytes(13, 1, 0, 0, 4, 0x21, 0, 3, 0, 1, 3, 9, 8, 7), send(7, 1, 0, 4, 0, 0, 0, 0));
        // key derive info 01020304, file size 20
        assertArrayEquals(bytes(12, 2, 0, 0, 4, 1, 2, 3, 4, 1, 2, 0, 20), select());
        // Selecting the file moves the session from state 0 to 1.
        assertEquals(1, sessionState());

        assertEquals(0, authenticate(1, KEY_RW));
        assertEquals(2, sessionState());
        byte[] data = new byte[16];
        Arrays.fill(data, (byte) 0x55);
        assertEquals(0, writeData(16, data)[2]);
        byte[] read = readData(0, 32);
        assertArrayEquals(concat(bytes(43, 3, 0, 32), new byte[16], data), Arrays.copyOf(read, 36));
        assertEquals("4:", ui.get(ui.size() - 1));   // the app hears of the read
        JSONObject stored = new JSONObject(exchange("{'operation':'READ','filename':'" + b64(FILE) + "'}"));
        assertArrayEquals(concat(new byte[16], data), Base64.decode(stored.getString("data"), 0));

        exchange("{'operation':'IDC_MESSAGE','code':1,'data':'" + b64("to the reader".getBytes()) + "'}");
        assertEquals("to the reader", new String(exchangeMessage("to the app".getBytes())));
        assertEquals("to the app", new String(uiMessages.get(uiMessages.size() - 1)));
    }

    @Test
    public void keysMacsAndStatesAreEnforced() throws Exception {
        connectReader();
        assertEquals(4, send(12, 3, 0, 0, 16, 0, 0, 0, 0, 0, 0, 0, 0)[2]);   // not authenticated
        select();
        // A wrong key drops the session to state 0, so the file has to be selected again.
        assertEquals(-128, authenticate(1, KEY_RO));   // a wrong key
        assertEquals(0, sessionState());

        // the read-only key reads and may not write
        select();
        assertEquals(0, authenticate(0, KEY_RO));
        // The read-only key leads to state 3, and the read-write key to state 2.
        assertEquals(3, sessionState());
        assertEquals(0, readData(0, 16)[2]);
        // A write under the read-only key is refused and also ends the session.
        assertEquals(-128, writeData(0, new byte[16])[2]);
        assertEquals(0, sessionState());

        select();
        authenticate(1, KEY_RW);
        // The reader's chain no longer matches the plugin's, so the MAC on its next datagram is
        // wrong.
        chain[0] ^= 1;   // the reader's MAC goes wrong
        assertEquals(-128, readData(0, 16)[2]);
        assertEquals(0, sessionState());

        assertArrayEquals(bytes(2, 9, 5), send(1, 9));   // an unknown datagram
        assertEquals(1, send(concat(bytes(17, 2, 0, 0, 0, 0x2B), Arrays.copyOfRange(FILE, 4, 16)))[2]);   // another service's file
        // without a session, messages go in the clear
        exchange("{'operation':'IDC_MESSAGE','code':1,'data':'" + b64(bytes(1, 2)) + "'}");
        // Without a session there is no MAC and no encryption: the reader's message is 7, and the
        // answer carries the waiting message 1, 2 with its length.
        assertArrayEquals(bytes(5, 5, 0, 2, 1, 2), send(3, 5, 1, 7));
        assertArrayEquals(bytes(7), uiMessages.get(uiMessages.size() - 1));
    }

    @Test
    public void aRemovalAskedForWhileBusyIsDoneOnceTheAnswerIsSent() throws Exception {
        connectReader();
        // 0x2A matches the first bytes of FILE, so the removal targets this file's service. It
        // takes effect only after the next answer has gone out.
        BleManager.getInstance().setConnectionState(BleManager.ConnectionState.ConnectionStateWaitForRemoving, 0x2A);
        send(1, 0);
        assertEquals(0, gattServer().getServices().size());

        // the removed file's service can't start again, however often it is asked to
        assertEquals("{\"status\":0}", exchange("{'operation':'DEACTIVATE','walletCustomerAppId':'app1','qualifier':1}"));
        // After the removal, ACTIVATE of this file keeps answering -200.
        assertEquals("{\"status\":-200}", exchange("{'operation':'ACTIVATE','walletCustomerAppId':'app1','qualifier':1}"));
        assertEquals("{\"status\":-200}", exchange("{'operation':'ACTIVATE','walletCustomerAppId':'app1','qualifier':1}"));
    }
}
