/*
 * Declares the reading service: each overload parses XML, given as a stream or a string, for one
 * or several paths and returns, per path, a map from an integer position to each value found.
 */
package com.melrelia.xmlfastreader.api;

import java.io.InputStream;
import java.util.Map;

public interface XmlFastReader {
	
	public Map<String, Map<Integer, String>> getValuesFromSAX(InputStream inputStream, String element) throws XMLFastReaderException;
	
	public Map<String, Map<Integer, String>> getValuesFromSAX(InputStream inputStream, String[] elements) throws XMLFastReaderException;	

	public Map<String, Map<Integer, String>> getValuesFromSAX(String xml, String[] elements) throws XMLFastReaderException;	
	
	public Map<String, Map<Integer, String>> getValuesFromSAX(String xml, String element) throws XMLFastReaderException;	

}
