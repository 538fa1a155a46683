/*
 * Checks how getElementInfo assigns paragraphs to questions, rendering each result as index:text
 * for comparison.
 */
package app.ixberio.service;

import app.ixberio.model.ElementInfo;

import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ElementServiceTest {

    private List<String> elementInfo(String html) throws Exception {
        return new ElementService().getElementInfo(Jsoup.parse(html).select("p")).stream()
                .map(elementInfo -> elementInfo.getIndex() + ":" + elementInfo.getElement().text())
                .collect(Collectors.toList());
    }

    @Test
    void getElementInfoGroupsParagraphsUnderTheLatestQuestion() throws Exception {
        // The heading before the first question is dropped, and the choice paragraph shares index
        // 0. Full-width （2） starts index 1, just as (1) does.
        assertEquals(List.of("0:(1)1.q", "0:①a②b③c④d", "1:（2）2.r", "1:以上"),
                elementInfo("<p>標題</p><p>(1)1.q</p><p>①a②b③c④d</p><p>（2）2.r</p><p>以上</p>"));
        // No paragraph looks like a question, so nothing is kept.
        assertEquals(List.of(), elementInfo("<p>本週通知</p><p>請家長簽名</p>"));
    }
}
