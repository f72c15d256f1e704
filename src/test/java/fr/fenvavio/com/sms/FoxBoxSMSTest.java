/*
 * Posts SMS forms to a FoxBoxGateway server on a free port and checks the fields it recorded, the
 * rewriting of a national number starting with 0 to the 33 prefix, and that a wrong password
 * returns the gateway's error text without recording a message.
 */
package fr.fenvavio.com.sms;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import stubs.FoxBoxGateway;

class FoxBoxSMSTest {

	@Test
	void postsTheFormAndRewritesFrenchNumbers() throws Exception {
		// The password holds & and =, so the form must encode it for the gateway to accept it.
		FoxBoxGateway gateway = new FoxBoxGateway(0, "nds", "s3cret&=");
		String url = "http://127.0.0.1:" + gateway.getPort() + "/source/send_sms.php";
		try {
			assertEquals("OK: message 1 queued for 33612345678", FoxBoxSMS.sendSMS(url, "nds", "s3cret&=", "NDS", "0612345678", "Alarm & down"));
			// 0612345678 loses its leading 0 and gains 33, giving 33612345678; the password is not
			// among the recorded fields.
			assertEquals(Map.of("username", "nds", "from", "NDS", "nphone", "33612345678", "testo", "Alarm & down"), gateway.sms.get(0));
			// The on-call form also carries the secondary server.
			assertTrue(FoxBoxSMS.sendOnCallSMS(url, "nds", "s3cret&=", "NDS", "on call", "srv1", "srv2", "week").startsWith("OK"));
			assertEquals("srv2", gateway.sms.get(1).get("secondaryserver"));
			assertEquals("ERROR: authentication failed", new FoxBoxSMS(url, "nds", "wrong").sendSMS("NDS", "33600000000", "x"));
			// The refused send added nothing, so two messages remain.
			assertEquals(2, gateway.sms.size());
		} finally {
			gateway.stop();
		}
	}
}
