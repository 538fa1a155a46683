package app.ixberio;

import app.ixberio.model.ElementInfo;
import app.ixberio.model.Item;
import app.ixberio.model.QuestionInfo;
import app.ixberio.service.ElementService;
import app.ixberio.service.FormService;
import app.ixberio.service.QuestionService;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class IxberioApplication implements CommandLineRunner {

	@Autowired
	ElementService elementService;

	@Autowired
	QuestionService questionService;

	@Autowired
	FormService formService;

	/**
	 * Root for per-file folders; each HTML file gets output/<name without extension> holding its
	 * copied images and generated script.
	 */
	File output = new File("output");

	/**
	 * Both the HTML files and the images they name are read from here, and FormService reads
	 * images through the same relative doc path.
	 */
	File doc = new File("doc");

	public static void main(String[] args) {
		SpringApplication.run(IxberioApplication.class, args);
	}

	/**
	 * Groups a list whose indexes arrive in runs, such as 0,0,1,1,1,2, into {0=[e0,e1],
	 * 1=[e2,e3,e4], 2=[e5]}. A group is stored when the index changes, and once more after the
	 * last entry. An empty input gives an empty map, and an index that reappears later replaces
	 * its earlier group.
	 */
	public Map<Integer, List<Element>> getQuestions(List<ElementInfo> elementInfos) {
		//將題目打包成題號為主體資料,每題都是由若干個elements組成
		int index = 0;
		List<Element> question = new ArrayList<Element>();
		Map<Integer, List<Element>> questions = new HashMap<Integer, List<Element>>();

		for (int i = 0; i < elementInfos.size(); i++) {
			if (index != elementInfos.get(i).getIndex()) {
				questions.put(index, question);
				index = elementInfos.get(i).getIndex();
				question = new ArrayList<Element>();
			}
			question.add(elementInfos.get(i).getElement());
			// Without this the final run is never stored, since no later index change triggers the
			// put.
			if(i==elementInfos.size()-1){
				questions.put(index, question);
			}
		}
		return questions;
	}

	@Override
	public void run(String... args) throws Exception {

		ObjectMapper mapper = new ObjectMapper();

		List<Path> htmlfiles = new ArrayList<Path>();

		// 若輸出資料夾如果沒有就新增
		if (!output.exists()) {
			output.mkdir();
		}

		// 撈出doc目錄底下所有html檔案
		try (Stream<Path> files = Files.list(Path.of(doc.toURI()))) {
			htmlfiles = files
					.filter(file -> file.toString().endsWith("html")
							|| file.toString().endsWith("htm"))
					.collect(Collectors.toList());
		}

		// 若沒有html檔案就停止動作
		if (htmlfiles.size() == 0 || htmlfiles == null) {
			System.out.println("no html file found");
			System.exit(0);
		}

		// Output names come from the file name without extension, so a.html and a.htm share one
		// folder and script path.
		for (int i = 0; i < htmlfiles.size(); i++) {

			Path htmlfile = htmlfiles.get(i);

			// 取得主檔名稱
			String mainTitle = FilenameUtils.removeExtension(
					htmlfile.getFileName().toString());

			// 建立圖片資料夾
			new File(String.format("%s/%s", output.toString(), mainTitle)).mkdir();

			// 文件解析
			Document document = Jsoup.parse(new File(htmlfile.toString()), "UTF-8");

			// 將所有p tags撈出
			Elements elements = document.select("p");

			// 將標題以(n)分割及打包成每一題,其中底下p tags也會跟隨所屬標題,類似Json格式
			List<ElementInfo> elementInfos = elementService.getElementInfo(elements);

			Map<Integer, List<Element>> questions = getQuestions(elementInfos);

			// 圖片資料夾
			AtomicReference<String> imgFolder = new AtomicReference<String>("");

			List<QuestionInfo> questionInfoList = new ArrayList<QuestionInfo>();

			// 是否需要開啟圖片資料夾的flag
			AtomicBoolean hasImgFolder = new AtomicBoolean(false);

			// 儲存圖片資料合集,將於formmodel加入
			Map<String, String> imagesCollection = new HashMap<String, String>();

			// 將每一題包裝成type ans,title,choices
			questions.forEach((index, question) -> {

				// 放圖片資料夾
				if (imgFolder.get().length() == 0) {
					// Only the first non-empty folder name is kept; later questions do not change
					// it.
					imgFolder.set(questionService.getImgFolder(question));
				}

				// 解析出題目答案
				Map<String, List<Item>> ans = questionService.getAns(question);

				// The answer map from getAns becomes the information map itself, so title and
				// choices are added into that same map.
				QuestionInfo questionInfo = new QuestionInfo(index, ans);

				// 解析出題目文字及圖片檔名
				Map<String, List<Item>> title = questionService.getTitle(question);
				questionInfo.getInfomation().put("title", title.get("title"));

				// 解析出選項所屬的文字及圖片檔名
				Map<String, List<Item>> choices = questionService.getChoices(question);
				if (choices.size() == 0) {
					System.out.println("no choices, exit");
					// A question without choices ends the JVM at once, so the remaining questions
					// and files are skipped and this file's script is never written.
					System.exit(0);
				}

				questionInfo.getInfomation().put("choices", choices.get("choices"));

				// 題目資料集
				questionInfoList.add(questionInfo);

				// 取出捆綁在每題的圖片名稱
				Map<String, String> images = formService.getImages(questionInfo);
				if (images.size() > 0) {
					imagesCollection.putAll(images);
				}

				// 將指定圖片名稱由doc複製到指定檔名資料夾
				images.forEach((image, encode) -> {
					// Images keep the file name they have in doc, matching the keys in
					// imagesCollection.
					File srcFile = new File(String.format("doc/%s", image));
					File dstFile = new File(String.format("%s/%s/%s", output.toString(), new File(mainTitle), image));
					try {
						FileUtils.copyFile(srcFile, dstFile);
						// Set only after a successful copy, so one copied image anywhere in the
						// file turns on the image script for every question; a failed copy is
						// printed and skipped.
						hasImgFolder.set(true);
					} catch (IOException e) {
						e.printStackTrace();
					}
				});

			});


			System.out.println("檔案: "+mainTitle+ ",共"+questionInfoList.size()+"題");
			// 題目model
			String questionmodels = formService.getQuestionModel(questionInfoList);

			// 輸出批次檔案路徑
			String scriptfile = String.format("%s/%s/%s轉換批次檔.txt", output.toString(), mainTitle, mainTitle);

			// 建立輸出的文字檔
			BufferedWriter writer = Files.newBufferedWriter(Path.of(scriptfile), StandardCharsets.UTF_8);

			Calendar calendar = Calendar.getInstance();
			// The 14-digit yyyyMMddHHmmss suffix gives each generated function a name that differs
			// per run.
			SimpleDateFormat timestamp=new SimpleDateFormat("yyyyMMddHHmmss");

			// 文字檔以下這些開頭描述
			writer.append(String.format("function main%s() {", timestamp.format(calendar.getTime())));
			writer.append("\n");
			// Every question's points and required flag in the generated script come from these
			// two variables.
			writer.append("  let scores = 10;  //每題配分  \n" +
					"  let isAllRequired = true; //是否每題都要作答 true, false\n");
			writer.append("\n\n");
			writer.append("////////////////以下不用編輯//////////////\n");
			writer.append(String.format("  let form = FormApp.create(\"%s\")", mainTitle));
			writer.append("\n");
			writer.append(String.format("  form.setTitle(\"%s\")", mainTitle));
			writer.append("\n");
			// The form is a quiz that opens with a required text item for the class and seat
			// number.
			writer.append("    form.setIsQuiz(true);\n" +
					"\n" +
					"  let userinfo = form.addTextItem();\n" +
					"  userinfo.setTitle('請輸入您的班級座號,例如：6101');\n" +
					"  userinfo.setRequired(true);");
			writer.append("\n");
			writer.append("//開始處理題目\n");
			writer.append("\n");
			writer.append("//圖片資料庫\n");
			// imagesDB maps each image file name to its base64 content, so the script rebuilds
			// image blobs without local files.
			writer.append(String.format("imagesDB=%s;", mapper.writeValueAsString(imagesCollection)));
			writer.append("\n");
			writer.append("\n");
			writer.append(" \n");
			// A JSON array whose elements hold ans, title and choices lists; the script below
			// reads their type, text and index fields.
			writer.append(" questions="+ questionmodels);
			writer.append(" \n");
			writer.append(" \n");
			// 以下需要每一題格式是json　
			writer.append("questions.forEach(question => {\n" +
					"\n\n" +
					"    let titleImgs = [];\n" +
					"    let titleTxts = [];\n" +
					"    question.title.forEach((item) => {\n\n" +
					"      //取出題目說明\n" +
					"      if (item.type == \"txt\") {\n" +
					"        titleTxts.push(item.text);\n" +
					"      }\n" +
					"\n" +
					"      if (item.type == \"img\") {\n" +
					"        titleImgs.push(item.text);\n" +
					"\n" +
					"      }\n" +
					"    });\n" +
					"\n");
			// 如果沒有圖片資料夾，就不要放圖片
			if(hasImgFolder.get()){
				// Each title image becomes an image item decoded from imagesDB; only the first
				// carries the question text titleTxts[0]. Every image is labeled JPEG whatever its
				// file type.
				writer.append("    let position = 0;\n" +
						"    titleImgs.forEach((item) => {\n" +
						"\n" +
						"    let decode = Utilities.base64Decode(imagesDB[item]);\n" +
						"        if (position == 0) {\n" +
						"          //加入題目說明及圖片\n" +
						"          form.addImageItem()\n" +
						"            .setTitle(\"Q.\" + titleTxts[0])\n" +
						"            .setImage(Utilities.newBlob(decode, MimeType.JPEG, item));\n" +
						"        } else {\n" +
						"          //第二張開始不用加入題目說明\n" +
						"          form.addImageItem()\n" +
						"            .setTitle(\"\")\n" +
						"            .setImage(Utilities.newBlob(decode, MimeType.JPEG, item));\n" +
						"        }\n" +
						"\n" +
						"\n" +
						"      position += 1;\n" +
						"    })\n");
			}

			// The correct choice is the one whose index plus one equals the answer text; for
			// example, ans "3" marks index 2, because == converts the string. When title images
			// exist the text is already on the first image, so the choice item is titled Ans.
			writer.append("\n" +
					"    //取得正確答案\n" +
					"    let ans = question.ans[0].text;\n" +
					"\n" +
					"    //加入選項\n" +
					"    let item = form.addMultipleChoiceItem();\n" +
					"\n" +
					"    //如果沒有圖片,題目說明要加在MultipleChoiceItem()\n" +
					"    if (titleImgs.length == 0) {\n" +
					"      item.setTitle(\"Q.\" + titleTxts[0]);\n" +
					"    } else {\n" +
					"   item.setTitle(\"Ans.\");\n" +
					"}\n" +
					"\n" +
					"    let choices = [];\n" +
					"    question.choices.forEach((option) => {\n" +
					"\n" +
					"      let choiceTitle = option.text;\n" +
					"      let value = (option.index + 1 == ans) ? true : false\n" +
					"      choices.push(item.createChoice(choiceTitle, value));\n" +
					"\n" +
					"    })\n" +
					"    item.setPoints(scores);\n" +
					"    item.setChoices(choices);\n" +
					"    item.setRequired(isAllRequired);\n" +
					"\n" +
					"  })\n" +
					"\n");

			writer.append("Logger.log(\"表單成功建立：\"+ form.getEditUrl());");
			writer.append("}");
			writer.flush();
			writer.close();
		}
	}
}
