/*
 * Sends push intents to the SDK and checks what reaches the AdminServer and the microSD chip. A
 * push whose payload extra carries the frame built by push() makes the SDK run a remote-admin
 * session. That session uses the agent id and path from the frame, on a host taken from the stored
 * server URL. The AdminServer hands out commands scripted per AID and keeps request lines and
 * answers in its requests and responses lists. A push with no payload makes the SDK synchronise
 * with the WalletServer instead. The AdminServer lives for the whole class while the rig is
 * rebuilt per test, so tests that count requests clear its lists.
 */
package com.telmerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import com.calrolix.standin.CardManager;
import com.calrolix.standin.MifareServiceManager;
import com.calrolix.utilities.ByteArray;
import com.devicefidelity.lib.SDAPDUConnection;
import com.elrevia.params.ProfileIDs;
import com.telmerex.standin.AdminServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;
import java.util.Set;

/** Push messages: with a payload, a remote-admin session on the microSD; without one, a sync. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushAdminTest {
    /**
     * Shared by every test in the class, so its lists carry over between tests unless cleared.
     */
    static AdminServer admin;
    final CardManager cardManager = new CardManager();
    final MifareServiceManager mifare = new MifareServiceManager();
    SdkRig rig;

    @BeforeClass
    public static void startAdmin() throws Exception {
        admin = new AdminServer(443);
    }

    @AfterClass
    public static void stopAdmin() throws Exception {
        admin.stop();
    }

    @Before
    public void phone() throws Exception {
        // Installed over the microSD chip's defaults so the test can read the CPLC this card
        // manager answers and the ids this manager activates.
        SDAPDUConnection.getInstance().card.install(CardManager.AID, cardManager);
        SDAPDUConnection.getInstance().card.install(MifareServiceManager.AID, mifare);
        // Only the microSD profile: the admin sessions here run on that card.
        rig = new SdkRig(Robolectric.buildActivity(Activity.class).setup().get(), ProfileIDs.SMC_DEFI);
        rig.register();
    }

    @After
    public void stop() throws Exception {
        rig.stop();
    }

    static byte[] hex(String hex) {
        return ByteArray.hexStrToBytes(hex);
    }

    /** The push frame: 81 { 8B agent id, 8C admin path } */
    static Intent push(String agent) {
        // Each length is one byte and counts characters, which equal bytes only for ASCII. For
        // agent1 the path /admin/agent1 has 13 characters, so the frame reads 81 17 8B 06 {6
        // bytes} 8C 0D {13 bytes}. The outer 0x17 = 6 + 13 + 4, where 4 covers the two inner tags
        // and their length bytes.
        String path = "/admin/" + agent;
        return new Intent().putExtra("payload", String.format("81%02X8B%02X%s8C%02X%s", agent.length() + path.length() + 4, agent.length(),
                ByteArray.bytesToHexString(agent.getBytes(), ""), path.length(), ByteArray.bytesToHexString(path.getBytes(), "")));
    }

    @Test
    public void aPushWithAPayloadRunsTheAdminScriptsOnTheMicroSd() throws Exception {
        // Scripted with a null AID; the answers asserted below are what CardManager gives: 9F7F
        // with the CPLC for GET DATA 9F7F, and 6A88 for GET DATA 0000.
        admin.script(null, hex("80CA9F7F00"), hex("80CA000000"));
        // 80 51 P1=01 Lc=08 activates one service object on the MIFARE manager; its 8 id bytes are
        // the id asserted active below.
        admin.script(MifareServiceManager.AID, hex("80510100084D4946415050303100"));
        rig.sdk.handlePushMessage(push("agent1"));
        SdkRig.await(() -> admin.requests.size() == 3);
        // Set.copyOf collapses the three requests to one entry, so all must carry the same host,
        // path and agent; with no server URL set, the host is api.secondary.example.
        assertEquals(List.of("api.secondary.example /admin/agent1 agent1"), List.copyOf(Set.copyOf(admin.requests)));
        // 0x2A is 42, the CPLC's length; the expected answer is built from this chip's own CPLC,
        // since CardManager draws part of it at random per instance.
        assertEquals("9F7F2A" + ByteArray.bytesToHexString(cardManager.cplc(), "") + "9000", ByteArray.bytesToHexString(admin.responses.get(0), ""));
        assertEquals("6A88", ByteArray.bytesToHexString(admin.responses.get(1), ""));
        assertEquals("9000", ByteArray.bytesToHexString(admin.responses.get(2), ""));
        assertEquals(Set.of("4D49464150503031"), mifare.active());

        // the stored server URL picks the admin host
        rig.sdk.setServerURL("https://api.primary.example/wallet");
        // The requests are not cleared, so this push's request is the fourth, at index 3.
        rig.sdk.handlePushMessage(push("agent2"));
        SdkRig.await(() -> admin.requests.size() == 4);
        assertEquals("api.primary.example /admin/agent2 agent2", admin.requests.get(3));
    }

    @Test
    public void aPushWithoutPayloadSynchronises() throws Exception {
        // Cleared so the awaited syncComplete can only come from this push.
        rig.heard.clear();
        rig.sdk.handlePushMessage(new Intent());
        SdkRig.await(() -> rig.heard.contains("syncComplete"));
        // The sync shows on the WalletServer as a NextOperation request.
        assertNotNull(rig.server.lastRequest("NextOperation"));
    }

    @Test
    public void longAnswersArePostedAndAFailedExchangeEndsTheSessionWithoutAPartialAnswer() throws Exception {
        // Cleared first because admin is shared across the class and this test counts requests
        // from zero.
        admin.requests.clear();
        admin.responses.clear();
        // an applet answering 200 bytes; INS 10 drops the card's contact interface, as a card pulled out
        SDAPDUConnection.getInstance().card.install("A0000001510000", c -> {
            try {
                if (c[1] == 0x10) SDAPDUConnection.getInstance().disable7816Interface();
            } catch (java.io.IOException e) {
            }
            byte[] answer = new byte[202];
            answer[200] = (byte) 0x90;
            return answer;
        });
        // Le C8 is 200, equal to the answer's data length, so CardStandIn returns all 202 bytes at
        // once, with no 61xx or 6Cxx.
        admin.script("A0000001510000", hex("80CA0000C8"));
        rig.sdk.handlePushMessage(push("agent1"));
        SdkRig.await(() -> admin.requests.size() == 2);
        assertEquals(202, admin.responses.get(0).length);

        // The first command drops the interface after its answer is formed, so the GET DATA after
        // it meets a disabled interface and exchangeData throws IOException.
        admin.script("A0000001510000", hex("80100000C8"), hex("80CA0000C8"));
        // The extra marks the host app as not running; the test takes the controller instance
        // going null as the end of this push's handling.
        rig.sdk.handlePushMessage(push("agent2").putExtra("APPLICATION_NOT_RUNNING", true));
        SdkRig.await(() -> SdkController.getInstance() == null);
        // Only one request is added to the two from the first push, so nothing is posted for
        // answers gathered before the failure.
        assertEquals(3, admin.requests.size());
        // Cleared again so tests run later in the class start from empty lists.
        admin.requests.clear();
        admin.responses.clear();
    }
}
