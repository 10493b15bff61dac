/*
 * Runs each client job as a user would: QuixClient with an operation, or the QuixSQL,
 * QuixItemGetAll and QuixNoteGetAll mains, in a child JVM against the QuixServerStub that
 * QuixTestSupport starts once for the class. Inputs go through files written by file() into the
 * shared temp folder, and answers are checked as the XML or rows the child printed. Each test
 * submits its own item and takes its id from the submit's output, since the stub keeps every item
 * and the QUIX.BO_QX_CR table for the whole class.
 */
package com.hp.quix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Each job of the client, run as a user runs it, against the QuIX server stand-in. */
public class QuixJobsTest extends QuixTestSupport {

	/** The QUIXID that a submit printed. */
	private static String idOf(Run r) {
		// The stub numbers items "QXCR" plus a counter, so this matches its ids; find() takes the
		// first, and a submit answers one QUIXITEM.
		Matcher m = Pattern.compile("QUIXID=\"(QXCR\\d+)\"").matcher(r.out);
		assertTrue(r.out + r.err, m.find());
		return m.group(1);
	}

	/** Submits an item from the given field-list lines and answers its new QUIXID. */
	private String submit(String... lines) throws Exception {
		return idOf(run(CLIENT, "-Doperation=submitQuixItem", "-Ditem.field.list=" + file("submit.txt", lines)));
	}

	/**
	 * what is a comma-separated list; the stub upper-cases it and looks for FIELD, NOTE,
	 * ATTACHMENT, HISTORY and BLANK.
	 */
	private Run dump(String id, String what) throws Exception {
		return run(CLIENT, "-Doperation=dumpQuixItem", "-Ditem.quix.id=" + id, "-Ditem.field.names=" + what);
	}

	@Test
	public void getVersionPrintsTheServersVersion() throws Exception {
		Run r = run(CLIENT, "-Doperation=getVersion");
		assertEquals(r.err, 0, r.code);
		assertTrue(r.out, r.out.contains("<MESSAGE>QuIX server stand-in 1.0</MESSAGE>"));
	}

	@Test
	public void submittedProjectNoteAndAttachmentsComeBackFromDump() throws Exception {
		// QUIXNOTENAME and QUIXNOTE lines go to a note, not to fields, and the line after QUIXNOTE
		// is expected to continue the note text even though it holds an equals sign.
		Run s = run(CLIENT, "-Doperation=submitQuixItem",
				"-Ditem.field.list=" + file("full.txt", "TITLE=Printer jams", "STATE=NEW", "PROJECTFULLNAME=Demo Project",
						"QUIXNOTENAME=First note", "QUIXNOTE=line one", "line two=2"),
				"-Ditem.attach.names=" + file("a1.txt", "one") + ", " + file("a2.txt", "two"));
		String out = dump(idOf(s), "FIELD,NOTE,ATTACHMENT").out;
		assertTrue(out, out.contains("<FIELD NAME=\"PROJECTFULLNAME\">Demo Project</FIELD>"));
		assertTrue(out, out.contains("<FIELD NAME=\"TITLE\">Printer jams</FIELD>"));
		assertTrue(out, out.contains("<NOTE NAME=\"First note\">"));
		assertTrue(out, out.contains("line one\nline two=2"));
		// The CONTENT values are those expected for the one-line files a1.txt and a2.txt as file()
		// wrote them.
		assertTrue(out, out.contains("<FILENAME>a1.txt</FILENAME>") && out.contains("<CONTENT>b25lCg==</CONTENT>"));
		assertTrue(out, out.contains("<FILENAME>a2.txt</FILENAME>") && out.contains("<CONTENT>dHdvCg==</CONTENT>"));
	}

	@Test
	public void submitWithoutProjectNoteOrAttachmentsSendsTheFieldsAlone() throws Exception {
		String out = dump(submit("TITLE=Fields only", "STATE=NEW"), "FIELD,NOTE,ATTACHMENT").out;
		assertTrue(out, out.contains("<FIELD NAME=\"TITLE\">Fields only</FIELD>"));
		// The stub tells the optional arguments apart by their shape, so with none sent the item
		// has only the listed fields.
		assertFalse(out, out.contains("PROJECTFULLNAME") || out.contains("<NOTE") || out.contains("<ATTACHMENT"));
	}

