/*
 * Holds a fixed table of built-in style rules and registers the rows that fit the current app type
 * into the settings' styles. applyStyles walks the rows from top to bottom and tests each row's
 * app-type code against settings.isScriptureApp() and settings.isReadingApp(). A matching row then
 * becomes either a category (a heading row) or a style flagged as a default. Because rows are
 * visited in table order, the sequence of addCategory and addStyle calls follows the order in
 * which the rows are written here. The table is static and shared, and nothing in this class
 * writes to it.
 */
package org.renvaren.app.lib.stylesheet;

import org.renvaren.app.lib.common.util.StringUtils;

/**
 * Class of built-in style rules.
 * 
 * The first item lists the app types the rule applies to:
 *    "S" for Scripture apps
 *    "R" for reading apps
 *    "-" marks the type the rule does not apply to
 * The second item is the style name (empty for a group heading).
 * The third item is title.
 * The fourth item is properties.
 */
public class ScriptureStyles {

  /**
   * applyStyles reads every row by index 0 through 3, so each row needs four strings; a shorter
   * row throws ArrayIndexOutOfBoundsException when it is read. Property strings are
   * semicolon-separated name:value pairs passed on unchanged. Many values are symbolic names such
   * as TextColor, TitlesColor or font1 rather than literal colors or fonts. Titles are not unique:
   * "Chapter Number", "Liturgical Note", "Image Caption" and "Contents Item Link" each appear on
   * two rows with different style names.
   */
  private static final String[][] styleRules = new String[][]{

  // ---------------- General Settings --------------------- 
  {"SR", "",         "Main",                                     ""},
  {"SR", "ui.background",              "Main Background Color", "background-color:BackgroundColor;"},

  {"SR", "ui.bar.action",              "App Toolbar",          "color-top:ActionBarTopColor; color-bottom:ActionBarBottomColor;"},
  {"SR", "ui.bar.audio",               "Audio Toolbar",        "color-top:AudioBarTopColor; color-bottom:AudioBarBottomColor;"},
  {"SR", "ui.dialog",                  "Dialog Box",           "background-color: DialogBackgroundColor;"},
  {"SR", "ui.menu",                    "Menu",                 "font-family:font1;"},
  {"SR", "ui.message-box",             "Message Box",          "font-family:system;"},
  {"SR", "ui.button.about-close",      "About Close Button",   "font-family:font1; font-size:18sp; font-weight:normal;"},

  {"S-", "ui.pane1",                   "Pane 1",               "background-color: Pane1BackgroundColor;"},
  {"S-", "ui.pane2",                   "Pane 2",               "background-color: Pane2BackgroundColor;"},

  {"S-", "ui.pane1.name",              "Pane 1 Name",          "color: Pane1NameTextColor; background-color: Pane1BackgroundColor; border-color: PaneNameBorderColor;"},
  {"S-", "ui.pane2.name",              "Pane 2 Name",          "color: Pane2NameTextColor; background-color: Pane2BackgroundColor; border-color: PaneNameBorderColor;"},

  {"S-", "ui.pane-separator-line",     "Pane Separator Line",   "color: PaneSeparatorColor; width: 2dp;"},
  {"S-", "ui.pane-separator-handle",   "Pane Separator Handle", "color: PaneSeparatorHandleColor; width: 12dp; height: 60dp;"},
  {"S-", "ui.pane-separator-handle-grip","Pane Separator Handle Grip", "color: PaneSeparatorHandleGripColor;"},

  {"S-", "ui.layouts.tabs",            "Layouts Config Tabs",   "color: ActionBarTopColor; background-color: DialogBackgroundColor;"},
  {"S-", "ui.layouts.title",           "Layouts Config Title",  "color: TextColor; font-weight: bold;"},
  {"S-", "ui.layouts.number",          "Layouts Config Number", "color: TextColor; font-weight: normal;"},
  {"S-", "ui.layouts.selector",        "Layouts Config Selector","color: TextColor; font-weight: normal;"},

  // ---------------- Selectors --------------------- 
  {"SR", "",         "Selectors",                                ""},
  {"SR", "ui.selector.book",           "Book Selector",        "font-family:font1; font-size:20sp; font-weight:bold; color:white; "},
  {"SR", "ui.selector.chapter",        "Chapter Selector",     "font-family:font1; font-size:20sp; font-weight:bold; color:white; "},

  {"SR", "ui.button.book-list",        "Book Button (List)",   "font-family:font1; font-size:23sp; color:BookButtonTextColor; background-color:BookListDefaultColor; height:50dp;"},

  {"SR", "ui.button.book-grid",        "Book Button (Grid)",   "font-family:font1; font-size:16sp; font-weight:normal; color:BookButtonTextColor; background-color:BookButtonDefaultColor; width:50dp; height:50dp;"},
  {"SR", "ui.text.book-group-title",   "Book Group Title",     "font-family:font1; font-size:16sp; font-weight:bold; color:BookButtonTextColor; height:30dp;"},

  {"SR", "ui.button.chapter-number",   "Chapter Button",       "font-family:font1; font-size:18sp; font-weight:normal; color:ChapterButtonTextColor; background-color:ChapterButtonColor; width:50dp; height:50dp;"},
  {"SR", "ui.button.chapter-intro",    "Chapter Intro Button", "font-family:font1; font-size:16sp; font-weight:normal; color:ChapterButtonTextColor; background-color:ChapterButtonIntroColor; height:35dp;"},

  // ---------------- Search --------------------- 
  {"SR", "",         "Search",                                   ""},
  {"SR", "ui.search.entry-text",     "Search Entry Text",      "font-family:font1; font-size:22sp; color:SearchTextColor;"},
  {"SR", "ui.search.button",         "Search Button",          "font-family:font1; font-size:22sp; color:SearchButtonTextColor; background-color:SearchButtonColor; "},
  {"SR", "ui.search.checkbox",       "Search Checkbox",        "font-family:font1; font-size:18sp; color:TextColor;"},
  {"SR", "ui.search.buttons",        "Search Input Buttons",   "font-family:font1; font-size:22sp; font-weight:bold; color:SearchButtonTextColor; background-color:SearchButtonColor; width:30dp; height:35dp;"},

  {"SR", "ui.search.results-reference","Search Results Reference","font-family:font1; font-size:20sp; font-weight:bold; color:TitlesColor; "},
  {"SR", "ui.search.results-context",  "Search Results Context",  "font-family:font1; font-size:19sp; color:TextColor;"},
  {"SR", "ui.search.progress-label",   "Search Progress Label",   "font-family:font1; font-size:18sp; color:TextColor;"},

  {"SR", "ui.search.info-panel",        "Search Info Panel",      "font-family:font1; font-size:13sp; color:TextColor;"},
  {"SR", "ui.search.progress-button",   "Search Progress Button", "font-family:font1; font-size:22sp; color:SearchProgressButtonTextColor; background-color:SearchProgressButtonColor; "},

  // ---------------- Stylesheet (HTML) --------------------- 
  {"SR", "",         "Body",                            ""},
  {"SR", "body",                       "Body",                 "font-family:font1; direction:ltr; font-size:20px; font-weight:normal; font-style:normal; color:TextColor; margin-top:16px; margin-bottom:10px;"},
  {"SR", "body.single",                "Body (single language)", "margin-left:5%; margin-right:5%; margin-bottom:60px;"},
  {"SR", "body.verse-by-verse",        "Body (verse-by-verse)", "margin-left:5%; margin-right:5%; margin-bottom:60px;"},
  {"SR", "body.about",                 "About Box",            "margin-left:4%; margin-right:4%; color:TextColor; background-color:DialogBackgroundColor;"},
  {"S-", "body.scrpopup",              "Scripture Popup",      "margin-left:4%; margin-right:4%; color:TextColor; background-color:FootnoteBackgroundColor; margin-top:8px;"},
  {"SR", "body.story",                 "Story Page",           "margin-left:5%; margin-right:5%; color:TextColor; background-color:BackgroundColor; margin-top:2px; margin-bottom:60px;"},
  {"SR", "body.glossary",              "Glossary Popup",       "margin-left:4%; margin-right:4%; margin-top:4px; background-color:FootnoteBackgroundColor;"},

  {"SR", "",         "Links",                                    ""},
  {"SR", "a:link",                     "Link",                 "color:LinkColor; font-style:inherit; text-decoration:underline;"},
  {"S-", "a.verse-link",               "Verse Number Link",    "text-decoration:none;"},
  {"SR", "a.audio-link",               "Audio Clip Link",      "text-decoration:underline;"},
  {"SR", "a.web-link",                 "Web Link",             "text-decoration:underline;"},
  {"SR", "highlighting",               "Audio Highlighting",   "background-color:TextHighlightColor;"},

  {"SR", "",         "Numbers",                                  ""},
  {"SR", "div.c",                      "Chapter Number",       "text-align:left; color:TitlesColor; font-size:140%; font-weight:bold;"},
  {"S-", "div.c-drop",                 "Chapter Number",       "float: left; position: relative; padding-right: 0.3em; text-indent: 0; color:TitlesColor; font-size:150%; font-weight:bold;"},
  {"SR", "div.cl",                     "Chapter Title",        "text-align:left; color:TitlesColor; font-size:110%; font-weight:bold;"},
  {"S-", "span.v",                     "Verse Number",         "color:VerseNumberColor; font-size:70%; position: relative; top: -0.4em;"},
  {"S-", "span.vsp",                   "Space after Verse Number","font-size:50%;"},
  {"S-", "span.va",                    "Alternate Verse Number","color:VerseNumberColor; font-style:italic; font-size:70%; position: relative; top: -0.4em;"},

  {"SR", "",         "Headings",                                 ""},
  {"SR", "div.s",                      "Section Heading 1",    "text-align:center; padding-top:30px; padding-bottom:2px; color:TitlesColor; font-weight:bold; font-size:110%;"},
  {"SR", "div.s2",                     "Section Heading 2",    "text-align:center; padding-top:20px; padding-bottom:2px; color:TitlesColor; font-weight:bold; font-size:100%;"},
  {"SR", "div.ms",                     "Major Section",        "text-align:center; padding-top:30px; padding-bottom:8px; color:TitlesColor; font-weight:bold; font-size:120%;"},
  {"SR", "div.ms2",                    "Major Section 2",      "text-align:center; padding-top:30px; padding-bottom:8px; color:TitlesColor; font-weight:bold; font-size:110%;"},
  {"SR", "div.r",                      "Parallel Passage Reference",  "text-align:center; padding-bottom:2px; font-style:italic; font-size:90%;"},
  {"SR", "div.r a",                    "Parallel Passage Ref Link","color:TextColor;"},
  {"SR", "div.sr",                     "Section Reference Range",  "text-align:center; padding-bottom:2px; font-style:italic; font-size:90%;"},
  {"SR", "div.mr",                     "Major Section Reference",  "text-align:center; font-style:italic;"},
  {"SR", "span.rq",                    "Inline Quotation Reference",  "font-style:italic;"},
  {"SR", "div.d",                      "Descriptive Title",    "text-align:center; font-style:italic;"},
  {"S-", "div.sp",                     "Speaker Identification","padding-top:6px; font-style:italic;"},
  {"SR", "div.mt",                     "Major Title 1",        "text-align:center; color:TitlesColor; font-weight:bold; font-size:150%;"},
  {"SR", "div.mt2",                    "Major Title 2",        "text-align:center; color:TitlesColor; font-weight:bold; font-size:110%;"},
  {"SR", "div.mt3",                    "Major Title 3",        "text-align:center; color:TitlesColor; font-weight:bold; font-size:100%;"},
  {"SR", "div.mt4",                    "Major Title 4",        "text-align:center; color:TitlesColor; font-weight:bold; font-size:90%;"},

  {"S-", "div.mte",                    "Major Title at Ending 1",   "text-align:center; color:TitlesColor; font-weight:bold; font-size:150%;"},
  {"S-", "div.mte2",                   "Major Title at Ending 2",   "text-align:center; color:TitlesColor; font-weight:bold; font-size:110%;"},
  {"S-", "div.mte3",                   "Major Title at Ending 3",   "text-align:center; color:TitlesColor; font-weight:bold; font-size:100%;"},

  {"SR", "",         "Paragraphs",                               ""},  // PARAGRAPHS  
  {"SR", "div.p",                      "Normal Paragraph",     "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:3%;"},
  {"SR", "div.m",                      "Flush Margin Paragraph","padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0;"},
  {"SR", "div.pc",                     "Centred Paragraph",    "padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0; text-align:center;"},
  {"SR", "div.pmo",                    "Embedded Text Opening","padding-left:5%; padding-right:5%; padding-top:12px; text-indent:0;"},
  {"SR", "div.pm",                     "Embedded Text Paragraph","padding-left:5%; padding-right:5%; padding-top:12px; text-indent:0;"},
  {"SR", "div.pmc",                    "Embedded Text Closing","padding-left:5%; padding-right:5%; padding-top:12px; text-indent:0;"},
  {"SR", "div.pmr",                    "Embedded Text Refrain","padding-left:0%; padding-right:0%; padding-top:6px; text-indent:0; text-align:right;"},
  {"SR", "div.pr",                     "Right-Aligned Paragraph","padding-left:0%; padding-right:0%; padding-top:12px; text-indent:0; text-align:right;"},
  {"SR", "div.pi",                     "Indented Paragraph",   "padding-left:8%; padding-right:0%; padding-top:12px; text-indent:3%;"},
  {"SR", "div.mi",                     "Intented Flush Left Paragraph",   "padding-left:8%; padding-right:0%; padding-top:12px; text-indent:0;"},
  {"S-", "div.lit",                    "Liturgical Note",      "text-align:right;"},

  {"SR", "",         "Poetry",                                   ""}, // POETRY  
  {"SR", "div.q",                      "Poetry Line 1",        "padding-left:20%; padding-right:2%; text-indent:-15%;"},
  {"S-", "div.q-v",                    "Poetry Line 1 (1-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-18%;"},
  {"S-", "div.q-vv",                   "Poetry Line 1 (2-digit verse num)",   "padding-left:20%; padding-right:2%; text-indent:-19%;"},

  {"SR", "div.q2",                     "Poetry Line 2",        "padding-left:20%; padding-right:2%; text-indent:-8%;"},
  {"S-", "div.q2-v",                   "Poetry Line 2 (1-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-11%;"},
  {"S-", "div.q2-vv",                  "Poetry Line 2 (2-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-13%;"},

  {"SR", "div.q3",                     "Poetry Line 3",        "padding-left:20%; padding-right:2%; text-indent:-5%;"},
  {"S-", "div.q3-v",                   "Poetry Line 3 (1-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-8%;"},
  {"S-", "div.q3-vv",                  "Poetry Line 3 (2-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-10%;"},

  {"SR", "div.q4",                     "Poetry Line 4",        "padding-left:20%; padding-right:2%; text-indent:-2%;"},
  {"S-", "div.q4-v",                   "Poetry Line 4 (1-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-5%;"},
  {"S-", "div.q4-vv",                  "Poetry Line 4 (2-digit verse num)", "padding-left:20%; padding-right:2%; text-indent:-7%;"},

  {"SR", "div.qc",                     "Poetry Line Centred",  "text-align:center;"},
  {"SR", "div.qr",                     "Poetry Line Right",    "text-align:right;"},
  {"SR", "div.qm",                     "Embedded Text Poetic Line", "padding-left:20%; padding-right:2%; text-indent:-8%;"},
  {"SR", "div.qm2",                    "Embedded Text Poetic Line 2","padding-left:20%; padding-right:2%; text-indent:-5%;"},
  {"S-", "div.qa",                     "Acrostic Heading",     "text-align:center; font-style:italic;"},
  {"S-", "span.qs",                    "Selah",                "font-style:italic;"},
  {"SR", "div.b",                      "Blank Line",           "padding-top:0px; line-height:60%;"},
  {"SR", "div.top-spacing",            "Spacing at top of list or poetry",            "padding-top:12px;"},

  {"SR", "",         "Lists",                                    ""},
  {"SR", "div.li",                     "List Item 1",          "padding-left:20%; text-indent:-15%;"},
  {"S-", "div.li-v",                   "List Item 1 (1-digit verse num)",     "padding-left:20%; text-indent:-18%;"},
  {"S-", "div.li-vv",                  "List Item 1 (2-digit verse num)",    "padding-left:20%; text-indent:-19%;"},

  {"SR", "div.li2",                    "List Item 2",          "padding-left:20%; text-indent:-8%;"},
  {"S-", "div.li2-v",                  "List Item 2 (1-digit verse num)",    "padding-left:20%; text-indent:-11%;"},
  {"S-", "div.li2-vv",                 "List Item 2 (2-digit verse num)",   "padding-left:20%; text-indent:-13%;"},

  {"SR", "div.li3",                    "List Item 3",          "padding-left:12%;"},

  {"S-", "",         "Special Text",                             ""},
  {"S-", "span.add",                   "Translator's Addition","font-style:italic;"},
  {"S-", "span.bk",                    "Quoted Book Title",    "font-style:italic;"},
  {"S-", "span.dc",                    "Deuterocanonical/LXX additions",   "font-style:italic;"},
  {"S-", "span.lit",                   "Liturgical Note",      "font-weight:bold;"},
  {"S-", "span.nd",                    "Name of God",          "font-variant:small-caps;"},
  {"S-", "span.ord",                   "Ordinal number ending","font-size:70%; position: relative; top: -0.4em;"},
  {"S-", "span.pn",                    "Proper Name",          "font-style:italic;"},
  {"S-", "span.qt",                    "Quoted Text",          "font-style:italic;"},
  {"S-", "span.sig",                   "Signature of author",  "font-style:italic;"},
  {"S-", "span.sls",                   "Text based on secondary language","font-style:italic;"},
  {"S-", "span.tl",                    "Transliterated words", "font-style:italic;"},
  {"S-", "span.k",                     "Keyword",              "font-weight:bold;"},
  {"S-", "span.wj",                    "Words of Jesus",       "color:red;"},
  {"S-", "span.vp",                    "Published Verse Number",  "color:VerseNumberColor; font-size:80%;"},

  {"SR", "",         "Formatting",                               ""},
  {"SR", "span.em",                    "Emphasis",             "font-style:italic;"},
  {"SR", "span.bd",                    "Bold",                 "font-weight:bold;"},
  {"SR", "span.it",                    "Italic",               "font-style:italic;"},
  {"SR", "span.bdit",                  "Bold Italic",          "font-weight:bold; font-style:italic;"},
  {"SR", "span.ul",                    "Underline",            "text-decoration:underline;"},
  {"SR", "span.sc",                    "Small Caps",           "font-variant:small-caps;"},
  {"SR", "span.no",                    "Normal Text",          "font-style:normal; font-weight:normal; font-variant:normal;"},
  {"S-", "",                           "Footnotes",     ""},
  {"S-", "span.fr",                    "Footnote Reference",    "font-weight:bold;"},
  {"S-", "span.fk",                    "Footnote Keyword",      "font-weight:bold;"},
  {"S-", "span.fq",                    "Footnote Translation Quotation",      "font-style:italic;"},
  {"S-", "span.fqa",                   "Footnote Alternative Translation",      "font-style:italic;"},
  {"S-", "span.fl",                    "Footnote Label",      "font-style:italic;"},
  {"S-", "span.fv",                    "Footnote Verse Number", "color:VerseNumberColor; font-size:70%; font-style:normal; position: relative; top: -0.4em;"},
  {"S-", "body.footnote",              "Footnote Popup",       "margin-left:4%; margin-right:4%; background-color:FootnoteBackgroundColor;"},
  {"S-", "span.glossary",              "",                     ""},
  {"S-", "span.footnote",              "",                     "color:navy;"},

  {"S-",  "",                          "Cross References",      ""},
  {"S-", "span.xo",                    "Cross Reference Origin",    "font-weight:bold;"},
  {"S-", "span.xk",                    "Cross Reference Keyword",      "font-weight:bold;"},
  {"S-", "body.crossref",              "Cross Ref Popup",       "margin-left:4%; margin-right:4%; background-color:FootnoteBackgroundColor;"},

  {"SR", "",         "Illustrations",                            ""},
  {"SR", "span.image",                 "Image",                ""},
  {"SR", "div.image-block",            "Image Block",          "text-align:center; padding-top:10px;"},
  {"SR", "div.caption",                "Image Caption",        "text-align:center; padding-top:6px;"},
  {"SR", "span.caption",               "Image Caption",        "font-style:italic; font-size:90%;"},

  {"SR", "",         "Introductions",                            ""},
  {"SR", "div.is",                     "Intro Section Heading",        "text-align:center; padding-top:30px; padding-bottom:2px; color:TitlesColor; font-weight:bold; font-size:110%;"},
  {"SR", "div.is2",                    "Intro Section Heading 2",        "text-align:center; padding-top:20px; padding-bottom:2px; color:TitlesColor; font-weight:bold; font-size:110%;"},
  {"SR", "div.imt",                    "Intro Major Title 1",	  "text-align:center; color:TitlesColor; font-weight:bold; font-size:130%;"},
  {"SR", "div.imt2",                   "Intro Major Title 2",	  "text-align:center; color:TitlesColor; font-weight:bold; font-size:130%;"},
  {"SR", "div.imte",                   "Intro Major Title Ending 1", "text-align:center; color:TitlesColor; font-weight:bold; font-size:130%;"},
  {"SR", "div.imte2",                  "Intro Major Title Ending 2", "text-align:center; color:TitlesColor; font-weight:bold; font-size:130%;"},
  {"SR", "div.iot",                    "Intro Outline Title",     "text-align:left; color:TitlesColor; font-weight:bold;"},
  {"SR", "span.ior",                   "Intro Outline Reference", "font-style:italic;"},
  {"SR", "div.io",                     "Intro Outline Entry 1",   "padding-left:4%;"},
  {"SR", "div.io2",                    "Intro Outline Entry 2",   "padding-left:6%;"},
  {"SR", "div.io3",                    "Intro Outline Entry 3",   "padding-left:8%;"},
  {"SR", "div.ip",                     "Intro Paragraph",         "padding-top:12px; text-indent:3%;"},
  {"SR", "div.ipr",                    "Intro Right-Aligned Paragraph",         "padding-top:12px; text-align:right;"},
  {"SR", "div.im",                     "Intro Flush Margin",     "padding-top:12px; text-indent:0;"},
  {"SR", "div.ili",                    "Intro List Item",        "padding-top:8px; padding-left:5%;"},
  {"SR", "div.iq",                     "Intro Poetic Line",      "padding-left:5%; padding-top:12px; padding-right:2%;"},


  {"SR", "",         "Tables",                                   ""},
  {"SR", "table",                       "Table",                   "font-size:90%;"},
  {"SR", "td.th1",                      "Table Heading 1",         "text-align:left; font-style:italic;"},
  {"SR", "td.th2",                      "Table Heading 2",         "text-align:left; font-style:italic;"},
  {"SR", "td.th3",                      "Table Heading 3",         "text-align:left; font-style:italic;"},
  {"SR", "td.th4",                      "Table Heading 4",         "text-align:left; font-style:italic;"},
  {"SR", "td.th5",                      "Table Heading 5",         "text-align:left; font-style:italic;"},
  {"SR", "td.th6",                      "Table Heading 6",         "text-align:left; font-style:italic;"},
  {"SR", "td.thr1",                     "Table Heading 1 Right Aligned",    "text-align:right; font-style:italic;"},
  {"SR", "td.thr2",                     "Table Heading 2 Right Aligned",    "text-align:right; font-style:italic;"},
  {"SR", "td.thr3",                     "Table Heading 3 Right Aligned",    "text-align:right; font-style:italic;"},
  {"SR", "td.thr4",                     "Table Heading 4 Right Aligned",    "text-align:right; font-style:italic;"},
  {"SR", "td.thr5",                     "Table Heading 5 Right Aligned",    "text-align:right; font-style:italic;"},
  {"SR", "td.thr6",                     "Table Heading 6 Right Aligned",    "text-align:right; font-style:italic;"},
  {"SR", "td.tc1",                      "Table Cell 1",            "text-align:left;"},
  {"SR", "td.tc2",                      "Table Cell 2",            "text-align:left;"},
  {"SR", "td.tc3",                      "Table Cell 3",            "text-align:left;"},
  {"SR", "td.tc4",                      "Table Cell 4",            "text-align:left;"},
  {"SR", "td.tc5",                      "Table Cell 5",            "text-align:left;"},
  {"SR", "td.tc6",                      "Table Cell 6",            "text-align:left;"},
  {"SR", "td.tcr1",                     "Table Cell 1 Right Aligned",       "text-align:right;"},
  {"SR", "td.tcr2",                     "Table Cell 2 Right Aligned",       "text-align:right;"},
  {"SR", "td.tcr3",                     "Table Cell 3 Right Aligned",       "text-align:right;"},
  {"SR", "td.tcr4",                     "Table Cell 4 Right Aligned",       "text-align:right;"},
  {"SR", "td.tcr5",                     "Table Cell 5 Right Aligned",       "text-align:right;"},
  {"SR", "td.tcr6",                     "Table Cell 6 Right Aligned",       "text-align:right;"},

  {"SR", "",         "Footers",                                           ""},
  {"SR", "div.footer",               "Footer Box",           "margin-top:1.5em; padding-top:12px; padding-bottom:12px; padding-left:12px; padding-right:12px; background-color:FooterBackgroundColor;"},
  {"SR", "span.footer",              "Footer Text",          "font-size:80%;"},
  {"SR", "span.ref",                 "Reference Title",      "color:TitlesColor; font-weight:bold; font-size:90%;"},
  {"SR", "span.reflink",             "Reference Link",       "white-space:nowrap;"},

  {"SR", "",         "Contents",                                          ""},
  {"SR", "body.contents",            "Contents Page",        "font-size:20px; margin-left:1%; margin-right:3%; background-color:ContentsBackgroundColor;"},
  {"SR", "div.contents-item-block",  "Contents Item",        "clear:both; overflow:hidden; margin-top:6px; margin-bottom:6px; padding-top:6px; padding-bottom:6px; padding-left:6px; padding-right:6px; box-shadow: 1px 1px 1px ContentsItemBlockShadowColor;"},
  {"SR", "div.contents-text-block",  "Contents Text Block",  "overflow:hidden;"},
  {"SR", "a.contents-link",          "Contents Item Link",           "text-decoration:none; display:block; "},
  {"SR", "a.contents-link-ref",      "Contents Item (Reference)",    "background-color:ContentsItemBlockRefColor;"},
  {"SR", "a.contents-link-screen",   "Contents Item (Screen)",       "background-color:ContentsItemBlockScreenColor;"},
  {"SR", "a.contents-link :hover",   "Contents Item Link",           "text-decoration:none; background-color:ContentsItemTouchColor;"},
  {"SR", "div.contents-image-block", "Contents Image Block",  "box-sizing:border-box; margin-right:12px; width:50%; height:auto; float:left; overflow:hidden;"},
  {"SR", "img.contents-image",       "Contents Image",        "width:100%; height:auto;"},
  {"SR", "div.contents-title",      "Contents Item Title",          "color:ContentsTitleColor; font-size:100%; font-weight:bold;"},
  {"SR", "div.contents-subtitle",   "Contents Item Subtitle",    "color:ContentsSubtitleColor; font-size:90%; font-weight:normal;"},
  {"SR", "div.contents-ref",        "Contents Item Reference",        "color:ContentsReferenceColor; font-size:80%; font-style:normal;"},

  {"S-", "",         "Miscellaneous",        ""},
  {"S-", "div.verse-block",            "Verse Block",          "padding-top: 0.5em;"},
  {"S-", "div.verse-by-verse-block",   "Verse-By-Verse Block", "padding-left: 5%; padding-bottom: 1em;"},
  {"S-", "div.verse-by-verse-verse",   "Verse-By-Verse Verse", "padding-top: 0.5em; "},
  {"S-", "div.verse-by-verse-1",       "Verse-By-Verse 1",     "color: VerseByVerseColor1; "},
  {"S-", "div.verse-by-verse-2",       "Verse-By-Verse 2",     "color: VerseByVerseColor2; "},

  };

