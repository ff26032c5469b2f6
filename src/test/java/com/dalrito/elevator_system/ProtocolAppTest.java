/*
 * Checks under Robolectric how Protocol_App keeps each sent frame in SendMessagArray until a reply
 * with a valid CRC arrives or the wait times out, including when the link status changes between
 * sends.
 */
package com.dalrito.elevator_system;

import static org.junit.Assert.assertEquals;

import com.dalrito.im.IM_Service;
import com.dalrito.library.CRC16;
import com.dalrito.library.Variable;
import com.dalrito.protocol.Protocol_App;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProtocolAppTest {

    @Test
    public void aReplyIsTakenOnlyWithItsCrc() throws Exception {
        Host.launch();
        // CRC-16/MODBUS of "123456789" is 0x4B37, sent low byte first
        assertEquals("37,4B", CRC16.GetCrc16("31,32,33,34,35,36,37,38,39"));
        Variable.protocol_App.Send_01("1234");
        assertEquals(1, Protocol_App.SendMessagArray.size());
        // Send_01("1234") must build 01,00,00, then 05 for the five bytes that follow, then 01 and
        // the ASCII codes of 1234, then their CRC.
        String frame = "01,00,00,05,01,31,32,33,34";
        assertEquals(frame + "," + CRC16.GetCrc16(frame), Protocol_App.SendMessagArray.get(0));

        String crc = CRC16.GetCrc16("81,00,0c");
        // The CRC covers 81,00,0c, so a reply ending 0D fails the check and the frame stays
        // queued, while 0C, the same byte, clears it.
        Variable.protocol_App.Receive("81,00,0D," + crc);
        assertEquals(1, Protocol_App.SendMessagArray.size());
        Variable.protocol_App.Receive("81,00,0C," + crc);
        assertEquals(0, Protocol_App.SendMessagArray.size());
    }

    @Test
    public void aFrameSentAfterALostLinkStillTimesOut() throws Exception {
        Host.launch();
        Variable.protocol_App.Send_01("1234");
        Host.idle(600);
        // The link drops while the frame waits for its reply
        IM_Service.connectStatus = 2;
        Variable.protocol_App.Send_01("1234");
        Host.idle(600);
        assertEquals(0, Protocol_App.SendMessagArray.size());

        IM_Service.connectStatus = 1;
        Variable.protocol_App.Send_01("1234");
        Host.idle(600);
        assertEquals(1, Protocol_App.SendMessagArray.size());
        // With no reply, the queued frame is dropped within another five simulated seconds.
        Host.idle(5000);
        assertEquals(0, Protocol_App.SendMessagArray.size());
    }
}
