/*
 * Turns an XML response into jobs through SAX callbacks, with the object acting as its own content
 * handler. parse stores the search and resets the job list and counter, then hands the stream to
 * the reader, which calls startElement, characters and endElement in document order. A job starts
 * at each element named by getJobElementName and is numbered and stored at its end tag. Every
 * other end tag met while a job is open fills that job with the buffered text.
 */
package evtetra.android.hireadroid.engine.parsers;

import evtetra.android.hireadroid.JobrioException;
import evtetra.android.hireadroid.engine.model.Job;
import evtetra.android.hireadroid.model.Search;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public abstract class AbsSaxResultParser extends DefaultHandler implements ResultParser {

	protected Search search;
	private ArrayList<Job> jobs;
	private Job currentJob;
	/**
	 * Holds the text seen since the latest start tag; characters may arrive in several chunks, so
	 * they are appended here.
	 */
	private final StringBuilder content = new StringBuilder();
	private int jobIdx;

	@Override
	public ArrayList<Job> parse(Search search, InputStreamReader is) throws IOException {
		this.search = search;
		jobs = new ArrayList<Job>();
		jobIdx = 0;
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			// external entities are never resolved
			try {
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException ignored) {
				// the parser does not offer these features
			}
			reader.setContentHandler(this);
			reader.parse(new InputSource(is));
		} catch (SAXException e) {
			// Any SAX failure, including one raised from a subclass callback, leaves parse as a
			// JobrioException.
			throw new JobrioException("Invalid XML format", e);
		} catch (ParserConfigurationException e) {
			throw new JobrioException("Invalid Parser configuration", e);
		}
		return jobs;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Clearing at each start tag means an end tag sees only the text since the most recent
		// start tag, which for a parent element includes its last child's text.
		if (content.length() > 0) {
			content.delete(0, content.length());
		}
		if (localName.equals(getJobElementName())) {
			currentJob = instanceOfJob(this.search);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if (currentJob != null) {
			if (localName.equals(getJobElementName())) {
				// The index is page times 100 plus a 0-based position, e.g. page 2, third job
				// gives 202.
				currentJob.sortIdx = search.page * 100 + (jobIdx++);
				currentJob.onJobCreated();
				jobs.add(currentJob);
				currentJob = null;
			} else {
				currentJob.fill(localName, content.toString());
			}
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		content.append(ch, start, length);
	}

	protected abstract String getJobElementName();

	protected abstract Job instanceOfJob(Search search);
}
