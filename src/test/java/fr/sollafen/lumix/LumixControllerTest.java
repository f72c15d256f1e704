/*
 * Tests LumixController against a LumixCamera listening on ports 80 and 15740, reached through the
 * lumix.host property whatever address the controller is given. The first test checks the access
 * and init sequence, that each control changes a camera property or logs the matching operation,
 * that later clients get no session, and the closing operation. The second checks that the value
 * tables stop at both ends.
 */
package fr.sollafen.lumix;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import stubs.LumixCamera;

class LumixControllerTest {

	static boolean logged(LumixCamera camera, String start) {
		return camera.log.stream().anyMatch(l -> l.startsWith(start));
	}

	@Test
	void controlsReachTheCamera() throws Exception {
		LumixCamera camera = new LumixCamera(80, 15740);
		System.setProperty("lumix.host", "127.0.0.1");
		try {
			LumixController lc = new LumixController("192.168.10.31");
			lc.connect();
			assertNotNull(lc.getSession());
			assertTrue(logged(camera, "access mode=accctrl&type=req_acc_a&value=CAMERA_1_ACCESS_ID&value2=LUMIXTether"));
			assertTrue(logged(camera, "Init_Command LUMIXTether version 1.0"));
			assertTrue(logged(camera, "Init_Event connection 1"));
			assertTrue(logged(camera, "op 0x1002 tid 0 params [0x1]"));

			// Each change is asserted right after the call, so the controls finish their request
			// to the camera before returning.
			lc.irisPlus();
			assertEquals(63L, camera.properties.get(0x02000041));
			lc.shutterPlus();
			assertEquals(200000L, camera.properties.get(0x02000031));
			lc.isoPlus();
			assertEquals(0xFFFFFFFFL, camera.properties.get(0x02000021)); // auto stays auto
			lc.isoMinus();
			assertEquals(51200L, camera.properties.get(0x02000021));
			lc.temperaturePlus();
			assertEquals(32776L, camera.properties.get(0x02000051));
			assertEquals(32776, lc.getTemperature());
			lc.focusPlus();
			assertTrue(logged(camera, "op 0x9416 tid 6 params [0x3010011] data [1100010302000000" + "0300]"));
			lc.zoomMinus();
			// zoomMinus sends two operations, tids 7 and 8; the transaction id rises by one per
			// request, from 6 for focus to 10 for the close.
			assertTrue(logged(camera, "op 0x9410 tid 7 params [0x30000]"));
			assertTrue(logged(camera, "op 0x9410 tid 8 params [0x30002]"));
			lc.irisAuto();
			assertTrue(logged(camera, "op 0x9405 tid 9 params [0x1]"));

			// a second client is refused at init and gets no session
			LumixController other = new LumixController("192.168.10.32");
			// run() is called on the test thread, so the refusal is settled when it returns.
			other.run();
			assertNull(other.getSession());
			assertTrue(logged(camera, "access mode=accctrl&type=req_acc_a&value=CAMERA_2_ACCESS_ID"));
			// a refused access request stops before PTP/IP
			camera.refuseAccess = true;
			int inits = (int) camera.log.stream().filter(l -> l.startsWith("Init_Command")).count();
			LumixController third = new LumixController("192.168.10.33");
			third.run();
			assertNull(third.getSession());
			assertEquals(inits, camera.log.stream().filter(l -> l.startsWith("Init_Command")).count());

			lc.disconnect();
			assertTrue(logged(camera, "op 0x1003 tid 10 params [] data [] -> 0x2001"));
		} finally {
			System.clearProperty("lumix.host");
			camera.stop();
		}
	}

	@Test
	void valueTablesStopAtTheirEnds() {
		// getNext and getPrevious return their input at the ends of each table rather than
		// wrapping, except that the ISO after 51200 is Auto.
		assertEquals(220, LumixIris.getNext(220));
		assertEquals(28, LumixIris.getPrevious(28));
		assertEquals(32, LumixIris.getNext(28));
		assertEquals(200L, LumixIso.getPrevious(200));
		assertEquals("Auto", LumixIso.getString(LumixIso.getNext(51200)));
		assertEquals(2000000, LumixShutter.getNext(2000000));
		assertEquals(100000, LumixShutter.getPrevious(200000));
		assertEquals("Cloud", LumixTemperature.getString(LumixTemperature.getNext(4)));
		assertEquals(4, LumixTemperature.getPrevious(4));
	}
}
