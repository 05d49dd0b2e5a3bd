package app.priletia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kk.applocker.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class PatternEncodingTest {

    /** A swipe across a cell takes it in; the drawn string parses back to the drawn cells. */
    @Test
    public void drawnPatternParsesBack() {
        PatternView v = new PatternView(RuntimeEnvironment.getApplication());
        TestSupport.draw(v, 6, 2, 5, 8);
        assertEquals("\6\4\2\5\10", v.getPatternString());
        assertEquals(v.getPattern(), PatternParser.parsePattern(v.getPatternString()));
    }
}
