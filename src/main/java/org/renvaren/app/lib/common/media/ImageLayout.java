package org.renvaren.app.lib.common.media;

/**
 * How an image moves on its page: the rect shown first and the rect shown last, each as
 * written in the book (e.g. "0 0 1 1").
 */
public class ImageLayout
{
	/**
	 * Both rects are kept as the text written in the book, unparsed, and stay null when the
	 * no-argument constructor is used.
	 */
	private String initialRect;
	private String finalRect;

	public ImageLayout()
	{
	}

	public ImageLayout(String initialRect, String finalRect)
	{
		this.initialRect = initialRect;
		this.finalRect = finalRect;
	}

	public String getInitialRect()
	{
		return initialRect;
	}

	public void setInitialRect(String initialRect)
	{
		this.initialRect = initialRect;
	}

	public String getFinalRect()
	{
		return finalRect;
	}

	public void setFinalRect(String finalRect)
	{
		this.finalRect = finalRect;
	}
}
