package org.renvaren.app.lib.common.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Reads the attributes written inside an HTML or XML start tag.
 */
public class AttributeParser
{
	// name="value", name='value', name=value or a bare name
	private static final Pattern ATTRIBUTE_PATTERN =
		Pattern.compile("([^\\s=\"'/>]+)(?:\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");

	private AttributeParser()
	{
	}

	/**
	 * Parses the text after the tag name, e.g. {@code class="page" id='p1'}. A bare name gets
	 * the value "". Values are kept as written (entities are not decoded).
	 */
	public static Attributes parse(String attributeText)
	{
		AttributesImpl attributes = new AttributesImpl();
		Matcher matcher = ATTRIBUTE_PATTERN.matcher(attributeText);
		while (matcher.find())
		{
			String name = matcher.group(1);
			String value = "";
			// The three value groups are alternatives, so at most one is non-null; a bare name
			// keeps the empty value.
			for (int group = 2; group <= 4; group++)
			{
				if (matcher.group(group) != null)
					value = matcher.group(group);
			}
			// A repeated name keeps its first value: "a=1 a=2" gives a="1".
			if (attributes.getIndex(name) < 0)
				attributes.addAttribute("", name, name, "CDATA", value);
		}
		return attributes;
	}
}
