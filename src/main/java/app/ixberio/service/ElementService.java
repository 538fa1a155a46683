/*
 * Numbers paragraphs by question: a paragraph matching the heading pattern opens the next number,
 * and the paragraphs after it inherit that number until the next heading.
 */
package app.ixberio.service;

import app.ixberio.model.ElementInfo;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.jsoup.select.Elements;
import org.springframework.stereotype.Service;

@Service
public class ElementService {

    public List<ElementInfo> getElementInfo(Elements elements) throws JsonProcessingException {
        List<ElementInfo> elementInfos = new ArrayList<ElementInfo>();
        AtomicBoolean flag = new AtomicBoolean(false);
        AtomicInteger index = new AtomicInteger(0);
        elements.forEach(element -> {
            // Matches text holding an opening parenthesis, half- or full-width, then a digit, then
            // a closing parenthesis, so "(2) What is" opens a question even mid-sentence.
            String regex = ".*[\\(（].*\\d.*[\\)）].*";
            Boolean isMatch = element.text().matches(regex);

            if (isMatch) {
                System.out.println("el:"+element.text());
                flag.set(true);
                if (flag.get()) {
                    ElementInfo elementInfo = new ElementInfo(index.get(), element);
                    elementInfos.add(elementInfo);
                    index.incrementAndGet();
                }
            } else if (flag.get()) {
                // Takes the last assigned number; paragraphs before the first heading are dropped
                // while flag is false. For example, "intro", "(1) Q", "A. x", "(2) Q" gives
                // nothing, 0, 0, 1.
                ElementInfo elementInfo = new ElementInfo(index.get() - 1, element);
                elementInfos.add(elementInfo);
            }
        });

        return elementInfos;
    }
}
