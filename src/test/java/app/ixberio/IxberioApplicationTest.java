/*
 * Runs the application end to end in a child JVM and checks what it leaves in a temporary
 * directory. Each test first writes exam pages and any pictures under doc/ with doc and exam. It
 * then calls run, which fails unless the process exits with code 0 within 60 seconds. script reads
 * the generated text file under output/<name>/, and questions pulls the JSON array out of that
 * text for field-by-field checks.
 */
package app.ixberio;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Runs the program as a user does: a child JVM whose working directory holds the test's doc/.
 */
class IxberioApplicationTest {

    /**
     * A fresh directory for each test; it is the child process's working directory, so doc/ and
     * output/ resolve inside it.
     */
    @TempDir
    Path dir;

    /**
     * Parent directories are created first so nested names such as pic.files/a.png can be written.
     */
    private void doc(String name, byte[] content) throws Exception {
        Path file = dir.resolve("doc").resolve(name);
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    /**
     * Wraps the paragraphs in a minimal page that declares utf-8, and encodes it as UTF-8 to match
     * that declaration.
     */
    private void exam(String name, String paragraphs) throws Exception {
        doc(name, ("<html><head><meta charset=\"utf-8\"></head><body>" + paragraphs + "</body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private String run() throws Exception {
        // Uses the test JVM's own java binary and class path, so the child can load the
        // application and its libraries; stderr is merged into stdout so failures show both.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), IxberioApplication.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).start();
        // Reads the output to end of stream before waiting, so the child cannot block on a full
        // pipe.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The captured output is the assertion message, so a timeout or a nonzero exit shows what
        // the program printed.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), out);
        assertEquals(0, process.exitValue(), out);
        return out;
    }

    private String script(String name) throws Exception {
        // Both the folder and the file are named after the exam, with a fixed suffix on the file,
        // e.g. output/math/math轉換批次檔.txt.
        return Files.readString(dir.resolve(String.format("output/%s/%s轉換批次檔.txt", name, name)));
    }

    private JsonNode questions(String script) throws Exception {
        // Takes the text from just after " questions=" up to the next space-newline and parses it
        // as JSON, so the array must end exactly there in the script.
        int start = script.indexOf(" questions=") + " questions=".length();
        return new ObjectMapper().readTree(script.substring(start, script.indexOf(" \n", start)));
    }

    @Test
    void convertsEveryExamIntoAQuizScript() throws Exception {
        // The last paragraph splits the question over spans and includes a full-width blank
        // between brackets, so the fragments must be joined into one title.
        exam("math.html", "<p>數學測驗</p>"
                + "<p>(3)1.下列何者等於5+5？①1 ②5 ③10 ④20</p>"
                + "<p>(1)2.一年有幾個月？①12 ②10 ③6 ④24</p>"
                + "<p><span>(3)4.5+5=</span><span>(</span><span>　</span><span>)</span><span>？①1 ②5 ③10 ④20</span></p>");
        // Uses .htm and puts the choices in later paragraphs, covering the second extension and
        // multi-paragraph choices.
        exam("sky.htm", "<p>(2)1.天空是什麼顏色？</p><p>①紅 ②藍</p><p>③綠 ④黃</p>");

        String out = run();

        // Each summary line names the exam without its extension and gives its question count.
        assertTrue(out.contains("檔案: math,共3題"), out);
        assertTrue(out.contains("檔案: sky,共1題"), out);
        String math = script("math");
        assertTrue(math.contains("FormApp.create(\"math\")"));
        assertTrue(math.contains("form.setIsQuiz(true);"));
        assertFalse(math.contains("addImageItem"));
        JsonNode questions = questions(math);
        assertEquals(3, questions.size());
        assertEquals("3", questions.get(0).get("ans").get(0).get("text").asText());
        assertEquals("1", questions.get(1).get("ans").get(0).get("text").asText());
        assertEquals("3", questions.get(2).get("ans").get(0).get("text").asText());
        // The title drops the bracketed answer and keeps a leading space: "(1)2.一年有幾個月？" becomes "
        // 2.一年有幾個月？". The choice keeps its trailing space.
        assertEquals(" 2.一年有幾個月？", questions.get(1).get("title").get(0).get("text").asText());
        assertEquals("12 ", questions.get(1).get("choices").get(0).get("text").asText());
        assertEquals(" 4.5+5=(　)？", questions.get(2).get("title").get(0).get("text").asText());

        JsonNode sky = questions(script("sky"));
        assertEquals(1, sky.size());
        assertEquals("2", sky.get(0).get("ans").get(0).get("text").asText());
        assertEquals(" 1.天空是什麼顏色？", sky.get(0).get("title").get(0).get("text").asText());
        // Only choices followed by another mark in the same paragraph keep a trailing space: 紅 and
        // 綠 do, while 藍 and 黃 end their paragraphs.
        assertEquals(List.of("紅 ", "藍", "綠 ", "黃"), sky.get(0).get("choices").findValuesAsText("text"));
    }

    @Test
    void copiesTitlePicturesAndEmbedsThemAsBase64() throws Exception {
        // Any bytes work here; the test only compares the copy and its Base64 text against this
        // same array.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3};
        doc("pic.files/a.png", picture);
        // The img sits inside the question's span, so the picture becomes part of the title, keyed
        // by its relative src.
        exam("pic.html", "<p><span>(2)1.圖中是什麼？</span><span><img width=20 src=\"pic.files/a.png\"></span>"
                + "<span>①貓 ②狗 ③鳥 ④魚</span></p>");

        run();

        Path copy = dir.resolve("output/pic/pic.files/a.png");
        assertArrayEquals(picture, Files.readAllBytes(copy));
        String script = script("pic");
        assertTrue(script.contains("imagesDB={\"pic.files/a.png\":\"" + Base64.getEncoder().encodeToString(picture) + "\"};"));
        assertTrue(script.contains("form.addImageItem()"));
        // The first title item holds the picture's path, not text.
        assertEquals("pic.files/a.png", questions(script).get(0).get("title").get(0).get("text").asText());
    }

    @Test
    void emptyDocPrintsNoHtmlFileFound() throws Exception {
        // Only a non-HTML file exists, so nothing is converted.
        doc("readme.txt", "不是考卷".getBytes(StandardCharsets.UTF_8));

        assertTrue(run().contains("no html file found"));
        // output/ must exist but stay empty.
        assertEquals(0, Files.list(dir.resolve("output")).count());
    }
}
