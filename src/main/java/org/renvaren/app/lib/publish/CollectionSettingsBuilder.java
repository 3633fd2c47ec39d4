/*
 * Supplies its base reader with a CollectionXmlHandler built from the Library and title stored
 * here, so both setters must run before create is called.
 */
package org.renvaren.app.lib.publish;

import org.renvaren.app.lib.common.reader.DefinitionHandler;
import org.renvaren.app.lib.common.reader.DefinitionReader;
import org.renvaren.app.lib.core.model.Library;

public class CollectionSettingsBuilder extends DefinitionReader {
    private Library collection;
    private String title = "";

    public void setTitle(String value) {
        title = value;
    }

    public void setCollection(Library value) {
        collection = value;
    }

    @Override
    protected DefinitionHandler create() {
        // A fresh handler is built on each call; passing the collection also registers it as the
        // handler's app definition.
        CollectionXmlHandler h = new CollectionXmlHandler();
        h.setCollection(collection);
        h.setTitle(title);
        return h;
    }
}
