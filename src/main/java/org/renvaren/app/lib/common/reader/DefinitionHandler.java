package org.renvaren.app.lib.common.reader;

import org.xml.sax.helpers.DefaultHandler;

/**
 * A SAX handler that fills an app definition; a DefinitionReader creates one for each read.
 */
public abstract class DefinitionHandler extends DefaultHandler
{
}