  public static void applyStyles(Settings settings) {
    // The index loop visits all rows in declaration order and judges each row on its own, with no
    // state carried between rows. Nothing here checks what was added before, so calling this
    // method twice sends every matching row to addStyle or addCategory a second time.
    for (int i = 0; i < styleRules.length; i++) {
      // The app-type code from column 0.
      String appTypes = styleRules[i][0];
      // contains looks for the letter anywhere in the code, so "SR" passes for either app type,
      // "S-" passes only for Scripture apps, and the '-' placeholder itself never matches. If both
      // checks return true, the || still lets each row through only once; if neither returns true,
      // no row passes and nothing is added. Heading rows carry their own code, so for a
      // reading-only app the "Special Text", "Footnotes", "Cross References" and "Miscellaneous"
      // headings, all "S-", drop out together with their "S-" rows.
      if ((settings.isScriptureApp() && appTypes.contains("S")) || (settings.isReadingApp() && appTypes.contains("R"))) {
        // Columns 1 to 3 are read only after the row passes the app-type test, so the remaining
        // entries of a non-matching row are never touched. Only the style name read here decides
        // between adding a style and adding a heading.
        String styleName = styleRules[i][1];
        // The title goes to addCategory for heading rows and to addStyle otherwise. It may be
        // empty, as for span.glossary and span.footnote, and those rows are still added as styles
        // because only the style name is checked.
        String title = styleRules[i][2];
        // Properties are passed exactly as written, including trailing spaces on some rows and the
        // empty string on span.image and span.glossary. Heading rows also hold an empty string
        // here, but the value goes unused for them because addCategory takes only the title.
        String properties = styleRules[i][3];
        // An empty style name marks a group heading
        if (StringUtils.isNotEmpty(styleName))
          settings.getStyles().addStyle(styleName, title, properties).setDefault(true);
        else
          settings.getStyles().addCategory(title);
      }
    }
  }

}
