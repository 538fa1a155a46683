/*
 * Pulls the parts of a multiple-choice question out of a list of jsoup paragraph elements: an
 * image folder name, an answer digit, the title text and images, and choices marked with ① to ④.
 * Each section method returns a map from its section name ("ans", "title" or "choices") to a list
 * of items built from a position, a type tag ("txt", "img" or "ans") and a text. The methods share
 * no state and can be called in any order. Most of them walk every child node of every element
 * under each paragraph, reading text through the "#text" attribute key and image links through
 * "src".
 */
package app.ixberio.service;

import app.ixberio.model.Item;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Element;
import org.springframework.stereotype.Service;

@Service
public class QuestionService {

    /**
     * Keeps the part of each non-empty src value before its first "/". The last one seen wins, so
     * "imgs/a.png" followed by "pics/b.png" gives "pics". With no src at all the result is "".
     */
    public String getImgFolder(List<Element> paragraphs) {
        // Locals changed inside the lambdas are held in atomic wrappers because a lambda can only
        // capture effectively final variables.
        AtomicReference<String> imgFolder = new AtomicReference<>("");
        paragraphs.forEach(paragraph -> paragraph.getAllElements().forEach(element -> element.childNodes().forEach(node -> node.attributes().forEach(attribute -> {
            if (attribute.getKey().equals("src")) {
                String link = attribute.getValue();
                if (link.length() != 0) {
                    imgFolder.set(link.split("/")[0]);
                }
            }
        }))));
        return imgFolder.get();
    }

    public Map<String, List<Item>> getAns(List<Element> paragraphs) {
        String section = "ans";
        AtomicInteger position = new AtomicInteger(0);
        AtomicReference<Boolean> startup = new AtomicReference<>(false);
        Map<String, List<Item>> items = new HashMap<>();
        paragraphs.forEach(paragraph -> paragraph.getAllElements().forEach(element -> element.childNodes().forEach(node -> node.attributes().forEach(attribute -> {

            // An opening bracket arms the digit search. The flag stays set across later text nodes
            // until a digit turns up, so text nodes "(" and then "2)" give "2".
            if (attribute.getKey().equals("#text")) {
                String text = attribute.getValue();
                Pattern pattern = Pattern.compile("[\\(（]");
                Matcher matcher = pattern.matcher(text);
                if (matcher.find()) {
                    startup.set(true);
                }
            }
            // This runs after the bracket check, so the node that holds the bracket can supply the
            // digit itself.
            if (attribute.getKey().equals("#text") && startup.get()) {
                String text = attribute.getValue();
                // Only one digit is captured. After an ASCII "(" the lazy group makes it the
                // first digit that follows, so "(3)1." gives "3". A digit earlier in the text
                // matches first. A full-width "（" is not matched here, so the first digit in the
                // text is taken.
                String regex = "(\\(.*?)?(\\d)";
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(text);
                if (matcher.find()) {
                    Item item = new Item(position.get(), "ans", matcher.group(2));

                    List<Item> itemList = new ArrayList<>();
                    itemList.add(item);
                    // Only the first answer found is kept, always at position 0. With no match the
                    // map stays empty.
                    items.putIfAbsent(section, itemList);

                    // Clearing the flag means another bracket is needed before the next match.
                    // Later matches cannot replace the first one because of putIfAbsent.
                    startup.set(false);
                }
            }
        }))));
        return items;
    }

