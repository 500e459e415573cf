/*
 * Downloads an XML answer from a URL and reads it with a SAX parser into a list of models, one per
 * row element, in document order. Subclasses supply newRow, which makes an empty model, and
 * setField, which maps a child element's name to a setter. The base sets status and comment
 * itself, so every model type gets them. The stream is closed whether parsing ends normally or
 * throws.
 */
package tj.agroinform.marketprices.lib;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the server's XML answer, a list of <row> elements with one plain child element per model
 * field, into one model per row. A status answer is a row that holds only status and comment.
 */
abstract class XMLParserBase<T extends GeneralModel> {

    protected abstract T newRow();

    protected abstract void setField(T row, String field, String text);

    public List<T> processFeed(String url) throws Exception {
        final List<T> rows = new ArrayList<T>();
        InputStream stream = new URL(url).openStream();
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(stream), new DefaultHandler() {
                private T row;
                private final StringBuilder text = new StringBuilder();

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes) {
                    if (qName.equals("row")) {
                        row = newRow();
                    }
                    // The buffer is cleared at each start tag, so at an end tag it holds just that
                    // element's text. For example, <name> Egg </name> gives "Egg" after the trim
                    // below.
                    text.setLength(0);
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    // SAX may deliver one element's text in several pieces, so they are appended
                    // rather than replaced.
                    text.append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) {
                    if (qName.equals("row")) {
                        rows.add(row);
                        row = null;
                    } else if (row != null) {
                        String value = text.toString().trim();
                        if (qName.equals("status")) row.setStatus(value);
                        else if (qName.equals("comment")) row.setComment(value);
                        else setField(row, qName, value);
                    }
                }
            });
        } finally {
            stream.close();
        }
        return rows;
    }
}
