package com.torteren.datacenter.databuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.torteren.datacenter.dataOperator.SendPacketOper;
import com.torteren.datacenter.entity.BaseDefine;
import com.torteren.datacenter.entity.TypeDefine;
import com.torteren.datacenter.entity.UserLoginACK;
import com.torteren.datacenter.network.NetWorkParams;
import com.torteren.datacenter.network.NetworkCenter;
import com.torteren.datacenter.network.OnLineManager;
import com.torteren.datacenter.utils.EncryptUntils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The packet rules the session rests on: header + TEA body, and NetDataBuffer cutting the stream into packets.
 */
@RunWith(RobolectricTestRunner.class)
public class PacketRulesTest {

    @Before
    public void setUp() {
        // Both values are statics that createPacket and getRealData read. Setting them before each
        // test keeps earlier tests in the shared sandbox from leaking state; sid must come out as
        // 10001.
        EncryptUntils.teaKey = "0123456789abcdef";
        NetProtocolLayer.userId = 10001;
    }

    @Test
    public void packetEncodedThroughTeaDecodesToItsHeaderAndBody() {
        byte[] body = "心跳 heartbeat body".getBytes(StandardCharsets.UTF_8);
        // The last argument, 77, comes back as head.did.
        byte[] packet = NetProtocolLayer.getInstance().createPacket((short) BaseDefine.CMD_CLIENT_P2P, body, body.length, 77);

        TypeDefine.XT_HEAD head = new TypeDefine.XT_HEAD();
        assertArrayEquals(body, new NetDataDecode().getRealData(packet, packet.length, head));
        assertEquals((short) BaseDefine.CMD_CLIENT_P2P, head.cmd);
        assertEquals(NetProtocolLayer.getCmd(packet), head.cmd);
        assertEquals(NetProtocolLayer.getSeq(packet), head.seq);
        assertEquals(10001, head.sid);
        assertEquals(77, head.did);
        assertEquals(packet.length - TypeDefine.XT_HEAD.getSize(), head.len);
        // The encrypted body is longer than the plain one, so readers must size it by head.len,
        // not by the plain length.
        assertTrue(head.len > body.length);

        // Byte 1 is the second flag byte; once it is broken, decoding must give null.
        packet[1] = 0;
        assertNull("no FA FB flags", new NetDataDecode().getRealData(packet, packet.length, new TypeDefine.XT_HEAD()));
    }

    @Test
    public void bufferHandsOnWholePacketsFromJoinedAndSplitChunks() {
        // NetworkCenter first, so that the SocketManager singleton stays bound to its own OnLineManager
        NetworkCenter center = NetworkCenter.getInstance(RuntimeEnvironment.getApplication(), "127.0.0.1", "0", null);
        final List<byte[]> packets = new ArrayList<>();
        // Every whole packet the buffer cuts out lands in the packets list, in order.
        NetDataBuffer buffer = new NetDataBuffer(new OnLineManager(center, new NetWorkParams()) {
            @Override
            public boolean onTransactData(byte[] bData) {
                packets.add(bData);
                return true;
            }
        });
        byte[] p1 = packet("first");
        byte[] p2 = packet("second, a little longer than the first");
        byte[] p3 = packet("third");

        byte[] joined = Arrays.copyOf(p1, p1.length + p2.length);
        System.arraycopy(p2, 0, joined, p1.length, p2.length);
        // Two packets arriving in one read must come out as two callbacks, in order.
        assertTrue(buffer.dealBuffer(joined, joined.length));
        assertEquals(2, packets.size());
        assertArrayEquals(p1, packets.get(0));
        assertArrayEquals(p2, packets.get(1));

        // The cut falls 3 bytes into the body: the header is complete but the packet is not, so
        // nothing may be handed on yet.
        int cut = TypeDefine.XT_HEAD.getSize() + 3;
        // Only the first cut bytes of p3 are passed, since dealBuffer is given cut as the length.
        assertTrue(buffer.dealBuffer(p3, cut));
        assertEquals(2, packets.size());
        assertTrue(buffer.dealBuffer(Arrays.copyOfRange(p3, cut, p3.length), p3.length - cut));
        assertEquals(3, packets.size());
        assertArrayEquals(p3, packets.get(2));
    }

    @Test
    public void loginAckKeepsLoginTimeApartFromActiveDate() {
        SendPacketOper ack = new SendPacketOper(64);
        ack.write((byte) 0);
        // A time is a short year, then month, day, hour and minute, then one zero byte.
        time(ack, 2026, 12, 11, 22, 30);
        ack.write(0); // cbSize
        ack.write(10001);
        ack.writeWchar("小宝爸爸");
        ack.write((byte) 1); // sex
        ack.write((byte) 1); // isActive
        time(ack, 2025, 3, 1, 8, 0); // activeDate
        ack.write(new byte[30]); // the strings and numbers after it, all empty
        UserLoginACK login = new MakeResponsePacket().makeLoginACKObj_0x0012(ack.getData());
        assertEquals(10001, login.userId);
        // Login time and activeDate differ in both year (2026 against 2025) and hour (22 against
        // 8), so reading one field for both would fail here.
        assertEquals(2026, login.time.get(Calendar.YEAR));
        assertEquals(22, login.time.get(Calendar.HOUR_OF_DAY));
        assertEquals(2025, login.activeDate.get(Calendar.YEAR));
        assertEquals(8, login.activeDate.get(Calendar.HOUR_OF_DAY));
    }

    private static void time(SendPacketOper p, int year, int month, int day, int hour, int minute) {
        p.write((short) year);
        p.write(new byte[] {(byte) month, (byte) day, (byte) hour, (byte) minute, 0});
    }

    private static byte[] packet(String text) {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        // This uses the createPacket overload that takes no did.
        return NetProtocolLayer.getInstance().createPacket((short) BaseDefine.CMD_CLIENT_P2P, body, body.length);
    }
}
