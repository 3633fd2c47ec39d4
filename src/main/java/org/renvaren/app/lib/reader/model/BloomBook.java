package org.renvaren.app.lib.reader.model;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.model.FileList;
import org.renvaren.app.lib.common.model.PropertySet;
import org.renvaren.app.lib.common.util.StringUtils;
import org.renvaren.app.lib.scripture.model.AudioStoryMode;
import org.renvaren.app.lib.scripture.model.BookFormat;
import org.renvaren.app.lib.scripture.model.BookType;
import org.renvaren.app.lib.scripture.model.EpubSettings;

/**
 * A book: its pages (or chapters) in order, and its type.
 */
public class BloomBook
{
	/**
	 * Holds every page in order, not just chapters. The introduction is kept apart.
	 */
	private final List<BloomPage> chapters = new ArrayList<BloomPage>();
	private PageType type;
	private String id;
	private String name;
	private String abbrev;
	private String group;
	private String subGroup;
	private String source;
	private String filename;
	private BookType bookType = BookType.DEFAULT;
	private BookFormat format = BookFormat.SFM;
	private AudioStoryMode audioStoryMode = AudioStoryMode.NONE;
	private int chapterCount;
	private int introCount;
	private final EpubSettings epubSettings = new EpubSettings();
	private final PropertySet features = new PropertySet();
	private final FileList files = new FileList();
	private final VerseLines headerParagraphs = new VerseLines();
	private BloomPage introduction;

	/**
	 * The pages in the order they were added.
	 */
	public List<BloomPage> getChapters()
	{
		return chapters;
	}

	/**
	 * Returns the page with this id, adding it at the end when the book does not have it yet.
	 */
	public BloomPage addPage(String id)
	{
		// Looking the id up first keeps ids unique, so adding the same id twice gives the same
		// page.
		BloomPage page = findPage(id);
		if (page == null)
		{
			page = new BloomPage(id);
			chapters.add(page);
		}
		return page;
	}

	/**
	 * Creates an audio clip and attaches it to the page with this id.
	 */
	public AudioClip addAudioClip(String pageId)
	{
		// When no page has the id, the clip is still returned but is attached to no page, so
		// getChapterAudio will not find it.
		AudioClip clip = new AudioClip();
		BloomPage page = findPage(pageId);
		if (page != null)
			page.setAudioClip(clip);
		return clip;
	}

	/**
	 * True when a page already in the book has a background audio file, whose playing a page
	 * without its own background audio continues.
	 */
	public boolean isBackgroundAudioContinued()
	{
		for (BloomPage page : chapters)
		{
			AudioClip clip = page.getAudioClip();
			if (clip != null && StringUtils.isNotEmpty(clip.getBackgroundFile().getFilename()))
				return true;
		}
		return false;
	}

	public PageType getType()
	{
		return type;
	}

	public void setType(PageType type)
	{
		this.type = type;
	}

	/**
	 * The book code, e.g. "GEN".
	 */
	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getAbbrev()
	{
		return abbrev;
	}

	public void setAbbrev(String abbrev)
	{
		this.abbrev = abbrev;
	}

	public void setGroup(String group)
	{
		this.group = group;
	}

	public void setSubGroup(String subGroup)
	{
		this.subGroup = subGroup;
	}

	public void setSource(String source)
	{
		this.source = source;
	}

	/**
	 * The name of the book's text file.
	 */
	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	public void setType(BookType bookType)
	{
		this.bookType = bookType;
	}

	public boolean isAudioStoryBook()
	{
		return bookType == BookType.AUDIO_STORY;
	}

	public void setFormat(BookFormat format)
	{
		this.format = format;
	}

	public AudioStoryMode getAudioStoryMode()
	{
		return audioStoryMode;
	}

	public void setAudioStoryMode(AudioStoryMode audioStoryMode)
	{
		this.audioStoryMode = audioStoryMode;
	}

	public int getChapterCount()
	{
		return chapterCount;
	}

	public void setChapterCount(int chapterCount)
	{
		this.chapterCount = chapterCount;
	}

	public void setIntroCount(int introCount)
	{
		this.introCount = introCount;
	}

	public EpubSettings getEpubSettings()
	{
		return epubSettings;
	}

	public PropertySet getFeatures()
	{
		return features;
	}

	public FileList getFiles()
	{
		return files;
	}

