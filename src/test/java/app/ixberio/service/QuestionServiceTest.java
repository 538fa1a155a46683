/*
 * Tests answer and choice extraction from jsoup paragraphs; the ans and choices helpers return
 * only the text of the items under the matching key.
 */
package app.ixberio.service;

import app.ixberio.model.Item;

import java.util.List;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class QuestionServiceTest {

    private final QuestionService questionService = new QuestionService();

    private List<Element> paragraphs(String html) {
        return Jsoup.parse(html).select("p");
    }

    private String ans(String html) {
        return questionService.getAns(paragraphs(html)).get("ans").get(0).getText();
    }

    private List<String> choices(String html) {
        return questionService.getChoices(paragraphs(html)).get("choices").stream()
                .map(Item::getText).collect(Collectors.toList());
    }

    @Test
    void getAnsReadsTheDigitAfterTheFirstBracket() {
        assertEquals("3", ans("<p>(3)1.下列何者等於5+5？①1 ②5 ③10 ④20</p>"));
        assertEquals("1", ans("<p>(1)2.一年有幾個月？①12 ②10 ③6 ④24</p>"));
        assertEquals("3", ans("<p><span>(3)4.5+5=</span><span>(</span><span>　</span><span>)</span>"
                + "<span>？①1 ②5 ③10 ④20</span></p>"));
        // Full-width brackets are read the same way as ASCII ones.
        assertEquals("4", ans("<p>（4）3.三角形有幾個邊？①1 ②2 ③3 ④4</p>"));
    }

    @Test
    void getChoicesSplitsMarksDuplicatesAndFallsBackToPlaceholders() {
        // Within one paragraph, each choice keeps the space before the next circled mark; the last
        // one has none.
        assertEquals(List.of("a ", "b ", "c ", "d"), choices("<p>(1)1.q①a ②b ③c ④d</p>"));
        // With one choice per paragraph, the texts come back bare.
        assertEquals(List.of("a", "b", "c", "d"), choices("<p>①a</p><p>②b</p><p>③c</p><p>④d</p>"));
        // When Yes and yes are both present, every choice, not only those two, gets a numbered
        // 重覆選項 prefix.
        assertEquals(List.of("重覆選項1Yes", "重覆選項2yes", "重覆選項3no", "重覆選項4ok"),
                choices("<p>①Yes②yes③no④ok</p>"));
        // A question without circled marks gets four numbered 選項 placeholders.
        assertEquals(List.of("選項1", "選項2", "選項3", "選項4"), choices("<p>(1)1.沒有選項</p>"));
    }
}
