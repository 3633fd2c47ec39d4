/*
 * Splits a Bloom book's HTML into separate pages and adds each content page, with its image,
 * pan/zoom layout and audio, to the book. parsePages scans every div or span tag that has
 * attributes and a class. Each bloom-page div closes the page before it and opens a new one. The
 * image, layout, duration, background audio and sentence id gathered from tags in between are held
 * in local variables. When the page closes, they are applied to it through applyLayout and
 * applyAudio. buildPage wraps each page's markup in a full HTML document that carries the book's
 * shared head.
 */
package org.renvaren.app.lib.reader.parser;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.reader.model.AudioClip;
import org.renvaren.app.lib.reader.model.BloomBook;
import org.renvaren.app.lib.reader.model.BloomPage;
import org.renvaren.app.lib.reader.model.PageType;
import org.renvaren.app.lib.reader.model.PlaybackMode;
import org.renvaren.app.lib.common.media.ImageLayout;
import org.renvaren.app.lib.common.media.MediaSource;
import org.renvaren.app.lib.common.media.style.CssStyle;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.common.xml.AttributeParser;
import org.xml.sax.Attributes;

public class BloomPageParser
{
	private BloomBook book;

	public BloomPageParser(BloomBook book)
	{
		this.book = book;
	}

	/**
	 * Builds a standalone document from the shared head and one page's markup, then registers the
	 * page with the book under its 1-based number as a string.
	 */
	private BloomPage buildPage(String commonHead, String pageContent, int pageNum)
	{
		String newline = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();
		sb.append("<html>").append(newline);
		sb.append(commonHead).append(newline);
		sb.append("<body>").append(newline);
		sb.append(pageContent).append(newline);
		sb.append("</body>").append(newline);
		sb.append("</html>");
		BloomPage page = getBook().addPage(Integer.toString(pageNum));
		page.setHtml(sb.toString());
		return page;
	}

	/**
	 * Creates the page's audio clip only when it has none yet, so a clip set earlier is never
	 * overwritten.
	 */
	private void applyAudio(BloomPage page,
			String bookBackgroundAudio, String backgroundAudioVolume, String duration,
			String sentenceTextId, MediaSource mediaSource)
	{
		if (page.getAudioClip() == null)
		{
			AudioClip audio = getBook().addAudioClip(page.getId());
			if (StringUtils.isNotEmpty (duration))
				audio.setDuration (duration);

			if (StringUtils.isNotEmpty(sentenceTextId))
			{
				String fileName = toAudioFileName(sentenceTextId);
				audio.getNarrationFile().setFilename(fileName);
				if (mediaSource != null)
					audio.getNarrationFile().setLocation(mediaSource.getLocation());
			}

			if (StringUtils.isNotEmpty(bookBackgroundAudio))
			{
				audio.getBackgroundFile().setFilename(StringUtils.getFileName(bookBackgroundAudio));
				if (mediaSource != null)
					audio.getBackgroundFile().setLocation(mediaSource.getLocation());
				audio.setPlaybackMode(PlaybackMode.PLAY_FILE);

				if (StringUtils.isNotEmpty(backgroundAudioVolume))
				{
					// A positive volume is stored as a percentage, e.g. "0.5" gives 50; zero or a
					// negative value leaves the volume unset.
					double volume = audio.parseVolume (backgroundAudioVolume);
					if (volume > 0)
						audio.getBackgroundFile().setVolume((int) (volume * 100));
				}
			}
			else if (getBook().isBackgroundAudioContinued())
				audio.setPlaybackMode(PlaybackMode.CONTINUE_FROM_PREVIOUS);
		}
	}

	/**
	 * Fills in only what the page lacks, so an image or layout already set is kept.
	 */
	private void applyLayout (BloomPage page, String pageImageFile,
		ImageLayout layout)
	{
		if (!page.hasImageFile() && StringUtils.isNotEmpty (pageImageFile))
			page.setImageFile(pageImageFile);

		if (!page.hasLayout())
			page.setLayout(layout);
	}

	public static boolean isBloomBook (String htmlString)
	{
		return htmlString.contains("BloomFormatVersion");
	}

	/**
	 * Substring tests, so any class containing "cover", "titlePage" or "bloom-backMatter" marks a
	 * page that is dropped.
	 */
	private boolean isContentPage (String classString)
	{
		boolean isCover = classString.contains("cover");
		boolean isTitle = classString.contains("titlePage");
		boolean isBackMatter = classString.contains("bloom-backMatter");
		return (!isCover && !isTitle && !isBackMatter);
	}

	private String toAudioFileName (String textId)
	{
		return textId + ".mp3";
	}