	/**
	 * The page (chapter) with this number, added when the book does not have it yet.
	 */
	public BloomPage getPage(int number)
	{
		// Not read-only: an unknown number adds a page with that id, e.g. 3 adds page "3".
		return addPage(Integer.toString(number));
	}

	/**
	 * The audio of a chapter, or null when it has none.
	 */
	public AudioClip getChapterAudio(int chapter)
	{
		BloomPage page = findPage(Integer.toString(chapter));
		return (page != null) ? page.getAudioClip() : null;
	}

	/**
	 * The audio of a chapter, added (with no files) when it has none.
	 */
	public AudioClip ensureChapterAudio(int chapter)
	{
		AudioClip clip = getChapterAudio(chapter);
		if (clip == null)
			clip = addAudioClip(getPage(chapter).getId());
		return clip;
	}

	/**
	 * Gives a chapter audio whose narration is found in the source src.
	 */
	public AudioClip addChapterAudio(int chapter, String src)
	{
		AudioClip clip = ensureChapterAudio(chapter);
		// Replaces the location of any earlier narration for the chapter.
		clip.getNarrationFile().setLocation(src);
		return clip;
	}

	/**
	 * The number of chapters that have audio.
	 */
	public int getChapterAudioCount()
	{
		int count = 0;
		for (BloomPage page : chapters)
		{
			if (page.getAudioClip() != null)
				count++;
		}
		return count;
	}

	/**
	 * True for the glossary book (book code "GLO").
	 */
	public boolean isGlossary()
	{
		// Written this way, a book with a null id gives false.
		return "GLO".equals(id);
	}

	/**
	 * True for a picture story (a page has a background image) or an audio story book.
	 */
	public boolean isStory()
	{
		return type == PageType.PICTURE_STORY || isAudioStoryBook();
	}

	/**
	 * True when one audio file (of a single-file audio story) serves the whole book.
	 */
	public boolean hasBookAudio()
	{
		return audioStoryMode == AudioStoryMode.SINGLE_FILE;
	}

	/**
	 * True when audio keys start with the chapter id, as they do with book audio.
	 */
	public static boolean usesChapterIds(BloomBook book)
	{
		// Null-safe: a null book gives false.
		return book != null && book.hasBookAudio();
	}

	/**
	 * The audio that a chapter plays: the book's audio when it has book audio, otherwise the
	 * chapter's own; null when there is none.
	 */
	public AudioClip getTimedAudio(BloomPage chapter)
	{
		if (hasBookAudio())
		{
			// With book audio the chapter argument does not choose the clip. Every chapter gets
			// the first clip in page order.
			for (BloomPage page : chapters)
			{
				if (page.getAudioClip() != null)
					return page.getAudioClip();
			}
			return null;
		}
		// In this branch chapter must not be null.
		return chapter.getAudioClip();
	}

	/**
	 * The lines before the first chapter (\id, \h, \mt ...).
	 */
	public VerseLines getHeaderParagraphs()
	{
		return headerParagraphs;
	}

	/**
	 * The chapter with this number, or null.
	 */
	public BloomPage getChapter(int number)
	{
		// Unlike getPage, an unknown number adds nothing and gives null.
		return findPage(Integer.toString(number));
	}

	/**
	 * The chapter after this one, or null at the end.
	 */
	public BloomPage getNextChapter(BloomPage chapter)
	{
		// BloomPage does not override equals, so this finds the same object. A page not in the
		// list gives null.
		int index = chapters.indexOf(chapter);
		// The bound leaves room for index + 1, so the last page gives null.
		return (index >= 0 && index < chapters.size() - 1) ? chapters.get(index + 1) : null;
	}

	public BloomPage getLastChapter()
	{
		return chapters.isEmpty() ? null : chapters.get(chapters.size() - 1);
	}

	public boolean hasIntroduction()
	{
		return introduction != null;
	}

	/**
	 * The introduction (page "0"), kept apart from the chapters; null when the book has none.
	 */
	public BloomPage getIntroduction()
	{
		return introduction;
	}

	public void setIntroduction(BloomPage introduction)
	{
		this.introduction = introduction;
	}

	private BloomPage findPage(String id)
	{
		for (BloomPage page : chapters)
		{
			// Ids are compared exactly: "03" and "3" are different pages.
			if (page.getId().equals(id))
				return page;
		}
		return null;
	}
}
