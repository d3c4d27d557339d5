/*
 * SAX callback that collects text or attribute values for a set of slash-separated paths such as
 * "root/item" or "root/item/@id" in one pass. The constructor splits each path into parts. Per
 * path, hitPointer counts how many leading parts the open elements match; it rises in startElement
 * and falls in endElement or after text is flushed. Character data is buffered and handled by
 * textEnded only at the next start or end tag, which stores it when a text path is fully matched,
 * while attribute paths are stored directly in startElement. One instance serves one parse, after
 * which getResultMap gives the values keyed by the caller's original path strings.
 */
package com.melrelia.xmlfastreader.provider;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class XMLFastReaderHandler extends DefaultHandler {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(XMLFastReaderHandler.class);
	/**
	 * Original path string to a map from a counter value to the value found; a path with no hit
	 * has no entry.
	 */
	private Map<String, Map<Integer, String>> resultMap = null;
	/**
	 * Per path, how many leading parts are matched by open elements; it stays between 0 and
	 * elementPointerMax.
	 */
	private int[] hitPointer = null;
	/**
	 * Per path, the number of element parts, not counting a trailing attribute part.
	 */
	private int[] elementPointerMax = null;
	/**
	 * Per path, the key for the next stored value; it grows on each full match in startElement and
	 * on every flush of non-empty text, so keys rise but need not be consecutive.
	 */
	private int[] sameElementCounter = null;
	private String[][] elementParts = null;
	private String[] elements = null;
	private int elementsCount = 0;	
	/**
	 * Text gathered since the last element event.
	 */
	private final StringBuilder text = new StringBuilder();

	public XMLFastReaderHandler(String[] elements) {

		this.elements = elements.clone();
		// the leading "/" is stripped in a copy: the caller's array still names the results
		elements = this.elements.clone();
		this.elementsCount = elements.length;
		this.elementPointerMax = new int[elementsCount];
		this.sameElementCounter = new int[elementsCount];
		this.hitPointer = new int[elementsCount];
		this.elementParts = new String[elementsCount][];
		this.resultMap = new HashMap<>(elementsCount);
		
		int parts = -1;
		String lastPart = null;
		
		for (int elementsCounter = 0; elementsCounter < elementsCount; elementsCounter++) {
			// Removes every leading slash, so "//root/item" and "root/item" split alike.
			while (elements[elementsCounter].startsWith("/")) {
				elements[elementsCounter] = elements[elementsCounter].substring(1);
			}
			this.elementParts[elementsCounter] = elements[elementsCounter].split("/");
			parts = this.elementParts[elementsCounter].length;
			// For "root/item/@id" the parts are root, item and @id, and the element depth becomes
			// 2 below; for "root/item" it is also 2.
			this.elementPointerMax[elementsCounter] = parts;
			lastPart = this.elementParts[elementsCounter][parts-1];
			// a trailing "@name" part selects an attribute, not a nested element
			if (lastPart.startsWith("@")) {
				this.elementPointerMax[elementsCounter] --;
			}			
		}
		LOGGER.debug(new StringBuilder("elementParts count:").append(elementsCount).toString());
	}

	@Override
	public void startElement(String namespaceURI, String localName,
				String qName, Attributes attributes) throws SAXException
	{
		// Flushes text from before this tag first, so it is matched against the path state before
		// the new element moves it.
		textEnded();
		final String eName = "".equals(localName) ? qName : localName;

		for (int elementsCounter = 0; elementsCounter < this.elementsCount; ++elementsCounter) {

			if (this.hitPointer[elementsCounter] <= this.elementPointerMax[elementsCounter]) {

				// elementUp advances only when the name equals the next unmatched part, so a
				// sibling or unrelated element leaves hitPointer unchanged.
				for (int ePointer = 0; ePointer < this.elementPointerMax[elementsCounter]; ++ePointer) {
					elementUp(eName, ePointer, elementsCounter);
				}

				// The whole element path is open; for "root/item/@id" this happens at an item
				// inside root, and its id attribute, if present, is stored below.
				if (this.hitPointer[elementsCounter] == this.elementPointerMax[elementsCounter]) {

					if (this.elementParts[elementsCounter].length > this.elementPointerMax[elementsCounter]) {

						final String attrib = this.elementParts[elementsCounter][this.elementPointerMax[elementsCounter]];

						if (attributes != null) {

							int aLength = attributes.getLength();
							int c = 0;
							if (aLength > 0) {
								String value = null;

								String aName = null;
								while (c < aLength) {

									// Prefers the local name and falls back to the qualified name
									// when the parser reports no local name.
									aName = attributes.getLocalName(c).equals("") ? attributes.getQName(c) : attributes.getLocalName(c);

									// substring(1) drops the "@" from the path part.
									if (attrib.substring(1).equals(aName)) {

										value = attributes.getValue(c);
										Map<Integer, String> valueMap = null;
										if (this.resultMap.containsKey(this.elements[elementsCounter])) {
											valueMap = this.resultMap.get(this.elements[elementsCounter]);
										}
										if (valueMap == null) {
											valueMap = new HashMap<>(2);
										}
										valueMap.put(this.sameElementCounter[elementsCounter], value);
										this.resultMap.put(this.elements[elementsCounter], valueMap);
									}
									++c;
								}
							}
						}
					}
					// Counted for text and attribute paths alike, so each full match gets a fresh
					// key.
					++this.sameElementCounter[elementsCounter];
				}
			}
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName)
			throws SAXException 
	{
		textEnded();
		final String eName = "".equals(localName) ? qName : localName;

		for (int elementsCounter = 0; elementsCounter < this.elementsCount; ++elementsCounter) {

			if (this.hitPointer[elementsCounter] <= this.elementPointerMax[elementsCounter]) {

				// At most one step back per end tag: only the deepest matched part is released,
				// and only if it names this element.
				for (int ePointer = 0; ePointer < this.elementPointerMax[elementsCounter]; ++ePointer) {
					elementDown(eName, ePointer, elementsCounter);
				}
			}
		}

	}

	private void elementDown(final String eName, final int ePointer, final int elementsCounter) {
		if (this.elementPointerMax[elementsCounter] > ePointer) {
			if (((ePointer + 1) == this.hitPointer[elementsCounter]) && eName.equals(this.elementParts[elementsCounter][ePointer])) {
				this.hitPointer[elementsCounter] = ePointer;
			}
		}
	}

	private void elementUp(final String eName, final int ePointer, final int elementsCounter) {

		if (this.elementPointerMax[elementsCounter] > ePointer) {
			// Advances one level when this part is the next unmatched one and its name matches the
			// element.
			if (ePointer == this.hitPointer[elementsCounter] && eName.equals(this.elementParts[elementsCounter][ePointer])) {
				this.hitPointer[elementsCounter] = ePointer + 1;
			}
		}
	}

	@Override
	public void characters(char[] buf, int offset, int len) throws SAXException
	{
		this.text.append(buf, offset, len);
	}

	/**
	 * Handles the text collected since the last element event as one whole:
	 * SAX may deliver one text in several characters() calls.
	 */
	private void textEnded() {
		if (this.text.length() == 0) {
			return;
		}
		for (int elementsCounter = 0; elementsCounter < this.elementsCount; ++elementsCounter) {
			String value = null;

			if (this.hitPointer[elementsCounter] <= this.elementPointerMax[elementsCounter]) {

				value = this.text.toString();

				// Only when the full path is open; its text is stored if the path has no attribute
				// part.
				if (this.elementPointerMax[elementsCounter] == (this.hitPointer[elementsCounter])) {

					if (this.elementParts[elementsCounter].length == this.elementPointerMax[elementsCounter]) {
						Map<Integer, String> valueMap = null;
						if (this.resultMap.containsKey(this.elements[elementsCounter])) {
							valueMap = this.resultMap.get(this.elements[elementsCounter]);
						}
						if (valueMap == null) {
							valueMap = new HashMap<>(2);
						}
						valueMap.put(this.sameElementCounter[elementsCounter], value);
						this.resultMap.put(this.elements[elementsCounter], valueMap);
					}

					// Steps back from the leaf here, so its end tag later finds hitPointer one
					// lower and leaves it; for an element without text, endElement takes this step
					// instead.
					--this.hitPointer[elementsCounter];
				}
			}
			// Runs for every path on each non-empty flush, including whitespace between tags; for
			// "a/b" on <a>\n<b>x</b>\n<b>y</b></a> the values land at keys 2 and 5.
			++this.sameElementCounter[elementsCounter];
		}
		// Clears the buffer so the same text is not stored twice.
		this.text.setLength(0);
	}	
	
	/**
	 * Returns the handler's own map, not a copy; meant to be read after parse has returned.
	 */
	public Map<String, Map<Integer, String>> getResultMap() {
		return this.resultMap;
	}

}