	private String extractHead (String html)
	{
		// DOTALL and the lazy quantifier match the first head element across line breaks; a
		// document with no head yields an empty string.
		String headRegex = "<head>.*?</head>";
		Pattern headPattern = Pattern.compile(headRegex, Pattern.DOTALL);
		Matcher headMatcher = headPattern.matcher (html);
		return (headMatcher.find()) ? headMatcher.group(0): "";
	}

	public BloomBook getBook()
	{
		return book;
	}

	public void parsePages(String html, MediaSource mediaSource)
	{
		String commonHead = extractHead (html);
		String imageFile = null;
		ImageLayout layout = null;
		String background = null;
		String backgroundVolume = null;
		String duration = null;
		String sentenceTextId = null;
		int pageNum = 1;
		boolean contentPage = true;

		// Matches only tags with a space after the name, so bare <div> or <span> tags are never
		// seen.
		Pattern bloomTagsPattern = Pattern.compile("<(div|span) (.*?)>");
		Matcher bloomTagsMatcher = bloomTagsPattern.matcher (html);

		int startPageIndex = -1;
		while (bloomTagsMatcher.find())
		{
			String bloomTagString = bloomTagsMatcher.group(1);
			boolean isDiv = bloomTagString.equalsIgnoreCase("div");
			boolean isSpan = bloomTagString.equalsIgnoreCase("span");
			String bloomTagAttributeString = bloomTagsMatcher.group(2);

			Attributes bloomAttributes = AttributeParser.parse(bloomTagAttributeString);

			String classValue = bloomAttributes.getValue("class");
			// Tags without a class carry nothing this parser uses.
			if (classValue == null)
				continue;

			if (isDiv && classValue.contains("bloom-page"))
			{
				int stopPageIndex = bloomTagsMatcher.start();
				// The previous page is emitted only if a page start was recorded at a positive
				// index and that page was a content page.
				if (contentPage && startPageIndex > 0)
				{
					// The page ends one character before the next bloom-page tag.
					String pageContent = html.substring(startPageIndex, stopPageIndex - 1);
					BloomPage page = buildPage (commonHead, pageContent, pageNum);
					applyLayout (page, imageFile, layout);
					applyAudio (page, background, backgroundVolume, duration, sentenceTextId, mediaSource);
					pageNum++;
				}
				startPageIndex = stopPageIndex;
				contentPage = isContentPage (classValue);
				// Per-page values are cleared here, so nothing from the previous page reaches the
				// next one.
				sentenceTextId = duration = null;
				background = bloomAttributes.getValue("data-backgroundaudio");
				backgroundVolume = bloomAttributes.getValue("data-backgroundaudiovolume");

				layout = null;
				imageFile = null;
			}
			else if (isDiv && classValue.contains("bloom-backgroundImage"))
			{
				String style = bloomAttributes.getValue("style");
				String imageExpr = new CssStyle(style).getProperty("background-image");
				if (StringUtils.isNotEmpty(imageExpr))
				{
					Pattern imagePattern = Pattern.compile("url\\('(.*?)'\\)");
					Matcher imageMatcher = imagePattern.matcher(imageExpr);
					if (imageMatcher.find())
						imageFile = imageMatcher.group(1);
				}
				String initialRectStr = bloomAttributes.getValue("data-initialrect");
				if (StringUtils.isNotEmpty(initialRectStr))
				{
					layout = new ImageLayout();
					layout.setInitialRect(initialRectStr);
				}
				String finalRectStr = bloomAttributes.getValue("data-finalrect");
				if (StringUtils.isNotEmpty(finalRectStr) && layout != null)
					layout.setFinalRect(finalRectStr);
				duration = bloomAttributes.getValue("data-duration");

				// Any background image marks the whole book as a picture story.
				getBook().setType(PageType.PICTURE_STORY);
			}
			else if (isSpan && classValue.contains("audio-sentence"))
			{
				// When a page has several audio-sentence spans, the last id wins and becomes the
				// narration file name.
				sentenceTextId = bloomAttributes.getValue("id");
			}
		}

		// The last page runs to the end of the document; its closing body and html tags are
		// removed because buildPage adds its own.
		if (contentPage && startPageIndex > 0)
		{
			String pageContent = html.substring(startPageIndex);
			pageContent = pageContent.replace ("</html>", "");
			pageContent = pageContent.replace ("</body>", "");
			BloomPage page = buildPage (commonHead, pageContent, pageNum);
			applyLayout (page, imageFile, layout);
			applyAudio (page, background,
				backgroundVolume, duration, sentenceTextId, mediaSource);
		}



	}
}
