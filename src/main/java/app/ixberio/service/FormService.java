/*
 * Turns parsed questions into the JSON model and the image map that the generated form script
 * reads. For each QuestionInfo, getQuestionModel builds three lists. The ans list passes through
 * unchanged. The title list numbers the images and joins all text into one item, and the choices
 * list is merged per choice index. Jackson then serializes the whole list. getImages gathers the
 * image names from a question's title and choices and encodes each file read from doc.
 */
package app.ixberio.service;

import app.ixberio.model.Item;
import app.ixberio.model.QuestionInfo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;

@Service
public class FormService {
    public Map<String, List<Item>> getAnsModel(QuestionInfo questionInfo) throws JsonProcessingException {

        String section = "ans";
        Map<String, List<Item>> ansModel = new HashMap<String, List<Item>>();

        ansModel.put(section, questionInfo.getInfomation().get("ans"));

        return ansModel;
    }

    /**
     * Images keep their order with indexes 1, 2, and so on, and all txt items are joined into one
     * index-0 item placed last. For example, [txt "Which", img "a.png", txt " one?"] gives [img 1
     * "a.png", txt 0 "Which one?"]; the script uses the first txt as the question text.
     */
    public Map<String, List<Item>> getTitleModel(QuestionInfo questionInfo) {

        String section = "title";
        Map<String, List<Item>> titleModel = new HashMap<String, List<Item>>();
        List<Item> itemList = questionInfo.getInfomation().get(section);

        AtomicInteger index = new AtomicInteger(1);
        AtomicReference<String> type = new AtomicReference<String>();
        AtomicReference<StringBuilder> stringBuilderAtomicReference =
                new AtomicReference<StringBuilder>();

        stringBuilderAtomicReference.set(new StringBuilder());

        List<Item> titleList = new ArrayList<Item>();

        itemList.forEach(item -> {
            if (item.getType().equals("img")) {
                Item imgItem = new Item(index.get(), item.getType(), item.getText());
                titleList.add(imgItem);
                index.incrementAndGet();
            }
            if (item.getType().equals("txt")) {
                stringBuilderAtomicReference.get().append(item.getText());
            }
        });

        // Added even when no text was seen, then with an empty string.
        Item txtItem = new Item(0, "txt", stringBuilderAtomicReference.get().toString());
        titleList.add(txtItem);

        titleModel.put(section, titleList);

        return titleModel;
    }

    /**
     * Merges consecutive items sharing an index. Text is joined into one item, emitted when the
     * index changes and after the last item, while images are emitted at once. For example, [0 txt
     * "Ap", 0 txt "ple", 1 img "b.png", 1 txt "Pear"] gives [0 txt "Apple", 1 img "b.png", 1 txt
     * "Pear"]. An index that recurs later yields a separate item.
     */
    public Map<String, List<Item>> getChoicesModel(QuestionInfo questionInfo) {

        String section = "choices";
        Map<String, List<Item>> choicesModel = new HashMap<String, List<Item>>();
        List<Item> itemList = questionInfo.getInfomation().get(section);

        AtomicInteger index = new AtomicInteger(0);
        AtomicReference<String> type = new AtomicReference<String>();
        AtomicReference<StringBuilder> stringBuilderAtomicReference =
                new AtomicReference<StringBuilder>();

        stringBuilderAtomicReference.set(new StringBuilder());

        // Seeds the current index and type from the first item, so the list must not be empty; a
        // group with no text is emitted with the type of the last text seen.
        index.set(itemList.get(0).getIndex());
        type.set(itemList.get(0).getType());

        List<Item> choicesList = new ArrayList<Item>();

        AtomicInteger count = new AtomicInteger(0);

        itemList.forEach(item -> {

            /*
             * 如果現在index與上一次不相同,就儲存及新增一個item
             * 上次的type要另外保留
             * */
            if (index.get() != item.getIndex()) {
                Item txtItem = new Item(index.get(), type.get(), stringBuilderAtomicReference.get().toString());
                choicesList.add(txtItem);

                index.set(item.getIndex());
                stringBuilderAtomicReference.set(new StringBuilder());
            }

            if (item.getType().equals("txt")) {
                stringBuilderAtomicReference.get().append(item.getText());
                type.set(item.getType());
            }


            if (item.getType().equals("img")) {
                Item imgItem = new Item(index.get(), item.getType(), item.getText());
                choicesList.add(imgItem);
            }

            // count stands in for the position forEach does not give; at the last item the pending
            // text is flushed.
            if (count.get() == itemList.size() - 1) {
                Item txtItem = new Item(index.get(), type.get(), stringBuilderAtomicReference.get().toString());
                choicesList.add(txtItem);
            }

            count.incrementAndGet();

        });

        choicesModel.put(section, choicesList);

        return choicesModel;
    }

    /**
     * Title images come before choice images; a name used twice yields one map entry.
     */
    public Map<String, String> getImages(QuestionInfo questionInfo) {

        Map<String, String> imagesCollection = new HashMap<String, String>();

        List<String> images = new ArrayList<String>();

        questionInfo.getInfomation().get("title").forEach((Item item) -> {
            if (item.getType().equals("img")) {
                images.add(item.getText());
            }
        });

        questionInfo.getInfomation().get("choices").forEach((Item item) -> {
            if (item.getType().equals("img")) {
                images.add(item.getText());
            }
        });

        // 將相關圖片轉成base64
        imagesCollection = getImagesBase64(images);

        return imagesCollection;
    }

    public Map<String, String> getImagesBase64(List<String> images) {

        Map<String, String> imagesCollection = new HashMap<String, String>();

        images.forEach(image -> {
            try {
                String encode = getImageBase64(image);
                imagesCollection.put(image, encode);
            } catch (IOException e) {
                e.printStackTrace();
            }

        });

        return imagesCollection;
    }

    public String getImageBase64(String filename) throws IOException {

        // Resolved against the working directory, the same doc folder the HTML files come from.
        File file = new File(String.format("doc/%s", filename));
        String encode = "";

        byte[] bytes = FileUtils.readFileToByteArray(file);
        encode = Base64.getEncoder().encodeToString(bytes);

        return encode;
    }

    /**
     * Each question becomes a map keyed ans, title and choices, and the list is written as a JSON
     * array string in input order. If the ans step throws, the stack trace is printed and ans is
     * left out.
     */
    public String getQuestionModel(List<QuestionInfo> questionInfoList) throws JsonProcessingException {

        ObjectMapper mapper = new ObjectMapper();

        List<Map<String, List<Item>>>
                questionModelList = new ArrayList<Map<String, List<Item>>>();

        questionInfoList.forEach(questionInfo -> {

            Map<String, List<Item>> questionModel = new HashMap<String, List<Item>>();
            try {
                questionModel.put("ans", getAnsModel(questionInfo).get("ans"));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
            questionModel.put("title", getTitleModel(questionInfo).get("title"));
            questionModel.put("choices", getChoicesModel(questionInfo).get("choices"));

            questionModelList.add(questionModel);
        });


        return mapper.writeValueAsString(questionModelList);
    }
}
