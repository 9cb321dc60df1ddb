package text.html.tag.handler;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Renders the list tags of the help texts where Html.fromHtml leaves them to the tag handler: each
 * item on a line of its own behind a bullet.
 */
public class HtmlTagHandler implements Html.TagHandler {

	@Override
	public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
		if (tag.equalsIgnoreCase("li") && opening) {
			output.append("\n\u2022 ");
		} else if (tag.equalsIgnoreCase("ul") && !opening) {
			output.append("\n");
		}
	}
}
