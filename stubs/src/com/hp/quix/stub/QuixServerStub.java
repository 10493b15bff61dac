/*
 * A stand-in of the QuIX web service server, for runs and tests of the client: the real server
 * cannot be had. It answers the operations the client calls on /quixpct/services/<Service>, keeps
 * the items in memory for the life of the process and the table QUIX.BO_QX_CR in an in-memory H2
 * database, and ignores the signed wsse:Security header of the requests.
 * Start: QuixServerStub [port] (8080 when none is given; 0 takes a free port).
 */
package com.hp.quix.stub;

import au.com.bytecode.opencsv.CSVWriter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.namespace.QName;

import org.apache.axiom.attachments.Attachments;
import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axiom.soap.SOAPModelBuilder;

public class QuixServerStub {
	static final String NS = "http://service.quix.hp.com/xsd";
	private static final AtomicInteger databases = new AtomicInteger();

	/** One QuIX item: its fields, notes (name to text), attachments and change history. */
	static class Item {
		final Map<String, String> fields = new LinkedHashMap<>();
		final Map<String, String> notes = new LinkedHashMap<>();
		/** attachment name to {file name, base64 content} */
		final Map<String, String[]> attachments = new LinkedHashMap<>();
		/** {date, what changed} */
		final List<String[]> history = new ArrayList<>();
		boolean replicated = false;
	}

	/** The answer to one request: RETURNCODE and RETURNMSG first, then what the operation adds. */
	private class Reply {
		final OMElement root;
		final OMElement code;
		final OMElement msg;
		final List<String> errors = new ArrayList<>();

		Reply(String operation) {
			root = f.createOMElement(operation + "Response", f.createOMNamespace(NS, "ns"));
			code = add(root, "RETURNCODE", "0");
			msg = add(root, "RETURNMSG", "OK");
		}

		void fail(String why) {
			errors.add(why);
			code.setText("1");
			msg.setText(String.join("; ", errors));
		}
	}

	private final OMFactory f = OMAbstractFactory.getOMFactory();
	private final Map<String, Item> items = new LinkedHashMap<>();
	private final Connection db;
	private final HttpServer server;
	private long nextId = 1000000001L;

