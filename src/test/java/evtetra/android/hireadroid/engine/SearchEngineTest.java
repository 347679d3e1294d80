/*
 * Checks that SearchEngine's static lookup, reached through EngineUrlTest.engine, returns one
 * shared engine per tag and null for a tag it does not know. It also exercises the keyword helpers
 * every engine inherits: stripping regex matches, percent-encoding keywords while keeping an
 * appended parameter, and moving company:(…) groups into their own URL parameter. The tests share
 * no state beyond that lookup, so their order does not matter.
 */
package evtetra.android.hireadroid.engine;

import static evtetra.android.hireadroid.engine.EngineUrlTest.engine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import evtetra.android.hireadroid.JobrioConstants;
import evtetra.android.hireadroid.model.Location;
import evtetra.android.hireadroid.model.Search;

import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The engine registry and the keyword helpers of SearchEngine.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchEngineTest implements JobrioConstants {

    @Test
    public void instanceOfKeepsOneEnginePerTagAndNullForUnknownTag() {
        SearchEngine e = engine("Monster");
        assertTrue(e instanceof MonsterEngine);
        // Identity rather than equality: a second lookup with the same tag must hand back the same
        // instance, so every caller asking by tag shares one engine.
        assertSame(e, engine("Monster"));
        assertNull(engine("Craigslist"));
    }

    @Test
    public void stripOutMatchesKeepsInnerTextOrRemovesWholeMatch() {
        SearchEngine e = engine("SimplyHired");
        // With TITLE_REG the text inside title:(…) is kept and the wrapper dropped, outer blanks
        // are trimmed and the run of spaces before java collapses to one; the $ in $dev survives
        // unchanged.
        assertEquals("senior $dev java", e.stripOutMatches(" title:(senior $dev)   java ", TITLE_REG));
        // With the flag set each AND match is removed whole, including the trailing one; "java
        // android " then loses its doubled and trailing space.
        assertEquals("java android", e.stripOutMatches("java AND android AND", Pattern.compile("AND"), true));
        // A null query gives an empty string rather than an exception.
        assertEquals("", e.stripOutMatches(null, TITLE_REG));
    }

    @Test
    public void encodeKeywordsKeepsAppendedParameter() {
        SearchEngine e = engine("SimplyHired");
        // Only the keyword part is encoded; the &company= tail passes through as is, so its %20 is
        // not encoded a second time.
        assertEquals("senior%20dev&company=Acme%20Inc", e.encodeKeywords(" senior dev &company=Acme%20Inc"));
        assertEquals("java%20dev", e.encodeKeywords(" java dev "));
        assertEquals("", e.encodeKeywords(null));
    }

    @Test
    public void linkUpGroupsQuotedPhrasesAndMovesCompanyToItsOwnParameter() {
        SearchEngine e = engine("LinkUp");
        // Each company:(…) group becomes its own &company= parameter, placed after the remaining
        // keywords in the order the groups appear.
        assertEquals("java&company=Acme%20Inc&company=Big", e.extractParam("java company:(Acme Inc) company:(Big)", COMPANY_REG, "&company="));
        Search s = new Search("'senior dev' java \"big data\" company:(Acme Inc)", new Location());
        String url = e.initUrl(s);
        // Single- and double-quoted phrases both become parenthesised groups and the company
        // follows the keyword parameter; contains() is used because the host and location parts
        // are not under test.
        assertTrue(url, url.contains("&keyword=(senior%20dev)%20java%20(big%20data)&company=Acme%20Inc&sort=d"));
    }
}