    /**
     * Builds the title in two passes. The first takes each paragraph's text after its first
     * closing bracket. The second adds images that appear between a closing bracket and a "①".
     */
    public Map<String, List<Item>> getTitle(List<Element> paragraphs) {
        String section = "title";
        AtomicInteger position = new AtomicInteger(0);
        Map<String, List<Item>> items = new HashMap<>();
        List<Item> itemList = new ArrayList<>();
        AtomicReference<Boolean> startup = new AtomicReference<>(false);

        // The first text item found also gets position 0, because position is not advanced for
        // this blank item.
        Item emptyItem = new Item(position.get(), "txt", " ");
        itemList.add(emptyItem);

        paragraphs.forEach(paragraph -> {
            String text = paragraph.text();
            // Matching starts at the first ")" or "）" ahead of any choice mark and runs to the next
            // mark or the end, so choices on later paragraphs leave the title text in place. For
            // example, "(1) Pick ①a ②b" gives " Pick ".
            Pattern pattern = Pattern.compile("^[^\\u2460-\\u2463]*?[\\)）]([^\\u2460-\\u2463]*)");
            Matcher matcher = pattern.matcher(text);
            if (matcher.find()) {
                Item item = new Item(position.get(), "txt", matcher.group(1));
                itemList.add(item);
                // Position counts only matched paragraphs, so image positions in the second pass
                // continue after them. For example, two matching paragraphs leave position at 2.
                position.incrementAndGet();
            }
        });

        paragraphs.forEach(paragraph -> paragraph.getAllElements().forEach(element -> element.childNodes().forEach(node -> node.attributes().forEach(attribute -> {

            if (attribute.getKey().equals("#text")) {
                Pattern pattern = Pattern.compile("[\\)）]");
                Matcher matcher = pattern.matcher(attribute.getValue());
                if (matcher.find()) {
                    startup.set(true);
                }
            }
            // This is tested after the ")" check, so a text node holding both ")" and "①" leaves
            // the flag cleared.
            if (attribute.getKey().equals("#text")) {
                Pattern pattern = Pattern.compile("\\u2460");
                Matcher matcher = pattern.matcher(attribute.getValue());
                if (matcher.find()) {
                    startup.set(false);
                }
            }
            // src comes from element nodes such as images. The duplicate check compares against
            // every item's text, text items included. Position advances even for a skipped
            // duplicate, which leaves a gap in the numbering.
            if (startup.get() && attribute.getKey().equals("src")) {
                String img = attribute.getValue();
                Boolean isContains = itemList.stream().anyMatch(listItem -> listItem.getText().equals(img));
                if (!isContains) {
                    Item item = new Item(position.get(), "img", img);
                    itemList.add(item);
                }
                position.incrementAndGet();
            }
        }))));
        // The list always holds at least the blank item, even when nothing matched.
        items.put(section, itemList);
        return items;
    }

    public Map<String, List<Item>> getChoices(List<Element> paragraphs) {
        String section = "choices";
        AtomicInteger index = new AtomicInteger(0);
        Map<String, List<Item>> items = new HashMap<>();
        List<Item> itemList = new ArrayList<>();
        AtomicReference<Boolean> startup = new AtomicReference<>(false);

        paragraphs.forEach(element -> {

            // For "①a②b③c④d" this yields "a", "b", "c", "d". Each choice runs to the next mark or
            // the end of the text. A paragraph gives zero to four choices, and the index keeps
            // counting across paragraphs.
            Pattern pattern = Pattern.compile("\u2460(.*?)(?:\u2461|$)");
            Matcher matcher = pattern.matcher(element.text());

            if (matcher.find()) {
                String txt = matcher.group(1);
                Item listItem = new Item(index.get(), "txt", txt);
                itemList.add(listItem);
                index.incrementAndGet();
            }

            // The leading greedy ".*" makes this take the last "②" in the text. A "②" with no "③"
            // after it runs to the end.
            pattern = Pattern.compile(".*\u2461(.*?)(?:\u2462|$).*");
            matcher = pattern.matcher(element.text());
            if (matcher.find()) {
                Item listItem = new Item(index.get(), "txt", matcher.group(1));
                itemList.add(listItem);
                index.incrementAndGet();
            }

            pattern = Pattern.compile(".*\u2462(.*?)(?:\u2463|$).*");
            matcher = pattern.matcher(element.text());
            if (matcher.find()) {
                Item listItem = new Item(index.get(), "txt", matcher.group(1));
                itemList.add(listItem);
                index.incrementAndGet();
            }

            // Takes everything after the last "④", because nothing follows it to stop at.
            pattern = Pattern.compile(".*\u2463(.*)");
            matcher = pattern.matcher(element.text());
            if (matcher.find()) {
                Item listItem = new Item(index.get(), "txt", matcher.group(1));
                itemList.add(listItem);
                index.incrementAndGet();
            }
        });

        Set<String> itemSet = new HashSet<>();
        // The set gets one entry per distinct lowercased text. It ends up smaller than the list
        // only when two choices are equal or differ only in case.
        itemList.stream().map(listItem -> listItem.getText().toLowerCase())
                .filter(txt -> !itemSet.contains(txt)).forEach(itemSet::add);

        // Duplicate choices (case-insensitive): prefix every choice with a running number
        if (itemList.size() != itemSet.size()) {
            List<Item> revisedItemList = new ArrayList<>();
            index.set(1);
            itemList.forEach(listItem -> {
                // The original index and type are kept, and the running numbers start at 1 in list
                // order. So "A", "a", "b" become the prefix plus "1A", "2a" and "3b".
                Item rItem = new Item(listItem.getIndex(), listItem.getType(), String.format("重覆選項%s%s", index.get(), listItem.getText()));
                index.incrementAndGet();
                revisedItemList.add(rItem);
            });
            itemList.clear();
            itemList.addAll(revisedItemList);
        }

        // No choices found: fall back to four placeholder choices
        if (itemList.size() == 0) {
            for (int i = 0; i < 4; i++) {
                Item item = new Item(i, "txt", String.format("選項%s", i + 1));
                itemList.add(item);
            }
        }
        items.put(section, itemList);
        return items;
    }
}