	@Test
	public void getQuixItemAnswersTheListedFieldsAndGetAllEveryField() throws Exception {
		String id = submit("TITLE=Listed", "STATE=NEW");
		Run r = run(CLIENT, "-Doperation=getQuixItem", "-Ditem.quix.id=" + id, "-Ditem.field.list=" + file("fields.lst", "TITLE"));
		assertTrue(r.out, r.out.contains("<FIELD NAME=\"TITLE\">Listed</FIELD>"));
		assertFalse(r.out, r.out.contains("STATE"));
		r = run("com.hp.quix.client.QuixItemGetAll", "-Ditem.id.list=" + file("ids.lst", id));
		// Every field is expected in submit order, the insertion order the stub's LinkedHashMap
		// keeps.
		assertTrue(r.out, r.out.contains("<FIELD NAME=\"TITLE\">Listed</FIELD><FIELD NAME=\"STATE\">NEW</FIELD>"));
	}

	@Test
	public void updateSetsTheItemsFields() throws Exception {
		String id = submit("TITLE=Old title");
		Run r = run(CLIENT, "-Doperation=updateQuixItem", "-Ditem.quix.id=" + id, "-Ditem.field.list=" + file("update.txt", "TITLE=New title"));
		assertEquals(r.err, 0, r.code);
		assertTrue(dump(id, "FIELD").out.contains("<FIELD NAME=\"TITLE\">New title</FIELD>"));
	}

	@Test
	public void transitionShowsInHistoryAndInTheSqlTable() throws Exception {
		String id = submit("TITLE=Moves", "STATE=NEW");
		run(CLIENT, "-Doperation=transitionQuixItem", "-Ditem.quix.id=" + id, "-Ditem.to.state=WIP",
				"-Ditem.transition.data=" + file("transition.txt", "RESOLUTION=Cleaned"));
		// The stub records each changed field as "name: old -> new"; the arrow's > is escaped in
		// the printed XML.
		assertTrue(dump(id, "HISTORY").out.contains("STATE: NEW -&gt; WIP"));
		// The stub's store() merges the new STATE into its H2 table, and without -h QuixSQL prints
		// the row alone, tab-separated.
		Run r = run("com.hp.quix.client.QuixSQL", "-s", "SELECT ISSUEID, STATE FROM QUIX.BO_QX_CR WHERE ISSUEID = '" + id + "'");
		assertEquals(id + "\tWIP\n", r.out);
	}

	@Test
	public void notReplicatedAnswersAChangedItemOnce() throws Exception {
		String id = submit("TITLE=Replicate me");
		// The first call includes the new item and the stub then marks it replicated, so the
		// second call leaves it out until something changes it again.
		assertTrue(run(CLIENT, "-Doperation=getQuixItemNotReplicated").out.contains(id));
		assertFalse(run(CLIENT, "-Doperation=getQuixItemNotReplicated").out.contains(id));
	}

	@Test
	public void notesAreAddedAppendedAndDeleted() throws Exception {
		String id = submit("TITLE=Noted");
		String[] note = { "-Dnote.quix.id=" + id, "-Dnote.name=Second", "-Dnote.content=" + file("note.txt", "more") };
		// Both calls send the same file, so append joins its "more\n" to the added "more\n",
		// giving the doubled text checked below.
		run(CLIENT, "-Doperation=addQuixNote", note[0], note[1], note[2]);
		run(CLIENT, "-Doperation=appendQuixNote", note[0], note[1], note[2]);
		Run r = run(CLIENT, "-Doperation=getQuixNote", note[0], note[1], "-Dnote.field.list=" + file("nf.lst", "QUIXNOTE"));
		assertTrue(r.out, r.out.contains("<FIELD NAME=\"QUIXNOTE\">more\nmore\n</FIELD>"));
		run(CLIENT, "-Doperation=deleteQuixNote", note[0], note[1]);
		// With no note name the stub answers every note, so the item still appears but without the
		// deleted one.
		r = run(CLIENT, "-Doperation=getQuixNote", note[0]);
		assertTrue(r.out, r.out.contains("<QUIXITEM QUIXID=\"" + id + "\">"));
		assertFalse(r.out, r.out.contains("Second"));
	}

	@Test
	public void getAllQuixNotesNamesEveryNote() throws Exception {
		String id = submit("TITLE=Two notes", "QUIXNOTENAME=Only note", "QUIXNOTE=text");
		Run r = run("com.hp.quix.client.QuixNoteGetAll", "-Dnote.id.list=" + file("noteids.lst", id));
		// The expected NOTE has no FIELD children, as the stub adds only the note fields the
		// request lists.
		assertTrue(r.out, r.out.contains("<NOTE NAME=\"Only note\"/>"));
	}

