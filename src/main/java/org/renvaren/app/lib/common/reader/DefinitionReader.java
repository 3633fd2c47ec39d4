package org.renvaren.app.lib.common.reader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Reads an app definition file: each read parses the XML with a new handler from create().
 */
public abstract class DefinitionReader
{
	/**
	 * A new handler for one read.
	 */
	protected abstract DefinitionHandler create();

	public void read(InputStream in) throws IOException, SAXException
	{
		// A fresh handler per read, so no state carries over between parses.
		DefinitionHandler handler = create();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		try
		{
			factory.newSAXParser().parse(in, handler);
		}
		catch (ParserConfigurationException e)
		{
			// Wrapped so callers handle only IOException and SAXException.
			throw new SAXException(e);
		}
	}

	public void read(File file) throws IOException, SAXException
	{
		// The stream is closed even when parsing throws.
		try (InputStream in = new FileInputStream(file))
		{
			read(in);
		}
	}
}
