/*
 * Tests ServiceMessage's readers on reply elements parsed straight from strings, with no server or
 * SOAP envelope: reply() wraps a body in an opResponse element of the service namespace, and each
 * test checks what the getters derive from it.
 */
package com.hp.quix.client.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.axiom.om.util.AXIOMUtil;
import org.junit.Test;

public class ServiceMessageTest {

	private static ServiceMessage reply(String body) throws Exception {
		return new ServiceMessage(AXIOMUtil.stringToOM("<ns:opResponse xmlns:ns=\"http://service.quix.hp.com/xsd\">" + body + "</ns:opResponse>"));
	}

	@Test
	public void statusCodesMessagesAndQuixIds() throws Exception {
		// A service RETURNCODE of 2 counts as failure; the item code and message come from the
		// first QUIXITEM, while getQuixIDAttribute lists every QUIXITEM's id in order.
		ServiceMessage m = reply("<RETURNCODE>2</RETURNCODE><RETURNMSG>partly</RETURNMSG><MESSAGE>hello</MESSAGE>"
				+ "<QUIXITEM QUIXID=\"QXCR1\"><RETURNCODE>0</RETURNCODE><RETURNMSG>OK</RETURNMSG></QUIXITEM>"
				+ "<QUIXITEM QUIXID=\"QXCR2\"><RETURNCODE>1</RETURNCODE><RETURNMSG>unknown</RETURNMSG></QUIXITEM>");
		assertEquals("Fail: Service request was unsuccessful.", m.getServiceStatus());
		assertEquals(2, m.getServiceReturnCode());
		assertEquals("partly", m.getServiceReturnMsg());
		assertEquals(0, m.getQuixItemReturnCode());
		assertEquals("OK", m.getQuixItemReturnMsg());
		assertEquals("hello", m.getMessage());
		assertArrayEquals(new String[] { "QXCR1", "QXCR2" }, m.getQuixIDAttribute());
		assertEquals("Success: Service request was successful.", reply("<RETURNCODE>0</RETURNCODE>").getServiceStatus());
	}

	@Test
	public void sqlColumnsRowsAndMetadata() throws Exception {
		// The first ROW is CSV with a quoted value holding a comma and doubled quotes; the second
		// has a newline, and only its first line is expected back.
		ServiceMessage m = reply("<RETURNCODE>0</RETURNCODE><METADATA><PROCESSTIME>12</PROCESSTIME></METADATA>"
				+ "<COL NAME=\"ID\" TYPE=\"INTEGER\"/><COL NAME=\"TEXT\" TYPE=\"VARCHAR\"/>"
				+ "<ROW>1,\"a, \"\"b\"\"\"</ROW><ROW>2,c\nignored,line</ROW>");
		assertEquals("12", m.getSQLProcessTime());
		assertEquals("ID;TEXT\n", m.getSQLColumns(";"));
		assertEquals("ID\tTEXT\n", m.getSQLColumns());
		// The delimiter replaces the CSV commas and each row ends with a newline; the forms
		// without a delimiter use a tab.
		assertEquals(Arrays.asList("1;a, \"b\"\n", "2;c\n"), m.getSQLRowCSV(";"));
		assertEquals(Arrays.asList("1\ta, \"b\"\n", "2\tc\n"), m.getSQLRowCSV());
		assertArrayEquals(new String[] { "INTEGER", "VARCHAR" }, m.getSQLColumnValue("TYPE"));
		ArrayList meta = m.getSQLColumnMetadata();
		assertEquals("VARCHAR", ((Map) meta.get(1)).get("TYPE"));
		assertEquals("ID", ((Map) meta.get(0)).get("NAME"));
		ArrayList rows = m.getSQLColumnRowCSV();
		assertEquals("a, \"b\"", ((Map) rows.get(0)).get("TEXT"));
		assertEquals("[ID, TEXT]", ((Map) rows.get(1)).keySet().toString());
		// An empty ROW against one COL gives that column an empty string.
		rows = reply("<COL NAME=\"X\"/><ROW></ROW>").getSQLColumnRowCSV();
		assertEquals("[{X=}]", rows.toString());
	}

	@Test
	public void formatMessageIndentsOneSpaceALevel() throws Exception {
		String xml = reply("<RETURNCODE>0</RETURNCODE><QUIXITEM QUIXID=\"QXCR1\"><FIELD NAME=\"A\">x</FIELD></QUIXITEM>").formatMessage().toString("UTF-8");
		// Each nesting level adds one space of indent and each element starts its own line.
		assertEquals("<ns:opResponse xmlns:ns=\"http://service.quix.hp.com/xsd\">\n <RETURNCODE>0</RETURNCODE>\n <QUIXITEM QUIXID=\"QXCR1\">\n"
				+ "  <FIELD NAME=\"A\">x</FIELD>\n </QUIXITEM>\n</ns:opResponse>\n", xml);
	}
}