	@Test
	public void attachmentsAreAddedReplacedAndDeleted() throws Exception {
		String id = submit("TITLE=Attached");
		String[] att = { "-Dattach.quix.id=" + id, "-Dattach.name=log" };
		run(CLIENT, "-Doperation=addAttachment", att[0], att[1], "-Dattach.origin.file.name=" + file("log1.txt", "one"),
				"-Dattach.destination.file.name=log.txt");
		run(CLIENT, "-Doperation=replaceAttachment", att[0], att[1], "-Dattach.origin.file.name=" + file("log2.txt", "two"),
				"-Dattach.destination.file.name=log2.txt");
		Run r = run(CLIENT, "-Doperation=getAttachment", "-Ditem.quix.id=" + id);
		// The replace swapped both the file name and the content under the same attachment name.
		assertTrue(r.out, r.out.contains("<NAME>log</NAME>") && r.out.contains("<FILENAME>log2.txt</FILENAME>") && r.out.contains("<CONTENT>dHdvCg==</CONTENT>"));
		run(CLIENT, "-Doperation=deleteAttachment", att[0], att[1]);
		// Reading by an id list file gives the same item; after the delete it has no ATTACHMENT
		// left.
		r = run(CLIENT, "-Doperation=getAttachment", "-Dattach.id.list=" + file("attids.lst", id));
		assertTrue(r.out, r.out.contains("<QUIXITEM QUIXID=\"" + id + "\">"));
		assertFalse(r.out, r.out.contains("<ATTACHMENT>"));
	}

	@Test
	public void sqlPrintsAHeaderAndDelimitedRows() throws Exception {
		String id = submit("TITLE=Queried", "STATE=NEW");
		// The stub sends each row as comma-separated CSV, so the value a,b must come back whole,
		// and header and row use the chosen | delimiter.
		Run r = run("com.hp.quix.client.QuixSQL", "-s", "SELECT ISSUEID, 'a,b' AS NOTE FROM QUIX.BO_QX_CR WHERE ISSUEID = '" + id + "'",
				"-h", "-d", "|");
		assertEquals("ISSUEID|NOTE\n" + id + "|a,b\n", r.out);
		r = run("com.hp.quix.client.QuixSQL", "-s", "SELECT NULL AS X", "-h");
		// A NULL value prints as an empty field after the header X.
		assertEquals(r.err, "X\n\n", r.out);
		// A query with no rows prints nothing, not even the asked-for header, and still exits 0.
		r = run(CLIENT, "-Doperation=getSQLResults", "-Dsql.header=yes", "-Dsql.statement=SELECT ISSUEID FROM QUIX.BO_QX_CR WHERE 1 = 0");
		assertEquals(r.err, 0, r.code);
		assertEquals("", r.out);
	}

	@Test
	public void sqlErrorGoesToStandardErrorWithStatus1() throws Exception {
		// The stub answers the H2 error message as RETURNMSG with code 1; the client is expected
		// to print it on standard error only.
		Run r = run(CLIENT, "-Doperation=getSQLResults", "-Dsql.statement=SELECT NOTHING FROM NOWHERE");
		assertEquals(1, r.code);
		assertEquals("", r.out);
		assertTrue(r.err, r.err.contains("NOWHERE"));
	}

	@Test
	public void sqlFlagWithoutItsValueGoesToErrorHandler() throws Exception {
		Run r = run("com.hp.quix.client.QuixSQL", "-s");
		assertEquals(1, r.code);
		assertTrue(r.out, r.out.startsWith("Error:"));
		// This text is how Java names a null field in a NullPointerException message, so the check
		// rules out such an exception on the eh field.
		assertFalse(r.err, r.err.contains("because \"this.eh\" is null"));
	}

	@Test
	public void noteWithoutContentPrintsUsageAndStatus1() throws Exception {
		// note.content is left out on purpose to reach the usage message.
		Run r = run(CLIENT, "-Doperation=addQuixNote", "-Dnote.quix.id=QXCR1", "-Dnote.name=Second");
		assertEquals(1, r.code);
		assertTrue(r.err, r.err.contains("Error: note.content property is not set."));
		assertTrue(r.out, r.out.contains("Invalid Usage for maintaining a Quix Note"));
		assertFalse(r.err, r.err.contains("NullPointerException"));
	}
}
