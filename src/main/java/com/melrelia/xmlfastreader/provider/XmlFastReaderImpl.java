/*
 * Publishes the reader as an OSGi Declarative Services component that is activated immediately.
 * Every public overload ends in the private stream method, which builds a fresh handler and SAX
 * parser per call, so no parse state stays on the service between calls. String input is encoded
 * as UTF-8 and its stream is closed here. Parser and I/O failures come back as
 * XMLFastReaderException.
 */
package com.melrelia.xmlfastreader.provider;

import com.melrelia.xmlfastreader.api.XMLFastReaderException;
import com.melrelia.xmlfastreader.api.XmlFastReader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

@Component(name="com.melrelia.xmlfastreader", immediate=true)
public class XmlFastReaderImpl implements XmlFastReader {

	private static final Logger LOGGER = LoggerFactory.getLogger(XmlFastReaderImpl.class);

	@Activate
	public void activate() {
		LOGGER.info("Created service");
	}

	@Deactivate
	public void deactivate() {
		LOGGER.info("Destroyed service");
	}
	
	@Override
	public Map<String, Map<Integer, String>> getValuesFromSAX(InputStream inputStream, final String element) throws XMLFastReaderException {
		// Wraps the single path in a one-element array; the result map is keyed by this same
		// string.
		return getValuesFromSAX(inputStream, new String[] { element });
	}
	
	@Override
	public Map<String, Map<Integer, String>> getValuesFromSAX(InputStream inputStream, final String[] elements) throws XMLFastReaderException {
		// A null encoding leaves the choice to the parser, which reads the XML declaration or byte
		// order mark.
		return this.getValuesFromSAX(inputStream, null, elements);
	}

	/** Reads the stream in the given encoding, or in the one it declares when the encoding is null. */
	private Map<String, Map<Integer, String>> getValuesFromSAX(final InputStream inputStream, final String encoding, final String[] elements) throws XMLFastReaderException {
		XMLFastReaderHandler handler = null;
		SAXParser saxParser = null;
		try {
			// A new handler per call keeps concurrent calls apart, since its counters and text
			// buffer belong to one parse.
			handler = new XMLFastReaderHandler(elements);
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxParser = factory.newSAXParser();
			InputSource inputSource = new InputSource(inputStream);
			// When non-null, this tells the parser which encoding the bytes use; the String
			// overloads pass UTF-8 to match getBytes.
			inputSource.setEncoding(encoding);
			// Blocks until the whole document is read, filling the handler through its callbacks.
			saxParser.parse(inputSource, handler);
		} catch (SAXException ex) {
			// Malformed XML reaches the caller here, wrapped with the parser's exception as cause.
			throw new XMLFastReaderException("SAXException.", ex);
		} catch (ParserConfigurationException ex) {
			throw new XMLFastReaderException("ParserConfigurationException", ex);
		} catch (FactoryConfigurationError ex) {
			throw new XMLFastReaderException("FactoryConfigurationError", ex);
		} catch (IOException ex) {
			throw new XMLFastReaderException("IOException", ex);
		}
		// Reached only after a complete parse, so the map holds every hit in the document.
		return handler.getResultMap();
	}

	@Override
	public Map<String, Map<Integer, String>> getValuesFromSAX(final String xml, final String[] elements) throws XMLFastReaderException {
		InputStream inputStream = null;
		Map<String, Map<Integer, String>> values = null;
		try {
			// Encodes the string as UTF-8, and the same name is passed on so the parser is told
			// the encoding getBytes used.
			inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
			values = this.getValuesFromSAX(inputStream, "UTF-8", elements);
		} catch (UnsupportedEncodingException ex) {
			throw new XMLFastReaderException("UnsupportedEncodingException", ex);
		} finally {
			try {
				// Null when getBytes failed before the stream was created.
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				// A close failure is only logged; values already read are still returned.
				LOGGER.error("IOException by closing input stream:", ex);
			}
		}
		return values;
	}
	
	@Override
	public Map<String, Map<Integer, String>> getValuesFromSAX(final String xml, final String element) throws XMLFastReaderException {		
		InputStream inputStream = null;
		Map<String, Map<Integer, String>> values = null;
		try {
			// StandardCharsets cannot fail, so unlike the array overload no
			// UnsupportedEncodingException is caught.
			inputStream = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
			values = this.getValuesFromSAX(inputStream, "UTF-8", new String[] { element });
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException ex) {
				LOGGER.error("IOException by closing input stream:", ex);
			}
		}
		return values;
	}

}
