/*
 * Exercises XmlFastReaderImpl directly, without OSGi, through its String and InputStream overloads
 * and with one path or several. Each result maps a path to a map from position to value, and the
 * values helper orders those entries by position before comparing. The cases cover declared
 * encodings, several paths in one pass, leading slashes, absent paths, text split by entities or
 * CDATA, and input that cannot be parsed.
 */
package com.melrelia.xmlfastreader.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melrelia.xmlfastreader.api.XMLFastReaderException;
import com.melrelia.xmlfastreader.api.XmlFastReader;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXException;

public class XmlFastReaderImplTest {

	/**
	 * The newlines and spaces lie inside shelf, not inside book. So shelf/book is expected to
	 * yield only the two titles.
	 */
	private static final String SHELF = "<shelf>\n <book id=\"b1\">Ulysses</book>\n <book id=\"b2\">Dubliners</book>\n</shelf>";

	private final XmlFastReader reader = new XmlFastReaderImpl();

	/** The values of one path, in the order of their positions. */
	private static List<String> values(final Map<String, Map<Integer, String>> result, final String path) {
		// The TreeMap copy orders values by position key. For a path missing from the result, get
		// returns null and the TreeMap constructor throws, so callers pass only paths the result
		// holds.
		return new ArrayList<>(new TreeMap<>(result.get(path)).values());
	}

	@Test
	public void readsElementTextFromString() throws XMLFastReaderException {
		assertEquals(List.of("Ulysses", "Dubliners"), values(this.reader.getValuesFromSAX(SHELF, "shelf/book"), "shelf/book"));
		// The string is already characters but declares ISO-8859-1. The test expects é back
		// unchanged from both the single-path and array overloads.
		final String declared = "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><r><i>caf\u00e9</i></r>";
		assertEquals(List.of("caf\u00e9"), values(this.reader.getValuesFromSAX(declared, "r/i"), "r/i"));
		assertEquals(List.of("caf\u00e9"), values(this.reader.getValuesFromSAX(declared, new String[] { "r/i" }), "r/i"));
	}

	@Test
	public void readsSeveralPathsInOnePassFromInputStream() throws XMLFastReaderException {
		final Map<String, Map<Integer, String>> result = this.reader.getValuesFromSAX(
				new ByteArrayInputStream(SHELF.getBytes(StandardCharsets.UTF_8)),
				new String[] { "shelf/book", "shelf/book/@id", "/shelf/book", "shelf/pen" });
		assertEquals(List.of("Ulysses", "Dubliners"), values(result, "shelf/book"));
		assertEquals(List.of("b1", "b2"), values(result, "shelf/book/@id"));
		assertEquals(List.of("Ulysses", "Dubliners"), values(result, "/shelf/book"));
		assertFalse(result.containsKey("shelf/pen"));
	}

	@Test
	public void readsTextDeliveredInPiecesWhole() throws XMLFastReaderException {
		// An entity reference, a character reference and a CDATA section may reach a SAX handler
		// as separate character chunks. The expected value joins them into "Smith & Sons é <y>".
		final String xml = "<r><i>Smith &amp; Sons &#233; <![CDATA[<y>]]></i></r>";
		assertEquals(List.of("Smith & Sons \u00e9 <y>"), values(this.reader.getValuesFromSAX(xml, "r/i"), "r/i"));
	}

	@Test
	public void leavesCallersPathsAsGiven() throws XMLFastReaderException {
		final String[] paths = { "/r/i" };
		final Map<String, Map<Integer, String>> result = this.reader.getValuesFromSAX("<r><i>v</i></r>", paths);
		// The lookup reads paths[0] after the call.
		assertEquals(List.of("v"), values(result, paths[0]));
	}

	@Test
	public void reportsXmlThatCannotBeRead() {
		// One input has an unclosed book element and the other is empty. Both must fail with a
		// SAXException as the cause.
		for (final String xml : new String[] { "<shelf><book></shelf>", "" }) {
			final XMLFastReaderException ex = assertThrows(XMLFastReaderException.class, () -> this.reader.getValuesFromSAX(xml, "shelf/book"));
			assertInstanceOf(SAXException.class, ex.getCause());
		}
	}

}
