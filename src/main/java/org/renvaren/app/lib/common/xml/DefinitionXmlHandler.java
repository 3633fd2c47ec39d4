package org.renvaren.app.lib.common.xml;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.AppDefinition;
import org.renvaren.app.lib.common.media.MediaSource;
import org.renvaren.app.lib.common.model.AudioProvider;
import org.renvaren.app.lib.common.model.AudioSetting;
import org.renvaren.app.lib.common.model.styles.StyleRule;
import org.renvaren.app.lib.common.model.tree.Tree;
import org.renvaren.app.lib.common.reader.DefinitionHandler;
import org.renvaren.app.lib.common.util.StringUtils;
import org.xml.sax.Attributes;

/**
 * The base handler of an app definition. It keeps the stack of open elements and one text buffer
 * for all of them, calls startElement(name, atts) and endElement(name, text) for every element,
 * and fills the parts common to all apps: styles (through getBookStyle), media sources (through
 * getMediaSource), trees (through getTreeFor) and audio settings.
 * <p>
 * The text buffer gathers all character data; it is cleared after each start hook has run (so a
 * start hook still sees the text before its element) and is not cleared at element ends.
 */
public abstract class DefinitionXmlHandler extends DefinitionHandler
{
	private AppDefinition appDefinition;
	private String title = "";
	private final List<String> elements = new ArrayList<String>();
	private final StringBuilder text = new StringBuilder();
	private final List<Tree> trees = new ArrayList<Tree>();
	/**
	 * Name of the open style element; null outside one or when it had no name attribute.
	 */
	private String styleName = null;

	/**
	 * The title the app definition gets when the document starts (unless it is empty).
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}

	protected void setAppDefinition(AppDefinition appDefinition)
	{
		this.appDefinition = appDefinition;
	}

	/**
	 * The text read since the last start of an element (or clearText).
	 */
	protected String getText()
	{
		return text.toString();
	}

	protected void clearText()
	{
		text.setLength(0);
	}

	/**
	 * The parent of the current element (the closing one, in endElement); "" at the root.
	 */
	protected String getParentElement()
	{
		// E.g. the stack [app, books, style] gives "books".
		return (elements.size() >= 2) ? elements.get(elements.size() - 2) : "";
	}

	/**
	 * Where the current element is: "epub", "layout", "book" or "bc" (a books element) after the
	 * nearest such element that encloses it, else "main".
	 */
	protected String getElementPath()
	{
		// The innermost match wins: a book inside books gives "book".
		for (int i = elements.size() - 1; i >= 0; i--)
		{
			String name = elements.get(i);
			if (name.equals("epub") || name.equals("layout") || name.equals("book"))
				return name;
			if (name.equals("books"))
				return "bc";
		}
		return "main";
	}

	@Override
	public void startDocument()
	{
		// appDefinition must be set before parsing starts; an empty title leaves the definition's
		// own title.
		if (StringUtils.isNotEmpty(title))
			appDefinition.setTitle(title);
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts)
	{
		// localName can be empty when the parser does not supply one; qName is used then.
		String name = localName.isEmpty() ? qName : localName;
		elements.add(name);
		startElement(name, atts);
		// Cleared after the hook, so at the element's end the buffer holds only text since this
		// start: for a parent, the text since its last child started.
		clearText();
	}

	@Override
	public void characters(char[] ch, int start, int length)
	{
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
	{
		String name = localName.isEmpty() ? qName : localName;
		endElement(name, text.toString());
		// Popped after the hook, so getParentElement there still names the closing element's
		// parent.
		elements.remove(elements.size() - 1);
	}

	/**
	 * Called when an element starts, with the element already on the stack.
	 */
	protected void startElement(String localName, Attributes atts)
	{
		if (localName.equals("style"))
		{
			styleName = atts.getValue("name");
		}
		else if (localName.equals("media-source"))
		{
			MediaSource source = getMediaSource(atts.getValue("type"));
			if (source != null)
				source.setLocation(atts.getValue("location"));
		}
		else if (localName.equals("tree"))
		{
			String name = atts.getValue("name");
			// A nameless tree pushes null so its end still pops one entry and keeps the stack in
			// step.
			trees.add((name != null) ? getTreeFor(name) : null);
		}
		else if (localName.equals("node") && !trees.isEmpty())
		{
			Tree parent = trees.get(trees.size() - 1);
			// Nodes under a skipped tree push null too; a node outside any tree pushes nothing,
			// and its end pops nothing.
			trees.add((parent != null) ? parent.addChild(atts.getValue("id")) : null);
		}
		else if (localName.equals("audio-setting"))
		{
			AudioProvider provider = AudioProvider.fromString(atts.getValue("provider"));
			appDefinition.getAppConfig().getAudioSettings().add(new AudioSetting(provider, atts.getValue("src")));
		}
	}

	/**
	 * Called when an element ends, with the element still on the stack; tagText is the text
	 * buffer.
	 */
	protected void endElement(String localName, String tagText)
	{
		if (localName.equals("style"))
		{
			if (styleName != null)
			{
				StyleRule rule = getBookStyle(styleName);
				if (rule != null)
					rule.setProperties(tagText);
			}
			styleName = null;
		}
		else if ((localName.equals("tree") || localName.equals("node")) && !trees.isEmpty())
		{
			trees.remove(trees.size() - 1);
		}
	}

	/**
	 * The style that a style element fills: the app's style of that name.
	 */
	protected StyleRule getBookStyle(String name)
	{
		return appDefinition.getAppConfig().getStyleSheet().getOrCreate(name);
	}

	/**
	 * The media source that a media-source element of this type (may be null) sets: the general
	 * source.
	 */
	protected MediaSource getMediaSource(String type)
	{
		return appDefinition.getMediaSource();
	}

	/**
	 * The tree that a tree element of this name fills, or null to skip it.
	 */
	protected abstract Tree getTreeFor(String name);
}
