/*
 * Holds one question's number and its information map, whose ans, title and choices item lists the
 * application fills and FormService reads.
 */
package app.ixberio.model;

import java.util.List;
import java.util.Map;

public class QuestionInfo {
    private int index;
    private Map<String, List<Item>> infomation;

    public QuestionInfo(int index, Map<String, List<Item>> infomation) {
        this.index = index;
        this.infomation = infomation;
    }

    public int getIndex() {
        return index;
    }

    public Map<String, List<Item>> getInfomation(){
        return infomation;
    }
}
