/*
 * Tests how FormService shapes one question section. questionInfo wraps the given items under a
 * single key in a QuestionInfo with index 0, and show renders each item as index, type, colon and
 * text.
 */
package app.ixberio.service;

import app.ixberio.model.Item;
import app.ixberio.model.QuestionInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class FormServiceTest {

    private final FormService formService = new FormService();

    private QuestionInfo questionInfo(String section, Item... items) {
        Map<String, List<Item>> infomation = new HashMap<String, List<Item>>();
        infomation.put(section, List.of(items));
        return new QuestionInfo(0, infomation);
    }

    private List<String> show(List<Item> items) {
        return items.stream().map(item -> item.getIndex() + item.getType() + ":" + item.getText())
                .collect(Collectors.toList());
    }

    @Test
    void getTitleModelRenumbersPicturesAndPutsTheJoinedTextLast() {
        // Texts A and B have indexes 0 and 1, and the pictures have indexes 3 and 5.
        QuestionInfo questionInfo = questionInfo("title", new Item(0, "txt", "A"), new Item(3, "img", "x.png"),
                new Item(1, "txt", "B"), new Item(5, "img", "y.png"));

        // Pictures come first, renumbered 1 and 2 in order, followed by one text item at index 0
        // holding the joined texts. An empty title still yields an empty text item at 0.
        assertEquals(List.of("1img:x.png", "2img:y.png", "0txt:AB"),
                show(formService.getTitleModel(questionInfo).get("title")));
        assertEquals(List.of("0txt:"), show(formService.getTitleModel(questionInfo("title")).get("title")));
    }

    @Test
    void getChoicesModelMergesRunsOfOneIndex() {
        // The two consecutive index-0 items are joined into Apple, while Pear at index 1 stays
        // separate.
        QuestionInfo questionInfo = questionInfo("choices", new Item(0, "txt", "Ap"), new Item(0, "txt", "ple"),
                new Item(1, "txt", "Pear"));

        assertEquals(List.of("0txt:Apple", "1txt:Pear"), show(formService.getChoicesModel(questionInfo).get("choices")));
    }
}