	public QuixServerStub(int port) throws Exception {
		db = DriverManager.getConnection("jdbc:h2:mem:quix" + databases.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
		try (Statement st = db.createStatement()) {
			st.execute("CREATE SCHEMA QUIX");
			st.execute("CREATE TABLE QUIX.BO_QX_CR (ISSUEID VARCHAR(32) PRIMARY KEY, STATE VARCHAR(64))");
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/quixpct/services/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String operation = "Quix";
		Reply r;
		try {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			SOAPModelBuilder b = type != null && type.startsWith("multipart/related")
					? OMXMLBuilderFactory.createSOAPModelBuilder(new Attachments(ex.getRequestBody(), type))
					: OMXMLBuilderFactory.createSOAPModelBuilder(ex.getRequestBody(), null);
			OMElement op = b.getSOAPEnvelope().getBody().getFirstElement();
			operation = op.getLocalName();
			r = new Reply(operation);
			answer(r, operation, args(op));
		} catch (Exception e) {
			r = new Reply(operation);
			r.fail(e.toString());
		}
		SOAPFactory sf = OMAbstractFactory.getSOAP12Factory();
		SOAPEnvelope env = sf.getDefaultEnvelope();
		env.getBody().addChild(r.root);
		ex.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=UTF-8");
		ex.sendResponseHeaders(200, 0);
		try (OutputStream out = ex.getResponseBody()) {
			env.serialize(out);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/** The positional arguments: argument k is every child named arg<k> or item<k>. */
	private static List<List<OMElement>> args(OMElement op) {
		List<List<OMElement>> args = new ArrayList<>();
		for (Iterator<?> it = op.getChildElements(); it.hasNext();) {
			OMElement e = (OMElement) it.next();
			int k = Integer.parseInt(e.getLocalName().replaceAll("\\D", ""));
			while (args.size() <= k) {
				args.add(new ArrayList<>());
			}
			args.get(k).add(e);
		}
		while (args.size() < 4) {
			args.add(new ArrayList<>());
		}
		return args;
	}

	private void answer(Reply r, String operation, List<List<OMElement>> a) throws Exception {
		switch (operation) {
		case "getVersion":
			add(r.root, "MESSAGE", "QuIX server stand-in 1.0");
			break;
		case "submitQuixItem":
			submit(r, a);
			break;
		case "updateQuixItem":
			change(r, text(a.get(0)), null, pairs(a.get(1)));
			break;
		case "transitionQuixItem":
			change(r, text(a.get(0)), text(a.get(1)), pairs(a.get(2)));
			break;
		case "getQuixItem":
			List<String> names = texts(a.get(1));
			for (String id : texts(a.get(0))) {
				Item it = item(r, id);
				if (it != null) {
					addFields(quixItem(r, id), it, names.contains("ALL") ? it.fields.keySet() : names, true);
				}
			}
			break;
		case "dumpQuixItem":
			dump(r, texts(a.get(0)), Arrays.asList(text(a.get(1)).toUpperCase().split("\\s*,\\s*")));
			break;
		case "getQuixItemNotReplicated":
			for (Map.Entry<String, Item> e : items.entrySet()) {
				Item it = e.getValue();
				if (!it.replicated) {
					addFields(quixItem(r, e.getKey()), it, a.get(0).isEmpty() ? it.fields.keySet() : texts(a.get(0)), true);
					it.replicated = true;
				}
			}
			break;
		case "addQuixNote":
		case "appendQuixNote":
		case "replaceQuixNote":
		case "deleteQuixNote":
			note(r, operation, text(a.get(0)), text(a.get(1)), text(a.get(2)));
			break;
		case "getQuixNote":
		case "getAllQuixNotes":
			getNotes(r, texts(a.get(0)), texts(a.get(1)), texts(a.get(2)));
			break;
		case "addAttachment":
		case "replaceAttachment":
		case "deleteAttachment":
			attachment(r, operation, text(a.get(0)), a.get(1).get(0));
			break;
		case "getAttachment":
			for (String id : texts(a.get(0))) {
				Item it = item(r, id);
				if (it != null) {
					addAttachments(quixItem(r, id), it);
				}
			}
			break;
		case "getSQLResults":
			sql(r, text(a.get(0)));
			break;
		default:
			r.fail("Unknown operation " + operation);
		}
	}

	/** Arguments: project full name (optional), field pairs, note pair (optional), attachments (optional). */
	private void submit(Reply r, List<List<OMElement>> a) throws SQLException {
		Item it = new Item();
		int k = 0;
		if (!a.get(k).isEmpty() && !isPairs(a.get(k)) && !isAttachments(a.get(k))) {
			it.fields.put("PROJECTFULLNAME", text(a.get(k++)));
		}
		if (isPairs(a.get(k))) {
			it.fields.putAll(pairs(a.get(k++)));
		}
		if (isPairs(a.get(k))) {
			it.notes.putAll(pairs(a.get(k++)));
		}
		if (isAttachments(a.get(k))) {
			for (OMElement e : a.get(k)) {
				String[] att = attachmentOf(e);
				it.attachments.put(att[0], new String[] { att[1], att[2] });
			}
		}
		String id = "QXCR" + nextId++;
		items.put(id, it);
		store(id, it);
		addFields(quixItem(r, id), it, it.fields.keySet(), true);
	}

	/** Sets the fields, and STATE when a state is given; the changes go to the history. */
	private void change(Reply r, String id, String state, Map<String, String> fields) throws SQLException {
		Item it = item(r, id);
		if (it == null) {
			return;
		}
		if (state != null) {
			fields.put("STATE", state);
		}
		List<String> changes = new ArrayList<>();
		for (Map.Entry<String, String> e : fields.entrySet()) {
			String old = it.fields.put(e.getKey(), e.getValue());
			if (!e.getValue().equals(old)) {
				changes.add(e.getKey() + ": " + (old == null ? "" : old) + " -> " + e.getValue());
			}
		}
		it.history.add(new String[] { LocalDateTime.now().toString(), String.join("; ", changes) });
		it.replicated = false;
		store(id, it);
		addFields(quixItem(r, id), it, fields.keySet(), true);
	}

	private void dump(Reply r, List<String> ids, List<String> what) {
		for (String id : ids) {
			Item it = item(r, id);
			if (it == null) {
				continue;
			}
			OMElement q = quixItem(r, id);
			if (what.contains("FIELD")) {
				addFields(q, it, it.fields.keySet(), what.contains("BLANK"));
			}
			if (what.contains("NOTE")) {
				for (String name : it.notes.keySet()) {
					addNote(q, it, name, Arrays.asList("QUIXNOTENAME", "QUIXNOTE"));
				}
			}
			if (what.contains("ATTACHMENT")) {
				addAttachments(q, it);
			}
			if (what.contains("HISTORY")) {
				for (String[] h : it.history) {
					add(q, "HISTORY", h[1]).addAttribute("DATE", h[0], null);
				}
			}
		}
	}

	private void note(Reply r, String operation, String id, String name, String text) {
		Item it = item(r, id);
		if (it == null) {
			return;
		}
		boolean exists = it.notes.containsKey(name);
		if (operation.equals("addQuixNote") == exists) {
			r.fail(exists ? "Note " + name + " exists already on " + id : "Unknown note " + name + " on " + id);
			return;
		}
		if (operation.equals("deleteQuixNote")) {
			it.notes.remove(name);
		} else {
			it.notes.put(name, operation.equals("appendQuixNote") ? it.notes.get(name) + text : text);
		}
		it.replicated = false;
		OMElement q = quixItem(r, id);
		if (it.notes.containsKey(name)) {
			addNote(q, it, name, Arrays.asList("QUIXNOTENAME", "QUIXNOTE"));
		}
	}

	/** Each item's named notes (all when no names are sent), with the listed note fields. */
	private void getNotes(Reply r, List<String> ids, List<String> names, List<String> fields) {
		for (String id : ids) {
			Item it = item(r, id);
			if (it == null) {
				continue;
			}
			OMElement q = quixItem(r, id);
			for (String name : names.isEmpty() ? it.notes.keySet() : names) {
				if (it.notes.containsKey(name)) {
					addNote(q, it, name, fields);
				} else {
					r.fail("Unknown note " + name + " on " + id);
				}
			}
		}
	}

	private void attachment(Reply r, String operation, String id, OMElement arg) {
		Item it = item(r, id);
		if (it == null) {
			return;
		}
		String[] att = operation.equals("deleteAttachment") ? new String[] { arg.getText().trim() } : attachmentOf(arg);
		boolean exists = it.attachments.containsKey(att[0]);
		if (operation.equals("addAttachment") == exists) {
			r.fail(exists ? "Attachment " + att[0] + " exists already on " + id : "Unknown attachment " + att[0] + " on " + id);
			return;
		}
		if (operation.equals("deleteAttachment")) {
			it.attachments.remove(att[0]);
		} else {
			it.attachments.put(att[0], new String[] { att[1], att[2] });
		}
		it.replicated = false;
		addAttachments(quixItem(r, id), it);
	}

	/** Runs the statement as given: a query answers its columns and rows, CSV a row. */
	private void sql(Reply r, String statement) throws IOException {
		long start = System.nanoTime();
		OMElement meta = add(r.root, "METADATA", null);
		try (Statement st = db.createStatement()) {
			if (st.execute(statement)) {
				ResultSet rs = st.getResultSet();
				ResultSetMetaData md = rs.getMetaData();
				for (int c = 1; c <= md.getColumnCount(); c++) {
					OMElement col = add(r.root, "COL", null);
					col.addAttribute("NAME", md.getColumnLabel(c), null);
					col.addAttribute("TYPE", md.getColumnTypeName(c), null);
				}
				while (rs.next()) {
					String[] row = new String[md.getColumnCount()];
					for (int c = 1; c <= row.length; c++) {
						row[c - 1] = rs.getString(c);
					}
					StringWriter line = new StringWriter();
					CSVWriter w = new CSVWriter(line, ',', '"', "");
					w.writeNext(row);
					w.close();
					add(r.root, "ROW", line.toString());
				}
			}
		} catch (SQLException e) {
			r.fail(e.getMessage());
		}
		add(meta, "PROCESSTIME", String.valueOf((System.nanoTime() - start) / 1000000));
	}

	/** Keeps the item's row of QUIX.BO_QX_CR current. */
	private void store(String id, Item it) throws SQLException {
		try (PreparedStatement ps = db.prepareStatement("MERGE INTO QUIX.BO_QX_CR (ISSUEID, STATE) KEY (ISSUEID) VALUES (?, ?)")) {
			ps.setString(1, id);
			ps.setString(2, it.fields.get("STATE"));
			ps.executeUpdate();
		}
	}

	private Item item(Reply r, String id) {
		Item it = items.get(id);
		if (it == null) {
			quixItem(r, id, "1", "Unknown QuIX item " + id);
			r.fail("Unknown QuIX item " + id);
		}
		return it;
	}

	private OMElement quixItem(Reply r, String id) {
		return quixItem(r, id, "0", "OK");
	}

	private OMElement quixItem(Reply r, String id, String code, String msg) {
		OMElement q = add(r.root, "QUIXITEM", null);
		q.addAttribute("QUIXID", id, null);
		add(q, "RETURNCODE", code);
		add(q, "RETURNMSG", msg);
		return q;
	}

	private void addFields(OMElement q, Item it, Collection<String> names, boolean blanks) {
		for (String name : names) {
			String value = it.fields.getOrDefault(name, "");
			if (blanks || !value.isEmpty()) {
				add(q, "FIELD", value).addAttribute("NAME", name, null);
			}
		}
	}

	/** A note's fields are QUIXNOTENAME and QUIXNOTE (its text). */
	private void addNote(OMElement q, Item it, String name, List<String> fields) {
		OMElement n = add(q, "NOTE", null);
		n.addAttribute("NAME", name, null);
		for (String field : fields) {
			String value = field.equals("QUIXNOTENAME") ? name : field.equals("QUIXNOTE") ? it.notes.get(name) : "";
			add(n, "FIELD", value).addAttribute("NAME", field, null);
		}
	}

	private void addAttachments(OMElement q, Item it) {
		for (Map.Entry<String, String[]> e : it.attachments.entrySet()) {
			OMElement file = add(add(q, "ATTACHMENT", null), "TTFILE", null);
			add(file, "NAME", e.getKey());
			add(file, "FILENAME", e.getValue()[0]);
			add(file, "CONTENT", e.getValue()[1]);
		}
	}

	private OMElement add(OMElement parent, String name, String text) {
		OMElement e = f.createOMElement(name, null, parent);
		if (text != null) {
			e.setText(text);
		}
		return e;
	}

	private static String text(List<OMElement> arg) {
		return arg.isEmpty() ? "" : arg.get(0).getText();
	}

	/** The values of an argument, a single String or a String[]; empty ones left out. */
	private static List<String> texts(List<OMElement> arg) {
		List<String> values = new ArrayList<>();
		for (OMElement e : arg) {
			if (!e.getText().trim().isEmpty()) {
				values.add(e.getText().trim());
			}
		}
		return values;
	}

	private static boolean isPairs(List<OMElement> arg) {
		return !arg.isEmpty() && arg.get(0).getFirstChildWithName(new QName("name")) != null;
	}

	private static boolean isAttachments(List<OMElement> arg) {
		return !arg.isEmpty() && arg.get(0).getFirstChildWithName(new QName("ATTACHMENT")) != null;
	}

	private static Map<String, String> pairs(List<OMElement> arg) {
		Map<String, String> pairs = new LinkedHashMap<>();
		for (OMElement e : arg) {
			OMElement name = e.getFirstChildWithName(new QName("name"));
			OMElement value = e.getFirstChildWithName(new QName("value"));
			pairs.put(name == null ? "" : name.getText(), value == null ? "" : value.getText());
		}
		return pairs;
	}

	/** {NAME, FILENAME, CONTENT} of the ATTACHMENT/TTFILE an argument wraps. */
	private static String[] attachmentOf(OMElement arg) {
		OMElement file = arg.getFirstChildWithName(new QName("ATTACHMENT")).getFirstChildWithName(new QName("TTFILE"));
		String[] att = new String[3];
		int i = 0;
		for (String part : new String[] { "NAME", "FILENAME", "CONTENT" }) {
			OMElement e = file.getFirstChildWithName(new QName(part));
			att[i++] = e == null ? "" : e.getText().trim();
		}
		return att;
	}

	public static void main(String[] args) throws Exception {
		QuixServerStub stub = new QuixServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("QuIX server stand-in listening on http://localhost:" + stub.getPort() + "/quixpct/services/");
	}
}
