package org.renvaren.app.lib.common.model;

/**
 * A file of a book: its name, the key it is obfuscated with (stored as given) and its index.
 */
public class FileEntry
{
	/**
	 * The name is fixed at construction; the other fields are set afterwards.
	 */
	private final String name;
	private String obfuscationKey;
	private String index;
	private String content;

	public FileEntry(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public String getObfuscationKey()
	{
		return obfuscationKey;
	}

	public void setObfuscationKey(String obfuscationKey)
	{
		this.obfuscationKey = obfuscationKey;
	}

	public void setIndex(String index)
	{
		this.index = index;
	}

	/**
	 * True when the file's text (e.g. a stylesheet or script of an HTML book) has been loaded.
	 */
	public boolean hasContent()
	{
		// Null content means not loaded; an empty string counts as loaded.
		return content != null;
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
